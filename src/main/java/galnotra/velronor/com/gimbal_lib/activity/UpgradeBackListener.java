/*
 * Handles back clicks for UpgradeActivity. While offlineFlag is set, a click only hides
 * offlineLayout and clears the flag; a later click, with the flag clear, finishes the activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

class UpgradeBackListener implements View.OnClickListener {

    final UpgradeActivity upgradeActivity;

    UpgradeBackListener(UpgradeActivity upgradeActivity) {
        this.upgradeActivity = upgradeActivity;
    }

    @Override
    public void onClick(View v) {
        if (upgradeActivity.offlineFlag) {
            upgradeActivity.offlineLayout.setVisibility(View.GONE);
            upgradeActivity.offlineFlag = false;
            return;
        }
        upgradeActivity.finish();
    }
}
