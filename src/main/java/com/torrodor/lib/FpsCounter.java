/*
 * Estimates frames per second from repeated update calls: the first call only initializes, and
 * after that every fifth frame sets fps from the time since the last sample.
 */
package com.torrodor.lib;

import android.graphics.Color;
import android.graphics.Paint;

public class FpsCounter {
    private int frameCount;
    private double fps;
    private double msPerSecond;
    private long lastTimeMillis;
    Paint paint;
    boolean initialized = false;

    public double getFps() {
        return fps;
    }

    public void init() {
        frameCount = 0;
        msPerSecond = 1000;
        lastTimeMillis = System.currentTimeMillis();
        paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setTextSize(50);
    }

    // the rate is recomputed once every SAMPLE_COUNT frames
    public void update() {
        int SAMPLE_COUNT = 5;
        if (!initialized) {
            init();
            initialized = true;
            return;
        }
        frameCount++;
        if (frameCount % SAMPLE_COUNT == 0) {
            long currentTimeMillis = System.currentTimeMillis();
            // For example, 5 frames over 250 ms give 1000*5/250 = 20.0; getFps returns 0 until the
            // first sample, and a zero interval yields Infinity rather than an exception.
            double fps =
                    msPerSecond * SAMPLE_COUNT / (currentTimeMillis - lastTimeMillis);
            lastTimeMillis = currentTimeMillis;
            this.fps = fps;
        }
    }
}
