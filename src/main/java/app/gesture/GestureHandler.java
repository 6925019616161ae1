/*
 * Turns GestureDetector callbacks into a small set of gestures for one optional GestureCallback:
 * vertical swipes, touch down and long press. Each handler reads the callback field into a local
 * before using it, and does nothing when no callback is set.
 */
package app.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    public interface GestureCallback {

        /**
         * Swipe up on screen
         */
        void onSwipeUp();
        /**
         * Swipe down on screen
         */
        void onSwipeDown();

        /**
         * Touch down inside the view
         * @return true when event is handled
         */
        boolean onDown(MotionEvent e);

        /**
         * Long press on view
         */
        void onLongPress(MotionEvent e);
    }

    private GestureCallback callback;

    public void setCallback(GestureCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        GestureCallback callback = this.callback;
        if (callback != null) {
            return callback.onDown(e);
        }
        // With no callback, false tells the detector the down was not handled, so the touch
        // listener returns false and the view stops getting the later events of this gesture.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // positive when the finger moved upward
        float distanceY = e1.getY() - e2.getY();
        // Screen y grows downward: a fling from y=600 to y=450 gives distanceY 150 and a negative
        // velocityY such as -800, so it counts as a swipe up. Both the 100 px distance and the 200
        // px/s speed must be exceeded.
        if (distanceY > 100.0F && velocityY < -200.0F) {
            GestureCallback callback = this.callback;
            if (callback != null) {
                callback.onSwipeUp();
            }
        } else if (distanceY < -100.0F && velocityY > 200.0F) {
            GestureCallback callback = this.callback;
            if (callback != null) {
                callback.onSwipeDown();
            }
        }
        // Every fling is reported as consumed, including ones too short or too slow to count as a
        // swipe.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        GestureCallback callback = this.callback;
        if (callback != null) {
            callback.onLongPress(e);
        }
    }
}
