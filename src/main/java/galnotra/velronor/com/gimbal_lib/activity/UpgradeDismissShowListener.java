/*
 * Dismisses successDialog, shows offlineLayout and sets offlineFlag, so that the next back click
 * handled by UpgradeBackListener hides the panel instead of finishing.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

class UpgradeDismissShowListener implements View.OnClickListener {

    final UpgradeActivity upgradeActivity;

    UpgradeDismissShowListener(UpgradeActivity upgradeActivity) {
        this.upgradeActivity = upgradeActivity;
    }

    @Override
    public void onClick(View v) {
        UpgradeActivity.successDialog.dismiss();
        upgradeActivity.offlineLayout.setVisibility(View.VISIBLE);
        upgradeActivity.offlineFlag = true;
    }
}
