// Stand-in for Google Sign-In of play-services-auth (sign-in needs Google's servers and Play
// services, neither of which is here). It builds the real GoogleSignInAccount from
// play-services-base; nothing leaves the device.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Entry point of the sign-in stand-in.
 *
 * <p>Result-intent contract: the app starts {@link GoogleSignInClient#getSignInIntent()} for a
 * result; whoever plays the user answers with a result {@link Intent} carrying the chosen Google
 * account's e-mail address as the String extra {@code "email"}. {@link
 * #getSignedInAccountFromIntent} turns that into a {@link GoogleSignInAccount} (whose {@code
 * getAccount()} is an {@link Account} of that name and type "com.google") and remembers it, in
 * memory, as the signed-in account. A null intent, or one without an e-mail (e.g. the user backed
 * out), gives a failed task and signs nobody in.
 */
public final class GoogleSignIn {

    private static GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The account of the last successful sign-in result, or null if there is none. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedInAccount;
    }

    /** Reads a sign-in result intent; see the class comment for its contract. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra("email");
        if (TextUtils.isEmpty(email)) {
            return Tasks.forException(
                    new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        signedInAccount = GoogleSignInAccount.fromAccount(new Account(email, "com.google"));
        return Tasks.forResult(signedInAccount);
    }
}
