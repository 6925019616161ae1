/*
 * Routes clicks from the broadcast-live screen to the owning BroadcastLiveActivity. It compares
 * the clicked view's id against known buttons, so a single instance can serve every button. It
 * reads and writes the activity's package-visible fields directly, such as its layouts,
 * description and cameraView, so it must stay in the same package. The EditText given at
 * construction is read only when the start-live button is pressed.
 */
package com.torrodor.gui;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.torrodor.hohemstudiox.R;

class BroadcastLiveClickListener implements View.OnClickListener {

    final BroadcastLiveActivity activity;
    final EditText text;

    BroadcastLiveClickListener(BroadcastLiveActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.rlytLoginBtn) {
            this.activity.loginWithFacebook();
        } else if (id == R.id.btnSignOut) {
            // Logout comes first, and refreshLayouts then runs so the visible panels match the new
            // session.
            this.activity.logoutFacebook();
            this.activity.refreshLayouts();
        } else if (id == R.id.btnStartDes) {
            // Shows the description panel and hides the logged-in panel before the layouts are
            // refreshed.
            this.activity.descriptLayout.setVisibility(View.VISIBLE);
            this.activity.loggedInLayout.setVisibility(View.GONE);
            this.activity.refreshLayouts();
        } else if (id == R.id.btnStartLive) {
            // The typed description is stored and targets are fetched only when ensureLogin
            // returns true; otherwise the click does nothing further.
            if (this.activity.ensureLogin()) {
                this.activity.description = this.text.getText().toString();
                BroadcastLiveActivity.fetchLiveTargets(this.activity);
            }
        } else if (id == R.id.ivClose) {
            // cameraView may be null here, so the camera is stopped only if it exists. All three
            // panels are hidden, and RESULT_CANCELED is set before finish so the caller sees a
            // cancellation. overridePendingTransition(0, 0) turns off the exit animation.
            if (this.activity.cameraView != null) {
                this.activity.cameraView.stopCamera();
            }
            this.activity.loginLayout.setVisibility(View.GONE);
            this.activity.descriptLayout.setVisibility(View.GONE);
            this.activity.loggedInLayout.setVisibility(View.GONE);
            this.activity.setResult(Activity.RESULT_CANCELED);
            this.activity.finish();
            this.activity.overridePendingTransition(0, 0);
        } else if (id == R.id.friendGroup
                || id == R.id.privateGroup
                || id == R.id.publicGroup) {
            // The three group buttons share one handler, and the clicked id tells selectGroupType
            // which one was chosen.
            BroadcastLiveActivity.selectGroupType(this.activity, id);
        }
    }
}
