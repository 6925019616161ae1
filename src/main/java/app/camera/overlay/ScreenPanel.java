package app.camera.overlay;

/**
 * What the camera screen does after a settings row changes a setting: the row has already saved
 * the value, the screen applies it.
 */
public interface ScreenPanel {
    void onCustomTrackingClick();
    void onExposureChanged();
    void onFaceCountdownChanged();
    void onFaceFrameChanged();
    void onFaceTrackingChanged();
    void onHoldingChanged();
    void onIrSensitivityChanged();
    void onMuteSoundChanged();
    void onPictureQualityChanged();
    void onRemoteCountdownChanged();
    void onShutterSoundChanged();
    void onTrackingSpeedChanged();
    void onVideoFaceTrackingChanged();
    void onVideoQualityChanged();
    void close();
    void refresh();
    void refreshFaceTracking();
    void refreshSensitivity();
    void refreshTracking();
}
