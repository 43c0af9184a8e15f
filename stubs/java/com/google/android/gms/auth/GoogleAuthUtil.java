// Stand-in for play-services-auth's GoogleAuthUtil (Google's token service is not reachable
// here): hands out a local token for the account.
package com.google.android.gms.auth;

import android.content.Context;

/**
 * OAuth tokens for an account. A token is "stand-in-token:" followed by the account name; it is
 * derived, never stored.
 */
public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /** A token for {@code accountName}, whatever the {@code scope}. */
    public static String getToken(Context context, String accountName, String scope) {
        return "stand-in-token:" + accountName;
    }

    /** Tokens are derived rather than cached, so there is nothing to drop. */
    public static void clearToken(Context context, String token) {
    }
}
