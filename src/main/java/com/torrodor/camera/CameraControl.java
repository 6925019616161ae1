package com.torrodor.camera;

import android.os.Handler;
import android.os.Looper;

/**
 * Mode and countdown controller of the camera screen: applies the face-tracking mode codes (501 to
 * 504, 600 IR, 700 stop) and runs the sight countdown that takes the picture when it ends.
 */
public class CameraControl {

    public interface ModeListener {
        void onModeChanged(int mode);

        void onManualModeEntered();

        void onFaceTrackingModeChanged(int mode, int state);
    }

    public interface ProgressListener {
        void onProgressStart();

        void onProgress(int progress);

        void onProgressEnd();
    }

    /**
     * The screen's controls: enabled or locked, a capture starting, the face mode 1 to 4 chosen.
     */
    public interface UiCallback {
        void setEnabled(boolean enabled);

        void onStart();

        void onModeChanged(int mode);
    }

    public interface Indicator {
        void showIndicator(int mode);
    }

    public interface RecordListener {
        void onEvent(int event, int code);
    }

    static class SessionState {
        boolean busy;
    }

    final CameraView cameraView;
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    final SessionState sessionState = new SessionState();
    private final ModeListener modeListener;
    UiCallback uiCallback;
    Indicator indicator;
    RecordListener recordListener;
    boolean modeOne;
    boolean modeTwo;
    boolean modeThree;
    boolean modeFour;
    /** Whole seconds left in the countdown, as last reported. */
    int seconds;
    private SightCountDownTimer countdown;

    public CameraControl(CameraView cameraView, ModeListener modeListener) {
        this.cameraView = cameraView;
        this.modeListener = modeListener;
    }

    public void setUiCallback(UiCallback uiCallback) {
        this.uiCallback = uiCallback;
    }

    public void setRecordListener(RecordListener recordListener) {
        this.recordListener = recordListener;
    }

    /**
     * A mode code from the dock, the remote or the screen: the listener hears it, and the mode flags
     * follow on the UI thread.
     */
    public void setMode(int mode, int state) {
        if (modeListener != null) {
            modeListener.onModeChanged(mode);
            modeListener.onFaceTrackingModeChanged(mode, state);
        }
        schedule(mode, false);
    }

    /** Counts down the given seconds, then takes the picture; ignored while one runs. */
    public void startCountdown(int countdownSeconds, ProgressListener listener) {
        if (sessionState.busy) {
            return;
        }
        sessionState.busy = true;
        seconds = countdownSeconds;
        if (uiCallback != null) {
            uiCallback.setEnabled(false);
        }
        if (listener != null) {
            listener.onProgressStart();
        }
        countdown = new SightCountDownTimer(this, countdownSeconds * 1000L, 100, listener, cameraView);
        countdown.start();
    }

    /** Mode codes and 700 change the mode flags; any other code is forwarded as a result. */
    void schedule(int code, boolean resetFlag) {
        if ((code >= 501 && code <= 504) || code == 700) {
            uiHandler.post(new ModeSwitcher(this, resetFlag, code));
        } else {
            uiHandler.post(new ResultNotifier(this, code));
        }
    }

    static void refreshState(CameraControl control) {
        control.modeOne = false;
        control.modeTwo = false;
        control.modeThree = false;
        control.modeFour = false;
    }

    static void finishCountdown(CameraControl control, ProgressListener listener) {
        control.countdown = null;
        control.seconds = 0;
        control.sessionState.busy = false;
        if (listener != null) {
            listener.onProgressEnd();
        }
        if (control.uiCallback != null) {
            control.uiHandler.post(new LockRunnable(control));
        }
    }
}
