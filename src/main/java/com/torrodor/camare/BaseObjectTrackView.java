package com.torrodor.camare;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base view of the object-tracking overlays that lie over the camera preview.
 */
public class BaseObjectTrackView extends View {

    public BaseObjectTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseObjectTrackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
