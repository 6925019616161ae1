/*
 * Touch events build selectionRect from the drag start and the current point and always trigger a
 * redraw; onDraw outlines that box while a finger is down, then draws targetRect according to
 * mode. Only the two-argument constructor styles the paints and decodes the target images, while
 * the three-argument one just calls the superclass. Nothing is drawn for targetRect while it is
 * null.
 */
package com.torrodor.camare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;

import com.torrodor.ui.R;
import com.galnovio.common.nativeloader.NativeLibraryLoader;

/**
 * Variant that only lets the user drag a selection box and draws corners or the lost-target image
 * for targetRect. It runs no tracker itself.
 */
public class ObjectTrackView2 extends BaseObjectTrackView {


    /**
     * Point where the current drag began; the opposite corner of selectionRect follows the finger.
     */
    private PointF touchStart = new PointF();
    private boolean touching = false;
    /**
     * Dragged box in view pixels, normalised by updateSelectionRect.
     */
    private RectF selectionRect = new RectF();
    private boolean active = false;
    private com.galnovio.tracker.RectF trackRect = null;
    private Paint debugPaint = new Paint();

    private Paint boxPaint = new Paint();
    private Paint textPaint = new Paint();
    /**
     * Length in pixels of each arm of the corner brackets.
     */
    private float cornerLength = 25;
    /**
     * 0 by default, so a non-null targetRect is drawn as the lost-target image rather than with
     * corners.
     */
    private int mode = 0;
    /**
     * Null by default, in which case onDraw draws nothing for it.
     */
    private RectF targetRect = null;
    private Context context;
    private Bitmap normalBitmap;
    private Bitmap loseBitmap;
    private NinePatch loseNinePatch;

    static {
        // Native libraries are loaded once, when the class is first used.
        NativeLibraryLoader.loadNativeLibrary("HvSob");
        NativeLibraryLoader.loadNativeLibrary("HvTracker");
        NativeLibraryLoader.loadNativeLibrary("opencv_java3");
    }

    public ObjectTrackView2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(44);
        textPaint.setTextAlign(Paint.Align.CENTER);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(6);
        boxPaint.setAntiAlias(true);
        boxPaint.setColor(Color.GREEN);
        debugPaint.setAntiAlias(true);
        debugPaint.setStyle(Paint.Style.STROKE);
        debugPaint.setStrokeWidth(4);
        debugPaint.setColor(Color.rgb(255, 165, 0));
        // On failure both bitmaps become null and loseNinePatch stays null, so onDraw skips the
        // lost-target image and tip.
        try {
            normalBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.object_target_normal);
            loseBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.object_target_lose);
            byte[] normalChunk = normalBitmap.getNinePatchChunk();
            if (NinePatch.isNinePatchChunk(normalChunk)) {
                NinePatch normal = new NinePatch(normalBitmap, normalChunk, null);
            }
            byte[] loseChunk = loseBitmap.getNinePatchChunk();
            if (NinePatch.isNinePatchChunk(loseChunk)) {
                loseNinePatch = new NinePatch(loseBitmap, loseChunk, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            normalBitmap = loseBitmap = null;
        }
    }

    /**
     * This constructor leaves the paints unstyled and decodes no images, so loseNinePatch stays
     * null and brackets use a default Paint.
     */
    public ObjectTrackView2(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Keeps left <= right and top <= bottom whatever the drag direction: start (10, 10) and point
     * (0, 30) give left 0, top 10, right 10, bottom 30.
     */
    private void updateSelectionRect(float x, float y) {
        selectionRect.left = Math.min(x, touchStart.x);
        selectionRect.top = Math.min(y, touchStart.y);
        selectionRect.right = selectionRect.left + Math.abs(x - touchStart.x);
        selectionRect.bottom = selectionRect.top + Math.abs(y - touchStart.y);
    }

    /**
     * Four L-shaped brackets, one per corner, each arm cornerLength long, stroked with boxPaint;
     * they overlap when a side is under 50 px.
     */
    public void drawCorners(Canvas canvas, RectF rect) {
        Path path = new Path();
        path.moveTo(rect.left, rect.top + cornerLength);
        path.lineTo(rect.left, rect.top);
        path.lineTo(rect.left + cornerLength, rect.top);

        path.moveTo(rect.right - cornerLength, rect.top);
        path.lineTo(rect.right, rect.top);
        path.lineTo(rect.right, rect.top + cornerLength);

        path.moveTo(rect.right, rect.bottom - cornerLength);
        path.lineTo(rect.right, rect.bottom);
        path.lineTo(rect.right - cornerLength, rect.bottom);

        path.moveTo(rect.left + cornerLength, rect.bottom);
        path.lineTo(rect.left, rect.bottom);
        path.lineTo(rect.left, rect.bottom - cornerLength);
        path.moveTo(rect.left, rect.top + cornerLength);

        canvas.drawPath(path, boxPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dragged box is shown only while a finger is down.
        if (touching) drawCorners(canvas, selectionRect);
        // Mode 1 draws corners around targetRect. Any other mode draws the lost-target image with
        // a shadowed tip 44 px below it.
        if (mode == 1) {
            if (targetRect != null) {
                drawCorners(canvas, targetRect);
            }
        } else {
            if (targetRect != null && loseNinePatch != null) {
                loseNinePatch.draw(canvas, targetRect);
                textPaint.setColor(Color.DKGRAY);
                canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip),
                        targetRect.centerX() + 4, targetRect.bottom + 48, textPaint);
                textPaint.setColor(Color.WHITE);
                canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip),
                        targetRect.centerX(), targetRect.bottom + 44, textPaint);
            }
        }


    }

    /**
     * Consumes every touch and only records the drag; no size check is applied and nothing is
     * handed on for tracking.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                touchStart.x = x;
                touchStart.y = y;
                selectionRect.left = x;
                selectionRect.top = y;
                selectionRect.right = x;
                selectionRect.bottom = y;

                break;
            case MotionEvent.ACTION_MOVE:
                touching = true;
                updateSelectionRect(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // The final box stays in selectionRect but is no longer drawn once touching is
                // false.
                touching = false;
                updateSelectionRect(x, y);
                break;
        }
        invalidate();
        return true;
    }
}
