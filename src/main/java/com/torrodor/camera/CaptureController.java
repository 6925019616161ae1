/*
 * Keeps pending capture-mode and dock START/STOP codes on a small stack and reacts to each push.
 * It also runs the optional shutter countdown. Each toggle method either ends an armed mode
 * through finishCommand or submits it through pushCommand, then clears the other three armed
 * flags. pushCommand reshapes the stack according to what is already pending and calls
 * finishCommand with pendingReplace true for entries it displaces. It then either schedules a
 * DelayedCommandTask for a capture mode or sends a dock movement for a STOP. startCountdown and
 * cancelCountdown share countingDown, remainingSeconds and countdownTimer.
 */
package com.torrodor.camera;

import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.RequiresApi;

import app.bluetooth.DockController;
import app.device.DeviceReport;

import java.util.Stack;

/* 控制事件和延时定时器 / Control events and countdown timer */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class CaptureController {

    /**
     * Armed flags for the four capture modes. The toggle methods read them to choose between
     * finishing and pushing a mode, and isAnyArmed reports whether any is set. Within this class
     * only enterIdle sets one of them to true.
     */
    boolean singleShotArmed = false;
    boolean burstArmed = false;
    boolean timelapseArmed = false;
    boolean faceArmed = false;

    /** 指令监听 / Command listener */
    private ControlListener listener;
    /**
     * The running countdown, or null when none runs. cancelCountdown cancels it and sets it back
     * to null.
     */
    private CountDownTimer countdownTimer;
    private CameraView cameraView;
    /**
     * Set from countdownSetting when a countdown starts, and zeroed by reset and cancelCountdown.
     */
    int remainingSeconds;/* 倒计时 / Countdown in seconds */
    /**
     * Oldest entry at index 0, newest on top, so get(0) and peek() read the two ends. The rules
     * below only inspect stacks of one, two or three entries.
     */
    private Stack<Integer> pendingCommands = new Stack<>();/* 指令堆栈 / Command stack */
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this object must
     * be built on a thread with a Looper. The delayed command tasks run on that thread.
     */
    private Handler mainHandler = new Handler();
    private DockController host = null;
    /**
     * Countdown length in seconds for startCountdown; 0 means the picture is taken at once.
     */
    private int countdownSetting = 0;/* 倒计时设置 / Countdown setting */
    private boolean countingDown = false;/* 是否处于倒计时 / Whether counting down */
    StickFaceView stickFaceView = null;
    StickFaceSurfaceView stickFaceSurfaceView = null;

    /**
     * onCommandStarted gets the code and the extra passed to pushCommand. onCommandFinished gets
     * the finished code. onMoveCommandPushed fires when a push leaves STOP on top of another
     * entry.
     */
    public interface ControlListener{
        public void onCommandFinished(int state);
        public void onCommandStarted(int index,int flag);
        public void onMoveCommandPushed();
    }

    public void setListener(ControlListener listener) {
        this.listener = listener;
    }

    /** 清除等待指令并取消倒计时 / Clear pending commands and cancel countdown */
    public void reset() {
        // cancelCountdown gets a null callback here, so no onCountdownCancelled is sent.
        clearPendingCommands();
        remainingSeconds = 0;
        cancelCountdown(null);
    }

    /** 清除等待指令 / Clear pending commands */
    public void clearPendingCommands() {
        if (pendingCommands != null) {
            if (pendingCommands.empty() == false) {
                pendingCommands.clear();
            }
        }
    }

    /** 切换连拍模式 / Toggle burst mode */
    public void stopBurst() {
        // Despite the name, this toggles burst mode. An armed burst is finished with
        // pendingReplace false, so its stack entry is trimmed. Otherwise burst is pushed with
        // extra -1. stopFaceMode, stopTimelapse and stopSingleShot follow the same pattern for
        // their modes.
        if (burstArmed) {
            finishCommand(CAMERA_COMMAND_BURST, false);
        } else {
            pushCommand(CAMERA_COMMAND_BURST, -1);
        }
        /* 取消所以其他自拍捕获 / Cancel other modes */
        singleShotArmed = false;
        timelapseArmed = false;
        faceArmed = false;
    }

    /** 拍摄模式启动监视 / Check if any shot mode running */
    public boolean isAnyArmed() {
        if (singleShotArmed || burstArmed || timelapseArmed || faceArmed) {
            return true;
        }
        return false;
    }

    /** 切换人脸模式 / Toggle face mode */
    public void stopFaceMode() {
        // Face-mode version of stopBurst. Afterwards the other three flags are false whatever the
        // toggle did.
        if (faceArmed) {
            finishCommand(CAMERA_COMMAND_FACE, false);
        } else {
            pushCommand(CAMERA_COMMAND_FACE, -1);
        }
        singleShotArmed = false;
        burstArmed = false;
        timelapseArmed = false;
    }

    /** 只启用人脸模式 / Arm face mode only */
    public void enterIdle() {
        // Arms face mode directly, without touching the command stack or the listener, and passes
        // mode 11 to whichever face views are attached.
        singleShotArmed = false;
        burstArmed = false;
        timelapseArmed = false;
        faceArmed = true;
        if (stickFaceView != null) {
            stickFaceView.setMode(11);
        }
        if (stickFaceSurfaceView != null) {
            stickFaceSurfaceView.setMode(11);
        }
    }

    /** 切换延时模式 / Toggle timelapse */
    public void stopTimelapse() {
        // Timelapse version of stopBurst.
        if (timelapseArmed) {
            finishCommand(CAMERA_COMMAND_TIMELAPSE, false);
        } else {
            pushCommand(CAMERA_COMMAND_TIMELAPSE, -1);
        }
        singleShotArmed = false;
        burstArmed = false;
        faceArmed = false;
    }

    /** 切换单张模式 / Toggle single shot mode */
    public void stopSingleShot() {
        // Single-shot version of stopBurst.
        if (singleShotArmed) {
            finishCommand(CAMERA_COMMAND_SHOT, false);
        } else {
            pushCommand(CAMERA_COMMAND_SHOT, -1);
        }
        burstArmed = false;
        timelapseArmed = false;
        faceArmed = false;
    }

    /**
     * Of these callbacks, this class itself calls only onCountdownStarted and
     * onCountdownCancelled.
     */
    public interface ActionCallback {
        void onCountdownStarted();
        void onCountdownCancelled();
        void onCountdownUpdate(int value);
    }

    /**
     * Clears the finished mode's armed flag, or for START asks a connected remote to stop, then
     * reports the code to the listener. With pendingReplace false it also trims the stack.
     * pushCommand passes true because it rearranges the stack itself around the entry it
     * displaces.
     */
    final void finishCommand(int mode, boolean pendingReplace) {
        switch (mode) {
            case CAMERA_COMMAND_SHOT: {
                singleShotArmed = false;
            }
            break;
            case CAMERA_COMMAND_BURST: {
                burstArmed = false;
            }
            break;
            case CAMERA_COMMAND_TIMELAPSE: {
                timelapseArmed = false;
            }
            break;
            case CAMERA_COMMAND_FACE: {
                faceArmed = false;
            }
            break;
            case CAMERA_COMMAND_STOP: {
                if (pendingCommands.isEmpty() == false) {
                    pendingCommands.isEmpty();
                }
            }
            break;
            case CAMERA_COMMAND_START: {
                // Only the remote connection is checked for null and connection state, so host
                // must already be set.
                if (host.getRemoteConnection()!= null) {if (host.getRemoteConnection().connected) {host.getRemoteConnection().sendStop();}}
            }
            break;
        }
        // The listener hears about the finish before the stack is trimmed.
        if (listener != null) {
            listener.onCommandFinished(mode);
        }
        if (!pendingCommands.isEmpty()) {
            if (pendingCommands.size() == 1) {
                if (pendingReplace == false) {
                    // A lone entry is removed only when it equals the finished code. Finishing any
                    // other code leaves it pending.
                    if (pendingCommands.peek() == mode) {
                        pendingCommands.pop();
                    }
                }
            } else if (pendingCommands.size() == 2) {
                if (pendingReplace == false) {
                    // A [START, mode] pair loses its top mode and keeps START. Any other pair is
                    // emptied and its bottom entry is resubmitted with extra -10. For [SHOT,
                    // STOP], both are popped and SHOT reaches pushCommand on an empty stack. There
                    // it is pushed back, reported through onCommandStarted(SHOT, -10), and its 700
                    // ms task is scheduled. The pair is handled this way whichever mode was
                    // finished.
                    if ((pendingCommands.get(0) == CAMERA_COMMAND_START)
                        && ((pendingCommands.get(1) == CAMERA_COMMAND_SHOT)
                            || (pendingCommands.get(1) == CAMERA_COMMAND_BURST)
                            || (pendingCommands.get(1) == CAMERA_COMMAND_TIMELAPSE)
                            || (pendingCommands.get(1) == CAMERA_COMMAND_FACE))) {
                        pendingCommands.pop();
                    } else {
                        pendingCommands.pop();
                        pushCommand(pendingCommands.pop(), -10);
                    }
                }
            } else if (pendingCommands.size() == 3) {
                if (pendingReplace == false) {
                    // With three entries, the top is popped only when it is the finished code. The
                    // new top is then resubmitted with extra -10 while it is still on the stack,
                    // so pushCommand's already-pending rules decide its fate.
                    if (pendingCommands.peek() == mode) {
                        pendingCommands.pop();
                        pushCommand(pendingCommands.peek(), -10);
                    }
                }
            }
        }
    }

    /**
     * The callback is notified before the state is cleared. Setting the timer to null lets the
     * next startCountdown build a fresh one.
     */
    final void cancelCountdown(ActionCallback actionCallback) {
        if (actionCallback != null) {
            actionCallback.onCountdownCancelled();
        }
        remainingSeconds = 0;
        countingDown = false;
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    public void setCountdownSetting(int countdownSetting) {
        this.countdownSetting = countdownSetting;
    }
    /** 压入指令 / Push command */
    public void pushCommand(int command, int extra) {
        // Becomes true only when a push leaves STOP on top of an earlier entry. The stack is
        // updated first; afterwards the listener and device calls follow the command code itself,
        // whatever the stack rules did.
        boolean needScheduleCountdownQueueCheck = false;
        // On an empty stack any code except STOP is pushed. A STOP is not stored, but it still
        // reaches the dock switch below.
        if (pendingCommands.isEmpty()) {
            if (command != CAMERA_COMMAND_STOP) {
                pendingCommands.push(command);
            }
        } else {
            /* 命令堆栈有内容 / Command stack has items */
            if (pendingCommands.contains(command)) {
                // START or STOP that is already pending. [START, STOP] plus START collapses to
                // [START]. [START, mode] plus START finishes the mode with pendingReplace true,
                // removes the bottom START and pushes START, giving [mode, START]. Any other case
                // leaves the stack unchanged.
                if ((command != CAMERA_COMMAND_SHOT) && (command != CAMERA_COMMAND_BURST) && (command != CAMERA_COMMAND_TIMELAPSE) && (command != CAMERA_COMMAND_FACE)) {
                    if ((pendingCommands.size() == 2) && (pendingCommands.get(0) == CAMERA_COMMAND_START)
                        && (pendingCommands.get(1) == CAMERA_COMMAND_STOP)) {
                        if (command == CAMERA_COMMAND_START) {
                            pendingCommands.clear();
                            pendingCommands.push(command);
                        }
                    } else if ((pendingCommands.size() == 2) && (pendingCommands.get(0) == CAMERA_COMMAND_START)
                        && ((pendingCommands.get(1) == CAMERA_COMMAND_SHOT)
                            || (pendingCommands.get(1) == CAMERA_COMMAND_BURST)
                            || (pendingCommands.get(1) == CAMERA_COMMAND_TIMELAPSE)
                            || (pendingCommands.get(1) == CAMERA_COMMAND_FACE))
                        && (command == CAMERA_COMMAND_START)) {
                        finishCommand(pendingCommands.peek(), true);
                        pendingCommands.remove(0);
                        pendingCommands.push(command);
                    }
                } else if (pendingCommands.peek() == CAMERA_COMMAND_START) {
                    if (host.getRemoteConnection() != null && host.getRemoteConnection().connected) {
                        host.getRemoteConnection().sendStop();
                    }
                    pendingCommands.pop();
                } else if ((pendingCommands.size() == 2) && (pendingCommands.peek() == CAMERA_COMMAND_STOP)) {
                    pendingCommands.clear();
                    pendingCommands.push(command);
                }
            } else {
                // The mode codes 501 to 504 differ by less than 5, while START and STOP are at
                // least 96 away from any other code. This test therefore separates mode-for-mode
                // swaps from the rest. For example, [SHOT] plus BURST gives |501 - 502| = 1, so
                // SHOT is finished and the stack becomes [BURST]. [SHOT] plus STOP gives 199, so
                // SHOT is finished but kept, producing [SHOT, STOP].
                if (pendingCommands.size() == 1) {
                    if ((Math.abs(pendingCommands.peek() - command)) < 5) {
                        finishCommand(pendingCommands.pop(), true);
                        pendingCommands.push(command);
                    } else {
                        // The finished entry stays under the new one. pendingReplace true keeps
                        // finishCommand from trimming it.
                        finishCommand(pendingCommands.peek(), true);
                        pendingCommands.push(command);
                        if (pendingCommands.peek() == CAMERA_COMMAND_STOP) {
                            needScheduleCountdownQueueCheck = true;
                        }
                    }
                } else if (pendingCommands.size() == 2) {
                    // [mode, START] plus STOP finishes START, which signals a connected remote to
                    // stop, and stacks STOP on top, giving three entries.
                    if (((pendingCommands.get(0) == CAMERA_COMMAND_SHOT) || (pendingCommands.get(0) == CAMERA_COMMAND_BURST) || (pendingCommands.get(0) == CAMERA_COMMAND_TIMELAPSE) || (pendingCommands.get(0) == CAMERA_COMMAND_FACE))
                        && (pendingCommands.get(1) == CAMERA_COMMAND_START)
                        && (command == CAMERA_COMMAND_STOP)) {
                        finishCommand(pendingCommands.peek(), true);
                        pendingCommands.push(command);
                        if (pendingCommands.peek() == CAMERA_COMMAND_STOP) {
                            needScheduleCountdownQueueCheck = true;
                        }
                    } else if (((pendingCommands.get(0) == CAMERA_COMMAND_SHOT) || (pendingCommands.get(0) == CAMERA_COMMAND_BURST) || (pendingCommands.get(0) == CAMERA_COMMAND_TIMELAPSE) || (pendingCommands.get(0) == CAMERA_COMMAND_FACE))
                        && (pendingCommands.get(1) == CAMERA_COMMAND_START)
                        && ((command == CAMERA_COMMAND_SHOT) || (command == CAMERA_COMMAND_BURST) || (command == CAMERA_COMMAND_TIMELAPSE) || (command == CAMERA_COMMAND_FACE))) {
                        // [mode, START] plus a different mode: a connected remote is told to stop,
                        // and only the new mode remains.
                        if (host.getRemoteConnection() != null && host.getRemoteConnection().connected) {
                            host.getRemoteConnection().sendStop();
                        }
                        pendingCommands.clear();
                        pendingCommands.push(command);
                    } else if ((pendingCommands.get(0) == CAMERA_COMMAND_START)
                        && ((pendingCommands.get(1) == CAMERA_COMMAND_SHOT)
                            || (pendingCommands.get(1) == CAMERA_COMMAND_BURST)
                            || (pendingCommands.get(1) == CAMERA_COMMAND_TIMELAPSE)
                            || (pendingCommands.get(1) == CAMERA_COMMAND_FACE))
                        && (command == CAMERA_COMMAND_STOP)) {
                        // [START, mode] plus STOP: the mode is finished and STOP is pushed on top,
                        // giving three entries.
                        finishCommand(pendingCommands.peek(), true);
                        pendingCommands.push(command);
                        if (pendingCommands.peek() == CAMERA_COMMAND_STOP) {
                            needScheduleCountdownQueueCheck = true;
                        }
                    } else if (((pendingCommands.get(0) == CAMERA_COMMAND_SHOT) || (pendingCommands.get(0) == CAMERA_COMMAND_BURST) || (pendingCommands.get(0) == CAMERA_COMMAND_TIMELAPSE) || (pendingCommands.get(0) == CAMERA_COMMAND_FACE))
                        && (pendingCommands.get(1) == CAMERA_COMMAND_STOP) && (command == CAMERA_COMMAND_START)) {
                        // [mode, STOP] plus START resets the stack to [START].
                        pendingCommands.clear();
                        pendingCommands.push(command);
                    } else if (pendingCommands.get(0) == CAMERA_COMMAND_START
                        || pendingCommands.get(1) == CAMERA_COMMAND_STOP && command == CAMERA_COMMAND_SHOT
                        || command == CAMERA_COMMAND_BURST || command == CAMERA_COMMAND_TIMELAPSE || command == CAMERA_COMMAND_FACE) {
                        // Because && binds tighter than ||, this branch runs in three cases: the
                        // bottom entry is START; the top is STOP and the command is SHOT; or the
                        // command is BURST, TIMELAPSE or FACE. In each case only the new command
                        // remains.
                        pendingCommands.clear();
                        pendingCommands.push(command);
                    }
                }
            }
        }

        if (needScheduleCountdownQueueCheck) {
            if (listener != null) {
                // Extra 10 suppresses the move notification.
                if (extra != 10) {
                    listener.onMoveCommandPushed();
                }
            }
        }

        // Every call with a mode code notifies onCommandStarted and posts a DelayedCommandTask
        // after 700 ms. START has no case here.
        switch (command) {
            case CAMERA_COMMAND_SHOT:
            case CAMERA_COMMAND_BURST:
            case CAMERA_COMMAND_TIMELAPSE:
            case CAMERA_COMMAND_FACE:
            {
                // On one manufacturer, matched case-insensitively through DeviceReport, auto
                // exposure is locked before the command starts.
                if (DeviceReport.manufacturer.equalsIgnoreCase("Lenovo")) {
                    cameraView.lockAutoExposure();
                }
                if (listener != null) {
                    listener.onCommandStarted(command, extra);
                }
                mainHandler.postDelayed(new DelayedCommandTask(this, command), 700);
            }
            break;
            case CAMERA_COMMAND_STOP: {
                // Without a connected dock, a STOP push has no dock effect.
                if (host.getDockConnection() == null || !host.getDockConnection().connected) {
                    // No connected dock, so there is nothing to move.
                } else if (extra == 70) {
                    if (cameraView.getCameraFacing() == 1) {
                        host.getDockConnection().sendAxisPositionAlt(0, 2, 2);
                    } else {
                        host.getDockConnection().sendAxisPosition(0, 2, 2);
                    }
                } else if (extra == 71) {
                    if (cameraView.getCameraFacing() == 1) {
                        host.getDockConnection().sendAxisPosition(0, 2, 2);
                    } else {
                        host.getDockConnection().sendAxisPositionAlt(0, 2, 2);
                    }
                } else if (extra == 72) {
                    if (cameraView.getCameraFacing() == 1) {
                        host.getDockConnection().sendAxisPositionAlt(1, 0, 2);
                    } else {
                        host.getDockConnection().sendAxisPosition(1, 0, 2);
                    }
                } else if (extra == 73) {
                    if (cameraView.getCameraFacing() == 1) {
                        host.getDockConnection().sendAxisPosition(1, 0, 2);
                    } else {
                        host.getDockConnection().sendAxisPositionAlt(1, 0, 2);
                    }
                } else if (extra == 74) {
                    if (cameraView.getCameraFacing() == 1) {
                        host.getDockConnection().sendAxisPositionAlt(0, 2, 1);
                    } else {
                        host.getDockConnection().sendAxisPosition(0, 2, 1);
                    }
                } else if (extra == 75) {
                    if (cameraView.getCameraFacing() == 1) {
                        host.getDockConnection().sendAxisPosition(0, 2, 1);
                    } else {
                        host.getDockConnection().sendAxisPositionAlt(0, 2, 1);
                    }
                } else if (extra == 78) {
                    host.getDockConnection().sendStop();
                }
            }
        }
    }

    /** Writes a command to the dock when it is connected. */
    public void sendCommand(byte[] command) {
        // The bytes are dropped when no dock is connected.
        if (host.getDockConnection() != null && host.getDockConnection().connected) {
            host.getDockConnection().writeCommand(command);
        }
    }

    public void setStickFaceView(StickFaceView stickFaceView) {
        this.stickFaceView = stickFaceView;
    }
    public void setStickFaceSurfaceView(StickFaceSurfaceView stickFaceSurfaceView) {
        this.stickFaceSurfaceView = stickFaceSurfaceView;
    }
    Handler uiHandler = new Handler();
    public CaptureController(DockController host, CameraView preview, StickFaceView stickView, StickFaceSurfaceView stickSurfaceView) {
        // host supplies both the remote and the dock connections, and preview is used for capture
        // and camera facing.
        this.host = host;
        this.cameraView = preview;
        stickFaceView = stickView;
        stickFaceSurfaceView = stickSurfaceView;
    }
    /** 点击拍摄按钮 / Start capture countdown */
    public void startCountdown(final ActionCallback actionCallback) {
        // Nothing happens while the recorder runs. With countdownSetting 0 the picture is taken at
        // once. Otherwise the first call starts a CaptureCountdownTimer, and a call during the
        // countdown cancels it and shoots immediately. actionCallback must be non-null whenever
        // countdownSetting is non-zero.
        if (cameraView.recorderRunning == false) {
            try {
                if (countdownSetting == 0) {
                    cameraView.takePictureWithLocation();
                } else {
                    if (countingDown == false) {/* 倒计时开始准备 / Start preparing */
                        actionCallback.onCountdownStarted();
                        countingDown = true;
                        this.remainingSeconds = countdownSetting;
                        // The duration adds 50 ms per counted second and the timer ticks every 100
                        // ms. For example, a setting of 3 gives 3 * 1000 + 3 * 50 = 3150 ms.
                        countdownTimer = new CaptureCountdownTimer(this, this.remainingSeconds * 1000 + this.remainingSeconds * 50, 100, actionCallback, this.cameraView).start();
                    } else {
                        cancelCountdown(actionCallback);
                        cameraView.takePictureWithLocation();
                    }
                }
            } catch (RuntimeException e) {
                // A RuntimeException from the camera is logged, and a running countdown is
                // cancelled so the next call starts fresh.
                e.toString();
                Log.e("CaptureController", "Capture failed", e);
                if (countingDown) {
                    cancelCountdown(actionCallback);
                }
            }
        }
    }

    /** 停止所有模式 / Disarm all capture modes */
    public void disarmAll() {
        // Unlike the toggle methods, this touches neither the stack nor the listener.
        singleShotArmed = false;
        burstArmed = false;
        timelapseArmed = false;
        faceArmed = false;
    }

    /**
     * The capture-mode codes lie within 5 of each other, which pushCommand's Math.abs(...) < 5
     * test relies on. START and STOP are far enough from everything to fail it.
     */
    public static final int CAMERA_COMMAND_FACE = 504; //人脸模式 / Face mode
    public static final int CAMERA_COMMAND_SHOT = 501; //单张拍摄 / Single shot
    public static final int CAMERA_COMMAND_BURST = 502; //连续拍摄 / Burst capture
    public static final int CAMERA_COMMAND_TIMELAPSE = 503; //延时拍摄 / Time lapse
    public static final int CAMERA_COMMAND_STOP = 700;
    public static final int CAMERA_COMMAND_START = 600;

}
