/*
 * Runs on the UI thread after UrlFetchTask's reload. It opens the locale URL if the chooser now
 * has one, and otherwise shows a short network-error toast.
 */
package com.galnovio.wonderfie.gwbrand;

import android.widget.Toast;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.source.font.FontHelper;

class ShowResultTask implements Runnable {
    final UrlFetchTask task;

    ShowResultTask(UrlFetchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.chooser.gwAppUrls != null) {
            FontHelper.openUrl(task.activity, task.chooser.gwAppUrls.getUrlForLocale());
        } else {
            Toast.makeText(task.activity, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
        }
    }
}
