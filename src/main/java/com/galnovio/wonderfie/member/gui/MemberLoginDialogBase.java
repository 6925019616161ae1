/*
 * Provides the shared base for the login dialogs: the Facebook delegate's lifecycle, analytics
 * logging, error toasts and the default completion step. fbDelegate exists only when Facebook is
 * enabled at onCreate. It is registered there, unregistered in onDestroy, and receives activity
 * results before the fragment's own handling.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.torrodor.hohemstudiox.R;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.manager.Analytics;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.thirdpart.api.FBDelegate;

public abstract class MemberLoginDialogBase extends DialogFragment {

    /**
     * Null whenever Facebook was disabled at creation, so every use must check for null.
     */
    protected FBDelegate fbDelegate;

    /**
     * Sends one event under the member-login category with the given label and value; the last
     * argument is always null here.
     */
    void logLoginEvent(String label, String value) {
        Analytics.getInstance().sendEvent(
                WFApp.getInstance().getString(R.string.ga_member_login),
                label, value, null);
    }

    protected void showLoginError(String error) {
        // A null or empty message falls back to the generic login-failed text.
        if (TextUtils.isEmpty(error)) {
            error = WFApp.getInstance().getString(R.string.wf_member_login_failed);
        }

        // Uses the application context rather than the dialog's, so the toast does not depend on
        // the dialog still being attached.
        Toast toast = Toast.makeText(WFApp.getInstance(), error, Toast.LENGTH_LONG);
        toast.show();
    }

    protected void completeLogin() {
        // Dismisses before marking the session logged in. MemberLoginMobileDialog overrides this
        // to add a mobile-binding step.
        dismiss();

        MemberSession.getInstance().markLoggedIn();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (fbDelegate != null) {
            fbDelegate.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (NetworkClient.isFacebookEnabled()) {
            fbDelegate = new FBDelegate();
            fbDelegate.registerCallbacks();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Builds a plain Dialog with the PreviewDialog style; the content comes from the
        // subclass's onCreateView.
        return new Dialog(getContext(), R.style.PreviewDialog);
    }

    @Override
    public void onDestroy() {
        if (fbDelegate != null) {
            fbDelegate.unregisterCallbacks();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
    }
}
