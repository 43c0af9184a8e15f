// Stand-in for Google Sign-In of play-services-auth (sign-in needs Google's servers and Play
// services, neither of which is here): hands out the sign-in intent; nothing in this app handles
// it, the result is delivered by whoever plays the user (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/** A sign-in client. */
public class GoogleSignInClient {

    /** Action of the sign-in intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    /** An intent asking the user to pick a Google account, to be started for a result. */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }
}
