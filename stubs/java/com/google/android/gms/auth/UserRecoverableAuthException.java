// Stand-in for play-services-auth's token exceptions (Google's token service is not reachable
// here): a failure the user can fix by going through an intent. Never thrown here; the library
// only names it in a catch.
package com.google.android.gms.auth;

/** A token failure the user can resolve. */
public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
