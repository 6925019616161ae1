package com.torrodor.gui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.galnovio.lib.restream.RestreamApi;
import com.galnovio.lib.restream.RestreamResponse;
import com.torrodor.live.LiveActionRestream;
import com.galnovio.wonderfie.WFApp;

/**
 * The RTMP address for the restream activity: it becomes the session's play URL and the session
 * the activity's result, as the custom live screen returns its own; without one a failure toast
 * shows and the screen stays.
 */
class RestreamStringResultListener implements RestreamApi.OnResultListener<String> {
    final CreateRestreamLiveActivity activity;

    RestreamStringResultListener(CreateRestreamLiveActivity createRestreamLiveActivity) {
        activity = createRestreamLiveActivity;
    }

    @Override
    public void onResult(RestreamResponse response, String rtmpUrl) {
        WFApp.getInstance().dismissProgress();
        if (response.getCode() != RestreamResponse.OK || TextUtils.isEmpty(rtmpUrl)) {
            Toast.makeText(activity, com.torrodor.ui.R.string.wf_live_rtmp_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        activity.liveAction.setPlayUrl(rtmpUrl);
        if (activity.cameraView != null) {
            activity.cameraView.stopCamera();
        }
        Intent intent = new Intent();
        intent.putExtra(LiveActionRestream.class.getCanonicalName(), activity.liveAction);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
