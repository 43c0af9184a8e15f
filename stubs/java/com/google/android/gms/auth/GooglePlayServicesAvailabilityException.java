// Stand-in for play-services-auth's token exceptions (Google's token service is not reachable
// here): Play services is missing or unusable.
package com.google.android.gms.auth;

import android.content.Intent;

/** Play services is not available; {@link #getConnectionStatusCode()} says why. */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private static final long serialVersionUID = 1L;

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message,
            Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    /** A {@link com.google.android.gms.common.ConnectionResult} code. */
    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
