package app.auth;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class SignInHelper {
    public static final SignInHelper instance = new SignInHelper();

    /** Hands the sign-in screen's result to Google Sign-In, which keeps the signed-in account. */
    public Task<GoogleSignInAccount> handleResult(Intent result) {
        return GoogleSignIn.getSignedInAccountFromIntent(result);
    }
}
