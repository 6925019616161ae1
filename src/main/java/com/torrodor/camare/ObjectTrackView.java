/*
 * Lets the user drag a box over the camera preview, then follows that region across frames with a
 * KCF tracker and draws corner brackets or a lost-target image over it. Preview frames reach
 * TrackFrameListener on the camera callback, are copied into one of two buffers under frameLock,
 * and wake a TrackLoop thread that calls processFrame. processFrame shrinks each frame, feeds the
 * tracker and maps its box into displayRect, which onDraw draws on the UI thread and passes to a
 * GestureFocusTracker. startTracking must run before touches or frames are accepted, and
 * stopTracking ends the loop thread and releases the tracker. In mode 100 with the beta option on,
 * a centred square is selected automatically after a five-second countdown.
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
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.analytics.AppConfig;
import app.bluetooth.DockController;
import app.capture.CaptureController;
import app.device2.DeviceModelChecker;
import app.ui.anim.ViewAnimations;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.face.FocusParams;
import com.torrodor.ui.R;
import com.galnovio.common.nativeloader.NativeLibraryLoader;
import com.galnovio.tracker.KCFTracker;
import com.galnovio.tracker.RectF;
import com.galnovio.wonderfie.image.JsonUtils;

import java.util.ArrayList;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ObjectTrackView extends View {
    /**
     * When true, onDraw also outlines trackingController.previewRect, and refreshConfig
     * additionally updates sensitivity and redraws.
     */
    public static boolean showDebug = false;
    private Context context;
    /**
     * Both buffers are previewHeight * 1.5 rows by previewWidth bytes; TrackLoop reads
     * frameBuffers[bufferIndex] while the preview callback writes frameBuffers[1 - bufferIndex].
     */
    private Mat[] frameBuffers;
    private Mat smallFrame;
    private Mat grayFrame;
    /**
     * Shrink factor between preview pixels and the frame the tracker sees: a 640 x 480 preview
     * becomes 64 x 48.
     */
    private int downscale = 10;
    /**
     * Tracked box in downscaled preview pixels; written by applySelection, then updated in place
     * by tracker.update.
     */
    private RectF trackRect;
    /**
     * Tracked box in view pixels, derived from trackRect; drawn by onDraw and passed to
     * trackingController.
     */
    private android.graphics.RectF displayRect;
    private int previewWidth;
    private int previewHeight;
    /**
     * Preview pixels per view pixel on each axis, set on ACTION_DOWN and in the mode 100 draw
     * branch; until then both are 0.
     */
    private float scaleX;
    private float scaleY;
    private DisplayMetrics displayMetrics;
    private FocusParams config;
    /**
     * -1 until the first frame arrives, then 0 or 1: the buffer TrackLoop processes next.
     */
    private int bufferIndex;
    /**
     * Guards buffer writes, the stopped flag and the wait/notify handshake between the preview
     * callback and TrackLoop.
     */
    private Object frameLock;
    /**
     * Passed to GestureFocusTracker only when startTracking builds it.
     */
    private boolean lockRatio;

    /**
     * Set under frameLock by stopTracking to end TrackLoop; startTracking clears it again.
     */
    private boolean stopped;
    private KCFTracker tracker;
    private PointF touchStart;
    /**
     * -1 idle or selecting, 0 a new box waiting for tracker initialisation, 1 tracking; volatile
     * because the UI thread and TrackLoop both read and write it.
     */
    private volatile int trackState;
    /**
     * Result of the last tracker.update; onDraw picks corners or the lost-target image from it.
     */
    private boolean targetFound;
    /**
     * Box in view pixels being dragged by the user, or the centred square chosen in mode 100.
     */
    private android.graphics.RectF selectionRect;
    private Paint boxPaint, textPaint;
    private Paint debugPaint;
    private int rotation;
    /**
     * Stored by startTrackingMode; 100 enables the automatic centred selection in onDraw.
     */
    private int mode;
    private boolean pinned;
    /**
     * False until the first onDraw, which then pushes the laid-out size through refreshConfig.
     */
    private boolean initialized;
    private TextView countdownView;
    /**
     * Length in pixels of each arm of the corner brackets drawn by drawCorners.
     */
    private float cornerLength;
    private CaptureController listener;
    private Bitmap normalBitmap;
    private Bitmap loseBitmap;
    private NinePatch loseNinePatch;
    /**
     * While true and mode is 100, onDraw keeps drawing the centred square and runs the countdown;
     * a touch, stopTracking or the countdown's end clears it.
     */
    public volatile boolean running;
    private long secondsLeft;
    private CountDownTimer countdownTimer;
    private DockController cameraSettings;
    private GestureFocusTracker trackingController;
    private CameraView cameraView;
    private TextView tipView;

    static {
        // The native libraries are loaded when the class is first used, before the constructor
        // creates any OpenCV Mat, which needs opencv_java3 already loaded.
        NativeLibraryLoader.loadNativeLibrary("HvSob");
        NativeLibraryLoader.loadNativeLibrary("HvTracker");
        NativeLibraryLoader.loadNativeLibrary("opencv_java3");
    }

    public ObjectTrackView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ObjectTrackView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        smallFrame = new Mat();
        grayFrame = new Mat();
        displayRect = new android.graphics.RectF();
        // Default preview size until TrackFrameListener reads the real one from the camera
        // parameters.
        previewWidth = 640;
        previewHeight = 480;
        // -1 tells TrackFrameListener that no frame has been stored yet.
        bufferIndex = -1;
        frameLock = new Object();
        stopped = false;
        // No box is selected yet, so processFrame ignores frames.
        trackState = -1;
        boxPaint = new Paint();
        textPaint = new Paint();
        touchStart = new PointF();
        selectionRect = new android.graphics.RectF();
        trackRect = new RectF();
        new ArrayList<>();
        debugPaint = new Paint();
        cornerLength = 25;
        running = true;
        secondsLeft = 0;

        initialized = false;
        this.context = context;
        // two NV21 preview buffers (height * 1.5 rows), written and processed alternately
        frameBuffers = new Mat[]{
                new Mat(previewHeight / 2 + previewHeight, previewWidth, org.opencv.core.CvType.CV_8UC1),
                new Mat(previewHeight / 2 + previewHeight, previewWidth, org.opencv.core.CvType.CV_8UC1)
        };
        displayMetrics = new DisplayMetrics();
        displayMetrics = getResources().getDisplayMetrics();
        config = new FocusParams(displayMetrics, 0);


        tracker = new KCFTracker();
        touchStart = new PointF();
        selectionRect = new android.graphics.RectF();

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
        // If decoding fails both bitmaps become null and loseNinePatch stays null, so onDraw skips
        // the lost-target image and its tip.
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
     * Rebuilds selectionRect from the drag start and the current point so left <= right and top <=
     * bottom whatever the drag direction, e.g. start (100, 200) and point (40, 260) give left 40,
     * top 200, right 100, bottom 260.
     */
    private void updateSelectionRect(float x, float y) {
        selectionRect.left = Math.min(x, touchStart.x);
        selectionRect.top = Math.min(y, touchStart.y);
        selectionRect.right = selectionRect.left + Math.abs(x - touchStart.x);
        selectionRect.bottom = selectionRect.top + Math.abs(y - touchStart.y);
    }

    // Converts the preview frame, downsizes it, then initialises or updates the tracker
    // and maps the tracked box back to view coordinates.
    static void processFrame(ObjectTrackView thiz, Mat frame) {
        // trackState -1 means no box is selected, including during a drag, so the frame is
        // dropped.
        if (thiz.trackState >= 0) {
            // Converts the raw preview buffer into grayFrame using OpenCV colour-conversion code
            // 92.
            Imgproc.cvtColor(frame, thiz.grayFrame, 92);

            Mat gray = thiz.grayFrame;
            // Shrinks by downscale with integer division: 640 x 480 becomes 64 x 48, so tracker
            // coordinates are a tenth of preview coordinates.
            Imgproc.resize(gray, thiz.smallFrame, new org.opencv.core.Size(gray.cols() / thiz.downscale, thiz.grayFrame.rows() / thiz.downscale));

            // When getCameraFacing returns 1 the small frame is mirrored left to right in place
            // before the tracker sees it.
            if (thiz.cameraView.getCameraFacing() == 1) {
                Mat flipped = thiz.smallFrame;
                Core.flip(flipped, flipped, 1);
            }

            // State 0 means applySelection has just set trackRect; the tracker is seeded with it
            // and later frames go to update.
            if (thiz.trackState == 0) {
                thiz.tracker.initTracker(thiz.smallFrame, thiz.trackRect);
                thiz.trackState = 1;
            } else if (thiz.tracker.update(thiz.smallFrame, thiz.trackRect)) {
                thiz.displayRect.left = (int) ((thiz.trackRect.getX() * thiz.zoomScale * thiz.downscale) / thiz.scaleX / thiz.viewScale);
                thiz.displayRect.top = (int) ((thiz.trackRect.getY() * thiz.zoomScale * thiz.downscale) / thiz.scaleY / thiz.viewScale);
                thiz.displayRect.right = (int) (((thiz.trackRect.getX() + thiz.trackRect.getWidth()) / thiz.scaleX * thiz.zoomScale * thiz.downscale) / thiz.viewScale);
                thiz.displayRect.bottom = (int) (((thiz.trackRect.getY() + thiz.trackRect.getHeight()) / thiz.scaleY * thiz.zoomScale * thiz.downscale) / thiz.viewScale);
                thiz.targetFound = true;
            } else {
                thiz.targetFound = false;
            }

            // This runs on the TrackLoop thread, so the redraw is requested with postInvalidate
            // rather than invalidate.
            thiz.postInvalidate();
        }
    }

    /**
     * zoomScale divides view coordinates on the way into trackRect and multiplies them on the way
     * back; viewScale divides only in processFrame. Both start at 1.
     */
    private float zoomScale = 1;
    private float viewScale = 1;
    /**
     * True between ACTION_DOWN and ACTION_UP; onDraw shows the dragged box only then.
     */
    private boolean touching = false;

    /**
     * Maps selectionRect from view pixels into downscaled preview pixels, e.g. left 540 with
     * scaleX 640/1080, zoomScale 1 and downscale 10 gives 32, then sets trackState 0 so the next
     * processed frame initialises the tracker. It relies on scaleX and scaleY having been set
     * first.
     */
    public void applySelection() {
        trackRect.setX(selectionRect.left * scaleX / zoomScale / downscale);
        trackRect.setY(selectionRect.top * scaleY / zoomScale / downscale);
        trackRect.setWidth(selectionRect.width() * scaleX / zoomScale / downscale);
        trackRect.setHeight(selectionRect.height() * scaleY / zoomScale / downscale);
        trackState = 0;
    }

    /**
     * Registers TrackFrameListener as the camera view's second frame listener, so preview frames
     * start reaching this view.
     */
    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
        if (cameraView != null) {
            cameraView.setSecondFrameListener(new TrackFrameListener());
        }
    }

    /**
     * Gate for both touches and preview frames; set by startTracking, cleared by stopTracking.
     */
    private boolean tracking = false;

    /**
     * The controller always starts with capture mode 2; the given mode is kept only for onDraw,
     * where 100 enables automatic selection.
     */
    public void startTrackingMode(int mode) {
        startTracking(2);
        this.mode = mode;
    }

    /**
     * Each call starts a new TrackLoop thread and builds a new GestureFocusTracker sized to the
     * view's current width and height.
     */
    public void startTracking(int captureMode) {
        // TrackLoop releases and nulls the tracker when it ends, so a restart after stopTracking
        // needs a fresh one.
        if (tracker == null) {
            tracker = new KCFTracker();
        }
        tracking = true;
        stopped = false;
        running = true;
        new Thread(new TrackLoop()).start();
        trackingController = new GestureFocusTracker(getContext(), cameraSettings, lockRatio, getWidth(), getHeight(), config, cameraView);
        // refreshConfig acts only when trackingController is set, so it must follow the assignment
        // above to push the view size into config and the controller.
        refreshConfig();
        trackingController.updateSensitivity();
        trackingController.setListener(listener);
        trackingController.setHintView(tipView);
        trackingController.initHelper();
        trackingController.setMode(captureMode);
    }

    /**
     * Undoes startTracking: resets the controller, drops any box, wakes TrackLoop so it can exit
     * and release the tracker, and cancels the mode 100 countdown.
     */
    public void stopTracking() {
        if (trackingController != null) {
            trackingController.reset();
            // The controller is released only when it reports mode 1.
            if (trackingController.getMode() == 1) {
                trackingController.release();
            }
        }
        this.tracking = false;
        trackState = -1;
        // Ends the mode 100 auto-selection too, so the redraw below starts no new countdown.
        running = false;
        // stopped is set under frameLock and notifyAll wakes TrackLoop if it is waiting, so the
        // loop sees stopped without waiting for another preview frame.
        synchronized (frameLock) {
            stopped = true;
            frameLock.notifyAll();
        }
        invalidate();
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
        }
        this.countdownTimer = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * Draws, in order, the debug rectangle, the mode 100 auto-selection, the box being dragged,
     * and then either the tracked box or the lost-target image.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (showDebug) {
            if (trackingController != null && trackingController.previewRect != null) {
                canvas.drawRect(trackingController.previewRect, debugPaint);
            }
        }

        // The view has a size only after layout, so the first draw pushes it into config.
        if (!initialized) {
            initialized = true;
            refreshConfig();
        }
        if (AppConfig.getInstance().isBetaOptionOpen()) {
            if (running && mode == 100) {
                // Same preview-per-view scales as ACTION_DOWN, needed before onFinish calls
                // applySelection.
                scaleY = previewHeight / (cameraView.getHeight() * 1.0f);
                scaleX = previewWidth / (cameraView.getWidth() * 1.0f);
                // A 150 dp square centred in the camera view becomes the selection.
                float left = (cameraView.getWidth() - JsonUtils.dpToPx(context, 150.0f)) / 2;
                float right = JsonUtils.dpToPx(context, 150.0f) + left;
                float top = (cameraView.getHeight() - JsonUtils.dpToPx(context, 150.0f)) / 2;
                float bottom = JsonUtils.dpToPx(context, 150.0f) + top;
                selectionRect.set(left, top, right, bottom);
                canvas.drawRect(selectionRect, boxPaint);
                // A null timer means none is running, so redraws during the countdown start no
                // second one; onFinish and stopTracking set it back to null.
                if (countdownTimer == null) {
                    countdownTimer = new CountDownTimer(5000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Integer division of the remaining milliseconds, e.g. 3999 shows 3.
                            secondsLeft = millisUntilFinished / 1000;
                            countdownView.setText(secondsLeft + "");
                            countdownView.setVisibility(VISIBLE);
                            ViewAnimations.playScaleFade(countdownView);
                        }

                        @Override
                        public void onFinish() {
                            // Turns the centred square into the tracked box and clears running so
                            // the next redraw stops drawing it.
                            applySelection();
                            running = false;
                            countdownTimer = null;
                            countdownView.setVisibility(GONE);
                            postInvalidate();
                        }
                    };
                    countdownTimer.start();
                }
            }
        }
        if (touching && tracking) {
            drawCorners(canvas, selectionRect);
        }
        // trackState 1 is reached only after processFrame has initialised the tracker with the
        // selected box.
        if (trackState >= 1) {
            if (!targetFound) {
                // While the target is lost the controller is reset and released on every redraw.
                trackingController.reset();
                trackingController.release();
                if (loseNinePatch != null) {
                    // The lost-target image stretches over the last known displayRect.
                    loseNinePatch.draw(canvas, displayRect);
                    // With rotation 270 the canvas is rotated 270 degrees about the camera view's
                    // centre, so the tip's position is given in that rotated frame from the box's
                    // centre and right edge.
                    if (rotation == 270) {
                        canvas.save();
                        canvas.translate(cameraView.getWidth() / 2, cameraView.getHeight() / 2);
                        canvas.rotate(rotation);
                        // Each tip is drawn twice: dark grey 4 px off as a shadow, then white on
                        // top.
                        textPaint.setColor(Color.DKGRAY);
                        canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), cameraView.getHeight() / 2 - displayRect.centerY() - 4, displayRect.right + 48 - cameraView.getWidth() / 2, textPaint);
                        textPaint.setColor(Color.WHITE);
                        canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), cameraView.getHeight() / 2 - displayRect.centerY(), displayRect.right + 44 - cameraView.getWidth() / 2, textPaint);
                        canvas.restore();
                    } else if (rotation == 0) {
                        textPaint.setColor(Color.DKGRAY);
                        canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), displayRect.centerX() + 4, displayRect.bottom + 48, textPaint);
                        textPaint.setColor(Color.WHITE);
                        canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), displayRect.centerX(), displayRect.bottom + 44, textPaint);
                    }
                }
            } else {
                // While the target is found, the controller receives the current box on each
                // redraw.
                trackingController.onBoundsChanged(displayRect);
                drawCorners(canvas, displayRect);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Any touch cancels the countdown. While tracking, a drag selects a new box: ACTION_DOWN drops
     * the old one, and ACTION_UP accepts the box if it is large enough and not too thin.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.countdownTimer != null) this.countdownTimer.cancel();
        // Returning false leaves the event unconsumed when tracking is off.
        if (!tracking) return false;
        // A touch ends the mode 100 automatic selection.
        running = false;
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
                // If a target was being tracked, the controller is reset before the new selection.
                if (trackState > 0 && trackingController != null) {
                    trackingController.reset();
                }
                // Keeps processFrame from using the tracker while the new box is dragged.
                trackState = -1;
                // Preview pixels per view pixel, e.g. 640 / 1080, about 0.593, used by
                // applySelection and by the mapping back.
                scaleY = previewHeight / (cameraView.getHeight() * 1.0f);
                scaleX = previewWidth / (cameraView.getWidth() * 1.0f);

                break;
            case MotionEvent.ACTION_MOVE:
                touching = true;
                updateSelectionRect(x, y);
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                updateSelectionRect(x, y);
                // Both sides must exceed 25 px after division by zoomScale, and the aspect ratio
                // must stay under 32 either way: 300 x 30 passes, while 300 x 20 and 1000 x 30 do
                // not.
                if (selectionRect.width() / zoomScale > 25 && selectionRect.height() / zoomScale > 25 &&
                        selectionRect.width() / selectionRect.height() < 32 && selectionRect.height() / selectionRect.width() < 32) {
                    applySelection();
                    // displayRect is set at once from trackRect, without viewScale, so the box
                    // shows before the tracker's first update; it equals selectionRect up to
                    // truncation to whole pixels.
                    displayRect.left = (int) ((trackRect.getX() * zoomScale * downscale) / scaleX);
                    displayRect.top = (int) ((trackRect.getY() * zoomScale * downscale) / scaleY);
                    displayRect.right = (int) (((trackRect.getX() + trackRect.getWidth()) * zoomScale * downscale) / scaleX);
                    displayRect.bottom = (int) (((trackRect.getY() + trackRect.getHeight()) * zoomScale * downscale) / scaleY);
                }
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Draws an L-shaped bracket at each corner of rect, each arm cornerLength long; when a side is
     * shorter than 2 * cornerLength, 50 px, the brackets overlap.
     */
    public void drawCorners(Canvas canvas, android.graphics.RectF rect) {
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
        // This final moveTo starts no segment, so it adds nothing to the drawing.
        path.moveTo(rect.left, rect.top + cornerLength);

        canvas.drawPath(path, boxPaint);
    }

    // Waits for each preview frame, processes the current buffer and switches to the other one.
    private class TrackLoop implements Runnable {

        /**
         * Runs until stopped. The buffer processed on each wake-up was filled one callback
         * earlier, while the latest frame sits in the other buffer, so the tracker works one frame
         * behind.
         */
        @Override
        public void run() {
            do {
                synchronized (frameLock) {

                    try {
                        // Waits only while not stopped, so a stop that arrived first does not
                        // leave the thread blocked.
                        if (!stopped) {
                            frameLock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // stopped is checked again because stopTracking's notifyAll also ends the wait.
                if (!stopped) {
                    // An empty Mat is skipped; processFrame runs outside frameLock, so the
                    // callback may meanwhile write the other buffer.
                    if (!frameBuffers[bufferIndex].empty()) {
                        processFrame(ObjectTrackView.this, frameBuffers[bufferIndex]);
                    }
                    // The next pass reads the buffer the callback has been writing to.
                    bufferIndex = 1 - bufferIndex;
                }
            } while (!stopped);

            // Releases the native tracker once the loop ends; startTracking creates a new one.
            if (tracker != null) {
                tracker.release();
                tracker = null;
            }
        }
    }

    public boolean isTracking() {
        return tracking;
    }


    /**
     * Pushes the view's current size into config and hands it to the controller; before
     * startTracking has created a controller, config is left unchanged.
     */
    public void refreshConfig() {
        if (trackingController != null) {
            config.setWidth(getWidth());
            config.setHeight(getHeight());
            trackingController.setRatio(config);
            trackingController.updateRect();
        }
        if (showDebug) {
            if (trackingController != null) {
                trackingController.updateSensitivity();
            }
            invalidate();
        }
    }

    public void setListener(CaptureController listener) {
        this.listener = listener;
    }

    public void setCameraSettings(DockController cameraSettings) {
        this.cameraSettings = cameraSettings;
    }

    /**
     * lockRatio is forced true when pinned is set or the dock connection is a gimbal dock device,
     * whatever fixedRatio says.
     */
    public void setFixedRatio(boolean fixedRatio) {
        this.lockRatio = fixedRatio;
        if (pinned || (cameraSettings != null && DeviceModelChecker.isGimbalDockDevice(cameraSettings.getDockConnection()))) {
            lockRatio = true;
        }
        rotation = rotation;
        // Reapplies the current rotation and refreshes the controller with the updated config.
        config.setRotation(rotation);
        refreshConfig();
    }

    public void setCountdownView(TextView countdownView) {
        this.countdownView = countdownView;
    }

    public void setTipView(TextView textView) {
        this.tipView = textView;
    }

    // Copies each preview frame into the free buffer and wakes the tracking thread.
    public class TrackFrameListener implements CameraView.PreviewFrameListener {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames are dropped unless tracking is on.
            if (tracking) {
                synchronized (frameLock) {
                    if (camera != null) {
                        Camera.Size size = camera.getParameters().getPreviewSize();
                        // Only a change of preview width reallocates both buffers, at height * 1.5
                        // rows: a 1280 x 720 preview gives 1080 x 1280 Mats.
                        if (ObjectTrackView.this.previewWidth != size.width) {
                            ObjectTrackView.this.previewWidth = size.width;
                            ObjectTrackView.this.previewHeight = size.height;
                            ObjectTrackView.this.frameBuffers[0] = new Mat(ObjectTrackView.this.previewHeight + ObjectTrackView.this.previewHeight / 2, ObjectTrackView.this.previewWidth, org.opencv.core.CvType.CV_8UC1);
                            ObjectTrackView.this.frameBuffers[1] = new Mat(ObjectTrackView.this.previewHeight + ObjectTrackView.this.previewHeight / 2, ObjectTrackView.this.previewWidth, org.opencv.core.CvType.CV_8UC1);
                        }
                    }

                    // The first frame is copied into both buffers, so TrackLoop's first pass, on
                    // buffer 0, has data.
                    if (-1 == ObjectTrackView.this.bufferIndex) {
                        ObjectTrackView.this.bufferIndex = 0;
                        ObjectTrackView.this.frameBuffers[ObjectTrackView.this.bufferIndex].put(0, 0, data);
                    }

                    // Writes into the buffer TrackLoop will read after its next pass, not the one
                    // it reads next.
                    ObjectTrackView.this.frameBuffers[1 - ObjectTrackView.this.bufferIndex].put(0, 0, data);
                    // notify wakes the single waiting TrackLoop; if it is busy processing, nothing
                    // is woken and it resumes on a later frame's notify.
                    ObjectTrackView.this.frameLock.notify();
                }
            }
        }

    }

    /**
     * Stores rotation for onDraw's tip placement, passes it into config and refreshes the
     * controller.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
        config.setRotation(rotation);
        refreshConfig();
    }
}
