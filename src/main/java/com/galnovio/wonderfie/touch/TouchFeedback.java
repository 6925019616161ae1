/*
 * Touch helpers: one installs a listener that tints an image gray while a view is pressed and
 * white again on release, the other reports whether PhotoActivity is no longer open.
 */
package com.galnovio.wonderfie.touch;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galnovio.wonderfie.manager.ActivityStack;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;
import com.galnovio.wonderfie.image.JsonUtils;

/**
 * 用于触摸时显示反馈
 */
public class TouchFeedback {

    public static void bindTouchEffect(View view, final ImageView imageView) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    JsonUtils.tintGray(imageView);
                }
                // CANCEL is included so the tint is restored when a parent takes over the gesture
                // and no UP arrives.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    JsonUtils.tintWhite(imageView);
                }
                // Returning false leaves the event unconsumed, so the view's own press and click
                // handling still runs.
                return false;
            }
        });
    }

    public static boolean isPhotoActivityClosed() {
        return ! ActivityStack.getInstance().isActivityOpen(PhotoActivity.class);
    }
}
