/*
 * Shows a shutter countdown in a TextView and takes a picture when it ends. show() makes the text
 * visible, clears any earlier run and schedules run() one second later. run() builds a
 * CountDownTimer whose length comes from a stored seconds preference and updates the text as the
 * rounded seconds change. When the timer finishes it waits another 250 ms, then shoots and hides.
 * hide() and the running flag stop both the pending start and the timer.
 */
package com.torrodor.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import app.capture.CaptureController;
import app.ui.anim.ViewAnimations;

/* 倒计时显示 / Countdown display */
public class CountdownOverlay implements Runnable {
    private SharedPreferences prefs;
    private boolean running = false;
    private Handler handler = new Handler();
    private TextView countdownText;
    /**
     * The last rounded seconds value. run() seeds it from the preference, so the first tick
     * changes nothing.
     */
    private int countdownSeconds;
    private CaptureController listener;
    private CountDownTimer countdownTimer;
    private CameraView cameraView;

    public CountdownOverlay(Context context, TextView countdownText,CaptureController listener, CameraView camera) {
        this.prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        this.countdownText = countdownText;
        this.listener = listener;
        this.cameraView = camera;
    }
    /* 开始显示倒计时 / Show countdown */
    public void show() {
        this.running = true;
        /* 显示倒计时 / Show countdown */
        countdownText.setVisibility(View.VISIBLE);
        // Removing the pending run and cancelling the old timer keeps repeated show() calls from
        // starting two countdowns.
        handler.removeCallbacks(this);
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        handler.postDelayed(this,1000);
    }
    public void hide() {
        // Only acts while running, so repeated hide() calls do nothing.
        if (running) {
            /* 隐藏倒计时 / Hide countdown */
            countdownText.setText("");
            countdownText.setVisibility(View.GONE);
            running = false;
            handler.removeCallbacks(this);
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
        }
    }
    @Override
    public void run() {
        // Only 2, 3 and 5 map to durations; any other stored value leaves millis at 0.
        countdownSeconds = prefs.getInt("Count_Down_Sec_Face",2);
        int millis = 0;
        if (countdownSeconds == 2) {
            millis = 2050;
        } else if (countdownSeconds == 3) {
            millis = 3100;
        } else if (countdownSeconds == 5) {
            millis = 5250;
        }
        /* 开始指时 / Start timer  */
        countdownTimer = new CountDownTimer(millis, 100) {
            /** 定时器完成 / Countdown finish */
            @Override
            public void onFinish() {
                if (running) {
                    // running is checked again after the 250 ms delay, so a hide() in the gap
                    // prevents the picture.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (running) {
                                /* 拍照 / Take photo */
                                cameraView.takePictureWithLocation();
                                hide();
                            }
                        }
                    }, 250);
                }
            }
            /** 定时器运行计时 / Countdown tick */
            @Override
            public void onTick(long millisUntilFinished) {
                if (running) {
                    float countdown =  millisUntilFinished / 1000.0f;
                    // Example with 2 s: the first tick, at about 2.05 s left, rounds to 2, equal
                    // to the seeded value, so nothing changes. Near 1.4 s left it rounds to 1 and
                    // the text shows 2; near 0.4 s it shows 1.
                    if (Math.round(countdown) != countdownSeconds) {// 更新秒数 / Update seconds
                        countdownSeconds = Math.round(countdown);
                        /* 显示倒计时 / Show countdown */
                        notifyTick(CountdownOverlay.this, countdownText, (countdownSeconds + 1));
                        countdownText.setText(new StringBuilder().append(countdownSeconds + 1).toString());
                    }
                } else {
                    // A tick arriving after hide() cancels the timer itself.
                    cancel();
                }
            }

        }.start();
    }
    /**
     * Plays the scale-fade animation on the text and, when a controller is set, passes the shown
     * number to its capture method.
     */
    static void notifyTick(CountdownOverlay countdownOverlay, TextView countdownText, int x) {
        if (countdownOverlay == null) {
            throw null;
        }
        ViewAnimations.playScaleFade(countdownText);
        if (countdownOverlay.listener != null) {
            countdownOverlay.listener.capture(x);
        }
    }
}
