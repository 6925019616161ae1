/*
 * Drives Google Sign-In for one activity and reports the result to the MessagePairCallback from
 * the last requestSignIn call. requestSignIn answers at once with a cached account. Otherwise it
 * requests GET_ACCOUNTS with code 10002 or launches the sign-in intent with code 10001. The host
 * activity must forward its permission and activity results to handlePermissionResult and
 * handleSignInResult, which resume the flow with the stored callback. The callback's second
 * message carries the GoogleSignInAccount in obj, or is null after a cancel or a failure.
 */
package com.galnovio.wonderfie.member.thirdpart.api;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.torrodor.ui.PermissionUtils;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfiemember.R;

public class GoogleLoginManager {

    private Activity activity;

    /**
     * The same object as activity, kept as a Context; it is package-private because
     * PermissionSettingsListener reads it.
     */
    Context context;

    private GoogleSignInClient signInClient;


    public GoogleLoginManager(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }


    /**
     * Set by each requestSignIn call and reused by the result handlers; while it is null, results
     * are only shown as toasts.
     */
    private MessagePairCallback callback;

    /**
     * Builds the client lazily and only once, asking for email, id and profile on top of the
     * default sign-in options.
     */
    private void ensureSignInClient() {
        if (signInClient == null) {
            GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            gsoBuilder.requestEmail();
            gsoBuilder.requestId();
            gsoBuilder.requestProfile();
            GoogleSignInOptions gso = gsoBuilder.build();
            signInClient = GoogleSignIn.getClient(this.context, gso);
        }
    }

    /**
     * Relies on signInClient already being built; its only caller reaches it after
     * getSignedInAccount has run ensureSignInClient.
     */
    private void startSignIn() {
        Intent signInIntent = signInClient.getSignInIntent();
        // 10001: request code of the sign-in activity, checked in handleSignInResult
        activity.startActivityForResult(signInIntent, 10001);
    }

    /**
     * Returns the last account Google Sign-In remembers for this context, or null, and builds the
     * client as a side effect.
     */
    public GoogleSignInAccount getSignedInAccount() {
        this.ensureSignInClient();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this.context);
        return account == null ? null : account;
    }


    /**
     * Ignores every request code except 10001.
     */
    public void handleSignInResult(int requestCode, Intent data) {
        if (requestCode == 10001) {
            GoogleSignInAccount account;
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                account = task.getResult(ApiException.class);
                Message message = Message.obtain();
                message.obj = account;
                if (this.callback != null) {
                    this.callback.handle(null, message);
                }
            } catch (ApiException e) {
                Log.logDebug(GoogleLoginManager.class, "signInResult:failed code=" + e.getStatusCode());
                // 12501 shows the canceled toast and 12502 restarts requestSignIn with the same
                // callback. Any other code shows the failed toast; 12501 and the other codes
                // report (null, null).
                if (e.getStatusCode() == 12501) {
                    Toast.makeText(this.context, R.string.wf_member_login_canceled, Toast.LENGTH_SHORT).show();
                    if (this.callback != null) {
                        this.callback.handle(null, null);
                    }
                } else if (e.getStatusCode() == 12502) {
                    this.requestSignIn(this.callback);
                } else {
                    Toast.makeText(this.context, R.string.wf_member_login_failed, Toast.LENGTH_SHORT).show();
                    if (this.callback != null) {
                        this.callback.handle(null, null);
                    }
                }
            }
        }
    }


    /**
     * If the permission is granted, sign-in is retried with the stored callback. If it is denied
     * and no rationale is to be shown, a dialog offers the app settings. If it is denied while a
     * rationale may be shown, nothing happens and the callback is not called.
     */
    public void handlePermissionResult(int requestCode) {
        // 10002: request code of the GET_ACCOUNTS permission request
        if (requestCode == 10002) {
            if (PermissionUtils.hasPermission(this.context, Manifest.permission.GET_ACCOUNTS)) {
                this.requestSignIn(this.callback);
            } else if (!PermissionUtils.shouldShowRationale(this.context, Manifest.permission.GET_ACCOUNTS)) {
                new AlertDialog.Builder(this.context)
                        .setTitle(R.string.wf_perm_get_accounts)
                        .setMessage(R.string.wf_perm_get_accounts_message)
                        .setPositiveButton(R.string.wf_setting, new PermissionSettingsListener(this))
                        .setNegativeButton(R.string.wf_basic_cancel, null)
                        .show();
            }
        }
    }

    public void requestSignIn(MessagePairCallback callback) {
        this.callback = callback;

        GoogleSignInAccount account = this.getSignedInAccount();
        if (account != null) {
            Message message = Message.obtain();
            message.obj = account;
            if (this.callback != null) {
                this.callback.handle(null, message);
            }
        } else {
            // The permission request is asynchronous, and the flow continues in
            // handlePermissionResult.
            if (!PermissionUtils.hasPermission(this.context, Manifest.permission.GET_ACCOUNTS)) {
                PermissionUtils.requestPermission(this.context, Manifest.permission.GET_ACCOUNTS, 10002);
            } else {
                this.startSignIn();
            }
        }
    }

    /**
     * Ensures the client exists first, so this also works before any sign-in; it signs out and
     * also revokes the app's access.
     */
    public void signOut() {
        this.ensureSignInClient();
        this.signInClient.signOut();
        this.signInClient.revokeAccess();
    }

}
