/*
 * Shows a string as a PinchWidget whose bounds come from the measured text plus padding, scaled,
 * wrapped to viewWidth and centred on the pivot. The text, size and font setters re-run
 * initPaints, which re-measures and calls setTransform to rebuild left, top, right and bottom.
 * draw paints the frame and buttons when enabled, then lays out the text. Parcel support stores
 * the text fields after the base fields.
 */
package com.galnovio.wonderfie.view.multiview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.JsonUtils;

import java.io.File;

public class PinchTextWidget extends PinchWidget {

    public static final Parcelable.Creator<PinchTextWidget> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new PinchTextWidget(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new PinchTextWidget[size];
        }
    };

    private String text;
    private int textColor;
    private TextPaint paint;
    private String fontPath;
    private Typeface typeface;
    private float textSize, textHeight, textWidth;

    public PinchTextWidget(String text) {
        highlightColor = Color.WHITE;
        this.textColor = Color.WHITE;
        this.textSize = 20f;
        this.text = text;
        initPaints();
    }

    /**
     * The paint is created once. Later calls reset the unscaled text size, so draw's scaled size
     * does not leak into the measurements, and then rebuild the bounds.
     */
    private void initPaints() {
        if (paint == null) {
            paint = new TextPaint();
            paint.setAntiAlias(true);
            paint.setColor(textColor);
            int strokeWidth = JsonUtils.dpToPx(WFApp.getInstance(), 2.0F);
            paint.setStrokeWidth(strokeWidth);
        }
        paint.setTextSize(textSize);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ten dp on each measurement matches the 5 dp padding that draw adds on each side.
        textHeight = (metrics.bottom - metrics.top) + JsonUtils.dpToPx(WFApp.getInstance(), 10.0F);
        textWidth = JsonUtils.measureTextWidth(paint, text) + JsonUtils.dpToPx(WFApp.getInstance(), 10.0F);
        setTransform(pivotX, pivotY, scale, scale, rotation);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        text = in.readString();
        textColor = in.readInt();
        fontPath = in.readString();
        textSize = in.readFloat();
    }

    @Override
    protected boolean setTransform(float dx, float dy, float pxDiv2, float pyDiv2, float pd) {
        // If the scaled width exceeds viewWidth, the half-width is capped and the height is
        // multiplied by a line count. Example: textWidth 300, scale 2 and viewWidth 250 give 600 /
        // 250 = 2.4, plus 1 is 3.4, cast to 3 lines; so w = 125 and h = textHeight * 3 / 2 * 2.
        float size = textWidth * pxDiv2;
        float w = size > this.viewWidth ? this.viewWidth / 2 : textWidth / 2 * pxDiv2;
        float h = size > this.viewWidth ? (textHeight * ((int) (size % viewWidth == 0 ? size / viewWidth : size / viewWidth + 1))) / 2 * pyDiv2 : textHeight / 2 * pyDiv2;
        float l = dx - w;
        float t = dy - h;
        float r = dx + w;
        float b = dy + h;

        pivotX = dx;
        pivotY = dy;
        // Only the x scale is stored; pyDiv2 affects only this call's height.
        scale = pxDiv2;
        rotation = pd;
        left = l;
        top = t;
        right = r;
        bottom = b;
        return true;
    }

    public String getFontPath() {
        return fontPath;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        initPaints();
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * No re-measure is needed, since draw sets textColor on the paint each time.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        initPaints();
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
        // A path to an existing file is loaded directly; otherwise the name, with .ttf added to
        // the parameter only, is looked up under fonts/ in the assets. Any error falls back to
        // Typeface.DEFAULT.
        if (!TextUtils.isEmpty(fontPath)) {
            try {
                File file = new File(fontPath);
                if (file.exists()) {
                    typeface = Typeface.createFromFile(fontPath);
                } else {
                    if (!fontPath.endsWith(".ttf")) {
                        fontPath += ".ttf";
                    }
                    typeface = Typeface.createFromAsset(
                            WFApp.getInstance().getAssets(),
                            "fonts/" + fontPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
                typeface = null;
            }
        } else {
            typeface = null;
        }
        if (typeface != null) {
            paint.setTypeface(typeface);
        } else {
            paint.setTypeface(Typeface.DEFAULT);
        }
        initPaints();
    }

    @Override
    public void draw(Canvas canvas) {
        applyCanvasTransform(canvas);
        if (enabled) {
            Rect rect = new Rect((int) left, (int) top, (int) right, (int) bottom);
            paint.setColor(highlightColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(rect, paint);
            drawOverlay(canvas);
            drawAuxiliary(canvas);
        }
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        // The size is scaled only for drawing.
        paint.setTextSize(textSize * scale);
        int padding = JsonUtils.dpToPx(WFApp.getInstance(), 5.0F);
        canvas.translate((int) left + padding, (int) top + padding);
        int width = viewWidth;
        // Text wraps at viewWidth, the width setTransform uses to count lines.
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(text);
        dest.writeInt(textColor);
        dest.writeString(fontPath);
        dest.writeFloat(textSize);
    }

    public PinchTextWidget(Parcel in) {
        readFromParcel(in);
        text = text;
        // initPaints must run first because setFontPath calls paint.setTypeface; setFontPath then
        // reloads the typeface, which is not parcelled.
        initPaints();
        setFontPath(fontPath);
    }
}
