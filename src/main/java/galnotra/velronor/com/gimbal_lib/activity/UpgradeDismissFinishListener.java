/*
 * Dismisses the static successDialog and then finishes the activity, so the dialog is closed
 * before the activity goes away.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

class UpgradeDismissFinishListener implements View.OnClickListener {

    final UpgradeActivity upgradeActivity;

    UpgradeDismissFinishListener(UpgradeActivity upgradeActivity) {
        this.upgradeActivity = upgradeActivity;
    }

    @Override
    public void onClick(View v) {
        UpgradeActivity.successDialog.dismiss();
        upgradeActivity.finish();
    }
}
