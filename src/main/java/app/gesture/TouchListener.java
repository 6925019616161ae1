/*
 * Forwards every touch a view receives to a GestureDetector, so attaching it to a view routes that
 * view's events into the detector's listener.
 */
package app.gesture;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class TouchListener implements View.OnTouchListener {

    private GestureDetector detector;

    public TouchListener(GestureDetector detector) {
        this.detector = detector;

    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
