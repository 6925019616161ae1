/*
 * TextView that fits its text size through an AutofitHelper created in every constructor. It
 * forwards line limits and explicit sizes to the helper. It registers itself as a size listener
 * but does nothing with the change.
 */
package com.galnovio.wonderfie.view.autofittextview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that auto adjusts text size to fit within the view.
 */
public class AutofitTextView extends TextView implements AutofitHelper.OnTextSizeChangeListener {
    private AutofitHelper helper;

    public void setMaxTextSize(int unit, float size) {
        helper.setMaxTextSize(unit, size);
    }

    /**
     * Interpreted in scaled pixels, then converted by the helper.
     */
    public void setMinTextSize(int size) {
        helper.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setAutofitEnabled(boolean enabled) {
        helper.setEnabled(enabled);
    }

    @Override
    public void setLines(final int lines) {
        super.setLines(lines);
        // These overrides can run from the TextView constructor before initHelper assigns helper,
        // hence the null check.
        if (helper != null) {
            helper.setMaxLines(lines);
        }
    }

    @Override
    public void setMaxLines(final int maxlines) {
        super.setMaxLines(maxlines);
        if (helper != null) {
            helper.setMaxLines(maxlines);
        }
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (helper != null) {
            // A size set from outside becomes the size restored on disable; the helper's own calls
            // are ignored through its resizing flag.
            helper.updateOriginalSize(unit, size);
        }
    }

    private void initHelper(AttributeSet set, int defStyleAttr) {
        helper = AutofitHelper.attach(this, set, defStyleAttr);
        helper.addListener(this);
    }

    @Override
    public void onTextSizeChange(float textSize, float oldTextSize) {
        // Do nothing
    }

    public AutofitTextView(Context context) {
        super(context);
        initHelper(null, 0);
    }

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelper(attrs, 0);
    }

    public AutofitTextView(Context context, AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initHelper(attrs, defStyle);
    }
}
