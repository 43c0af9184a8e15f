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
 * <p>Result-intent contract: the app starts {@link GoogleSignInClient#getSignInIntent()} (action
 * {@link GoogleSignInClient#ACTION_SIGN_IN}) for a result; whoever plays the user answers with a
 * result {@link Intent} carrying the chosen Google account's e-mail address as the String extra
 * {@link #EXTRA_EMAIL} ({@code "email"}). {@link #getSignedInAccountFromIntent} turns that into a
 * {@link GoogleSignInAccount} (via the real {@link GoogleSignInAccount#fromAccount}, so its
 * {@code getEmail()} is the address and {@code getAccount()} is an {@link Account} of that name
 * and type {@value #ACCOUNT_TYPE}) and remembers it as the signed-in account. A null intent, or one
 * without a non-empty e-mail (e.g. the user backed out), fails with an {@link ApiException} of
 * status {@link CommonStatusCodes#SIGN_IN_REQUIRED} and leaves nobody signed in.
 *
 * <p>The signed-in account is kept in memory for the process, like a signed-in session.
 */
public final class GoogleSignIn {

    /** Extra of the sign-in result intent holding the account's e-mail address. */
    public static final String EXTRA_EMAIL = "email";
    /** Type of the {@link Account} of a signed-in Google account. */
    public static final String ACCOUNT_TYPE = "com.google";

    private static volatile GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        if (activity == null || options == null) {
            throw new IllegalArgumentException("Activity and options must not be null");
        }
        return new GoogleSignInClient(options);
    }

    /** The account of the last successful sign-in result, or null if there is none. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedInAccount;
    }

    /** Reads a sign-in result intent; see the class comment for its contract. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (TextUtils.isEmpty(email)) {
            signedInAccount = null;
            return Tasks.forException(new ApiException(new Status(
                    CommonStatusCodes.SIGN_IN_REQUIRED, "The sign-in result holds no account")));
        }
        GoogleSignInAccount account =
                GoogleSignInAccount.fromAccount(new Account(email, ACCOUNT_TYPE));
        signedInAccount = account;
        return Tasks.forResult(account);
    }
}
