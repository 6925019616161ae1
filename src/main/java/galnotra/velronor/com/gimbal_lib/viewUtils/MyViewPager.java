/*
 * ViewPager whose swipe flag starts false and has no setter, so it neither intercepts nor consumes
 * touches, and pages change only through calls in code.
 */
package galnotra.velronor.com.gimbal_lib.viewUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {
    private boolean swipeEnabled = false;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuiting skips the superclass, so its drag tracking never starts while swiping
        // is off.
        return swipeEnabled && super.onInterceptTouchEvent(event);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(event);
    }
}
