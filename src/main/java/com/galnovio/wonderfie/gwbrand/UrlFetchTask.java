/*
 * Reloads the brand URLs on a worker thread into the chooser's shared field, then posts
 * ShowResultTask to the UI thread only if the activity is still alive.
 */
package com.galnovio.wonderfie.gwbrand;

import android.app.Activity;

class UrlFetchTask implements Runnable {
    final Activity activity;
    final GwBrandChooser chooser;
    UrlFetchTask(GwBrandChooser chooser, Activity activity) {
        this.chooser = chooser;
        this.activity = activity;
    }

    @Override
    public void run() {
        chooser.gwAppUrls = GwAppUrlLoader.loadUrls();
        if (activity != null && !activity.isFinishing()) activity.runOnUiThread(new ShowResultTask(this));
    }
}
