/*
 * Opens the next screen for a magazine tapped in the horizontal list, passing it under "magTemp"
 * along with this screen's own extras.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Bundle;
import android.view.View;

import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.view.horizontallist.AdapterView;

class MagazineItemClickListener implements com.galnovio.wonderfie.view.horizontallist.AdapterView.OnItemClickListener {
    final MagazineTemplateActivity activity;

    MagazineItemClickListener(MagazineTemplateActivity outer) {
        activity = outer;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Magazine mag = (Magazine) adapterView.getAdapter().getItem(i);

        // A screen started without extras gets a fresh Bundle, so the magazine can still be added.
        Bundle extras = activity.getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putParcelable("magTemp", mag);

        ActivityLaunch launch = new ActivityLaunch();
        launch.setExtras(extras);
        // A seq of -9999 is routed to FreeCombMagSelectImageActivity by class name; every other
        // seq opens the detail screen.
        if (mag.getSeq() == -9999) {
            //开始自由组合流程
            activity.startActivityByName(launch, "com.galnovio.wonderfie.book.gui.FreeCombMagSelectImageActivity");
        } else {
            activity.startActivityByClass(launch, MagazineTemplateDetailActivity.class);
        }

    }
}
