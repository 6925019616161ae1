/*
 * Custom view that shows a photo fitted into its bounds, routes touches to one BeautyTool chosen
 * by mode, and runs the matching edit as a background task. onDraw lazily measures the view,
 * computes the fit rectangle, creates the native BeautyJni helper and the tool, and wires the
 * tool's listener; that listener starts an EditTapTask or SlimmingTask, while applyBreast starts a
 * BreastTask. Those tasks read imageRect, fitScale and zoom to map screen points to image pixels
 * and write resultBitmap and history. Two-finger gestures zoom and pan imageRect; undo and redo
 * reload the current step from history. Source bitmap, mode and history should be set before the
 * first draw.
 */
package com.galnovio.graphlibray.view.beauty;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.torrodor.ui.PermissionUtils;
import com.galnovio.graphlibray.jni.BeautyJni;
import com.galnovio.graphlibray.view.CutSessionFiles;
import com.galnovio.wonderfie.WFApp;

import java.util.Map;

/**
 * <pre>
 *
 *    desc   : 基础编辑View
 * </pre>
 */
public class BeautyView extends View {

    /**
     * When resultBitmap is null, drawing and getResultBitmap fall back to this bitmap.
     */
    Bitmap sourceBitmap;  // 原图
    Bitmap resultBitmap;  // 结果图

    private int viewWidth;
    private int viewHeight;
    private int imageWidth;
    private int imageHeight;
    /**
     * Screen rectangle the bitmap is drawn into; it starts centered at fitScale and is moved and
     * resized by pinch zoom.
     */
    Rect imageRect;
    /**
     * Scale that fits the whole image in the view: the smaller of the width and height ratios.
     */
    float fitScale;

    BeautyTool effect;
    CutSessionFiles history;
    BeautyJni beautyJni;

    public interface BeautyRequestListener {
        void onRequest(Map<String, Object> map);
    }

    // 2014120800: enlarge, 2014120801: slimming, 2014120802: acne, 2015010900: breast
    int mode = 2014120800;
    /**
     * Pinch zoom factor applied on top of fitScale, clamped to 1..5 in onTouchEvent.
     */
    float zoom = 1.0f;
    private int strength = 10;
    /**
     * These settings are cached so onDraw can apply them to the tool it creates, and each setter
     * also pushes its value to an existing tool of the matching mode.
     */
    private int brushColor = Color.BLACK;
    private int brushSize = -1;
    private int overlayColor = Color.parseColor("#ff2d9d");
    private int slimmingValue = -1;
    private int sharpenLevel = -1;
    private int smoothLevel = 2017081600;
    private Bitmap textureBitmap = null;
    /**
     * Called by the tool through its listener field; ignores requests when no bitmap exists,
     * otherwise shows a blocking progress dialog and hands the tool's parameter map to a task on a
     * new thread. Mode 2015010900 and any unknown mode do nothing here; that mode's edit starts
     * from applyBreast.
     */
    private BeautyRequestListener requestListener = new BeautyRequestListener() {
        @Override
        public void onRequest(Map<String, Object> map) {
            if (sourceBitmap == null && resultBitmap == null) {
                return;
            } else if (mode == 2014120800 || mode == 2014120802) {  // 放大 / 祛痘
                WFApp.getInstance().showBlockingProgress((Activity) getContext(), "", "", false);
                new Thread(new EditTapTask(BeautyView.this, map)).start();
            } else if (mode == 2014120801) {  // 瘦脸瘦身
                WFApp.getInstance().showBlockingProgress((Activity) getContext(), "", "", false);
                new Thread(new SlimmingTask(BeautyView.this, map)).start();
            }
        }
    };
    /**
     * Becomes true only once onDraw has run with a source bitmap; until then each draw rebuilds
     * imageRect, BeautyJni and the tool.
     */
    private boolean initialized = false;
    private boolean showOriginal = false;
    // 2015011500: single-finger editing, 2015011501: two-finger zoom
    private int touchMode = 2015011500;
    /**
     * Finger positions from the previous pinch event, used to measure each finger's movement for
     * panning.
     */
    private PointF firstTouch = new PointF();
    private PointF secondTouch = new PointF();
    /**
     * Midpoint of both fingers when the second finger went down; zoom keeps this point fixed.
     */
    private PointF pinchCenter = new PointF();
    /**
     * Finger distance at the previous move, so each move scales zoom by the ratio since the last
     * one.
     */
    private float lastPinchDistance;

    public BeautyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BeautyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Euclidean distance between the first two pointers; the event must hold at least two.
     */
    private float pinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(y * y + x * x);
    }

    /**
     * Reloads resultBitmap from history after undo or redo; with no step left the result stays
     * null so the source shows, and the native feature data is reset instead of restored.
     */
    private void refreshResult() {
        if (history != null) {
            PermissionUtils.recycle(resultBitmap);
            resultBitmap = null;
            if (history.hasHistory()) {
                resultBitmap = history.loadBitmap();
                beautyJni.setFeatureTmp(history.readLandmarks());
            } else {
                beautyJni.resetFeatureTmp();
            }
        }
        invalidate();
    }

    private void recordTouchPoints(MotionEvent event) {
        firstTouch.set(event.getX(0), event.getY(0));
        secondTouch.set(event.getX(1), event.getY(1));
    }

    /**
     * Only acts in mode 2015010900; in any other mode the call is ignored without feedback.
     */
    public void applyBreast(int size) {
        if (mode == 2015010900) {
            WFApp.getInstance().showBlockingProgress((Activity) getContext(), "", "", false);
            new Thread(new BreastTask(this, size)).start();
        }
    }

    public void setBrushColor(int color) {
        brushColor = color;
        // Only the enlarge and acne modes hold a MagnifierTool, so the cast is guarded by mode.
        if (mode == 2014120802 || mode == 2014120800) {
            if (effect != null) {
                ((MagnifierTool) effect).setShadeColor(color);
            }
        }
        invalidate();
    }

    public void setBrushSize(int size) {
        brushSize = size;
        if (mode == 2014120802 || mode == 2014120800) {
            if (effect != null) {
                ((MagnifierTool) effect).setMaskColor(size);
            }
        }
        invalidate();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void undo() {
        if (history != null) {
            history.undo();
            refreshResult();
        }
    }

    /**
     * Applies to whichever tool exists, by setting its radius field.
     */
    public void setStrength(int strength) {
        this.strength = strength;
        if (effect != null) {
            effect.radius = strength;
        }
        invalidate();
    }

    /**
     * Calls commitFeatureTmp on the native helper; does nothing before the first draw creates it.
     */
    public void commitFeature() {
        if (beautyJni != null) {
            beautyJni.commitFeatureTmp();
        }
    }

    /**
     * Returns the edited bitmap if one exists, else the source, which may itself be null before
     * setSourceBitmap.
     */
    public Bitmap getResultBitmap() {
        if (resultBitmap != null) {
            return resultBitmap;
        }
        return sourceBitmap;
    }

    public void redo() {
        if (history != null) {
            history.redo();
            refreshResult();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!initialized) {
            viewWidth = getWidth();
            viewHeight = getHeight();

            imageRect = new Rect();
            if (sourceBitmap != null) {
                imageWidth = sourceBitmap.getWidth();
                imageHeight = sourceBitmap.getHeight();
                // Example: a 1000x500 view and a 2000x2000 image give ratios 0.5 and 0.25, so
                // fitScale is 0.25 and the image is drawn at 250x250.
                fitScale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
                // Leftover space is split evenly: (1000 - 250) / 2 = 375 on each side and (500 -
                // 250) / 2 = 125 top and bottom; right and bottom mirror these so the image stays
                // centered.
                int leftRight = (viewWidth - (int) (imageWidth * fitScale)) / 2;
                int topBottom = (viewHeight - (int) (imageHeight * fitScale)) / 2;
                imageRect.left = leftRight;
                imageRect.top = topBottom;
                imageRect.right = viewWidth - leftRight;
                imageRect.bottom = viewHeight - topBottom;
            }

            // Each pass through this block creates a fresh native helper and resets its temporary
            // feature data.
            beautyJni = new BeautyJni();
            beautyJni.resetFeatureTmp();

            if (mode == 2014120800 || mode == 2014120802) {
                effect = new MagnifierTool(viewWidth, viewHeight, strength, imageRect);
                effect.setColor(overlayColor);
                ((MagnifierTool) effect).setShadeColor(brushColor);
                ((MagnifierTool) effect).setMaskColor(brushSize);
            } else if (mode == 2014120801) {
                effect = new ArrowTool(viewWidth, viewHeight, strength, imageRect);
                ((ArrowTool) effect).setStrokeColor(sharpenLevel);
                ((ArrowTool) effect).setDashed(smoothLevel);
                ((ArrowTool) effect).setIcon(textureBitmap);
            } else if (mode == 2015010900) {
                effect = new DualCircleTool(viewWidth, viewHeight, strength, imageRect);
                effect.setColor(overlayColor);
                ((DualCircleTool) effect).setBorderColor(slimmingValue);
            }
            // Mode must be one of the four codes above by now, because effect is used here without
            // a null check.
            effect.listener = requestListener;
            // If no source bitmap was set yet, initialized stays false and setup repeats on the
            // next draw.
            initialized = sourceBitmap != null;
        }
        super.onDraw(canvas);

        if (sourceBitmap != null) {
            // showOriginal draws the untouched source with no tool overlay.
            if (showOriginal) {
                canvas.drawBitmap(sourceBitmap, null, imageRect, null);
            } else {
                Bitmap backdropBitmap;
                if (resultBitmap != null) {
                    backdropBitmap = resultBitmap;
                } else {
                    backdropBitmap = sourceBitmap;
                }
                canvas.drawBitmap(backdropBitmap, null, imageRect, null);
                // The tool overlay is hidden while a two-finger zoom is in progress.
                if (effect != null && touchMode == 2015011500) {
                    effect.draw(canvas, backdropBitmap);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In mode 2015010900 the tool receives every event and pinch zoom is never entered.
        if (mode == 2015010900) {
            effect.onTouch(event);
        } else {
            // Masking off the pointer index lets ACTION_POINTER_DOWN match whichever extra finger
            // went down.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchMode = 2015011500;
                    effect.onTouch(event);
                    break;

                case MotionEvent.ACTION_UP:
                    // An up that ends a pinch is not forwarded to the tool; the touch mode then
                    // returns to single-finger.
                    if (touchMode == 2015011500) {
                        effect.onTouch(event);
                    }
                    touchMode = 2015011500;
                    break;

                // A second finger switches to zoom mode, records the starting geometry and sets
                // the tool's idle flag.
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchMode = 2015011501;
                    recordTouchPoints(event);
                    pinchCenter.set(
                            (event.getX(0) + event.getX(1)) / 2,
                            (event.getY(0) + event.getY(1)) / 2);
                    lastPinchDistance = pinchDistance(event);
                    effect.idle = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchMode == 2015011500) {
                        effect.onTouch(event);
                    } else if (touchMode == 2015011501) {
                        if (event.getPointerCount() > 1) {
                            float pinchDistance = pinchDistance(event);
                            // Example: fingers moving from 100 to 150 px apart with zoom 2 give
                            // 150 / 100 * 2 = 3.
                            zoom = pinchDistance / lastPinchDistance * zoom;
                            if (zoom < 1) {
                                zoom = 1;
                            } else if (zoom > 5) {
                                zoom = 5;
                            }

                            // The new rectangle keeps the pinch center at the same relative spot:
                            // at 30% across imageRect, left = center - 0.3 * scaled width and
                            // right = left + scaled width.
                            float scaleWidth = imageWidth * zoom * fitScale;
                            float scaleHeight = imageHeight * zoom * fitScale;
                            float centPosXPerc = (pinchCenter.x - imageRect.left) / imageRect.width();
                            float centPosYPerc = (pinchCenter.y - imageRect.top) / imageRect.height();
                            float left = pinchCenter.x - scaleWidth * centPosXPerc;
                            //noinspection SuspiciousNameCombination
                            float top = pinchCenter.y - scaleHeight * centPosYPerc;
                            float right = scaleWidth - scaleWidth * centPosXPerc + pinchCenter.x;
                            //noinspection SuspiciousNameCombination
                            float bottom = scaleHeight - scaleHeight * centPosYPerc + pinchCenter.y;

                            PointF firstMovePoint = new PointF(event.getX(0), event.getY(0));
                            PointF secondMovePoint = new PointF(event.getX(1), event.getY(1));
                            // When the two fingers move in opposite directions on an axis, that
                            // axis's pan is zeroed because the gesture is a spread; otherwise the
                            // first finger's movement pans the image.
                            float moveX1 = (int) (firstMovePoint.x - firstTouch.x);
                            float moveX2 = (int) (secondMovePoint.x - secondTouch.x);
                            if (moveX1 * moveX2 < 0) {
                                moveX1 = 0;
                            }
                            float moveY1 = (int) (firstMovePoint.y - firstTouch.y);
                            float moveY2 = (int) (secondMovePoint.y - secondTouch.y);
                            if (moveY1 * moveY2 < 0) {
                                moveY1 = 0;
                            }
                            // Store the current points so the next move measures only the new
                            // delta.
                            recordTouchPoints(event);
                            // If the image is wider than the view it pans and is clamped so no gap
                            // shows at either edge; if narrower it is centered and panning is
                            // ignored.
                            if (right - left > viewWidth) {
                                left += moveX1;
                                right += moveX1;
                                // Example: view width 1000, left 20 and right 1520 after panning
                                // shift by -20 to 0..1500.
                                if (left > 0) {
                                    right += 0 - left;
                                    left = 0;
                                }
                                if (right < viewWidth) {
                                    left += viewWidth - right;
                                    right = viewWidth;
                                }
                            } else {
                                left = ((float) viewWidth - (right - left)) / 2;
                                right = viewWidth - left;
                            }
                            // Same rule vertically: pan and clamp when taller than the view,
                            // otherwise center.
                            if (bottom - top > viewHeight) {
                                top += moveY1;
                                bottom += moveY1;
                                if (top > 0) {
                                    bottom += 0 - top;
                                    top = 0;
                                }
                                if (bottom < viewHeight) {
                                    top += viewHeight - bottom;
                                    bottom = viewHeight;
                                }
                            } else {
                                top = ((float) viewHeight - (bottom - top)) / 2;
                                bottom = viewHeight - top;
                            }
                            // Truncated to int because Rect holds integer coordinates.
                            imageRect.left = (int) left;
                            imageRect.top = (int) top;
                            //noinspection SuspiciousNameCombination
                            imageRect.right = (int) right;
                            //noinspection SuspiciousNameCombination
                            imageRect.bottom = (int) bottom;
                            lastPinchDistance = pinchDistance;
                        }
                    }
                    break;
            }
        }
        // Every event triggers a redraw and returns true so the view keeps receiving the rest of
        // the gesture.
        this.invalidate();
        return true;
    }

    /**
     * Drops the edit bitmap so the source shows; in mode 2015010900 the tool is also reset.
     * History is left unchanged.
     */
    public void clearResult() {
        if (mode == 2015010900) {
            effect.reset();
        }
        PermissionUtils.recycle(resultBitmap);
        resultBitmap = null;
        invalidate();
    }

    public void setSlimmingValue(int slimmingValue) {
        this.slimmingValue = slimmingValue;
        if (mode == 2015010900) {
            if (effect != null) {
                ((DualCircleTool) effect).setBorderColor(slimmingValue);
            }
        }
        invalidate();
    }

    public void setHistory(CutSessionFiles history) {
        this.history = history;
    }

    /**
     * Null or recycled bitmaps are ignored, keeping the previous texture.
     */
    public void setTexture(Bitmap bm) {
        if (bm == null || bm.isRecycled()) {
            return;
        }
        textureBitmap = bm;
        if (mode == 2014120801) {
            if (effect != null) {
                ((ArrowTool) effect).setIcon(bm);
            }
        }
        invalidate();
    }

    /**
     * Applied to any tool type, unlike the mode-guarded setters.
     */
    public void setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
        if (effect != null) {
            effect.setColor(overlayColor);
        }
        invalidate();
    }

    /**
     * Only affects drawing; touches still reach the tool while the original is shown.
     */
    public void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
        invalidate();
    }

    /**
     * Read by onDraw's setup pass; once initialized is true, imageRect and fitScale are not
     * recomputed for a new bitmap.
     */
    public void setSourceBitmap(Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;
    }

    public void setSharpenLevel(int sharpenLevel) {
        this.sharpenLevel = sharpenLevel;
        if (mode == 2014120801) {
            if (effect != null) {
                ((ArrowTool) effect).setStrokeColor(sharpenLevel);
            }
        }
        invalidate();
    }

    public void setSmoothLevel(int smoothLevel) {
        this.smoothLevel = smoothLevel;
        if (mode == 2014120801) {
            if (effect != null) {
                ((ArrowTool) effect).setDashed(smoothLevel);
            }
        }
        invalidate();
    }

    public void setFeatureEnabled(boolean isActive) {
        if (effect != null) {
            effect.setPaused(isActive);
        }
        invalidate();
    }
}
