// Stand-in for play-services-auth's token exceptions (Google's token service is not reachable
// here): a failure the user can fix by going through an intent.
package com.google.android.gms.auth;

import android.content.Intent;

/** A token failure the user can resolve by starting {@link #getIntent()}. */
public class UserRecoverableAuthException extends GoogleAuthException {

    private static final long serialVersionUID = 1L;

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** A copy of the intent that lets the user resolve the failure, or null. */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
