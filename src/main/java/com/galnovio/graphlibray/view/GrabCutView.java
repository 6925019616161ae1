/*
 * Lets the user paint strokes over an image to guide a GrabCut segmentation, and shows the result
 * over the picture. onDraw stacks three bitmaps into imageRect: the source image, the working
 * bitmap and the mask/result bitmap. onSizeChanged must run first, because it loads the source,
 * fits it into the view, and creates or restores the working bitmap. One-finger touches go to
 * handleDrawTouch, which builds two pens in parallel, one in view coordinates for display and one
 * in working-bitmap pixels; on lift it starts GrabCutApplyTask, or GrabCutRefineTask in mode 2, on
 * a new thread. Two-finger touches zoom and pan by rewriting imageRect and zoomScale, and the
 * CutSessionFiles controller supplies history for undo, redo and reloading.
 */
package com.galnovio.graphlibray.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.torrodor.ui.PermissionUtils;
import com.galnovio.graphlibray.jni.GrabCut;
import com.galnovio.graphlibray.view.pen.api.Pen;
import com.galnovio.graphlibray.view.pen.api.Renderer;
import com.galnovio.graphlibray.view.pen.api.Stroke;
import com.galnovio.graphlibray.view.pen.impl.PlainPen;
import com.galnovio.graphlibray.view.pen.render.CurveRenderer;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.ImageLoader;

public class GrabCutView extends View {

    /**
     * Pixel size of sourceBitmap, refreshed whenever a source is loaded or set; zero until then.
     */
    private int imageWidth;
    private int imageHeight;

    private Paint stripPaint;
    private Paint circlePaint;
    private Paint linePaint;

    /**
     * View size, captured once in onSizeChanged; loadSourceBitmap does nothing while viewWidth is
     * still zero.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Size of the magnifier strip drawn along the top edge while a stroke is in progress.
     */
    private int stripWidth;
    private int stripHeight;

    private String imageFile;
    private int resourceId;
    private ImageLoader bitmapLoader;

    boolean dirty;

    private boolean sizeInitialized = false;
    /**
     * True from the first touch of a stroke until it ends or a second finger lands. onDraw shows
     * the stroke and magnifier only while it is set, and handleDrawTouch uses it to tell a new
     * stroke from a continuing one.
     */
    boolean isDrawing = false;

    /**
     * Set just before a background GrabCut task starts; while it is true, every touch routed to
     * handleDrawTouch is ignored.
     */
    boolean isProcessing = false;
    /**
     * Set by refreshFromController and setFinished, and reported through isFinished.
     */
    boolean finished = false;

    private Bitmap sourceBitmap;
    GrabCut grabCut;
    private Paint bitmapPaint;

    /**
     * Result overlay drawn on top of workBitmap; null when there is no history or it has been
     * dropped.
     */
    Bitmap maskBitmap;

    /**
     * Session history used by undo, redo, applyResult and the reload path; each of these does
     * nothing while it is null.
     */
    CutSessionFiles controller;

    String savePath;
    String imagePath;

    // 涂鸦需要的变量
    Canvas maskCanvas = null;
    private Pen fullStroke = null;// 原始大小的笔画
    Pen scaledStroke = null;// 与显示缩放比例相对应的笔画
    Bitmap workBitmap = null; // a bitmap used all along the process for drawing

    private int backgroundColor = 0x00000000;
    private int strokeColor = 0xFF00FF00;
    private int brushSize = 5; // 笔刷默认大小
    private int defaultBrushSize = 5;
    private Renderer strokeCommand = null;
    private Paint.Style strokeStyle = Paint.Style.STROKE;
    /**
     * Converts a view-pixel offset inside imageRect at zoom 1 into a workBitmap pixel;
     * onSizeChanged sets it to workBitmap width / source width * fitScale.
     */
    private float imageScale = 1.0f;// 图片相对于实际像素大小的缩放比例
    /**
     * Source pixels per view pixel at zoom 1. It is computed in onSizeChanged and stays 1.0 when
     * neither ratio case applies.
     */
    private float fitScale = 1.0f;// 适应屏幕所需的缩放比例
    /**
     * Pinch zoom applied on top of the fitted size; onTouchEvent keeps it between 1 and 5.
     */
    private float zoomScale = 1.0f;
    /**
     * setMode accepts 0, 1 and 2. Mode 2 is the outline mode: it clamps touches to imageRect and
     * closes the stroke back to its start.
     */
    int mode = 0;// 当前是普通状态或者添加或者删除状态
    /**
     * View-space rectangle that all three bitmaps are stretched into. setImageRect and
     * getImageRect share this very object, so pinch updates are visible to whoever passed or
     * fetched it.
     */
    private Rect imageRect = new Rect();
    /**
     * 0 idle, 1 single-finger drawing, 2 pinching. It stays 2 until the last finger lifts, so the
     * remaining finger never draws.
     */
    private int touchMode = 0;
    // 多点触摸有关变量
    private float pinchBaseSpan; // 初始两点间的距离
    private PointF pointer1 = new PointF();
    private PointF pointer2 = new PointF();
    private PointF pinchCenter = new PointF(); // 两点间的中心点

    /**
     * Read only in onSizeChanged: when set, the working bitmap is taken from the controller
     * instead of being created blank.
     */
    private boolean loadFromController = false;
    /**
     * Touch position relative to imageRect's top-left, in view pixels; the magnifier centres on
     * it.
     */
    private PointF brushPosition = new PointF();
    /**
     * Raw touch position before any clamping, used to move the magnifier out of the finger's way.
     */
    private PointF lastTouch = new PointF();
    /**
     * Left edge of the magnifier strip: 0 or viewWidth - stripWidth.
     */
    private int stripOffset = 0;

    /**
     * Start and latest point of a mode 2 stroke, in view coordinates. onDraw joins them with a
     * dashed preview line, and on lift the stroke is closed back to startPoint.
     */
    private PointF startPoint = new PointF();
    private PointF endPoint = new PointF();

    public GrabCutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public GrabCutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();

    }

    /**
     * Shared setup for both constructors: creates the GrabCut instance, the canvas later bound to
     * workBitmap, and the paints for the bitmaps, magnifier strip, brush circle and the dashed
     * mode 2 preview line.
     */
    private void initPaints() {
        maskCanvas = new Canvas();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        grabCut = new GrabCut();

        stripPaint = new Paint();
        stripPaint.setColor(Color.WHITE);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.STROKE);

        linePaint = new Paint();
        linePaint.setColor(Color.RED);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(3);
        linePaint.setStyle(Paint.Style.STROKE);
        // Dashes of 5 pixels on and 5 off, with the pattern starting 1 pixel in.
        DashPathEffect effect = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
        linePaint.setPathEffect(effect);
    }

    /**
     * Stores both finger positions so the next move can measure how far each finger travelled.
     */
    private void savePointers(MotionEvent event) {
        pointer1.set(event.getX(0), event.getY(0));
        pointer2.set(event.getX(1), event.getY(1));
    }

    /**
     * Distance between the first two pointers, e.g. fingers at (0,0) and (30,40) give 50; the
     * event must carry at least two pointers.
     */
    private float pointerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Acts only when the controller has history. If a result bitmap was saved, it is reused and
     * the saved mask is loaded; if not, GrabCut runs over workBitmap and both mask and result are
     * saved to the controller.
     */
    private void updateMask() {

        if (controller != null && controller.hasHistory()) {
            if (controller.hasHistory()) {
                // 存在历史记录的情况
                maskBitmap = controller.loadDashBitmap();
                if (maskBitmap == null) {
                    // Segments from scratch on the current working bitmap, then saves the output
                    // so the next reload takes the branch that loads it.
                    grabCut.initMask(workBitmap, 2);
                    maskBitmap = grabCut.grabCut(workBitmap);
                    controller.saveMaskAndDash(grabCut.getMask(), maskBitmap);
                } else {
                    // 使用上次遗留的mask
                    grabCut.loadMask(controller.getMaskPath());
                }
            } else {
                // no history, set maskBitmap to null
                maskBitmap = null;
                grabCut.releaseMask();
            }
        }
    }

    /**
     * Allocates a blank ARGB_8888 working bitmap. On any allocation failure it halves imageScale
     * and both dimensions and retries, until imageScale is below 0.1; it then returns, leaving
     * workBitmap as it was. Starting at 1.0, this tries full, 1/2, 1/4, 1/8 and 1/16 size before
     * giving up. onSizeChanged afterwards recomputes imageScale from the width actually obtained.
     */
    private void createWorkBitmap(int width, int height) {
        try {
            workBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Throwable e) {
            // 当图片太大
            if (imageScale < 0.1) {
                // 尺寸已经很小了，再小就不合理了
                return;
            } else {
                imageScale = imageScale / 2;
                createWorkBitmap(width / 2, height / 2);
            }
        }

    }

    /**
     * Turns one-finger events into a stroke kept twice: fullStroke in view coordinates for
     * display, and scaledStroke in workBitmap pixels for the segmentation tasks. DOWN and MOVE
     * extend the stroke, with the first event creating both pens. UP finishes the stroke and, when
     * something was drawn and both bitmaps exist, starts a background task.
     */
    private void handleDrawTouch(MotionEvent event) {
        if (isProcessing) {
            // processing , perform no action
            return;
        }
        float xf = event.getX();
        float yf = event.getY();
        // 记录手指的位置
        lastTouch.set(xf, yf);

        // 如果是删除
        if (mode == 2) {
            // 在图片范围内
            if (xf < imageRect.left) {
                xf = imageRect.left;
            } else if (xf > imageRect.right) {
                xf = imageRect.right;
            }
            if (yf < imageRect.top) {
                yf = imageRect.top;
            } else if (yf > imageRect.bottom) {
                yf = imageRect.bottom;
            }
            PointF point = new PointF(xf, yf);
            xf = point.x;
            yf = point.y;

            // Only the DOWN event fixes the start point; every later event moves endPoint, so the
            // dashed preview follows the clamped finger.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startPoint.x = xf;
                startPoint.y = yf;
            }
            endPoint.x = xf;
            endPoint.y = yf;

        }

        // Offset inside the displayed image, in view pixels. The scaled stroke divides it by
        // zoomScale and multiplies by imageScale: with imageRect.left 100, touch x 300, zoomScale
        // 2 and imageScale 1.5, bitmapX 200 becomes 150 workBitmap pixels.
        float bitmapX = xf - imageRect.left;
        float bitmapY = yf - imageRect.top;

        brushPosition.set(bitmapX, bitmapY);

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // 绘制结束
            if (isDrawing && event.getAction() == MotionEvent.ACTION_UP) {
                if (mode != 2) {
                    fullStroke.lineTo(xf, yf);
                    scaledStroke.lineTo(bitmapX / zoomScale * imageScale, bitmapY
                            / zoomScale * imageScale);
                    if (fullStroke.hasDraw()) {

                        if (workBitmap != null && sourceBitmap != null) {
                            // isProcessing blocks further touches until the task's work is done,
                            // and the blocking progress needs the Activity context; the task
                            // receives a mutable copy of workBitmap taken here on the UI thread.
                            isProcessing = true;
                            WFApp.getInstance().showBlockingProgress(
                                    (Activity) getContext(), "", "", false);
                            Bitmap preBitmap = workBitmap.copy(Bitmap.Config.ARGB_8888,
                                    true);
                            Thread grabCutThread = new Thread(
                                    new GrabCutApplyTask(GrabCutView.this, preBitmap));
                            grabCutThread.start();
                        } else {
                            // With no bitmaps to work on, the stroke is simply dropped.
                            isDrawing = false;
                        }

                    } else {
                        isDrawing = false;
                    }
                } else {
                    // 删除模式
                    if (fullStroke.hasDraw()) {
                        // Closes the outline by adding the final point and a line back to
                        // startPoint, in both coordinate spaces.
                        fullStroke.touchMove(xf, yf);
                        fullStroke.lineTo(startPoint.x,
                                startPoint.y);
                        scaledStroke.touchMove(bitmapX / zoomScale * imageScale,
                                bitmapY / zoomScale * imageScale);
                        scaledStroke.lineTo(
                                (startPoint.x - imageRect.left)
                                        / zoomScale * imageScale,
                                (startPoint.y - imageRect.top) / zoomScale
                                        * imageScale);
                        if (workBitmap != null && sourceBitmap != null) {
                            isProcessing = true;
                            WFApp.getInstance().showBlockingProgress(
                                    (Activity) getContext(), "", "", false);
                            Thread thread = new Thread(new GrabCutRefineTask(
                                    GrabCutView.this));
                            thread.start();
                        } else {
                            isDrawing = false;
                        }
                    } else {
                        isDrawing = false;
                    }

                }
            }

        } else {
            // No stroke in progress, so this event starts one, whichever action it carries.
            if (!isDrawing) {
                // 第一次落下

                if (mode != 2) {
                    fullStroke = new PlainPen(brushSize, strokeColor, strokeStyle);
                    // Width is divided by zoomScale so the mark in workBitmap matches what is seen
                    // on screen; the int cast can give 0, e.g. brushSize 5, imageScale 0.5 and
                    // zoomScale 3.
                    scaledStroke = new PlainPen((int) (brushSize * imageScale / zoomScale),
                            strokeColor, strokeStyle);
                } else {
                    fullStroke = new PlainPen(brushSize, strokeColor, strokeStyle);
                    // Outline width ignores zoom and is kept at least 1: brushSize 3 with
                    // imageScale 0.2 gives 0.6, which is cast to 0 and raised to 1.
                    int edgeSize = (int) (brushSize * imageScale);
                    if (edgeSize <= 0) {
                        edgeSize = 1;
                    }
                    scaledStroke = new PlainPen(edgeSize, strokeColor, strokeStyle);
                }
                ((PlainPen) fullStroke).getPaint().setDither(false);
                ((PlainPen) scaledStroke).getPaint().setDither(false);
                // Each pen gets its own CurveRenderer; strokeCommand keeps the display pen's
                // renderer.
                CurveRenderer fullRenderer = new CurveRenderer((Stroke) fullStroke);
                strokeCommand = fullRenderer;

                ((Stroke) fullStroke).setRenderer(fullRenderer);
                CurveRenderer scaledRenderer = new CurveRenderer((Stroke) scaledStroke);
                ((Stroke) scaledStroke).setRenderer(scaledRenderer);

                // Both pens start at the same touch, each expressed in its own coordinate space.
                fullStroke.touchDown(xf, yf);
                scaledStroke.touchDown(bitmapX / zoomScale * imageScale,
                        bitmapY / zoomScale * imageScale);
                isDrawing = true;
            } else {
                // 已经有起点
                fullStroke.touchMove(xf, yf);
                scaledStroke.touchMove(bitmapX / zoomScale * imageScale,
                        bitmapY / zoomScale * imageScale);
            }
        }
    }

    /**
     * Loads the source at a size bounded by the view, preferring a positive resourceId over
     * imageFile. It does nothing before the view has been measured, so a file set earlier is
     * loaded by onSizeChanged instead.
     */
    private void loadSourceBitmap() {
        // 计算合适的加载尺寸
        if (viewWidth != 0) {
            if (bitmapLoader == null) {
                bitmapLoader = new ImageLoader(Bitmap.Config.ARGB_8888);
            }
            com.nostra13.universalimageloader.core.assist.ImageSize imageSize = new com.nostra13.universalimageloader.core.assist.ImageSize(viewWidth, viewHeight);
            if (resourceId > 0) {
                sourceBitmap = bitmapLoader.loadBitmapFromSource(resourceId, imageSize);
            } else if (!TextUtils.isEmpty(imageFile)) {
                sourceBitmap = bitmapLoader.loadBitmapFromSource(imageFile, imageSize);
            }
            // 确认图片尺寸
            if (sourceBitmap != null) {
                // A bitmap without a known config is replaced by a mutable ARGB_8888 copy, and the
                // original is handed to PermissionUtils.recycle.
                if (sourceBitmap.getConfig() == null) {
                    // config is null.
                    Bitmap originBitmap = sourceBitmap;
                    Bitmap newBitmap = originBitmap.copy(Bitmap.Config.ARGB_8888,
                            true);
                    PermissionUtils.recycle(originBitmap);
                    sourceBitmap = newBitmap;
                }
                imageWidth = sourceBitmap.getWidth();
                imageHeight = sourceBitmap.getHeight();
            }
        }

    }

    /**
     * 根据controller重新载入工作图片
     *
     */
    private void refreshFromController() {

        // Rebuilds the working and mask bitmaps from the controller after undo, redo or a restore,
        // handing the old ones to PermissionUtils.recycle first. With no history, the working
        // bitmap becomes a blank one of the same size and the mask is released. Otherwise the
        // saved bitmap is loaded and updateMask restores the mask. finished is set in every case.
        if (controller != null) {
            // 更新当前bitmap
            PermissionUtils.recycle(workBitmap);
            PermissionUtils.recycle(maskBitmap);
            // 没有历史记录的情况
            if (!controller.hasHistory()) {
                int imageWidth = workBitmap.getWidth();
                int imageHeight = workBitmap.getHeight();
                // On OutOfMemoryError the view continues without a working bitmap.
                try {
                    workBitmap = Bitmap.createBitmap(imageWidth, imageHeight,
                            Bitmap.Config.ARGB_8888);
                } catch (java.lang.OutOfMemoryError e) {
                    e.printStackTrace();
                    workBitmap = null;
                }
                maskBitmap = null;
                grabCut.releaseMask();
            } else {
                workBitmap = controller.loadBitmap();
                // 更新当前mask
                updateMask();
            }
        }
        finished = true;
        invalidate();
    }

    /**
     * Returns null unless both a mask and a source exist; otherwise GrabCut.matting combines them,
     * given the view's current size and the wallpaper name.
     */
    public Bitmap segment(Bitmap mask, String wallpaperName) {
        if (mask != null && sourceBitmap != null) {
            return grabCut.matting(sourceBitmap, mask, getWidth(), getHeight(), wallpaperName);
        }
        return null;
    }

    // 撤销
    public void undo() {
        // Steps the controller's history through its redo() call, then rebuilds the bitmaps from
        // it.
        if (controller != null) {
            controller.redo();
            refreshFromController();
        }
    }

    /**
     * Calls hvRelease on the GrabCut instance; nothing else in the view is cleared.
     */
    public void release() {
        if (grabCut != null) {
            grabCut.hvRelease();
        }
    }

    /**
     * 设置抠图所需要的文件路径
     *
     * @param imagePath
     * @param savePath
     */
    public void setPaths(String imagePath, String savePath) {
        // Only stores the paths; this class itself never reads them.
        this.imagePath = imagePath;
        this.savePath = savePath;
    }

    /**
     * @param bitmap A bitmap to be set as source.
     */
    public void setSourceBitmap(Bitmap bitmap) {
        // Clearing resourceId and imageFile makes a later loadSourceBitmap load nothing, so the
        // given bitmap survives onSizeChanged. The bitmap must not be null, since its size is read
        // immediately.
        sourceBitmap = bitmap;
        resourceId = 0;
        this.imageFile = "";
        imageWidth = sourceBitmap.getWidth();
        imageHeight = sourceBitmap.getHeight();
        invalidate();
    }

    /**
     * Set the file path of source image
     *
     * @param filename
     */
    public void setImageFile(String filename) {
        // The old source goes to PermissionUtils.recycle before the new file is loaded; if the
        // view has no size yet, the load happens in onSizeChanged.
        PermissionUtils.recycle(sourceBitmap);
        resourceId = 0;
        this.imageFile = filename;
        loadSourceBitmap();
        invalidate();
    }

    /**
     * Until a controller is set, undo, redo, applyResult and updateMask do nothing.
     */
    public void setController(CutSessionFiles controller) {
        this.controller = controller;
    }

    /**
     * 设置第一步操作之后的基础图片
     *
     * @param bitmap
     */
    public void setWorkBitmap(Bitmap bitmap) {
        // A null bitmap is ignored but still triggers a redraw. Otherwise maskCanvas is bound to
        // the bitmap and the saved mask, if any, is restored.
        if (bitmap != null) {
            workBitmap = bitmap;
            maskCanvas.setBitmap(workBitmap);
            updateMask();
        }
        invalidate();
    }

    /**
     * 设置完成状态
     *
     * @param finished
     */
    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Set drawing mode.
     *
     * @param mode
     */
    public void setMode(int mode) {
        // Colours are ARGB: green for mode 0 and blue for mode 1, both with the default brush, and
        // red for mode 2 with a fixed 3-pixel brush. Other values leave everything unchanged.
        // Changes apply from the next stroke, because pens are built on its first touch.
        if (mode == 0) {
            this.mode = 0;
            strokeColor = 0xFF00FF00;
            brushSize = defaultBrushSize;
        } else if (mode == 1) {
            this.mode = 1;
            strokeColor = 0xFF0000FF;
            brushSize = defaultBrushSize;
        } else if (mode == 2) {
            this.mode = 2;
            strokeColor = 0xFFFF0000;
            brushSize = 3;
        }
    }

    /**
     * 设置图片在控件上的位置范围
     *
     * @param imageRect
     */
    public void setImageRect(Rect imageRect) {
        // Stores the caller's Rect itself, not a copy, so first-time sizing and pinch zoom write
        // into it.
        this.imageRect = imageRect;
    }

    public void setZoomScale(float value) {
        // Only the touch-to-bitmap coordinate mapping reads this; imageRect is not resized to
        // match.
        zoomScale = value;
    }

    //REDO
    public void redo() {
        // Counterpart of undo: calls the controller's undo(), then rebuilds the bitmaps.
        if (controller != null) {
            controller.undo();
            refreshFromController();
        }
    }

    /**
     * Draws the source, work and mask bitmaps stretched into imageRect. While a stroke is in
     * progress, it also draws the stroke and a magnifier strip at the top that shows the images
     * around the brush with the stroke on top.
     */
    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        if (sourceBitmap != null) {
            canvas.drawBitmap(sourceBitmap, null, imageRect, bitmapPaint);
        }
        if (workBitmap != null) {
            canvas.drawBitmap(workBitmap, null, imageRect, bitmapPaint);
        }
        if (maskBitmap != null) {
            canvas.drawBitmap(maskBitmap, null, imageRect, bitmapPaint);
        }
        // Outside mode 2 the stroke is clipped to the image; mode 2 points are already clamped in
        // handleDrawTouch.
        if (isDrawing) {
            //在区域外不允许画
            if(mode!=2)
            canvas.clipRect(imageRect);
            fullStroke.draw(canvas);
            //从此往下不对图片进行操作，就不需要关心clipRect
            canvas.clipRect(0, 0, viewWidth, viewHeight,Region.Op.UNION);
            //预览部分
            if (mode == 2) {
                Path path = new Path();
                path.moveTo(startPoint.x,
                        startPoint.y);
                path.lineTo(endPoint.x,
                        endPoint.y);
                canvas.drawPath(path, linePaint);
            }
            // The strip starts on the left and jumps right when the finger enters it. With
            // viewWidth 1080 the strip is 360 wide and 378 high, so a touch at x 100 above y 378
            // puts it at 720. A touch under its right-hand position moves it back to 0.
            if(lastTouch.y<stripHeight){
                if(lastTouch.x<stripWidth){
                    stripOffset = viewWidth - stripWidth;
                }
                else if(lastTouch.x>(viewWidth-stripWidth)){
                    stripOffset = 0;
                }
            }
            canvas.drawRect(stripOffset, 0, stripOffset+stripWidth,
                    stripHeight, stripPaint);

            // Places the images at their on-screen size, not enlarged, so that brushPosition lands
            // at the strip centre. With stripOffset 0, stripWidth 360 and brushPosition.x 400,
            // left is 180 - 400 = -220, so image x 400 is drawn at 180.
            float left = stripWidth /2 + stripOffset - brushPosition.x;
            float top = stripHeight /2 - brushPosition.y;
            int realX =(int) (left);
            int realY =(int) (top);
            Rect destRect = new Rect(realX, realY,
                    (int) (left+imageRect.width()),
                    (int) (top+imageRect.height()));
            // Inset by 10 pixels so the white strip shows as a frame around the black-backed
            // preview.
            canvas.clipRect(stripOffset+10, 10, stripWidth+stripOffset-10,
                    stripHeight-10);
            canvas.drawColor(Color.BLACK);
            if (sourceBitmap != null) {
                canvas.drawBitmap(sourceBitmap, null, destRect,
                        bitmapPaint);
            }
            if (workBitmap != null) {
                canvas.drawBitmap(workBitmap, null, destRect,
                        bitmapPaint);
            }
            // The circle at the strip centre shows the brush diameter.
            canvas.drawCircle(stripOffset+stripWidth / 2, stripHeight / 2, brushSize / 2, circlePaint);

            //在放大区域里面画pen
            canvas.clipRect(destRect,
                    Region.Op.INTERSECT);
            // draw pen
            canvas.translate(left - imageRect.left,
                    top - imageRect.top);
            // After translating by left - imageRect.left, a stroke point at view x lands at (x -
            // imageRect.left) + left, the same place destRect puts that image pixel.
            fullStroke.draw(canvas);
        }
    }

    /**
     * Does its setup only on the first size change; later size changes keep the original layout.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!sizeInitialized) {
            viewWidth = getWidth();
            viewHeight = getHeight();


            // For viewWidth 1080 the strip is 360 by (int)(540 * 0.7) = 378.
            stripWidth = viewWidth/3;
            stripHeight = (int) (viewWidth/2*0.7);

            // Brush width is 0.5% of the view width, e.g. 5 for 1080; the same value becomes the
            // default that setMode restores.
            brushSize = defaultBrushSize = (int) (viewWidth * 0.005);
            loadSourceBitmap();

            // fitScale becomes the larger ratio whenever either ratio exceeds 1 (shrink to fit) or
            // both are below 1 (enlarge to fit); a case such as one ratio exactly 1 and the other
            // below leaves it at 1.0. A 2160x1440 image in a 1080x1920 view gives ratios 2 and
            // 0.75, so fitScale 2.
            float ratioX = imageWidth / (float) viewWidth;
            float ratioY = imageHeight / (float) viewHeight;

            // 图片在屏幕内就放大一些
            if (ratioX > 1 || ratioY > 1) {
                if (ratioX > 1 && ratioY > 1) {
                    // 取其中的最大值
                    fitScale = (ratioX > ratioY) ? ratioX
                            : ratioY;
                } else if (ratioX > 1) {
                    fitScale = ratioX;
                } else if (ratioY > 1) {
                    fitScale = ratioY;
                }
            } else if (ratioX < 1 && ratioY < 1) {
                // 取其中最大缩放比例
                fitScale = (ratioX > ratioY) ? ratioX : ratioY;
            }
            // 计算缩放后图片尺寸
            int newImageWidth = (int) (imageWidth / fitScale);
            int newImageHeight = (int) (imageHeight / fitScale);
            // The image is centred, with right and bottom mirroring left and top; the example
            // above gives a 1080x720 image at (0,600)-(1080,1320).
            int left = imageRect.left = (viewWidth - newImageWidth) / 2;
            int top = imageRect.top = (viewHeight - newImageHeight)
                    / 2;
            imageRect.right = viewWidth - left;
            imageRect.bottom = viewHeight - top;

            if (sourceBitmap != null) {
                // GrabCut is initialised with the full-size source before any working bitmap
                // exists.
                grabCut.initGrabCut(sourceBitmap);
            }
            // create the bitmap for editting

            if (imageWidth > 0 && workBitmap == null) {
                // A working bitmap already supplied through setWorkBitmap is kept. Otherwise it is
                // restored from the controller after applyResult, or allocated at full source
                // size.
                if (loadFromController) {
                    imageScale = fitScale;
                    refreshFromController();
                } else {
                    // no work bitmap, create one.
                    this.imageScale = fitScale;
                    createWorkBitmap(imageWidth, imageHeight);
                }

            }
            if (workBitmap != null) {
                // Recomputed from the bitmap actually obtained, so a halved working bitmap is
                // accounted for: width 1080 for a 2160 source with fitScale 2 gives imageScale 1.
                imageScale = (workBitmap.getWidth() / (float) sourceBitmap
                        .getWidth()) * fitScale;
                maskCanvas.setBitmap(workBitmap);
            }

            sizeInitialized = true;
        }

    }

    /**
     * Dispatches by action: one finger draws, and a second finger switches to pinch mode for the
     * rest of the gesture. Every event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = 1; // one finger 
                // Rebound on each gesture, because refreshFromController can replace workBitmap
                // without rebinding the canvas.
                maskCanvas.setBitmap(workBitmap);
                handleDrawTouch(event);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // An UP that ends a pinch is not forwarded, so no stroke is finished and no
                // segmentation starts.
                if (touchMode == 1) {
                    handleDrawTouch(event);
                }
                invalidate();
                touchMode = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode = 2;
                savePointers(event);
                pinchCenter.set((event.getX(0) + event.getX(1)) / 2,
                        (event.getY(0) + event.getY(1)) / 2); // 计算中点
                pinchBaseSpan = pointerSpacing(event); // 计算间距
                // Any stroke in progress is abandoned without being sent to segmentation.
                isDrawing = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    handleDrawTouch(event);
                } else if (touchMode == 2) {
                    if (event.getPointerCount() > 1) {
                        float span = pointerSpacing(event);
                        // pinchBaseSpan is reset to the current span after each move, so zoom
                        // changes by the ratio since the last event: base 200, span 220 and zoom
                        // 1.5 give 1.65.
                        zoomScale = span / pinchBaseSpan * zoomScale;
                        // 限制最小缩小和最大放大
                        if (zoomScale < 1) {
                            zoomScale = 1;
                        }
                        if (zoomScale > 5) {
                            zoomScale = 5;
                        }
                        // 缩放时不应该影响原点位置
                        float zoomedWidth = imageWidth * zoomScale / fitScale;
                        // New displayed size, with an origin chosen so the image point under
                        // pinchCenter stays under it; newRight works out to originLeft +
                        // zoomedWidth. pinchCenter is fixed when the second finger lands.
                        float zoomedHeight = imageHeight * zoomScale / fitScale;
                        // 这个是true origin
                        float originLeft = pinchCenter.x - (pinchCenter.x - imageRect.left)
                                / imageRect.width() * zoomedWidth;
                        float originTop = pinchCenter.y - (pinchCenter.y - imageRect.top)
                                / imageRect.height() * zoomedHeight;
                        // 图片缩小的时候不应该出现空白部分
                        int newLeft = (int) originLeft;
                        int newTop = (int) originTop;
                        int newRight = (int) (zoomedWidth - (pinchCenter.x - imageRect.left)
                                / imageRect.width() * zoomedWidth + pinchCenter.x);
                        int newBottom = (int) (zoomedHeight - (pinchCenter.y - imageRect.top)
                                / imageRect.height() * zoomedHeight + pinchCenter.y);

                        // 计算中心偏移量
                        PointF representPoint1 = new PointF(event.getX(0),
                                event.getY(0));
                        PointF representPoint2 = new PointF(event.getX(1),
                                event.getY(1));
                        // The pan amount is the first finger's movement, zeroed on any axis where
                        // the two fingers move in opposite directions, as they do when spreading
                        // or pinching.
                        int middleDX = (int) (representPoint1.x - pointer1.x);
                        if ((int) (representPoint2.x - pointer2.x)
                                * middleDX < 0) {
                            // 方向不一致的情况下
                            middleDX = 0;
                        }
                        int middleDY = (int) (representPoint1.y - pointer1.y);
                        if ((int) (representPoint2.y - pointer2.y)
                                * middleDY < 0) {
                            // 方向不一致
                            middleDY = 0;
                        }

                        // 缩放的时候要考虑中心的移动，避免台
                        savePointers(event);

                        // An image wider than the view is panned, then pushed back so neither side
                        // shows a gap; a narrower one is centred, e.g. width 1000 in a 1080 view
                        // gives left 40 and right 1040.
                        if (newRight - newLeft > viewWidth) {
                            // 宽度大于控件时

                            // 移动左右边界
                            newLeft += middleDX;
                            newRight += middleDX;
                            // 两边不能有空白
                            if (newLeft > 0) {
                                // 设置左边为零，再把差值给右边
                                newRight += (0 - newLeft);
                                newLeft = 0;
                            }
                            if (newRight < viewWidth) {
                                newLeft += (viewWidth - newRight);
                                newRight = viewWidth;
                            }
                        } else {
                            // 缩小的时候，让图片固定到中间去
                            newLeft = (viewWidth - newRight + newLeft) / 2;
                            newRight = viewWidth - newLeft;
                        }
                        // The same rule applied vertically.
                        if (newBottom - newTop > viewHeight) {
                            // 高度大于控件时
                            newTop += middleDY;
                            newBottom += middleDY;

                            if (newTop > 0) {
                                newBottom += (0 - newTop);
                                newTop = 0;
                            }
                            if (newBottom < viewHeight) {
                                newTop += (viewHeight - newBottom);
                                newBottom = viewHeight;
                            }
                        } else {
                            // 缩小的时候固定到中间
                            newTop = (viewHeight - newBottom + newTop) / 2;
                            newBottom = viewHeight - newTop;
                        }

                        imageRect.left = newLeft;
                        imageRect.top = newTop;
                        imageRect.right = newRight;
                        imageRect.bottom = newBottom;
                        pinchBaseSpan = span;
                    }
                }
                invalidate();
                break;
        }
        return true;
    }

    public Bitmap getSourceBitmap() {
        return sourceBitmap;
    }

    /**
     * Returns the live working bitmap, which refreshFromController may replace.
     */
    public Bitmap getWorkBitmap() {
        return workBitmap;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Returns the live rectangle, which pinch zoom keeps modifying.
     */
    public Rect getImageRect() {
        return imageRect;
    }

    public float getZoomScale() {
        return zoomScale;
    }

    /**
     * Selects a history entry for the next load. It takes effect only through onSizeChanged, the
     * single place loadFromController is read, so it must be called before the view is first
     * sized.
     */
    public void applyResult(int value) {
        if (controller != null) {
            loadFromController = true;
            controller.setIndex(value);
        }
    }
}
