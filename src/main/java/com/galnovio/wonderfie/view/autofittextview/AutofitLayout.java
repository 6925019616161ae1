/*
 * Gives each child view its own AutofitHelper, applying the enabled flag, minimum size and
 * precision read once from this layout's attributes. Helpers are held weakly, keyed by the child.
 */
package com.galnovio.wonderfie.view.autofittextview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnovio.wonderfiebasic.AttrIds;

import java.util.WeakHashMap;

public class AutofitLayout extends FrameLayout {
    private float minTextSize;
    private float precision;
    private boolean autofitEnabled;
    private WeakHashMap<View, AutofitHelper> helpers;

    public AutofitLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.helpers = new WeakHashMap();
        this.readAttributes(context, attrs, defStyle);
    }

    public AutofitLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.helpers = new WeakHashMap();
        this.readAttributes(context, attrs, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        boolean autofitEnabled = true;
        // -1 marks a value as not set, so the helper keeps its own default.
        float minTextSize = -1.0F;
        float precision = -1.0F;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.autofitTextView, defStyle, 0);
            autofitEnabled = typedArray.getBoolean(2, true);
            minTextSize = (float)typedArray.getDimensionPixelSize(0, -1);
            precision = typedArray.getFloat(1, -1.0F);
            typedArray.recycle();
        }

        this.autofitEnabled = autofitEnabled;
        this.minTextSize = minTextSize;
        this.precision = precision;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Every child must be a TextView, or this cast throws.
        TextView textView = (TextView)child;
        // Null attributes give helper defaults and enable it; the next line then applies the
        // layout's flag.
        AutofitHelper helper = AutofitHelper.attach(textView, (AttributeSet)null, 0);
        helper.setEnabled(this.autofitEnabled);
        if (this.precision > 0.0F) {
            helper.setPrecision(this.precision);
        }

        if (this.minTextSize > 0.0F) {
            // Unit 0 is pixels, matching getDimensionPixelSize.
            helper.setMinTextSize(0, this.minTextSize);
        }

        // Weak keys let an entry drop once its child is no longer referenced.
        this.helpers.put(textView, helper);
    }
}
