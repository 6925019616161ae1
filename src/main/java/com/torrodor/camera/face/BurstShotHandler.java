/*
 * Runs a repeating dock movement cycle as a message state machine on this Handler. startTimer
 * counts down on a Timer thread and then sends message 1. Messages 1 to 5 chain through Runnables
 * posted with delays on a second Handler, and message 0 stops everything. The running flag gates
 * each step, burstCount counts passes within a round, and shotIndex counts rounds. Both handlers
 * use the no-argument constructor, so they share the constructing thread's Looper.
 */
package com.torrodor.camera.face;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.RequiresApi;

import app.bluetooth.DockController;
import com.torrodor.camera.CameraView;

import java.util.Timer;
import java.util.TimerTask;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BurstShotHandler extends Handler {
    private DockController controller;
    private CameraView cameraView;
    /** 监听 / Listener */
    private ShotListener listener;
    /* 倒计时定时器 / Countdown timer */
    private Timer timer;
    /**
     * Passes of message 2 in the current round; message 3 ends the round after four.
     */
    private int burstCount = 0;
    /**
     * Rounds completed. Its parity alternates the axis calls made in message 4.
     */
    private int shotIndex = 0;
    private Handler handler = new Handler();
    /**
     * Gates every message step. It is set by startTimer's task and cleared by message 0.
     */
    private boolean running = false;
    /** 连拍监听 / Burst listener */
    public interface ShotListener {
        void onRunningChanged(boolean running);
        void onStopped(boolean value);
    }
    public void setListener(ShotListener listener) {
        this.listener = listener;
    }
    public void setController(DockController controller) {
        this.controller = controller;
    }
    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }
    /** 10秒后启动连拍 / Start burst after 10 s */
    public void startTimer() {
        // Cancelling the previous Timer stops two countdowns from both sending message 1.
        if (timer != null) {
            timer.cancel();
        }
        final Timer countdown = new Timer();
        timer = countdown;
        // The task runs once immediately, so count reaches 0 on the tenth run, about 9 s after the
        // call. running becomes true only inside the listener check. The task then sends message 1
        // to this Handler's thread and cancels its Timer.
        timer.scheduleAtFixedRate(new TimerTask() {
            int count = 10;
            @Override
            public void run() {
                count--;
                if (count == 0) {
                    if (listener != null) {
                        listener.onRunningChanged(true);
                        running = true;
                    }
                    sendMessage(obtainMessage(1));
                    countdown.cancel();
                }
            }
        }, 0, 1000);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 0:
                // Stop, acting only while running. The posted Runnables do not check running
                // themselves, so clearing both queues is what removes steps already scheduled. The
                // dock stop is sent whenever a connection object exists.
                if (running) {
                    running = false;
                    burstCount = 0;
                    shotIndex = 0;
                    if (controller.getDockConnection() != null) {
                        controller.getDockConnection().sendStop();
                    }
                    if (listener != null) {
                        listener.onStopped(false);
                        listener.onRunningChanged(false);
                    }
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    handler.removeCallbacksAndMessages(null);
                    removeCallbacksAndMessages(null);
                }
                break;
            case 1:
                // Starts a round with a motor command whose byte depends on camera facing. One
                // second later it sends a stop and message 2. Nothing is scheduled when the dock
                // is missing or disconnected, which ends the chain.
                burstCount = 0;
                shotIndex = 0;
                if (running) {
                    if (controller.getDockConnection() != null) {
                        if (controller.getDockConnection().connected) {
                            if (cameraView.getCameraFacing() == 1) {
                                controller.getDockConnection().sendMotorCommandA((byte) 0x25, 0, 2, 2);
                            } else {
                                controller.getDockConnection().sendMotorCommandA((byte) 0x27, 0, 2, 2);
                            }
                            /* 1秒后停止并继续 / Stop and continue after 1 s */
                            Runnable taskResume = new Runnable() {
                                @Override
                                public void run() {
                                    controller.getDockConnection().sendStop();
                                    sendMessage(obtainMessage(2));
                                }
                            };
                            handler.postDelayed(taskResume, 1000);
                        }
                    }
                }
                break;
            case 2:
                if (running) {
                    if (controller.getDockConnection() != null) {
                        if (controller.getDockConnection().connected) {
                            // One pass: a motor command 100 ms in, a stop at 8.4 s, then message
                            // 4. With the two 1 s steps that follow, a pass takes about 10.4 s.
                            burstCount++;
                            /* 延迟0.1秒 / Delay 0.1 s */
                            Runnable commandTask = new Runnable() {
                                @Override
                                public void run() {
                                    controller.getDockConnection().sendMotorCommandA((byte) 0x25, 1, 0, 2);
                                }
                            };
                            handler.postDelayed(commandTask, 100);
                            /* 延迟8.4秒停止 / Stop after 8.4 s */
                            Runnable stopTask = new Runnable() {
                                @Override
                                public void run() {
                                    controller.getDockConnection().sendStop();
                                    sendMessage(obtainMessage(4));
                                }
                            };
                            handler.postDelayed(stopTask, 8400);
                        }
                    }
                }
                break;
            case 3:
                // After 1 s, passes 1 to 3 loop back to message 2. Once burstCount has reached 4,
                // message 5 starts a new round; for example burstCount goes 1, 2, 3, 4 over four
                // passes, then message 5 resets it.
                if (running) {
                    /* 延迟1秒 / Delay 1 s */
                    Runnable taskDetectNext = new Runnable() {
                        @Override
                        public void run() {
                            if (burstCount < 4) {
                                sendMessage(obtainMessage(2));
                            } else {
                                sendMessage(obtainMessage(5));
                            }
                        }
                    };
                    handler.postDelayed(taskDetectNext, 1000);
                }
                break;
            // One second after the stop, sends the axis call chosen by facing and shotIndex
            // parity, then message 3. With facing 1 and an even shotIndex this is
            // sendAxisPosition; the next round uses sendAxisPositionAlt.
            case 4:                   if (running) {
                    if (controller.getDockConnection() != null) {
                        if (controller.getDockConnection().connected) {
                            /* 延迟1秒转动 / Delay 1 s rotation */
                            Runnable taskDetectContinue = new Runnable() {
                                @Override
                                public void run() {
                                    if (cameraView.getCameraFacing() == 1) {
                                        if (shotIndex % 2 == 0) {
                                            controller.getDockConnection().sendAxisPosition(0, 2, 2);
                                        } else {
                                            controller.getDockConnection().sendAxisPositionAlt(0, 2, 2);
                                        }
                                    } else {
                                         if (shotIndex % 2 == 0) {
                                            controller.getDockConnection().sendAxisPositionAlt(0, 2, 2);
                                        } else {
                                            controller.getDockConnection().sendAxisPosition(0, 2, 2);
                                        }
                                    }
                                    sendMessage(obtainMessage(3));
                                }
                            };
                            handler.postDelayed(taskDetectContinue, 1000);
                        }
                    }
                }
                break;
            // Round boundary: resets burstCount, advances shotIndex, sends a stop and starts the
            // next pass at once. The cycle repeats until message 0.
            case 5:           if (running) {
                    burstCount = 0;
                    shotIndex++;
                    if (controller.getDockConnection() != null) {
                        controller.getDockConnection().sendStop();
                    }
                    sendMessage(obtainMessage(2));
                }
                break;
        }
    }
}
