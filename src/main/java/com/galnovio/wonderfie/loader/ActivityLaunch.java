/*
 * Holds the parameters for starting an activity: class name, request code (defaulting to -1), a
 * clear-top flag, a cancelled flag and an extras Bundle. capture points the launch at the
 * application's home activity class.
 */
package com.galnovio.wonderfie.loader;

import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;

/**
 * Activity 启动参数
 */
public class ActivityLaunch {

    private String activityName;
    private int requestCode = -1;
    private boolean cancelled = false;
    private boolean clearTop = false;
    /**
     * Extras bundle, read and written only through getExtras and setExtras.
     */
    private Bundle captureActivityName;

    public void capture() {
        activityName = WFApp.getInstance().getHomeActivityClass().getName();
    }

    public Bundle getExtras() {
        return captureActivityName;
    }

    public String getActivityName() {
        return activityName;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public boolean isClearTop() {
        return clearTop;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setExtras(Bundle bundle) {
        captureActivityName = bundle;
    }

    public void setClearTop(boolean clearTop) {
        this.clearTop = clearTop;
    }

    /**
     * Keeps only the class name, not the Class object.
     */
    public void setActivityClass(Class activityName) {
        this.activityName = activityName.getName();
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }
}
