/*
 * Handles the first battery broadcast after AssetTransfer.start registers it, unregisters itself
 * at once and hands the percentage to the owner's log.
 */
package app.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BatteryLevelReceiver extends BroadcastReceiver {
    final AssetTransfer owner;

    BatteryLevelReceiver(AssetTransfer owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.unregisterReceiver(this);
        int rawlevel = intent.getIntExtra("level", -1);
        int scale = intent.getIntExtra("scale", -1);
        int level = -1;
        if (rawlevel >= 0 && scale > 0) {
            // Integer percent, truncated: 45 of 50 gives 90. Missing extras or a scale of 0 leave
            // -1.
            level = (rawlevel * 100) / scale;
        }
        owner.log("Battery Level Remaining: " + level + "%");
    }
}
