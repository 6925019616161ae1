/*
 * Draws a source image with a mask bitmap over it in viewRect; one finger paints into the mask,
 * while two fingers zoom and pan viewRect. Each touch down builds a new Pen (EraserPen in mode 2,
 * RegionPen in mode 5) and binds maskCanvas to the current mask. Touch points become mask pixels
 * by dividing by zoom and multiplying by fitScale. During a stroke, a box near the top previews
 * the area under the finger. A finished stroke that drew marks the view dirty and is saved as a
 * CutSessionFiles step, whose undo and redo reload the mask.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import app.filter.FilterColors;
import com.torrodor.ui.PermissionUtils;
import com.galnovio.graphlibray.view.pen.api.Pen;
import com.galnovio.graphlibray.view.pen.api.Renderer;
import com.galnovio.graphlibray.view.pen.api.Stroke;
import com.galnovio.graphlibray.view.pen.impl.EraserPen;
import com.galnovio.graphlibray.view.pen.impl.RegionPen;
import com.galnovio.graphlibray.view.pen.render.CurveRenderer;
import com.galnovio.wonderfie.gui.GrabCutActivity;
import com.galnovio.wonderfie.image.ImageLoader;

public class MattingView extends View {

    private Bitmap sourceBitmap;
    /**
     * Resource id and path that onSizeChanged loads from the first time the size is known, with
     * the id taking precedence; setSourceBitmap resets both.
     */
    private String sourcePath;
    private int sourceResId;
    /**
     * Painted on through maskCanvas and drawn over the source; undo and redo replace the object.
     * It must be set before the first touch, and before the first size change for fitScale to be
     * derived from it.
     */
    private Bitmap maskBitmap = null;
    private int backgroundColor = 0;
    private int imageWidth;
    private int imageHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * Where the image and mask are drawn, in view coordinates. It starts empty, is set by the
     * caller, and is rewritten on each pinch move.
     */
    private Rect viewRect = new Rect();
    /**
     * Set after a stroke draws or after undo or redo reloads the mask; callers read and clear it.
     */
    private boolean dirty = false;
    private ImageLoader imageLoader;
    boolean initialized = false;

    private Canvas maskCanvas = null;
    private Paint bitmapPaint = null;
    /**
     * Rebuilt on each touch down, so changes to mode, brush size and zoom take effect on the next
     * stroke.
     */
    private Pen tool = null; // 图像编辑工具
    /**
     * Passed to RegionPen together with paintStyle.
     */
    private int toolMode = FilterColors.overlayColor;
    /**
     * Brush diameter in view pixels; the pen width in mask pixels is derived from it.
     */
    private int brushSize = 5;
    /**
     * 2 selects EraserPen and 5 selects RegionPen; setMode stores only these two values.
     */
    int mode = 2;

    /**
     * False only during a one-finger stroke, which is when onDraw shows the preview box.
     */
    private boolean drawing = true;
    private boolean allowZoom = true;
    /**
     * 0 means idle, 1 a one-finger stroke, and 2 a two-finger zoom.
     */
    private int touchState = 0;
    /**
     * Display zoom, kept between 1 and 5 by the pinch handling.
     */
    private float zoom = 1.f;
    /**
     * Positions of the two pointers at the previous event, used to compute pan deltas.
     */
    private PointF firstPoint = new PointF();
    private PointF secondPoint = new PointF();
    /**
     * Finger midpoint at the moment the second finger went down; zoom stays anchored on it for the
     * whole gesture.
     */
    private PointF midPoint = new PointF();
    /**
     * Last touch position relative to viewRect's top-left corner, read by onDraw to place the
     * preview.
     */
    private PointF touchPoint = new PointF();
    /**
     * Finger distance at the previous event, so that each move multiplies zoom only by that step's
     * ratio.
     */
    private float startDistance;
    /**
     * Image pixels per view pixel at fit, set on the first size change.
     */
    private float imageScale = 1.f;
    /**
     * Mask pixels per displayed pixel at zoom 1; it stays 1 if no mask was set before the first
     * size change.
     */
    private float fitScale = 1.f;
    private int useEdgeHelper = 0;
    private Renderer edgeHelper = null;
    private CutSessionFiles mattingCallback;
    private Paint.Style paintStyle = Paint.Style.STROKE;
    /**
     * Width of the preview box, a third of the view width.
     */
    private int lineWidth;
    private Paint maskPaint;
    private int previewHeight;
    /**
     * Left x of the preview box; it switches between the left edge and the right side when the
     * finger comes close to the box.
     */
    private int offsetX = 0;
    private Paint outlinePaint;
    private MattingListener listener;

    public Bitmap getSourceBitmap() {
        return sourceBitmap;
    }

    public Bitmap getMaskBitmap() {
        return maskBitmap;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setSourceBitmap(Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;
        sourceResId = 0;
        sourcePath = "";
        // The size is taken here because onSizeChanged re-reads it only when it loads an image
        // itself.
        imageWidth = sourceBitmap.getWidth();
        imageHeight = this.sourceBitmap.getHeight();
        invalidate();
    }

    public void setMattingCallback(CutSessionFiles callback) {
        mattingCallback = callback;
    }

    /**
     * Any value other than 2 or 5 falls back to 2, so createTool always builds a pen.
     */
    public void setMode(int mode) {
        if (mode != 2 && mode != 5) {
            this.mode = 2;
        } else {
            this.mode = mode;
        }
    }

    private void resetMask() {
        if (mattingCallback != null) {
            // The old mask is recycled once it has been replaced. It is replaced by a blank mask of
            // the same size when no step exists, otherwise by the stored step bitmap. dirty is set
            // even without a callback.
            Bitmap oldMask = maskBitmap;
            if (!mattingCallback.hasHistory()) {
                // The current mask supplies the size, so maskBitmap must not be null here.
                int width = maskBitmap.getWidth();
                int height = maskBitmap.getHeight();
                try {
                    // If allocation fails, maskBitmap keeps the old object, so the identity check
                    // below leaves that object unrecycled.
                    maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            } else {
                maskBitmap = mattingCallback.loadBitmap();
            }
            if (maskBitmap != oldMask) {
                PermissionUtils.recycle(oldMask);
            }
        }
        dirty = true;
        invalidate();
    }

    /**
     * 重做一步，并重新载入蒙版
     */
    public void clearMask() {
        // Without a callback nothing happens, not even marking the view dirty.
        if (mattingCallback != null) {
            mattingCallback.redo();
            resetMask();
        }
    }

    /**
     * 撤销一步，并重新载入蒙版
     */
    public void restoreMask() {
        // Steps back in the callback's history; resetMask then shows the stored step, or a blank
        // mask when no step remains.
        if (mattingCallback != null) {
            mattingCallback.undo();
            resetMask();
        }
    }

    /**
     * At the next touch down, maskCanvas is rebound to whatever mask is set here.
     */
    public void setMaskBitmap(Bitmap maskBitmap) {
        this.maskBitmap = maskBitmap;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public MattingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MattingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        maskCanvas = new Canvas();
        // Dithering applies when both bitmaps are scaled into viewRect.
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        mode = 2;
        // With the edge helper on, every stroke pen gets a new CurveRenderer in createTool.
        useEdgeHelper = 1;
        maskPaint = new Paint();
        maskPaint.setColor(Color.WHITE);
        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        createTool();
    }

    /**
     * Saves both pointers for the next pan delta; this needs at least two pointers.
     */
    private void storeTouchPoints(MotionEvent event) {
        firstPoint.set(event.getX(0), event.getY(0));
        secondPoint.set(event.getX(1), event.getY(1));
    }

    /**
     * Example: pointers 3 px apart in x and 4 px apart in y give a distance of 5.
     */
    private float pointerDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt((x * x) + (y * y));
    }

    /**
     * 创建绘图工具
     */
    void createTool() {
        // Pen width in mask pixels is brushSize * fitScale / zoom; for example, 30, 2 and 3 give
        // 20. This keeps the stroke brushSize wide on screen at any zoom.
        Pen pen = null;
        switch (mode) {
            case 2:
                pen = new EraserPen((int) (brushSize * fitScale / zoom));
                break;
            case 5:
                pen = new RegionPen((int) (brushSize * fitScale / zoom), toolMode, paintStyle);
                break;
        }
        tool = pen;
        // Only stroke pens take a renderer.
        if (tool instanceof Stroke) {
            if (useEdgeHelper == 1)
                edgeHelper = new CurveRenderer((Stroke) tool);
            ((Stroke) tool).setRenderer(edgeHelper);
        }
    }

    public Rect getViewRect() {
        return viewRect;
    }

    public void setViewRect(Rect viewRect) {
        this.viewRect = viewRect;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Drawing order is background color, then source, then mask, then the preview on top.
        canvas.drawColor(backgroundColor);

        // 绘制原图
        if (sourceBitmap != null) {
            // Both bitmaps are stretched into viewRect, so mask pixels line up with the source
            // whatever the mask's resolution.
            canvas.drawBitmap(sourceBitmap, null, viewRect, bitmapPaint);
        }

        // 绘制抠图结果
        if (maskBitmap != null) {
            canvas.drawBitmap(maskBitmap, null, viewRect, bitmapPaint);
        }

        // The preview is drawn only during a one-finger stroke.
        if (!drawing) {
            // When the finger is within the preview's height and near the box's side, the box
            // jumps to the other side. touchPoint is relative to viewRect, so viewRect's offset is
            // added back. Example: viewWidth 900 and lineWidth 300; a finger at view x 100 moves
            // the box to x 600.
            if (touchPoint.y + viewRect.top < previewHeight) {
                if (touchPoint.x + viewRect.left < lineWidth) {
                    offsetX = viewWidth - lineWidth;
                } else if (touchPoint.x + viewRect.left > viewWidth - lineWidth) {
                    offsetX = 0;
                }
            }

            // White backing that becomes a 10 px frame once the inset clip is applied.
            canvas.drawRect(offsetX, 0, lineWidth + offsetX, previewHeight, maskPaint);
            // The whole image is drawn at its on-screen size, shifted so the touched point lands
            // at the box's center. Example: touch x 200 and lineWidth 300 give left -50, putting
            // image x 200 at 150.
            int left = (int) (lineWidth / 2 - touchPoint.x);
            int top = (int) (previewHeight / 2 - touchPoint.y);
            Rect targetRect = new Rect(left + offsetX, top, left + viewRect.width() + offsetX, top + viewRect.height());

            // The clip stays in effect for the rest of this draw.
            canvas.clipRect(10 + offsetX, 10, lineWidth - 10 + offsetX, previewHeight - 10);
            canvas.drawColor(Color.BLACK);

            if (sourceBitmap != null) {
                canvas.drawBitmap(sourceBitmap, null, targetRect, bitmapPaint);
            }
            if (maskBitmap != null) {
                canvas.drawBitmap(maskBitmap, null, targetRect, bitmapPaint);
            }
            // A circle of diameter brushSize view pixels marks the brush at the preview's center.
            canvas.drawCircle(offsetX + lineWidth / 2, previewHeight / 2, brushSize / 2, outlinePaint);
        }
    }

    /**
     * Runs its setup only once, on the first size change.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!initialized) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            // Example: a width of 900 gives a preview 300 wide and 315 high.
            lineWidth = viewWidth / 3;
            previewHeight = (int) (viewWidth / 2 * 0.7d);

            // Loads nothing while the width is still 0; the resource id is tried before the path.
            if (viewWidth != 0) {
                if (imageLoader == null) {
                    imageLoader = new ImageLoader(Bitmap.Config.ARGB_8888);
                }
                com.nostra13.universalimageloader.core.assist.ImageSize imageSize = new com.nostra13.universalimageloader.core.assist.ImageSize(viewWidth, viewHeight);
                if (sourceResId > 0) {
                    sourceBitmap = imageLoader.loadBitmapFromSource(sourceResId, imageSize);
                } else if (!TextUtils.isEmpty(sourcePath)) {
                    sourceBitmap = imageLoader.loadBitmapFromSource(sourcePath, imageSize);
                }

                if (sourceBitmap != null) {
                    imageWidth = sourceBitmap.getWidth();
                    imageHeight = sourceBitmap.getHeight();
                }
            }

            // Every branch leaves imageScale at the larger of the two ratios, here measured
            // against the full view height.
            float wScale = (float) imageWidth / viewWidth;
            float hScale = (float) imageHeight / viewHeight;
            if (wScale > 1 && hScale > 1) {
                imageScale = wScale > hScale ? wScale : hScale;
            } else if (wScale < 1 && hScale < 1) {
                imageScale = wScale > hScale ? wScale : hScale;
            } else if (wScale > 1) {
                imageScale = wScale;
            } else if (hScale > 1) {
                imageScale = hScale;
            }
            int finalW = (int) (imageWidth / imageScale);

            if (maskBitmap != null) {
                // Example: a mask 1800 wide over an image shown 900 wide gives fitScale 2.
                fitScale = (float) maskBitmap.getWidth() / finalW;
            }
            initialized = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are taken relative to viewRect's top-left corner, the origin used by both
        // pen input and the preview.
        float touchX = event.getX() - viewRect.left;
        float touchY = event.getY() - viewRect.top;
        touchPoint.set(touchX, touchY);
        // Masking removes the pointer index bits so that ACTION_POINTER_DOWN matches.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchState = 1;
                // Rebinds to the current mask, which undo or redo may have replaced.
                maskCanvas.setBitmap(maskBitmap);
                createTool();
                // View offset / zoom gives zoom-1 display pixels, and multiplying by fitScale
                // gives mask pixels; touchX 300, zoom 3 and fitScale 2 give 200.
                tool.touchDown(touchX / zoom * fitScale, touchY / zoom * fitScale);
                // Starts the preview and hides the pen size panel through the listener, which is
                // cast to GrabCutActivity.
                drawing = false;
                if (listener != null) {
                    ((GrabCutActivity) listener).hidePenSizePanel();
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger ends the preview and switches to zoom, so later moves stop
                // painting.
                drawing = true;
                if (allowZoom) {
                    touchState = 2;
                    storeTouchPoints(event);
                    midPoint.set(
                            (event.getX(0) + event.getX(1)) / 2,
                            (event.getY(0) + event.getY(1)) / 2);
                    startDistance = pointerDistance(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // 移动画笔
                if (touchState == 1) {
                    // Each move draws the stroke so far into the mask.
                    tool.touchMove(touchX / zoom * fitScale, touchY / zoom * fitScale);
                    if (mode == 2 || mode == 5) {
                        tool.draw(maskCanvas);
                    }
                }
                // 缩放图片
                else if (touchState == 2 && event.getPointerCount() > 1) {
                    float finalDistance = pointerDistance(event);
                    // Applies the ratio since the last move, then clamps zoom to 1–5.
                    zoom *= finalDistance / startDistance;
                    if (zoom < 1) zoom = 1;
                    if (zoom > 5) zoom = 5;

                    // 缩放后图像的显示尺寸
                    float beforeWidth = imageWidth * zoom / imageScale;
                    // Displayed image size at the new zoom.
                    float beforeHeight = imageHeight * zoom / imageScale;

                    // 两手指中点在整个图像中的百分比位置
                    float midPercentX = (midPoint.x - viewRect.left) / viewRect.width();
                    // The midpoint keeps its fraction across viewRect, so the image point under
                    // the fingers stays put. Example: a midpoint at 300 in a viewRect from 0 to
                    // 600 (fraction 0.5), with a new width of 1200, gives left -300 and right 900.
                    float midPercentY = (midPoint.y - viewRect.top) / viewRect.height();
                    int lastLeftClamp = (int) (midPoint.x - beforeWidth * midPercentX);
                    int lastTopClamp = (int) (midPoint.y - beforeHeight * midPercentY);
                    // 以两指中点为基准的缩放后显示范围
                    int lastRightClamp = (int) (midPoint.x + (beforeWidth - beforeWidth * midPercentX));
                    int lastBottomClamp = (int) (midPoint.y + (beforeHeight - beforeHeight * midPercentY));

                    // 双指移动偏移量
                    PointF pointA = new PointF(event.getX(0), event.getY(0));
                    PointF pointB = new PointF(event.getX(1), event.getY(1));
                    float deltaX = pointA.x - firstPoint.x;
                    float deltaX2 = pointB.x - secondPoint.x;
                    int offsetX = (int) deltaX;
                    // Pan counts only when both fingers moved the same way along an axis; opposite
                    // signs mean pinching, so that offset is dropped.
                    if ((int) deltaX * (int) deltaX2 < 0) {
                        offsetX = 0;
                    }
                    float deltaY = pointA.y - firstPoint.y;
                    float deltaY2 = pointB.y - secondPoint.y;
                    int offsetY = (int) deltaY;
                    if ((int) deltaY * (int) deltaY2 < 0) {
                        offsetY = 0;
                    }
                    // These positions become the baseline for the next move's deltas.
                    storeTouchPoints(event);

                    // When the image is larger than the view, the rect is panned and then pushed
                    // back so no gap shows at either edge; for example, a left of 50 shifts the
                    // rect left by 50. When it is smaller, it is centered and pan is ignored.
                    int width = lastRightClamp - lastLeftClamp;
                    int height = lastBottomClamp - lastTopClamp;
                    int left, right, top, bottom;
                    // 缩放后大于视图时限制边界，否则居中显示
                    if (width > viewWidth) {
                        left = lastLeftClamp + offsetX;
                        right = lastRightClamp + offsetX;
                        if (left > 0) {
                            right -= left;
                            left = 0;
                        }
                        if (right < viewWidth) {
                            left += viewWidth - right;
                            right = viewWidth;
                        }
                    } else {
                        left = (viewWidth - width) / 2;
                        right = viewWidth - left;
                    }

                    if (height > viewHeight) {
                        top = lastTopClamp + offsetY;
                        bottom = lastBottomClamp + offsetY;
                        if (top > 0) {
                            bottom -= top;
                            top = 0;
                        }
                        if (bottom < viewHeight) {
                            top += viewHeight - bottom;
                            bottom = viewHeight;
                        }
                    } else {
                        top = (viewHeight - height) / 2;
                        bottom = viewHeight - top;
                    }

                    viewRect.left = left;
                    viewRect.top = top;
                    viewRect.right = right;
                    viewRect.bottom = bottom;
                    // The next move's ratio is measured from here.
                    startDistance = finalDistance;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (touchState == 1) {
                    // Closes the stroke at the lift point; a zoom gesture skips this step.
                    tool.lineTo(touchX / zoom * fitScale, touchY / zoom * fitScale);
                }
                // Draws the pen for both gestures, but only a pen that reports having drawn marks
                // the view dirty and stores a step.
                tool.draw(maskCanvas);
                if (tool.hasDraw()) {
                    dirty = true;
                    if (mattingCallback != null) {
                        // The current mask is handed to the callback as a new step.
                        mattingCallback.saveStep(maskBitmap, null, null);
                    }
                }
                // Shows the pen size panel again through the GrabCutActivity cast.
                if (listener != null) {
                    ((GrabCutActivity) listener).showPenSizePanel();
                }
                invalidate();
                // Returns to idle with the preview hidden.
                touchState = 0;
                drawing = true;
                break;
            default:
                break;
        }
        return true;
    }

    public void setMattingListener(MattingListener listener) {
        this.listener = listener;
    }

    /**
     * Declares no methods; only its registration matters, since the listener is cast to
     * GrabCutActivity.
     */
    public interface MattingListener {
    }

    /**
     * Takes effect on the pen at the next touch down, and on the preview circle at the next draw.
     */
    public void setBrushSize(int brushSize) {
        this.brushSize = brushSize;
    }
}
