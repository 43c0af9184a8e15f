// Stand-in for Google Sign-In of play-services-auth (sign-in needs Google's servers and Play
// services, neither of which is here): hands out the sign-in intent; nothing in this app handles
// it, the result is delivered by whoever plays the user (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.List;

/** A sign-in client for one set of {@link GoogleSignInOptions}. */
public class GoogleSignInClient {

    /** Action of the sign-in intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Extra of the sign-in intent listing the requested scope URIs (String[]). */
    public static final String EXTRA_SCOPES = "scopes";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /**
     * An intent asking the user to pick a Google account, to be started for a result. It carries
     * the requested scopes in {@link #EXTRA_SCOPES}.
     */
    public Intent getSignInIntent() {
        List<Scope> scopes = options.getScopes();
        String[] scopeUris = new String[scopes.size()];
        for (int i = 0; i < scopeUris.length; i++) {
            scopeUris[i] = scopes.get(i).getScopeUri();
        }
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_SCOPES, scopeUris);
    }
}
