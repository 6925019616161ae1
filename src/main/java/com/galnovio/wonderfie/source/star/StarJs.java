/*
 * Acts as a JavaScript bridge for the star list web page. When the page calls gotoDetail with a
 * JSON string, the bridge opens StarDetailActivity from the current activity and passes that
 * string in the "stardetail" extra.
 */
package com.galnovio.wonderfie.source.star;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.galnovio.wonderfie.JsInterface;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.manager.ActivityStack;

public class StarJs extends JsInterface {

    @JavascriptInterface
    public void gotoDetail(String detail) {
        final Bundle extras = new Bundle();
        extras.putString("stardetail", detail);
        // If no activity is current, the call is dropped silently.
        final BaseActivity activity = ActivityStack.getInstance().getCurrentActivity();
        if (activity != null) {
            // JavascriptInterface methods run on a WebView background thread, so the activity
            // start is posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityLaunch launch = new ActivityLaunch();
                    launch.setExtras(extras);
                    activity.startActivityByClass(launch, StarDetailActivity.class);
                }
            });
        }
    }
}
