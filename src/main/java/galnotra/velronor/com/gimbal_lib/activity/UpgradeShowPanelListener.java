/*
 * Shows offlineLayout and sets offlineFlag together, so the next click handled by
 * UpgradeBackListener hides the panel rather than finishing the activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

class UpgradeShowPanelListener implements View.OnClickListener {

    final UpgradeActivity upgradeActivity;

    UpgradeShowPanelListener(UpgradeActivity upgradeActivity) {
        this.upgradeActivity = upgradeActivity;
    }

    @Override
    public void onClick(View v) {
        upgradeActivity.offlineLayout.setVisibility(View.VISIBLE);
        upgradeActivity.offlineFlag = true;
    }
}
