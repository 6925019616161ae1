/*
 * Shows the static warningDialog held by UpgradeActivity; UpgradeDismissDialogListener closes it
 * again.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

class UpgradeShowDialogListener implements View.OnClickListener {

    final UpgradeActivity upgradeActivity;

    UpgradeShowDialogListener(UpgradeActivity upgradeActivity) {
        this.upgradeActivity = upgradeActivity;
    }

    @Override
    public void onClick(View v) {
        UpgradeActivity.warningDialog.show();
    }
}
