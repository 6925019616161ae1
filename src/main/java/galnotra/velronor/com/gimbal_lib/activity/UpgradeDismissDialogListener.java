/*
 * Closes the static warningDialog held by UpgradeActivity; the stored activity reference is not
 * used by this click.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

class UpgradeDismissDialogListener implements View.OnClickListener {

    final UpgradeActivity upgradeActivity;

    UpgradeDismissDialogListener(UpgradeActivity upgradeActivity) {
        this.upgradeActivity = upgradeActivity;
    }

    @Override
    public void onClick(View v) {
        UpgradeActivity.warningDialog.dismiss();
    }
}
