/*
 * Opens the detail screen for a tapped grid magazine, unless a config flag turns downloads off, in
 * which case an app download dialog is shown instead.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.galnovio.wonderfie.dialog.AppDownloadDialog;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.loader.ActivityLaunch;

class MagazineDownloadClickListener implements AdapterView.OnItemClickListener {
    final MagazineTemplateActivity activity;

    MagazineDownloadClickListener(MagazineTemplateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        String disableDownloadForPaiDuoLa = ConfigManager.getInstance().getString("WonderfieSource", "disableDownloadForPaiDuoLa");
        // Only the exact string "true" blocks; a missing value goes on to the detail screen.
        if ("true".equals(disableDownloadForPaiDuoLa)) {
            AppDownloadDialog dialog = new AppDownloadDialog(activity);
            dialog.show();
        } else {
            Magazine mag = (Magazine) adapterView.getAdapter().getItem(i);

            // Carries this screen's incoming extras forward, with the chosen magazine added under
            // "magTemp"; a screen started without extras gets a fresh Bundle.
            Bundle extras = activity.getIntent().getExtras();
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putParcelable("magTemp", mag);

            ActivityLaunch launch = new ActivityLaunch();
            launch.setExtras(extras);

            activity.startActivityByClass(launch, MagazineTemplateDetailActivity.class);
        }
    }
}
