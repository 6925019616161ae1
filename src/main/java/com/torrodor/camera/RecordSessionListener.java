package com.torrodor.camera;

/**
 * Reports the life of an encoder recording or live stream (CameraView, RtspRecorder): started,
 * stopped for a restart and restarted, failed, or slowed by a poor network.
 */
public interface RecordSessionListener {
    void onStart();

    void onRestart();

    void onStopped();

    void onFailed(String message);

    void onNetworkPoor(String message);
}
