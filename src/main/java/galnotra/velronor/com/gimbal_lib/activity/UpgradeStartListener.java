/*
 * Any click on the attached view calls startHeaderTimer on the UpgradeActivity passed to the
 * constructor.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

class UpgradeStartListener implements View.OnClickListener {

    final UpgradeActivity upgradeActivity;

    UpgradeStartListener(UpgradeActivity upgradeActivity) {
        this.upgradeActivity = upgradeActivity;
    }

    @Override
    public void onClick(View v) {
        upgradeActivity.startHeaderTimer();
    }
}
