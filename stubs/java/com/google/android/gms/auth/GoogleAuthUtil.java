// Stand-in for play-services-auth's GoogleAuthUtil (Google's token service is not reachable
// here): hands out a local token for the account signed in through the GoogleSignIn stand-in.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * OAuth tokens for the signed-in account. A token is "stand-in-token:" followed by the account
 * name; it is derived, never stored.
 */
public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /** A token for {@code accountName}, whatever the {@code scope}; fails for any other account. */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getAccount().name.equals(accountName)) {
            throw new GoogleAuthException(accountName + " is not signed in");
        }
        return "stand-in-token:" + accountName;
    }

    /** Tokens are derived rather than cached, so there is nothing to drop. */
    public static void clearToken(Context context, String token) {
    }
}
