/*
 * Starts a live session: cancels the pending timeTicker, starts recording to the play URL on a
 * background thread, and then starts the device client with or without the device, depending on
 * BLE readiness.
 */
package com.torrodor.rtsp;

class RtspStartTask implements Runnable {
    final RtspActivity activity;

    @Override // java.lang.Runnable
    public void run() {
        if (this.activity.timeTicker != null) {
            this.activity.uiHandler.removeCallbacks(this.activity.timeTicker);
            this.activity.timeTicker = null;
        }
        new Thread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                RtspStartTask.this.activity.recorder.startRecording(RtspStartTask.this.activity.liveAction.getPlayUrl());
                // frameEncoder starts only after startRecording returns, so an encoder exists
                // before frames are written.
                new Thread(RtspStartTask.this.activity.frameEncoder).start();
            }
        }).start();
        if (RtspActivity.isBleReady(this.activity)) {
            this.activity.deviceClient.startWithDevice();
            // The stop button's tag records which device-client start was used: 1 with the device,
            // 2 without it.
            this.activity.videoStopBtn.setTag(1);
            return;
        }
        this.activity.videoStopBtn.setTag(2);
        this.activity.deviceClient.startWithoutDevice();
    }

    RtspStartTask(RtspActivity rtspActivity) {
        this.activity = rtspActivity;
    }
}
