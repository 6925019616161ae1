/*
 * Link movement method that selects a ClickableSpan on press and opens it on release only if the
 * press was recent. Down and up events on a link are consumed; elsewhere the selection is cleared
 * and the event goes to LinkMovementMethod. getInstance hands out one shared instance.
 */
package com.galnovio.wonderfie.text.method;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 使用TextView的setMovementMethod(ClickableLinkMovementMethod.getInstance())
 */
public class ClickableLinkMovementMethod extends LinkMovementMethod {

    /**
     * Created on the first getInstance call; lastDownTime is shared by every TextView using this
     * instance.
     */
    private static ClickableLinkMovementMethod sInstance;
    private long lastDownTime;

    public static ClickableLinkMovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new ClickableLinkMovementMethod();

        return sInstance;
    }

    // 按下时选中链接，500毫秒内抬起才触发点击
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Moves the touch point from view coordinates into layout coordinates: padding is
            // removed and scroll added, so x 120 with 20 left padding and 30 scrolled maps to 130.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                // An up after a long press opens nothing, but it still returns true, so the base
                // class does not open it either.
                if (action == MotionEvent.ACTION_UP) {
                    if (System.currentTimeMillis() - lastDownTime < 500)
                        link[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                    lastDownTime = System.currentTimeMillis();
                }
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }

        // Move, cancel and other actions, and taps off any link, are handled by
        // LinkMovementMethod.
        return super.onTouchEvent(widget, buffer, event);
    }

}
