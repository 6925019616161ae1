/*
 * Reacts to live-stream session events for Main. A failure stops the live if it is still live and
 * scanning, and poor network shows a tip. Restart and stop events update the state text, and start
 * installs a callback that completes or rolls back live startup. The reconnecting flag keeps
 * onStopped from installing another record listener until the current one reports progress or a
 * state change. Most actions are gated by isLive and dockScanning on the activity.
 */
package com.torrodor.integration;

import com.torrodor.camera.RecordSessionListener;
import com.torrodor.live.LiveSession;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log2.Log;

class LiveStatusListener implements RecordSessionListener {
    final Main activity;
    private boolean reconnecting;

    LiveStatusListener(Main activity) {
        this.activity = activity;
        this.reconnecting = false;
    }

    @Override
    public void onFailed(String message) {
        // The stop and the error dialog happen before the log line, and the failure message is
        // passed on to the error.
        retryLive(message);
        Log.logDebug(LiveStatusListener.class, "live:OnNetworkOutage:" + message);
    }

    @Override
    public void onNetworkPoor(String message) {
        Log.logDebug(LiveStatusListener.class, "live:OnNetworkInstability:" + message);
        String text = activity.liveAction.getNetworkAbnormalText(activity);
        // The tip has an empty title and lasts 2000 ms.
        activity.showTip("", text, -1, 2000);
    }

    @Override
    public void onRestart() {
        Log.logDebug(LiveStatusListener.class, "live:OnReStart");
        // While recording it shows the session's connected text; otherwise it shows the generic
        // connecting string.
        activity.broadcastStateText.setText(activity.isRecording ? activity.liveAction.getConnectedText(activity) : activity.getString(R.string.gw_live_connecting));
    }

    @Override
    public void onStopped() {
        Log.logDebug(LiveStatusListener.class, "live:OnReStarting");
        activity.broadcastStateText.setText(activity.isRecording ? R.string.gw_live_reconnecting : R.string.gw_live_connecting);
        // Only the first onStopped since the flag was last cleared installs a listener; later ones
        // just update the text.
        if (!this.reconnecting) {
            this.reconnecting = true;
            activity.liveAction.setRecordListener(new LiveSession.RecordListener() {
                @Override
                public void onProgress(int progress) {
                    // Any progress report clears the flag, so the next onStopped installs a fresh
                    // listener.
                    LiveStatusListener.this.reconnecting = false;
                }

                @Override
                public void onStateChanged(boolean ended) {
                    LiveStatusListener.this.reconnecting = false;
                    if (ended) {
                        // Once the broadcast has ended, retryLive stops the live session if it is
                        // still live and scanning.
                        LiveStatusListener.this.retryLive(null);
                    }
                }
            });
        }
    }

    /**
     * Shared by onFailed and the ended-state path, and does nothing unless the activity is live
     * and scanning. It then closes the progress, stops the live and shows a network error; the
     * message is null when called after the broadcast ended.
     */
    void retryLive(String message) {
        if (activity.isLive && activity.dockScanning) {
            WFApp.getInstance().dismissProgress();
            Main.stopLive(activity);
            Main.showNetworkError(activity, message);
        }
    }

    @Override
    public void onStart() {
        Log.logDebug(LiveStatusListener.class, "live:OnStart");
        activity.liveAction.setLiveCallback(new LiveSession.LiveCallback() {
            @Override
            public void onSuccess() {
                WFApp.getInstance().dismissProgress();
                Main.startLive(LiveStatusListener.this.activity);
            }

            @Override
            public void onFailure(int code) {
                WFApp.getInstance().dismissProgress();
                // On failure, live state is reset and mode goes back to 0 only if still live and
                // scanning; otherwise only the progress is closed.
                if (LiveStatusListener.this.activity.isLive && LiveStatusListener.this.activity.dockScanning) {
                    LiveStatusListener.this.activity.resetLiveState();
                    LiveStatusListener.this.activity.setMode(0);
                }
            }

            @Override
            public void onError(int total, int done, String text) {
                if (LiveStatusListener.this.activity.dockScanning) {
                    // The percentage is computed in double and truncated: 37 of 120 gives 30.83,
                    // so "30%" is appended right after text with no space. With total 0, the cast
                    // gives Integer.MAX_VALUE for done > 0, or 0 for done 0.
                    String message = new StringBuilder().append(text).append((int) ((done * 100.0d) / total)).append("%").toString();
                    WFApp app = WFApp.getInstance();
                    Main target = LiveStatusListener.this.activity;
                    // The progress view uses the activity's deviceRotation; the remaining
                    // arguments are fixed.
                    app.showOrUpdateProgress(target, message, target.deviceRotation, false, true, null);
                }
            }
        });
    }
}
