/*
 * Callback that receives a HorizontalScrollView's new and previous scroll offsets.
 */
package com.galnovio.wonderfie.view;

import android.widget.HorizontalScrollView;

public interface ScrollListener {
    void onScrollChanged(HorizontalScrollView view, int scrollX, int scrollY, int oldX, int oldY);
}
