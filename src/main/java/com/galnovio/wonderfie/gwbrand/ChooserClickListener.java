/*
 * Handles taps in the dock brand dialog built by GwBrandChooser. Each brand image first writes the
 * product name lists into ProductConfig and then asks DockManager to open the matching connection
 * screen, so the lists must be set before the open call. The close image cancels the dialog
 * instead, and every other tap dismisses it.
 */
package com.galnovio.wonderfie.gwbrand;

import android.app.Dialog;
import android.view.View;

import app.device2.ProductConfig;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfiedock.model.DockManager;

import java.util.Arrays;
import java.util.Collections;

class ChooserClickListener implements View.OnClickListener {
    final BaseActivity activity;
    final Dialog dialog;

    ChooserClickListener(GwBrandChooser chooser, BaseActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.ivFiedora) {
            ProductConfig.setProductList(Arrays.asList("FieBot-Dock", "FieBot-Dock2L", "FieBot-Dock2", "FieBot-DockL1"));
            ProductConfig.setAltProductList(Arrays.asList("FieBot-Rmt", "FieBot-Rmt2"));
            DockManager.getInstance().openFieBot(activity, "Fiebot");
        } else if (i == R.id.ivAfu) {
            ProductConfig.setProductList(Arrays.asList("Genie-AFu2", "A-Fu"));
            ProductConfig.setAltProductList(Collections.singletonList("NOTHING"));
            DockManager.getInstance().openFieBot(activity, "A-Fu");
        } else if (i == R.id.ivAding) {
            ProductConfig.setProductList(Arrays.asList("Genie-Dock", "GenieIR-Dock", "Genie-Dock3"));
            ProductConfig.setAltProductList(Collections.singletonList("Genie-Rmt"));
            // Looks up an optional activity class name in the GwBrand config and starts that
            // activity. If the class is not in the app, the catch falls back to the generic dock
            // screen with the "Genie_Hv" tag.
            String className = ConfigManager.getInstance().getString("GwBrand", "AdingConnectCustomClassName");
            try {
                Class activityClass = Class.forName(className);
                activity.startActivityByClass(null, activityClass);
            } catch (ClassNotFoundException e) {
                DockManager.getInstance().openFieBot(activity, "Genie_Hv");
            }

        } else if (i == R.id.ivTitleClose) {
            // Cancel rather than dismiss, and return so that dismiss is not also called. Cancel
            // also runs any cancel listener set on the dialog.
            dialog.cancel();
            return;
        }
        dialog.dismiss();
    }
}
