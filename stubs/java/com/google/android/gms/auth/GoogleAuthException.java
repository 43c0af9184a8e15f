// Stand-in for play-services-auth's token exceptions (Google's token service is not reachable
// here): the base failure of GoogleAuthUtil, as google-api-client-android expects it.
package com.google.android.gms.auth;

/** A token could not be had for the account. */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
