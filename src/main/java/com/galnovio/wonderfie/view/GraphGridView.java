/*
 * A GridView with two modes chosen by setGridMode. Wrapped mode behaves as a plain GridView. Fill
 * mode measures the grid to its content height and lets only short touches reach it.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class GraphGridView extends GridView {
    public static final int LAYOUT_WRAPPED = 2015041300;
    public static final int LAYOUT_FILL = 2015041301;

    private int layoutMode = LAYOUT_WRAPPED;
    private long touchDownTime;
    private boolean intercepting = false;

    public GraphGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGridMode(int layoutMode) {
        this.layoutMode = layoutMode;
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (layoutMode == LAYOUT_WRAPPED) {
            return super.dispatchTouchEvent(ev);
        }

        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                intercepting = false;
                touchDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move that arrives more than 100 ms after the down, for example at 150 ms,
                // starts interception. The rest of the gesture, including the up, is then consumed
                // here and never reaches the grid or its items, until the next down resets the
                // flag.
                if (System.currentTimeMillis() - touchDownTime > 100) {
                    intercepting = true;
                }
                break;
        }

        if (intercepting) {
            return true;
        } else {
           return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        if (layoutMode == LAYOUT_WRAPPED) {
            super.onMeasure(widthSpec, heightSpec);
        } else if (layoutMode == LAYOUT_FILL) {
            // An AT_MOST spec with this large bound lets GridView size itself to all its rows
            // rather than to the parent's height.
            super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST));
        }
    }

    public GraphGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
