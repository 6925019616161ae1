/*
 * Shows a bitmap scaled to fit the view, draws two draggable horizontal handle lines that mark a
 * vertical band, and stretches that band through the native BeautyJni heighten call. Layout,
 * paints and the native object are all set up on the first onDraw that finds a source bitmap, so
 * setSourceBitmap must come before that draw, and reset or heighten only after it. Dragging a
 * handle moves it in view coordinates and sets needsRecompute, and lifting the finger then calls
 * HeightenListener.onRelease. heighten sends a fresh image and band only when needsRecompute is
 * set, swaps in the output as resultBitmap, and moves the handles and destRect to match.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galnovio.graphlibray.jni.BeautyJni;
import com.galnovio.wonderfie.image.BitmapUtils;
import com.galnovio.wonderfie.image.JsonUtils;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * 竖向选区框，用于拉伸图片高度<br>
 * 通过拖拉两端的箭头图片对选区进行缩放
 *
 */
public class HeightenView extends View {

    /**
     * Created on the first draw, so it is null before then; reset, commitFeature and
     * releaseFeature check for that.
     */
    private BeautyJni beautyJni;
    private Bitmap sourceBitmap;
    /**
     * Output of the latest heighten call, or null when nothing has been stretched since the last
     * reset; whenever it is replaced, the previous one is handed to BitmapUtils.recycleBitmap.
     */
    private Bitmap resultBitmap;
    /**
     * 最大显示范围
     */
    private Rect imageRect;
    /**
     * 图片显示范围
     */
    private Rect destRect;

    private boolean initialized = false;
    /**
     * True after any handle move or reset. It tells heighten to take a new band snapshot and pass
     * the current image to native code, and it gates the onRelease callback; heighten clears it.
     */
    private boolean needsRecompute = true;
    private boolean showOriginal = false;
    private boolean hideOverlay = false;
    /**
     * Bitmap pixels per view pixel of the displayed image, fixed at the first draw. View distances
     * are multiplied by it to get bitmap rows, and bitmap sizes are divided by it to get view
     * sizes.
     */
    private float scale;

    private int viewWidth;
    private int viewHeight;

    private Bitmap handleBitmap;
    private Paint linePaint;
    private Paint selectionPaint;
    private Paint labelPaint;
    private float handleLeftX, handleRightX;
    /**
     * View y positions of the two handle lines. Either may lie above the other, and the band is
     * always taken from the smaller to the larger.
     */
    private float handleTopY, handleBottomY;
    private int dragMode = 0; // 0为不拖拉，1为拖拉top，2为拖拉底部
    private int touchSlop = 20; // 点中箭头的可偏移范围
    /**
     * Y of the previous touch event, so that each move applies only the delta since then.
     */
    private float lastTouchY;

    private String label;
    private float labelHeight;
    private float labelX, labelY;

    /**
     * Band edges in view coordinates, captured when a stretch session starts and reused by later
     * heighten calls until a handle moves again.
     */
    private float selectionTop, selectionBottom;

    private int lineColor = Color.WHITE;
    private HeightenListener heightenListener;
    /**
     * Copy of destRect at session start; its top is compared with the new image top to shift the
     * handles after each stretch.
     */
    private Rect tempRect = new Rect();
    /**
     * View height expressed in bitmap pixels, which is the tallest result clampHeight allows.
     */
    private int scaledViewHeight;
    /**
     * Height of the bitmap the current session started from, or of the source after reset;
     * clampHeight measures offsets against it.
     */
    private int bitmapHeight;

    /**
     * Band edges in bitmap rows, counted from the top of the displayed image and sent to the
     * native heighten call.
     */
    private int cropTopPx;
    private int cropBottomPx;

    public HeightenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HeightenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSourceBitmap(Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;
    }

    /**
     * 清除图片，载入原图
     */
    public void reset() {
        // Drops the stretched result and restores the source height, the handles at 60% and 80% of
        // the image height, and the image placement, matching the state after the first draw.
        BitmapUtils.recycleBitmap(resultBitmap);
        resultBitmap = null;
        bitmapHeight = sourceBitmap.getHeight();
        handleTopY = imageRect.top + (imageRect.bottom - imageRect.top) * 0.6f;
        handleBottomY = imageRect.top + (imageRect.bottom - imageRect.top) * 0.8f;
        destRect.set(imageRect);

        if (beautyJni != null) {
            // Discards the native side's uncommitted changes.
            beautyJni.resetFeatureTmp();
        }

        // Forces the next heighten to start a new session from the source bitmap.
        needsRecompute = true;
        invalidate();
    }

    /**
     * 获取修改结果
     */
    public Bitmap getResultBitmap() {
        // Returns the view's own bitmap object; a later heighten or reset passes the current
        // result to BitmapUtils.recycleBitmap.
        if (resultBitmap != null) {
            return resultBitmap;
        }
        return sourceBitmap;
    }

    public void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
        invalidate();
    }

    /**
     * 拉伸选区高度
     *
     * @param offset 高度方向上调整的像素数
     */
    public void heighten(int offset) {
        // Stretches the latest result rather than the source, so successive sessions build on each
        // other.
        Bitmap bitmap = resultBitmap == null ? sourceBitmap : resultBitmap;

        if (needsRecompute) {
            bitmapHeight = bitmap.getHeight();
            tempRect.set(destRect);
            // Orders the handles into top and bottom, since they can cross while dragging.
            selectionTop = handleTopY < handleBottomY ? handleTopY : handleBottomY;
            selectionBottom = handleTopY < handleBottomY ? handleBottomY : handleTopY;
            // Example: destRect.top 100, selectionTop 400 and scale 2 give cropTopPx 600.
            cropTopPx = (int) ((selectionTop - destRect.top) * scale);
            cropBottomPx = (int) ((selectionBottom - destRect.top) * scale);
        }

        // 需要重新计算时传入当前图片，否则传入-1
        Mat srcMat = null;
        // The bitmap is converted to a Mat only once per session; later calls in the same session
        // reuse the stored band rows and send no image.
        long srcAddr;
        if (needsRecompute) {
            srcMat = new Mat();
            // The false argument tells OpenCV not to un-premultiply alpha, and the same flag is
            // passed to matToBitmap below.
            Utils.bitmapToMat(bitmap, srcMat, false);
            srcAddr = srcMat.nativeObj;
        } else {
            srcAddr = -1L;
        }
        Mat dstMat = new Mat();
        // The native call fills dstMat, whose size then sets the size of the new bitmap.
        beautyJni.heighten(srcAddr, dstMat.nativeObj, cropTopPx, cropBottomPx, offset, needsRecompute);
        Bitmap result = Bitmap.createBitmap(dstMat.cols(), dstMat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dstMat, result, false);
        // Both Mats hold native memory and are released once the pixels are copied into result.
        dstMat.release();
        if (srcMat != null) {
            srcMat.release();
        }
        BitmapUtils.recycleBitmap(resultBitmap);
        resultBitmap = result;

        // Centers the result vertically. Example: viewHeight 1000, a result 1600 px tall and scale
        // 2 give imgHeight 800 and offsetY 100.
        int imgHeight = (int) (resultBitmap.getHeight() / scale);
        int offsetY = (viewHeight - imgHeight) / 2;
        // 根据原图与result的高度计算前后偏移值
        float yOffset = offsetY - tempRect.top;
        // The top handle moves by the same amount as the image top. The bottom handle sits
        // offset/scale beyond the snapshot's band height, so offset acts as the total change from
        // the session's snapshot; for example, offset 200 at scale 2 widens the band by 100 view
        // pixels.
        handleTopY = selectionTop + yOffset;
        handleBottomY = (float) offset / scale + (handleTopY + selectionBottom - selectionTop);
        // Only the vertical span changes; left and right keep the fitted width.
        destRect.top = offsetY;
        destRect.bottom = viewHeight - offsetY;
        // Later calls reuse the snapshot until the handles are moved or reset is called.
        needsRecompute = false;
        invalidate();
    }

    /**
     * 限制拉伸量，使结果高度不超过视图高度对应的像素数
     */
    public int clampHeight(int offset) {
        // Example: bitmapHeight 1500 and scaledViewHeight 2000 keep an offset of 300 but cut an
        // offset of 800 to 500; negative offsets always pass.
        if (bitmapHeight + offset <= scaledViewHeight) {
            return offset;
        }
        return scaledViewHeight - bitmapHeight;
    }

    /**
     * Forwards to the native object, and does nothing before the first draw has created it.
     */
    public void commitFeature() {
        if (beautyJni != null) {
            beautyJni.commitFeatureTmp();
        }
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
        if (linePaint != null) {
            linePaint.setColor(lineColor);
        }
    }

    public void setHideOverlay(boolean hideOverlay) {
        this.hideOverlay = hideOverlay;
        invalidate();
    }

    public void setHeightenListener(HeightenListener heightenListener) {
        this.heightenListener = heightenListener;
    }

    public void setHandleBitmap(Bitmap handleBitmap) {
        this.handleBitmap = handleBitmap;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void releaseFeature() {
        if (beautyJni != null) {
            beautyJni.releaseHeighten();
        }
    }

    /**
     * Draws the source when showOriginal is set. Otherwise it draws the result (or the source),
     * plus, unless hidden, the handle lines, the handle bitmaps and, while dragging, the shaded
     * band.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sourceBitmap == null) {
            return;
        }
        // Layout uses the view size at the first draw and is not redone if the view is later
        // resized.
        if (!initialized) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            imageRect = new Rect();
            destRect = new Rect();
            scale = 1.f;
            int w = sourceBitmap.getWidth();
            int h = sourceBitmap.getHeight();
            float wScale = (float) w / viewWidth;
            // Height is fitted to 80% of the view. Every branch below ends with scale equal to the
            // larger of the two ratios, so small images are enlarged too. Example: 3000x2000 in a
            // 1000x1000 view gives wScale 3, hScale 2.5 and scale 3, shown at 1000x666.
            float hScale = (float) h / (viewHeight * 0.8f);
            if (wScale > 1 && hScale > 1) {
                scale = wScale > hScale ? wScale : hScale;
            } else if (wScale < 1 && hScale < 1) {
                scale = wScale > hScale ? wScale : hScale;
            } else if (wScale > 1) {
                scale = wScale;
            } else if (hScale > 1) {
                scale = hScale;
            }
            int finalW = (int) (w / scale);
            int finalH = (int) (h / scale);
            // Centers the image; right and bottom mirror left and top.
            int left = (viewWidth - finalW) / 2;
            int top = (viewHeight - finalH) / 2;
            imageRect.left = left;
            imageRect.top = top;
            imageRect.right = viewWidth - left;
            imageRect.bottom = viewHeight - top;
            destRect.set(imageRect);
            scaledViewHeight = (int) (viewHeight * scale);
            bitmapHeight = h;

            linePaint = new Paint();
            linePaint.setColor(lineColor);
            linePaint.setStrokeWidth(3);

            selectionPaint = new Paint();
            selectionPaint.setColor(Color.parseColor("#800072e6"));

            labelPaint = new Paint();
            labelPaint.setColor(Color.WHITE);
            labelPaint.setTextSize(50);
            labelPaint.setAntiAlias(true);

            // Same starting handle positions as reset uses.
            handleTopY = (imageRect.bottom - imageRect.top) * 0.6f + imageRect.top;
            handleBottomY = (imageRect.bottom - imageRect.top) * 0.8f + imageRect.top;
            handleLeftX = viewWidth * 0.05f;
            // The right end leaves room for the handle bitmap, so setHandleBitmap must be called
            // before the first draw for its width to count.
            handleRightX = viewWidth - handleLeftX - (handleBitmap != null ? handleBitmap.getWidth() : 0);

            if (!TextUtils.isEmpty(label)) {
                labelX = getWidth() / 2f - JsonUtils.measureTextWidth(labelPaint, label) / 2.f;
                Paint.FontMetrics fm = labelPaint.getFontMetrics();
                labelHeight = fm.bottom - fm.top;
                // Baseline offset that centers the text's font box on a y value: labelHeight/2 -
                // bottom equals -(top+bottom)/2.
                labelY = labelHeight / 2.f - fm.bottom;
            }

            // The native state is created here, and its temporary feature is cleared before any
            // heighten call.
            beautyJni = new BeautyJni();
            beautyJni.resetFeatureTmp();

            initialized = true;
        }

        // 载入原图
        if (showOriginal) {
            // The original view shows only the source, with no handles or band.
            canvas.drawBitmap(sourceBitmap, null, imageRect, null);
        } else {
            // 绘制处理结果
            if (resultBitmap != null) {
                // After heighten, destRect may be taller or shorter than imageRect.
                canvas.drawBitmap(resultBitmap, null, destRect, null);
            } else {
                canvas.drawBitmap(sourceBitmap, null, imageRect, null);
            }
            if (!hideOverlay) {
                // 绘制编辑框
                if (dragMode != 0) {
                    // The shaded band appears only while a handle is being dragged.
                    Rect rect = new Rect();
                    rect.left = destRect.left;
                    rect.top = (int) (handleTopY < handleBottomY ? handleTopY : handleBottomY);
                    rect.right = destRect.right;
                    rect.bottom = (int) (handleTopY < handleBottomY ? handleBottomY : handleTopY);
                    canvas.drawRect(rect, selectionPaint);

                    // The label is drawn only when the band has at least 20 pixels of height to
                    // spare beyond the label's own.
                    if (!TextUtils.isEmpty(label) && rect.height() > labelHeight + 20) {
                        canvas.drawText(label, labelX, rect.centerY() + labelY, labelPaint);
                    }
                }

                // 绘制箭头
                canvas.drawLine(handleLeftX, handleTopY, handleRightX, handleTopY, linePaint);
                canvas.drawLine(handleLeftX, handleBottomY, handleRightX, handleBottomY, linePaint);
                if (handleBitmap != null) {
                    // Each handle bitmap is centered vertically on its line, at the line's right
                    // end.
                    canvas.drawBitmap(handleBitmap, handleRightX, handleTopY - handleBitmap.getHeight() / 2, null);
                    canvas.drawBitmap(handleBitmap, handleRightX, handleBottomY - handleBitmap.getHeight() / 2, null);
                }
            }
        }
    }

    /**
     * Consumes every event. A drag starts only when ACTION_DOWN lands within touchSlop of the
     * nearer handle.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                dragMode = 0;
                // Picks the nearer handle, or the top one on a tie. Example: with handles at 600
                // and 800, a touch at 790 selects the bottom; a touch at 700 ties to the top but
                // is 100 away, so nothing is grabbed.
                if (Math.abs(handleTopY - lastTouchY) > Math.abs(handleBottomY - lastTouchY)) {
                    if (lastTouchY > handleBottomY - touchSlop && lastTouchY < handleBottomY + touchSlop)
                        dragMode = 2;
                } else {
                    if (lastTouchY > handleTopY - touchSlop && lastTouchY < handleTopY + touchSlop)
                        dragMode = 1;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragMode > 0) {
                    moveHandle(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragMode > 0) {
                    // The up position is applied as a final move.
                    moveHandle(event);
                }
                // Fires only if the band changed, or reset ran, since the last heighten, so a tap
                // without dragging normally does not trigger a stretch.
                if (needsRecompute) {
                    if (heightenListener != null) {
                        heightenListener.onRelease();
                    }
                }

                dragMode = 0;
                break;
        }
        return true;
    }

    private void moveHandle(MotionEvent event) {
        float newY = event.getY();
        // Delta since the previous event, not since touch down.
        float offset = newY - lastTouchY;
        if (dragMode == 1) {
            handleTopY += offset;
        } else {
            handleBottomY += offset;
        }
        // Both handles are kept within the image's current vertical span; they may still cross
        // each other.
        if (handleTopY < destRect.top) {
            handleTopY = destRect.top;
        } else if (handleTopY > destRect.bottom) {
            handleTopY = destRect.bottom;
        }
        if (handleBottomY < destRect.top) {
            handleBottomY = destRect.top;
        } else if (handleBottomY > destRect.bottom) {
            handleBottomY = destRect.bottom;
        }
        lastTouchY = newY;
        // Any movement invalidates the band snapshot that heighten uses.
        needsRecompute = true;
        invalidate();
    }

    /**
     * Called on finger lift after the band has changed.
     */
    public interface HeightenListener {
        public void onRelease();
    }

}
