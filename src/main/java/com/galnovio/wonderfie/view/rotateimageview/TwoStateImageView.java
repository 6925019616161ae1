/*
 * Shows the enabled state through opacity: setEnabled makes the view fully opaque when enabled and
 * 40% alpha when disabled, as dimWhenDisabled is true and never changed here.
 */
package com.galnovio.wonderfie.view.rotateimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TwoStateImageView extends ImageView {
    private boolean dimWhenDisabled = true;

    public TwoStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (dimWhenDisabled) {
            if (enabled)
                setAlpha(1f);
            else
                setAlpha(0.4f);
        }
    }
}
