// Stand-in for play-services-auth's GoogleAuthUtil (Google's token service is not reachable
// here): hands out a local token for the account signed in through the GoogleSignIn stand-in.
package com.google.android.gms.auth;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

/**
 * OAuth tokens for the signed-in account. A token is {@value #TOKEN_PREFIX} followed by the
 * account name; it is derived, never stored, so it is valid for as long as the account stays
 * signed in.
 */
public final class GoogleAuthUtil {

    /** Start of every token this stand-in hands out. */
    public static final String TOKEN_PREFIX = "stand-in-token:";

    private GoogleAuthUtil() {
    }

    /**
     * A token for {@code accountName} and {@code scope} (e.g. "oauth2:https://...").
     *
     * @throws GoogleAuthException if the account is not the one signed in through
     *     {@link GoogleSignIn}, or the scope is empty
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        if (TextUtils.isEmpty(scope)) {
            throw new GoogleAuthException("No scope given");
        }
        if (TextUtils.isEmpty(accountName)) {
            throw new GoogleAuthException("No account given");
        }
        GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(context);
        if (signedIn == null || !accountName.equals(signedIn.getEmail())) {
            throw new GoogleAuthException("Account " + accountName + " is not signed in");
        }
        return TOKEN_PREFIX + accountName;
    }

    /**
     * Drops a token from the cache. Tokens here are derived from the account rather than cached,
     * so there is nothing to drop; only the argument is checked.
     */
    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("Token must not be empty");
        }
    }
}
