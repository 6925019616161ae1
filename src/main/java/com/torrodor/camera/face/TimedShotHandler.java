/*
 * Waits about one second on a Timer, then on message 1 may move the dock depending on camera
 * facing and the controller's dockLimitState, and reports ready 2.5 s later. Message 0 cancels the
 * Timer and every pending message or callback. The timer field is shared between the calling
 * thread and the Timer thread, and each access to it holds this object's lock.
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
public class TimedShotHandler extends Handler {
    private DockController controller;
    private CameraView cameraView;

    public interface ResultListener {
        void onReadyChanged(boolean ready);
        void onStopped(boolean value);
    }

    private ResultListener listener;
    /** 回调监听 / Callback listener */
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }
    public void setController(DockController controller) {
        this.controller = controller;
    }
    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }
    private Timer timer;
    /* 计数结束时发送消息1 / Send message 1 when the count runs out */
    public synchronized void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        final Timer current = new Timer();
        timer = current;
        // Runs immediately and then each second, so count reaches 0 on the second run, about 1 s
        // after the call. The task sets the field to null only if no newer startTimer has replaced
        // it.
        current.scheduleAtFixedRate(new TimerTask() {
            int count = 2;
            @Override
            public void run() {
                count--;
                if (count == 0) {
                    sendMessage(obtainMessage(1));
                    current.cancel();
                    synchronized (TimedShotHandler.this) {
                        if (timer == current) {
                            timer = null;
                        }
                    }
                }
            }
        }, 0, 1000);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            /* 停止 / Stop */
            case 0:
                // Clears the Timer under the lock, then removes queued messages, including the
                // ready callback posted by message 1.
                synchronized (this) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
                removeCallbacksAndMessages(null);
                if (listener != null) {
                    listener.onStopped(false);
                }
                break;
            case 1: {
                if (controller.getDockConnection() != null) {
                    if (controller.getDockConnection().connected) {
                        // A move happens only for facing 1 with dockLimitState 2, or facing 0 with
                        // state 1, and each first reports not ready. In any other connected case
                        // no move is sent, but the ready report below still follows.
                        if ((cameraView.getCameraFacing() == 1) && (controller.dockLimitState == 2)) {
                            if (listener != null) {
                                listener.onReadyChanged(false);
                            }
                            controller.getDockConnection().sendAxisPositionAlt(0, 2, 1);
                        } else if ((cameraView.getCameraFacing() == 0) && (controller.dockLimitState == 1)) {
                            if (listener != null) {
                                listener.onReadyChanged(false);
                            }
                            controller.getDockConnection().sendAxisPosition(0, 2, 1);
                        }
                        // Posted on this Handler, so message 0 removes it. It fires 2500 ms later
                        // whether or not a move was sent; nothing is posted when the dock is
                        // missing or disconnected.
                        Runnable taskTimer = new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onReadyChanged(true);
                                }
                            }
                        };
                        /* 2.5秒后通知 / Notify after 2.5 s */
                        postDelayed(taskTimer, 2500);
                    }
                }
            }
            break;
        }
    }
}
