/*
 * Asks a gateway endpoint whether a newer app version exists and, if so, shows an upgrade dialog.
 * How the dialog can be cancelled, and whether the activity is finished, depends on the returned
 * code. checkVersion runs the request synchronously and stores the response fields and a status
 * message in the singleton. showUpgradeDialog reads those fields and the activity saved by the
 * last check, so a successful check must come first. checkInBackground runs the check off the main
 * thread and posts the dialog to the UI thread only if the same activity is still on top.
 */
package com.galnovio.wonderfie.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.view.View;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.source.font.FontHelper;
import com.galnovio.wonderfiebasic.R;

import org.json.JSONObject;

public class VersionChecker {
    private static VersionChecker instance;
    private String message;

    /**
     * Server code: 0 means up to date, and any other value offers an upgrade. Code 2 makes the
     * upgrade optional, and code 3 also finishes the activity when the user accepts.
     */
    private int retCode;
    private String versionInfo;
    private String versionKey = "version";
    private String displayVersion;
    private String upgradeUrl;

    private Activity activity;
    private boolean activityChanged;
    private boolean checkStarted = false;

    private VersionChecker() {
    }

    public static VersionChecker getInstance() {
        if (instance == null) {
            instance = new VersionChecker();
        }
        return instance;
    }

    public boolean checkVersion(Activity activity) {
        this.activity = activity;
        try {
            // The network call runs on the calling thread; "ver" carries the installed version
            // code.
            HttpRequest request = new GatewayRequest("", versionKey, false);
            request.addParam("ver", String.valueOf(WFApp.getInstance().getVersionCode()));
            request.post();
            if (!request.hasError()) {
                JSONObject object = new JSONObject(request.getResponseBody());

                // A missing RetCode reads as 0 and is treated as up to date.
                retCode = JsonUtils.getInt(object, "RetCode", 0);
                if (retCode != 0) {//有新版本
                    versionInfo = JsonUtils.getString(object, "versionInfo", "");
                    JsonUtils.getString(object, "version", "");
                    displayVersion = JsonUtils.getString(object, "displayVersion", "");
                    upgradeUrl = JsonUtils.getString(object, "upgradeUrl", "");
                    return true;
                } else {
                    message = WFApp.getInstance().getString(R.string.wf_version_latest);
                    return false;
                }
            }
            // Reached when the request reported an error. message is set only on false returns;
            // after a true return it keeps its earlier value.
            message = WFApp.getInstance().getString(R.string.wf_basic_network_error);
        } catch (Exception e) {
            e.printStackTrace();
            message = WFApp.getInstance().getString(R.string.wf_basic_unknown_error);
        }
        return false;
    }

    public String getMessage() {
        return message;
    }

    public boolean isVersionCheckOpen(){
        // Only the exact string "true" enables the check; a missing value or any other spelling
        // disables it.
        return "true".equals(ConfigManager.getInstance().getString("Version", "open"));
    }

    public void showUpgradeDialog() {
        CommonDialog dialog = new CommonDialog(activity);
        dialog.setTitle2(activity.getString(R.string.wf_version_findnew)
                + displayVersion);
        dialog.setMessage(versionInfo);
        // With code 2 the dialog gets a decline button and stays cancellable. Any other code, such
        // as 1 or 3, leaves only the upgrade button and blocks cancelling.
        if (retCode == 2) { //非强制升级
            dialog.setNegativeButton(R.string.wf_version_no_upgrade, new CommonDialog.ButtonClickListener() {
                @Override
                public void onClick(View btnView) {
                }
            });
        } else { //强制升级
            dialog.setCancelable(false);
        }
        dialog.setPositiveButton(R.string.wf_version_upgrade, new CommonDialog.ButtonClickListener() {
            @Override
            public void onClick(View btnView) {
                // For code 3 the activity is finished before the upgrade URL is opened.
                if (retCode == 3) { //结束当前Activity
                    activity.finish();
                }
                FontHelper.openUrl(activity, upgradeUrl);// 跳转
            }
        });
        dialog.show();
    }

    public void checkInBackground(Activity activity) {
        // checkStarted is never reset, so only the first call in the process starts a check and
        // later calls return at once.
        if (checkStarted) {
            return;
        }
        checkStarted = true;
        this.activity = activity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (checkVersion(VersionChecker.this.activity)) {
                    ActivityManager manager = (ActivityManager) WFApp.getInstance().getApplicationContext()
                            .getSystemService(Context.ACTIVITY_SERVICE);
                    // The top activity of the running task is compared with the saved one. If the
                    // user moved to another screen during the request, activityChanged is set and
                    // no dialog appears.
                    ActivityManager.RunningTaskInfo info = manager.getRunningTasks(1).get(0);
                    String curActivityClassName = info.topActivity.getClassName();
                    if (!curActivityClassName.equals(VersionChecker.this.activity.getComponentName().getClassName())) {
                        activityChanged = true;
                        return;
                    }
                    // The dialog is built on the UI thread, so creating it is posted through
                    // runOnUiThread from this worker thread.
                    VersionChecker.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUpgradeDialog();
                        }
                    });
                }
            }
        }).start();
    }
}
