// Stand-in for Google Play services' sign-in entry point (play-services-auth is not served).
// The sign-in screen is an Activity of Google Play services started for result; the account it
// picks comes back in the result Intent under EXTRA_ACCOUNT_ID and EXTRA_ACCOUNT_EMAIL.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final String GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT_ID = "accountId";
    public static final String EXTRA_ACCOUNT_EMAIL = "accountEmail";
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms");
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || data.getStringExtra(EXTRA_ACCOUNT_ID) == null) {
                return new GoogleSignInResult(null, new Status(Status.SIGN_IN_FAILED));
            }
            GoogleSignInAccount account = new GoogleSignInAccount(
                    data.getStringExtra(EXTRA_ACCOUNT_ID), data.getStringExtra(EXTRA_ACCOUNT_EMAIL));
            return new GoogleSignInResult(account, new Status(Status.SUCCESS));
        }

        /** Ends the client's session: the next sign-in shows the account chooser again. */
        public PendingStatus signOut(GoogleApiClient client) {
            return new PendingStatus(client);
        }

        /** Drops the app's grant for the account, which signs it out too. */
        public PendingStatus revokeAccess(GoogleApiClient client) {
            return new PendingStatus(client);
        }
    }

    /** The pending outcome of signOut and revokeAccess; the callback runs once it is set. */
    public static final class PendingStatus {
        private final GoogleApiClient client;

        PendingStatus(GoogleApiClient client) {
            this.client = client;
        }

        public void setResultCallback(ResultCallback<? super Status> callback) {
            callback.onResult(new Status(client.isConnected() ? Status.SUCCESS : Status.SIGN_IN_REQUIRED));
        }
    }
}
