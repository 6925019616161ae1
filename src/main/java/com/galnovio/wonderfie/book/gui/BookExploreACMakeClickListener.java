/*
 * Starts making a book from an explore detail screen. It reads the magazine template from the
 * screen's intent extras. If DownloadDao reports the template as present, image selection opens;
 * otherwise the template detail screen opens. A toast follows either way.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.View;

import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.source.mag.MagazineTemplateDetailActivity;
import com.galnovio.wonderfie.storage.DownloadDao;
import com.galnovio.wonderfiebook.R;

class BookExploreACMakeClickListener implements View.OnClickListener {
    final BookExploreACDetailActivity activity;

    BookExploreACMakeClickListener(final BookExploreACDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Bundle extras = activity.getIntent().getExtras();
        // magTemp must hold a Magazine parcelable; the same extras pass unchanged to whichever
        // screen opens.
        Magazine magazine = extras.getParcelable("magTemp");
        if (new DownloadDao().exists(magazine)) {
            ActivityLaunch launch = new ActivityLaunch();
            launch.setExtras(extras);
            activity.startActivityByName(launch, "com.galnovio.wonderfie.book.gui.FreeCombMagSelectImageActivity");
        } else {
            ActivityLaunch launch = new ActivityLaunch();
            launch.setExtras(activity.getIntent().getExtras());
            activity.startActivityByClass(launch, MagazineTemplateDetailActivity.class);
        }
        // The toast shows in both branches, after the launch request.
        activity.showToastRes(R.string.ga_home_gift_explore_make);
    }
}
