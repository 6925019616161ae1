/*
 * Opens a usage guide for the given device name from the Setting screen. Known names map to a web
 * page opened with a VIEW intent. Any other name opens the in-app Guide activity instead.
 */
package com.torrodor.integration;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.torrodor.device.Guide;

class GuideOpenListener implements View.OnClickListener {
    final Setting setting;
    final String deviceName;

    GuideOpenListener(Setting setting, String deviceName) {
        this.setting = setting;
        this.deviceName = deviceName;
    }

    @Override
    public void onClick(View view) {
        Uri uri;
        // Names are compared exactly and case-sensitively.
        if (this.deviceName.equals("Fiebot")) {
            uri = Uri.parse("http://www.vendor.example/m/dockAppGuide/guide_default.html");
        } else if (this.deviceName.equals("Genie_Ading") || this.deviceName.equals("Genie_QinAiPai")) {
            uri = Uri.parse("http://www.vendor.example/m/dockAppGuide/guide_genie.html");
        } else if (this.deviceName.equals("A-Fu") || this.deviceName.equals("A-Fu")) {
            uri = Uri.parse("http://www.vendor.example/m/dockAppGuide/guide_buddy.html");
        } else {
            uri = null;
        }
        if (uri != null) {
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            this.setting.startActivity(intent);
            return;
        }
        // The fallback brings an existing Guide activity to the front, passes the caller's class
        // name as "From", and turns off the transition animation.
        Intent intent = new Intent(this.setting, Guide.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("From", this.setting.getLocalClassName());
        this.setting.startActivity(intent);
        this.setting.overridePendingTransition(0, 0);
    }
}
