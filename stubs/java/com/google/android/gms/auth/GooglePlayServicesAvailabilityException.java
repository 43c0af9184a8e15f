// Stand-in for play-services-auth's token exceptions (Google's token service is not reachable
// here): Play services is missing or unusable. Never thrown here; the library only names it in a
// catch.
package com.google.android.gms.auth;

/** Play services is not available. */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    public GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
