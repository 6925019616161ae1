/*
 * Draws a bitmap scaled to the full width of the view and aligned to its bottom edge. The aspect
 * ratio is kept, so a tall bitmap is cut off at the top. The source and target rectangles are
 * worked out again whenever the bitmap or the view size changes.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class BgImageView extends View {

    private Bitmap bitmap;
    private Rect dstRect;
    private Rect srcRect;

    public BgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BgImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Worked example: in a 1080x1920 view, a 540x600 bitmap gets a scale of 2 and a draw height of
     * 1200. The target rectangle then runs from y=720 down to y=1920.
     */
    private void updateDrawRects() {
        if (bitmap == null) return;
        int width = getWidth(), height = getHeight();
        // Before the first layout the size is 0. The rectangles stay unset and onDraw skips
        // drawing until onSizeChanged calls this again.
        if (width <= 0 || height <= 0) {
            return;
        }
        this.srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float scale = (float) width / (float) srcRect.width();
        int drawHeight = (int) (srcRect.height() * scale);
        this.dstRect = new Rect(0, height - drawHeight, width, height);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        updateDrawRects();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // All three checks are needed, because a bitmap set before layout has no rectangles yet.
        if (this.bitmap != null && srcRect != null && dstRect != null)
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateDrawRects();
    }
}
