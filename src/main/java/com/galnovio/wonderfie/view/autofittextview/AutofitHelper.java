/*
 * Keeps a TextView's text inside its width and line limit by choosing the largest size between
 * minSize and maxSize that fits. Text and layout changes re-run the fit once enabled. The fit
 * binary-searches sizes using StaticLayout line counts and line widths. Listeners hear the new and
 * old size, and disabling restores originalSize. fitSizeToHeight is a separate helper that steps a
 * paint's size until its font height fits a target.
 */
package com.galnovio.wonderfie.view.autofittextview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.galnovio.wonderfiebasic.AttrIds;

import java.util.ArrayList;

public class AutofitHelper {
    private TextWatcher textWatcher;
    private boolean enabled;
    /**
     * True while this helper sets the size, so updateOriginalSize ignores that call as it comes
     * back through AutofitTextView.setTextSize.
     */
    private boolean resizing;
    /**
     * Pixels; defaults to 8 scaled pixels.
     */
    private float minSize;
    /**
     * Pixels; starts as the view's text size at construction.
     */
    private float maxSize;
    /**
     * The search stops once its range is narrower than this.
     */
    private float precision;
    /**
     * Size restored on disable; updateOriginalSize changes it but not maxSize.
     */
    private float originalSize;
    private TextPaint textPaint;
    private TextView textView;
    private View.OnLayoutChangeListener layoutListener;
    /**
     * 1 for single-line views; 0 or Integer.MAX_VALUE make resizeText do nothing.
     */
    private int maxLines;
    private ArrayList<AutofitHelper.OnTextSizeChangeListener> listeners;

    private void resizeText() {
        float oldTextSize = this.textView.getTextSize();
        this.resizing = true;
        this.resizeText(this.textView, this.textPaint, this.minSize, this.maxSize, this.maxLines, this.precision);
        this.resizing = false;
        float newTextSize = this.textView.getTextSize();
        // Listeners are told only when the size actually changed, with the new size first.
        if (newTextSize != oldTextSize && this.listeners != null) {
            for (AutofitHelper.OnTextSizeChangeListener listener : this.listeners) {
                listener.onTextSizeChange(newTextSize, oldTextSize);
            }
        }

    }

    /**
     * Works on a copy, starting at least at 10. Fitting sizes grow by 1 until one is too tall,
     * then the first fitting size after a shrink is returned. Example: from 10, growing stops at
     * 20 when it is too tall, and 19 is returned.
     */
    public static float fitSizeToHeight(TextPaint srcPaint, float targetH) {
        TextPaint paint = new TextPaint(); // 获取画笔

        // 把原画笔源数据导入这支画笔
        paint.set(srcPaint);
        if (paint.getTextSize() < 10) {
            paint.setTextSize(10);
        }

        float currentTextSize = paint.getTextSize();
        boolean shrunk = false;
        while (true) {
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Full glyph extent, bottom minus top, not just ascent to baseline.
            float textH = fm.bottom - fm.top; // 获取文本高度

            if (textH > targetH) {
                paint.setTextSize(currentTextSize - 1);
                shrunk = true;
            } else {
                if (shrunk) {
                    return paint.getTextSize();
                }
                paint.setTextSize(currentTextSize + 1);
            }
            currentTextSize = paint.getTextSize();
        }
    }

    /**
     * Style attributes: index 0 is the minimum size, 1 the precision and 2 the enabled flag. A new
     * helper starts disabled, so setEnabled(true) registers listeners and fits at once, while
     * false leaves it detached.
     */
    public static AutofitHelper attach(TextView textView, AttributeSet attrs, int defStyle) {
        AutofitHelper helper = new AutofitHelper(textView);
        boolean enabled = true;
        if (attrs != null) {
            Context context = textView.getContext();
            int minSize = (int)helper.minSize;
            float precision = helper.precision;
            TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.autofitTextView, defStyle, 0);
            enabled = typedArray.getBoolean(2, true);
            minSize = typedArray.getDimensionPixelSize(0, minSize);
            precision = typedArray.getFloat(1, precision);
            typedArray.recycle();
            // Unit 0 is pixels, matching getDimensionPixelSize.
            helper.setMinTextSize(0, minSize);
            if (helper.precision != precision) {
                helper.precision = precision;
                helper.resizeText();
            }
        }

        helper.setEnabled(enabled);
        return helper;
    }

    /**
     * Tries the midpoint of [minSize, maxSize]. Too many lines searches the lower half and fewer
     * searches the upper half. With exactly maxLines, a widest line over maxWidth goes lower,
     * under goes higher, and an equal width returns the midpoint.
     */
    public static float binarySearchSize(CharSequence text, TextPaint paint, float maxWidth, int maxLines, float minSize, float maxSize, float precision, DisplayMetrics displayMetrics) {
        float size = (minSize + maxSize) / 2.0F;
        // The pixel unit returns the size unchanged.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, size, displayMetrics));
        StaticLayout layout = null;
        int lineCount = 1;
        // Single-line text skips the layout and is judged by its measured width.
        if (maxLines != 1) {
            layout = new StaticLayout(text, paint, (int)maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            lineCount = layout.getLineCount();
        }

        if (lineCount > maxLines) {
            // Example: min 10 and max 40 try 25; too many lines searches [10, 25]. Once the range
            // is narrower than precision, minSize is returned.
            return maxSize - minSize < precision ? minSize : binarySearchSize(text, paint, maxWidth, maxLines, minSize, size, precision, displayMetrics);
        } else if (lineCount < maxLines) {
            return binarySearchSize(text, paint, maxWidth, maxLines, size, maxSize, precision, displayMetrics);
        } else {
            float maxLineWidth = 0.0F;
            if (maxLines == 1) {
                maxLineWidth = paint.measureText(text, 0, text.length());
            } else {
                for(int i = 0; i < lineCount; ++i) {
                    if (layout.getLineWidth(i) > maxLineWidth) {
                        maxLineWidth = layout.getLineWidth(i);
                    }
                }
            }

            if (maxSize - minSize < precision) {
                return minSize;
            } else if (maxLineWidth > maxWidth) {
                return binarySearchSize(text, paint, maxWidth, maxLines, minSize, size, precision, displayMetrics);
            } else {
                return maxLineWidth < maxWidth ? binarySearchSize(text, paint, maxWidth, maxLines, size, maxSize, precision, displayMetrics) : size;
            }
        }
    }

    /**
     * Skips views with no line limit and views not yet laid out, whose width is 0. The search runs
     * only when the text does not fit at maxTextSize, and the result is clamped to minTextSize and
     * set in pixels.
     */
    private static void resizeText(TextView textView, TextPaint textPaint, float minTextSize, float maxTextSize, int maxLines, float precision) {
        if (maxLines > 0 && maxLines != Integer.MAX_VALUE) {
            int targetWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
            if (targetWidth > 0) {
                CharSequence text = textView.getText();
                TransformationMethod method = textView.getTransformationMethod();
                if (method != null) {
                    text = method.getTransformation(text, textView);
                }

                Context context = textView.getContext();
                // Falls back to system metrics when the view has no context.
                Resources res = Resources.getSystem();
                DisplayMetrics dm = res.getDisplayMetrics();
                if (context != null) {
                    res = context.getResources();
                    dm = res.getDisplayMetrics();
                }

                textPaint.set(textView.getPaint());
                textPaint.setTextSize(maxTextSize);
                // Multi-line text wraps inside StaticLayout, so only its line count is checked
                // here.
                if (maxLines != 1 || textPaint.measureText(text, 0, text.length()) <= (float)targetWidth) {
                    StaticLayout layout = null;
                    textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, maxTextSize, dm));
                    layout = new StaticLayout(text, textPaint, (int)((float)targetWidth), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                    if (layout.getLineCount() > maxLines) {
                        maxTextSize = binarySearchSize(text, textPaint, (float)targetWidth, maxLines, minTextSize, maxTextSize, precision, dm);
                    }
                } else {
                    maxTextSize = binarySearchSize(text, textPaint, (float)targetWidth, maxLines, minTextSize, maxTextSize, precision, dm);
                }

                if (maxTextSize < minTextSize) {
                    maxTextSize = minTextSize;
                }

                // Triggers AutofitTextView.setTextSize, which the resizing flag keeps from
                // replacing originalSize.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
            }
        }
    }

    /**
     * The watcher and layout listener are created here but registered only by setEnabled(true).
     */
    private AutofitHelper(TextView textView) {
        this.textWatcher = new AutofitHelper.TextChangeWatcher();
        this.layoutListener = new AutofitHelper.LayoutChangeListener();
        Context context = textView.getContext();
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        float scaledDensity = dm.scaledDensity;
        this.textView = textView;
        this.textPaint = new TextPaint();
        float textSize = textView.getTextSize();
        if (this.originalSize != textSize) {
            this.originalSize = textSize;
        }

        TransformationMethod method = textView.getTransformationMethod();
        // A single-line transformation forces a one-line fit whatever getMaxLines says.
        if (method != null && method instanceof SingleLineTransformationMethod) {
            this.maxLines = 1;
        } else {
            this.maxLines = textView.getMaxLines();
        }

        this.minSize = 8.0F * scaledDensity;
        this.maxSize = this.originalSize;
        this.precision = 0.5F;
    }

    /**
     * Duplicates are kept, so a listener added twice hears each change twice.
     */
    public AutofitHelper addListener(final AutofitHelper.OnTextSizeChangeListener listener) {
        if (this.listeners == null) {
            this.listeners = new ArrayList();
        }

        this.listeners.add(listener);
        return this;
    }

    /**
     * Does nothing when the state is unchanged. Disabling unregisters both listeners and puts back
     * originalSize.
     */
    public AutofitHelper setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (this.enabled) {
                this.textView.addTextChangedListener(this.textWatcher);
                this.textView.addOnLayoutChangeListener(this.layoutListener);
                this.resizeText();
            } else {
                this.textView.removeTextChangedListener(this.textWatcher);
                this.textView.removeOnLayoutChangeListener(this.layoutListener);
                this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.originalSize);
            }
        }

        return this;
    }

    /**
     * This setter and the size and precision setters re-fit only when the value changes, and they
     * do so even while disabled.
     */
    public AutofitHelper setMaxLines(int lines) {
        if (this.maxLines != lines) {
            this.maxLines = lines;
            this.resizeText();
        }

        return this;
    }

    public AutofitHelper setMaxTextSize(int unit, float size) {
        Context context = this.textView.getContext();
        Resources res = Resources.getSystem();
        DisplayMetrics dm = res.getDisplayMetrics();
        if (context != null) {
            res = context.getResources();
            dm = res.getDisplayMetrics();
        }

        float maxSize = TypedValue.applyDimension(unit, size, dm);
        if (maxSize != this.maxSize) {
            this.maxSize = maxSize;
            this.resizeText();
        }

        return this;
    }

    public AutofitHelper setMinTextSize(int unit, float size) {
        Context context = this.textView.getContext();
        Resources res = Resources.getSystem();
        DisplayMetrics dm = res.getDisplayMetrics();
        if (context != null) {
            res = context.getResources();
            dm = res.getDisplayMetrics();
        }

        float minSize = TypedValue.applyDimension(unit, size, dm);
        if (minSize != this.minSize) {
            this.minSize = minSize;
            this.resizeText();
        }

        return this;
    }

    public AutofitHelper setPrecision(float precision) {
        if (this.precision != precision) {
            this.precision = precision;
            this.resizeText();
        }

        return this;
    }

    /**
     * Updates only originalSize; the fit limit maxSize stays as it was.
     */
    public void updateOriginalSize(int unit, float size) {
        if (!this.resizing) {
            Context context = this.textView.getContext();
            Resources res = Resources.getSystem();
            DisplayMetrics dm = res.getDisplayMetrics();
            if (context != null) {
                res = context.getResources();
                dm = res.getDisplayMetrics();
            }

            float textSize = TypedValue.applyDimension(unit, size, dm);
            if (this.originalSize != textSize) {
                this.originalSize = textSize;
            }

        }
    }

    public interface OnTextSizeChangeListener {
        void onTextSizeChange(float textSize, float oldTextSize);
    }

    private class LayoutChangeListener implements View.OnLayoutChangeListener {
        private LayoutChangeListener() {
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Any layout change re-runs the fit, including width changes after the first layout.
            AutofitHelper.this.resizeText();
        }
    }

    private class TextChangeWatcher implements TextWatcher {
        private TextChangeWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only this callback acts, re-fitting on every edit.
            AutofitHelper.this.resizeText();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
