/*
 * Shows a live Android camera preview on a SurfaceView and handles photo capture, tap-to-focus, a
 * self-timer started by a still face, and automatic exposure correction. Surface callbacks open
 * and release the camera. openCamera picks the preview and picture sizes, sets the camera
 * parameters, and starts both the preview and a background frame thread; releaseCamera stops that
 * thread before releasing the device. Preview frames are copied into two OpenCV Mats, which the
 * thread analyses to nudge exposure compensation up or down. Face callbacks fill a short history,
 * and when the largest face stays still a countdown runs and then takePhoto is called. onDraw
 * shows focus and face state and re-posts itself while a focus marker is animating; results reach
 * the caller through Listener.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.manager.ActivityStack;

import app.filter.FilterManager;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.CvType;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.AutoFocusCallback, Camera.PictureCallback, Camera.FaceDetectionListener, Camera.PreviewCallback {
    /**
     * cameraType is separate from cameraId: the type decides the rotation maths, the display
     * orientation and the face mapping, while cameraId decides which device Camera.open receives.
     */
    private static final int CAMERA_TYPE_FRONT = 2015071400;
    private static final int CAMERA_TYPE_BACK = 2015071401;
    private int cameraType = CAMERA_TYPE_BACK;
    /**
     * Each id stays -1 until checkCameras finds a camera facing that way; cameraId stays -1 until
     * checkCameras picks one.
     */
    private int frontCameraId = -1;
    private int backCameraId = -1;
    private int cameraId = -1;

    /**
     * Callbacks to the host. onSizesChosen fires from chooseSizes inside openCamera, which can run
     * on a background thread started in surfaceChanged, so implementations must not assume the UI
     * thread.
     */
    public interface Listener{
        public void onPreviewStarted();
        public void onPreviewStopped();
        public void onPictureCaptured(byte[] data, Camera.Size previewSize, Camera.Size pictureSize);
        public void onFocusStarted();
        public void onSizesChosen(Camera.Size previewSize, Camera.Size pictureSize);
    }

    private Listener listener;
    /**
     * Divides touch coordinates before they are mapped to camera area space; nothing in the code
     * shown changes it from 1.
     */
    private float scale = 1.0f;
    private SurfaceHolder holder;
    private Camera camera;
    private Camera.Size previewSize;
    private Camera.Size pictureSize;
    /**
     * Filled by chooseSizes from the picture sizes using the 4:3 preview-size rules, and exposed
     * through getDefaultSize.
     */
    private Camera.Size defaultSize;
    private int shutterSoundId = -1;
    private int screenHeight;
    /**
     * Becomes true after the first successful openCamera and is not cleared by releaseCamera, so
     * switchCamera reopens the device and surfaceChanged opens on the calling thread from then on.
     */
    private boolean cameraOpened = false;
    private boolean autoFocusSupported = false;
    private static final int SURFACE_STATE_CREATED = 2015050400;
    private static final int SURFACE_STATE_CHANGED = 2015050401;
    private static final int SURFACE_STATE_DESTROYED = 2015050402;
    /**
     * Starts as destroyed, so openCamera refuses to open until the surface has been created or
     * changed.
     */
    private int surfaceState = SURFACE_STATE_DESTROYED;
    private boolean useFixedSize = false;

    /**
     * Both constructors call initView, which registers this view as the holder callback so the
     * surface lifecycle drives the camera.
     */
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // The native filter libraries are loaded before anything else; the OpenCV Mats created in
        // openCamera are presumably backed by them.
        FilterManager.getInstance().loadNativeLibs();
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Focus marker sizes are half-widths in pixels, converted from dp. The centre bitmap
        // pulses between minFocusSize and maxFocusSize after shrinking from focusSize in
        // focusSizeStep steps.
        focusSize = JsonUtils.dpToPx(getContext(), 50.0f);
        minFocusSize = JsonUtils.dpToPx(getContext(), 30.0f);
        maxFocusSize = JsonUtils.dpToPx(getContext(), 31.0f);
        focusSizeStep = JsonUtils.dpToPx(getContext(), 3.0f);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(JsonUtils.dpToPx(getContext(), 1.0f));
        paint.setColor(focusColorNormal);
        paint.setAntiAlias(true);
        failPaint = new Paint();
        failPaint.setStyle(Paint.Style.STROKE);
        failPaint.setStrokeWidth(JsonUtils.dpToPx(getContext(), 2.0f));
        failPaint.setColor(Color.RED);
        failPaint.setAntiAlias(true);
    }

    /**
     * Each sound gets its own thread and MediaPlayer. The player releases itself on completion; if
     * MediaPlayer.create returns null, nothing plays.
     */
    private void playSound(final int soundId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MediaPlayer mp = MediaPlayer.create(getContext(), soundId);
                if(mp != null){
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                    mp.start();
                }
            }
        }).start();
    }

    public void setListener(Listener listener){
        this.listener = listener;
    }

    public void setShutterSound(int soundId){
        this.shutterSoundId = soundId;
    }

    public void setTickSound(int soundId){
        tickSoundId = soundId;
    }

    public void setCountdownView(TextView tv){
        countdownView = tv;
    }

    /**
     * The parameter read-modify-write runs under paramsLock, so it cannot interleave with the
     * focus-area update in onTouchEvent. The value is then read back from the camera and stored
     * for adjustExposure. Clearing ratioHistory means the next automatic change needs ten fresh
     * frame decisions. Any exception is printed and otherwise ignored.
     */
    public void setExposure(int exposure){
        if(camera != null){
            try{
                synchronized (paramsLock) {
                    Camera.Parameters params = camera.getParameters();
                    params.setExposureCompensation(exposure);
                    camera.setParameters(params);
                }
                exposureCompensation = camera.getParameters().getExposureCompensation();
                ratioHistory.clear();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The new bitmap is decoded first; only if that succeeds is the old one recycled and replaced.
     * A NinePatch is built only when the bitmap carries a nine-patch chunk; otherwise onDraw
     * stretches the plain bitmap over the face rectangle.
     */
    public void setNinePatchResource(int resId){
        if(resId > 0){
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId);
            if(bmp != null){
                if(ninePatchBitmap != null && !ninePatchBitmap.isRecycled()){
                    ninePatchBitmap.recycle();
                    ninePatchBitmap = null;
                }
                if(ninePatch != null){
                    ninePatch = null;
                }
                ninePatchBitmap = bmp;
                if(ninePatchBitmap.getNinePatchChunk() != null){
                    ninePatch = new NinePatch(ninePatchBitmap, ninePatchBitmap.getNinePatchChunk(), null);
                }
            }
        }
    }

    /**
     * Loads the bitmap bounded by the current activity's screen size. The previous centre bitmap
     * is recycled only after the new one loads, so a failed load keeps the old image.
     */
    public void setCenterImage(int resId){
        if(resId > 0){
            BaseActivity act = ActivityStack.getInstance().getCurrentActivity();
            ImageLoader imageLoader = new ImageLoader();
            Bitmap bmp = imageLoader.loadBitmapFromSource(resId,
                    new com.nostra13.universalimageloader.core.assist.ImageSize(ScreenUtils.getScreenWidth(act), ScreenUtils.getScreenHeight(act)));
            if(bmp != null){
                if(centerBitmap != null && !centerBitmap.isRecycled()){
                    centerBitmap.recycle();
                }
                centerBitmap = bmp;
            }
        }
    }

    public void setUseFixedSize(boolean fixedSize){
        useFixedSize = fixedSize;
    }

    private int rotation = 0;
    /**
     * Converts the display rotation into the JPEG rotation passed to
     * Camera.Parameters.setRotation. Example: front type with the front camera at 90 degrees gives
     * (270-90)%360 = 180; front type on the back camera gives (90+90)%360 = 180; back type simply
     * uses 90. The value is stored so openCamera can reapply it, and is pushed at once when a
     * camera is open.
     */
    public void setDisplayRotation(int degrees){
        if(cameraType == CAMERA_TYPE_FRONT){
            if(isFrontCamera()){
                rotation = (270-degrees) % 360;
            }else{
                rotation = (90+degrees) % 360;
            }
        }else{
            rotation = degrees % 360;
        }
        if(camera != null){
            Camera.Parameters params = camera.getParameters();
            params.setRotation(rotation);
            camera.setParameters(params);
        }
    }

    /**
     * Any value other than the two type constants is ignored, leaving the current type.
     */
    public void setCameraType(int type){
        if(type == CAMERA_TYPE_FRONT || type == CAMERA_TYPE_BACK){
            cameraType = type;
        }
    }

    /**
     * The stored height sets the target for size selection in chooseSizes and choosePreviewSize;
     * zero makes chooseSizes fall back to the parent's height.
     */
    public void setScreenHeight(int screenWidth, int screenHeight){
        this.screenHeight = screenHeight;
    }

    /**
     * Runs only when the camera reports at least one detectable face. faceMatrix maps camera face
     * coordinates (-1000..1000 on each axis) into view pixels: it mirrors X for the front camera,
     * rotates 90 degrees for the front type, scales by half the view size per 1000 units and moves
     * the origin to the view centre. Example: a face centred at (0,0) lands at the view centre. If
     * startFaceDetection throws, faceDetecting stays false.
     */
    public void startFaceDetection(){
        if(faceDetecting){
            return;
        }
        if(camera != null && camera.getParameters().getMaxNumDetectedFaces() > 0){
            try{
                camera.startFaceDetection();
                faceDetecting = true;
                faceState = FACE_STATE_IDLE;
                faceMatrix.reset();
                faceMatrix.setScale(isFrontCamera() ? -1 : 1, 1);
                if(cameraType == CAMERA_TYPE_FRONT){
                    faceMatrix.postRotate(90f);
                }
                faceMatrix.postScale(getWidth()/2000f, getHeight()/2000f);
                faceMatrix.postTranslate(getWidth()/2f, getHeight()/2f);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The camera is released before cameraId changes, so the old device is freed before the other
     * one is opened. The device is reopened only if a camera has been opened before.
     */
    public void switchCamera(){
        releaseCamera();
        if(cameraId == backCameraId){
            cameraId = frontCameraId;
        }else{
            cameraId = backCameraId;
        }
        if(cameraOpened) {
            openCamera();
        }
    }

    /**
     * With autofocus available, the shutter sound and capture are deferred to onAutoFocus; without
     * it, the picture is taken at once. Nothing happens unless a camera is open.
     */
    public void takePhoto(){
        if(camera != null && cameraOpened) {
            if(autoFocusSupported) {
                camera.autoFocus(this);
            }else{
                if(shutterSoundId > -1) {
                    playSound(shutterSoundId);
                }
                camera.takePicture(null, null, this);
            }
        }
    }

    /**************************HANDLE CAMERA CALLBACK**************************/

    @Override
    public void onAutoFocus(boolean success, Camera _camera) {
        // Focus success is not checked: the picture is always requested once focusing ends, and a
        // failing takePicture is only printed.
        if(shutterSoundId > -1) {
            playSound(shutterSoundId);
        }
        try {
            camera.takePicture(null, null, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera _camera) {
        // The camera is released before the JPEG bytes reach the listener, so the preview has
        // stopped when onPictureCaptured runs. The reported sizes are the ones chosen in the last
        // openCamera.
        releaseCamera();
        if(listener != null){
            listener.onPictureCaptured(data, previewSize, pictureSize);
        }
    }

    /**************************HANDLE FACE DETECTION**************************/
    private Handler handler = new Handler();
    /**
     * Self-timer started from handleFace. The CountDownTimer lasts 3100 ms and ticks about every
     * 1000 ms. The first tick, near 3100 ms, rounds to 3 and changes nothing. The tick near 2100
     * ms rounds to 2, animates the view and shows "2", and so on down to "0" or until onFinish.
     */
    private Runnable countdownRunnable = new Runnable() {
        private int secondsLeft = 3;
        @Override
        public void run() {
            secondsLeft = 3;
            countdownTimer = new CountDownTimer(3100, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    float seconds = millisUntilFinished / 1000f;
                    if(Math.round(seconds) != secondsLeft){
                        secondsLeft = Math.round(seconds);
                        if(countdownView != null){
                            showCountdownTick(CameraView.this, countdownView, secondsLeft+1);
                            countdownView.setText("" + secondsLeft);
                        }
                    }
                }
                @Override
                public void onFinish() {
                    // Runs 10 ms later on the handler. cancelCountdown resets faceState to idle,
                    // so FACE_STATE_PHOTO_TAKING must be set after it; that state keeps handleFace
                    // from restarting the countdown while the photo is taken.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cancelCountdown();
                            faceState = FACE_STATE_PHOTO_TAKING;
                            if(listener != null) {
                                listener.onFocusStarted();
                            }
                            takePhoto();
                        }
                    }, 10);
                }
            };
            countdownTimer.start();
        }
    };

    /**
     * Hides the countdown, drops a pending start posted by handleFace and stops a running timer,
     * so a countdown can be cancelled at any stage.
     */
    private void cancelCountdown() {
        faceState = FACE_STATE_IDLE;
        if(countdownView != null) countdownView.setVisibility(GONE);
        handler.removeCallbacks(countdownRunnable);
        if(countdownTimer != null){
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    static void showCountdownTick(CameraView cameraView, TextView countdownView, int countdownTime){
        // The view fades from opaque to transparent and doubles in size around its centre over 500
        // ms after a 100 ms delay. Fill-after keeps it faded and enlarged until the next tick
        // restarts the animation.
        AnimationSet as = new AnimationSet(true);
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
        aa.setDuration(500);
        aa.setStartOffset(100);
        ScaleAnimation sa = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(500);
        sa.setStartOffset(100);
        as.addAnimation(aa);
        as.addAnimation(sa);
        as.setFillBefore(false);
        as.setFillAfter(true);
        countdownView.startAnimation(as);

        if(cameraView.tickSoundId > -1) {
            cameraView.playSound(cameraView.tickSoundId);
        }
    }

    /**
     * Only sizes whose width/height equals ratio exactly as a float are considered. Pass one picks
     * the smallest height of at least 1200. Pass two picks the smallest height at or above
     * screenHeight. Pass three picks the height closest to screenHeight. If none match, 320x240 is
     * used. Example: from 1600x1200 and 2048x1536 at 4:3, pass one picks 1600x1200 with a
     * difference of 0.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> previewSizes, float ratio){
        Camera.Size s = null;
        int diff = Integer.MAX_VALUE;
        for (Camera.Size size : previewSizes) {
            // diff is shared across passes; a later pass runs only when the earlier ones matched
            // nothing, so it still starts at Integer.MAX_VALUE.
            if(size.width / (float)size.height == ratio && size.height-1200 >= 0 && size.height-1200 < diff){
                s = size;
                diff = size.height-1200;
            }
        }
        if(s == null){
            for (Camera.Size size : previewSizes) {
                if(size.width / (float)size.height == ratio && size.height-screenHeight >= 0 && size.height-screenHeight < diff){
                    s = size;
                    diff = size.height-screenHeight;
                }
            }
        }
        if(s == null){
            for (Camera.Size size : previewSizes) {
                if(size.width / (float)size.height == ratio && Math.abs(size.height-screenHeight) < diff){
                    s = size;
                    diff = Math.abs(size.height-screenHeight);
                }
            }
        }
        if(s == null){
            s = camera.new Size(320, 240);
        }
        return s;
    }

    private void chooseSizes(List<Camera.Size> previewSizes, List<Camera.Size> pictureSizes){
        Camera.Size s = null;
        // 1.3333334f is 4f/3f as a float, so 1600x1200 and 2048x1536 compare equal to it. Among
        // those sizes, the one with the largest area wins.
        if(!useFixedSize) {
            // largest 4:3 picture size
            int area = 0;
            for (Camera.Size pictureSize : pictureSizes) {
                if (pictureSize.width / (float) pictureSize.height == 1.3333334f
                        && area < pictureSize.width * pictureSize.height) {
                    s = pictureSize;
                    area = pictureSize.width * pictureSize.height;
                }
            }
            if (s == null) {
                s = camera.new Size(320, 240);
            }
        }else{
            s = choosePreviewSize(pictureSizes, 1.3333334f);
        }
        pictureSize = s;

        s = null;
        // defaultSize is always computed from the picture sizes, whatever useFixedSize is set to.
        defaultSize = choosePreviewSize(pictureSizes, 1.3333334f);

        int targetWidth = 0;
        int h = screenHeight;
        // With no screen height set, the parent's current height is used, which assumes the parent
        // is a ViewGroup that has already been laid out.
        if(h == 0) h = ((ViewGroup)getParent()).getHeight();
        // The preview is matched by width to a 4:3 frame as tall as the screen. Example: a height
        // of 1080 gives a target width of 1440, so among wide enough sizes 1440x1080 beats
        // 1920x1080.
        targetWidth = (int)(h * 1.3333334f);

        // preview width closest to the target, preferring sizes at least 4:3 wide
        int diff = Integer.MAX_VALUE;
        for (Camera.Size previewSize : previewSizes) {
            if (previewSize.width / (float) previewSize.height >= 1.3333334f
                    && Math.abs(previewSize.width-targetWidth) < diff) {
                s = previewSize;
                diff = Math.abs(previewSize.width-targetWidth);
            }
        }
        // Only when no preview size is at least as wide as 4:3 does the closest width win,
        // regardless of aspect.
        if (s == null) {
            diff = Integer.MAX_VALUE;
            for (Camera.Size previewSize : previewSizes) {
                if (Math.abs(previewSize.width-targetWidth) < diff) {
                    s = previewSize;
                    diff = Math.abs(previewSize.width-targetWidth);
                }
            }
        }
        previewSize = s;

        if(listener != null){
            listener.onSizesChosen(previewSize, pictureSize);
        }
    }

    /**************************HANDLE SURFACE CALLBACK**************************/
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceState = SURFACE_STATE_CREATED;
        // SurfaceView skips onDraw by default; clearing this flag lets the focus and face overlays
        // be drawn.
        setWillNotDraw(false);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The first open runs on a new thread to keep the retry loop in openCamera off the UI
        // thread; once a camera has been opened, later opens run directly on the callback's
        // thread.
        surfaceState = SURFACE_STATE_CHANGED;
        if(camera == null) {
            if(!cameraOpened) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        openCamera();
                    }
                }).start();
            }else{
                openCamera();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Releasing here also stops the frame thread and preview callbacks before the surface goes
        // away.
        surfaceState = SURFACE_STATE_DESTROYED;
        releaseCamera();
    }

    /**
     * Only FOCUS_STATE_IDLE stops onDraw from drawing the marker; the other three pick its colour.
     */
    private static final int FOCUS_STATE_IDLE = 3;
    private static final int FOCUS_STATE_FOCUSING = 0;
    private static final int FOCUS_STATE_FOCUS_SUCCESS = 1;
    private static final int FOCUS_STATE_FOCUS_FAIL = 2;
    int focusState = FOCUS_STATE_IDLE;
    /**
     * Time the focus result was shown; -1 means no timeout is pending, so onDraw keeps animating
     * until something else resets focusState.
     */
    long focusTime = -1;

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Taps are ignored while face detection runs, and every event is consumed whether or not
        // it is acted on.
        if(camera == null || surfaceState == SURFACE_STATE_DESTROYED
           || faceDetecting){
            return true;
        }
        // A gesture that ever has more than one pointer sets multiTouch, so its final ACTION_UP is
        // ignored; only a later single-pointer ACTION_DOWN clears it.
        if(e.getPointerCount() != 1){
            multiTouch  = true;
            return true;
        }
        if(e.getAction() == MotionEvent.ACTION_UP){
            if(multiTouch){
                return true;
            }
            if(camera != null){
                try{
                    // Any focus in progress is cancelled before new areas are set, so an older
                    // autofocus result cannot overwrite the state for this tap.
                    camera.cancelAutoFocus();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                focusState = FOCUS_STATE_IDLE;
            }
            boolean focusAreaSupported = false;
            if(camera != null) {
                focusPointSet = false;
                float x = e.getX();
                float y = e.getY();
                // map the touch point into the camera's -1000..1000 area space (sensor is rotated)
                float realY = y/scale/previewSize.width*2000f - 1000f;
                float realX = x/scale/previewSize.height*2000f - 1000f;
                float realFocusSize = focusSize/scale/previewSize.height*2000f;
                // The Rect's left and right come from the touch Y and its top and bottom from the
                // touch X. Each edge is clamped to -1000..1000, the range Camera.Area accepts.
                Rect area = new Rect(clamp((int) (realY - realFocusSize), -1000, 1000)
                        , clamp((int) (realX - realFocusSize), -1000, 1000)
                        , clamp((int) (realY + realFocusSize), -1000, 1000)
                        , clamp((int) (realX + realFocusSize), -1000, 1000));
                ArrayList<Camera.Area> areas = new ArrayList<Camera.Area>();
                areas.add(new Camera.Area(area, 1000));

                if(camera != null) {
                    synchronized (paramsLock) {
                    Camera.Parameters params = camera.getParameters();
                    // Focus areas are set only when the device accepts them and the current mode
                    // is auto or macro. Metering areas are set whenever the device supports any,
                    // so a tap still steers exposure on fixed-focus cameras.
                    if(params.getMaxNumFocusAreas() != 0 && isAutoFocusSupported()) {
                        params.setFocusAreas(areas);
                        focusAreaSupported = true;
                        if(params.getMaxNumMeteringAreas() != 0){
                            params.setMeteringAreas(areas);
                        }
                        camera.setParameters(params);
                    }else{
                        if(params.getMaxNumMeteringAreas() != 0){
                            params.setMeteringAreas(areas);
                            camera.setParameters(params);
                        }
                    }
                    }
                }
                // The tap point is remembered for drawing only when a focus area was actually
                // applied; otherwise onDraw centres the marker.
                if(focusAreaSupported) {
                    focusPointSet = true;
                    focusPoint.x = e.getX();
                    focusPoint.y = (int) e.getY();
                }
            }
            if(camera == null || surfaceState == SURFACE_STATE_DESTROYED){
                return true;
            }

            if(isAutoFocusSupported()){
                // If autoFocus throws, the callback is invoked directly with a failure, so its
                // handling still runs for this tap.
                CameraAutoFocusCallback afc = new CameraAutoFocusCallback(this);
                focusState = FOCUS_STATE_FOCUSING;
                focusTime = -1;
                currentFocusSize = focusSize;
                shrinkingFocus = false;
                try {
                    camera.autoFocus(afc);
                }catch(Exception ex){
                    ex.printStackTrace();
                    afc.onAutoFocus(false, camera);
                }
            }else{
                // Without autofocus the marker shows success at once, and focusTime lets onDraw
                // hide it after one second.
                if(focusPointSet) {
                    focusState = FOCUS_STATE_FOCUS_SUCCESS;
                    focusTime = System.currentTimeMillis();
                }
            }

            invalidate();

            return true;
        }else if(e.getAction() == MotionEvent.ACTION_DOWN){
            if(e.getPointerCount() == 1){
                multiTouch = false;
            }
            return true;
        }
        return true;
    }

    /**
     * Checks the current focus mode, not the supported ones, so it can differ from
     * autoFocusSupported, which openCamera sets from the supported list and takePhoto uses.
     */
    private boolean isAutoFocusSupported(){
        if(camera != null){
            String focusMode = camera.getParameters().getFocusMode();
            if(focusMode != null && (focusMode.equals("auto") || focusMode.equals("macro"))){
                return true;
            }
        }
        return false;
    }

    private int clamp(int val, int min, int max){
        if(val > max){
            return max;
        }else if(val < min){
            return min;
        }else{
            return val;
        }
    }

    /**
     * When several cameras face the same way, the highest index wins. The front camera becomes the
     * default when present. The result is true only when both a front and a back camera exist.
     */
    public boolean checkCameras(){
        Camera.CameraInfo ci = new Camera.CameraInfo();
        int num = Camera.getNumberOfCameras();
        for(int i = 0; i < num; i++){
            Camera.getCameraInfo(i, ci);
            if(ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
                backCameraId = i;
            }else if(ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
                frontCameraId = i;
            }
        }
        if(frontCameraId > -1){
            cameraId = frontCameraId;
        }else if(backCameraId > -1){
            cameraId = backCameraId;
        }
        return backCameraId > -1 && frontCameraId > -1;
    }

    public boolean isFrontCamera(){
        // The -1 check stops a device with no front camera (frontCameraId -1) from counting as
        // front when cameraId is also unset.
        return cameraId == frontCameraId && cameraId != -1;
    }

    public boolean openCamera() {
        // Checked again inside the lock so two threads, for example the surfaceChanged thread and
        // a direct caller, cannot both open the device.
        if (camera == null && surfaceState != SURFACE_STATE_DESTROYED) {
            synchronized (this) {
                if (camera != null || surfaceState == SURFACE_STATE_DESTROYED) {
                    return false;
                }
                int c = 0;
                // Camera.open is tried up to ten times, 100 ms apart, giving another holder about
                // a second to free the device. If it still fails, false is returned with no
                // listener call.
                while (c < 10) {
                    boolean success = true;
                    try {
                        camera = Camera.open(cameraId);
                    } catch (Exception e) {
                        e.getLocalizedMessage();
                        success = false;
                    }
                    if (success) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    c++;
                }
                if (camera == null) {
                    return false;
                }
                try {
                    Camera.Parameters params = camera.getParameters();
                    chooseSizes(params.getSupportedPreviewSizes(), params.getSupportedPictureSizes());

                    params.setPreviewSize(previewSize.width, previewSize.height);
                    params.setPictureSize(pictureSize.width, pictureSize.height);
                    params.setPictureFormat(ImageFormat.JPEG);
                    params.setRotation(rotation);

                    autoFocusSupported = false;
                    List<String> focusModes = params.getSupportedFocusModes();
                    // autoFocusSupported is true only if "auto" appears among the supported modes;
                    // takePhoto uses it to decide whether to focus first.
                    for (String focusMode : focusModes) {
                        if ("auto".equalsIgnoreCase(focusMode)) {
                            autoFocusSupported = true;
                            break;
                        }
                    }

                    maxExposure = params.getMaxExposureCompensation();
                    minExposure = params.getMinExposureCompensation();
                    exposureCompensation = params.getExposureCompensation();

                    camera.setParameters(params);
                    camera.setPreviewDisplay(holder);
                    // The preview is rotated 90 degrees only for the front camera type; the back
                    // type keeps the device's default orientation.
                    if(cameraType == CAMERA_TYPE_FRONT) {
                        camera.setDisplayOrientation(90);
                    }

                    camera.setFaceDetectionListener(this);
                    // Frame analysis is set up only when the camera has an exposure range. Each
                    // Mat holds one byte per pixel at the preview size, which adjustExposure reads
                    // as the luminance plane.
                    if(maxExposure != minExposure) {
                        yuvBuffers = new Mat[2];
                        yuvBuffers[0] = new Mat(previewSize.height, previewSize.width, CvType.CV_8UC1);
                        yuvBuffers[1] = new Mat(previewSize.height, previewSize.width, CvType.CV_8UC1);
                        camera.setPreviewCallback(this);
                    }

                    camera.startPreview();

                    // The processor thread starts even without a preview callback; it then just
                    // waits until releaseCamera wakes it to stop.
                    stopFlag = false;
                    processThread = new Thread(new FrameProcessor());
                    processThread.start();

                    if (listener != null) {
                        listener.onPreviewStarted();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    releaseCamera();
                    return false;
                }
            }
            if (listener != null && !cameraOpened) {
                listener.onPreviewStopped();
            }
            cameraOpened = true;
            return true;
        }
        return false;
    }

    /**
     * The frame thread is stopped and joined first, so it is not reading the Mats while they are
     * released below. The whole release holds the same lock as openCamera, so the two never
     * overlap.
     */
    public void releaseCamera(){
        synchronized (this) {
            try {
                stopFlag = true;
                synchronized (bufferLock) {
                    bufferLock.notify();
                }
                if(processThread != null) {
                    processThread.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                processThread = null;
            }

            if (camera != null) {
                if (camera != null && faceDetecting) {
                    try {
                        faceDetecting = false;
                        // A countdown in progress is cancelled so no delayed takePhoto fires
                        // against a released camera.
                        if (faceState == FACE_STATE_COUNTING) {
                            cancelCountdown();
                        }
                        faces.clear();
                        focusRect = null;
                        invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                camera.stopPreview();
                // The preview callback is cleared before release, so onPreviewFrame gets no more
                // frames for the buffers about to be freed.
                camera.setPreviewCallback(null);
                camera.release();
            }
            focusState = FOCUS_STATE_IDLE;
            focusTime = -1;
            multiTouch = false;
            focusPointSet = false;
            camera = null;
            if (yuvBuffers != null) {
                yuvBuffers[0].release();
                yuvBuffers[1].release();
                // Resetting to -1 makes the next first frame fill both slots again.
                bufferIndex = -1;
            }
        }
    }

    /**
     * Averages the luminance plane into a 0..1 brightness ratio and turns it into a decision: -1
     * (darker than lowRatio), 1 (brighter than highRatio) or 0. Decisions are kept in a rolling
     * window of ten. Exposure changes only when all ten agree and are not 0. The step is 1, 2 or 3
     * when the excess is up to 0.05, over 0.05, or over 0.08. Example: ten frames at a ratio of
     * 0.35 give an excess of 0.10, a step of 3, and compensation 0 moves to 3, capped at
     * maxExposure.
     */
    static void adjustExposure(CameraView cv, Mat yCh) {
        // brightness of the luminance plane as a fraction of full scale
        double meanVal = Core.sumElems(yCh).val[0];
        double ratio = meanVal / (yCh.cols() * 255 * yCh.rows());
        int decision = ratio < cv.lowRatio ? -1 : (ratio > cv.highRatio ? 1 : 0);
        // Until ten decisions exist, frames are only recorded; once full, the oldest is dropped
        // for each new one.
        if(cv.ratioHistory.size() >= 10){
            cv.ratioHistory.remove(0);
            cv.ratioHistory.add(decision);
            boolean allEqual = true;
            for(int i = 1; i < cv.ratioHistory.size(); i++){
                if(cv.ratioHistory.get(i) != cv.ratioHistory.get(i-1)){
                    allEqual = false;
                    break;
                }
            }
            if(allEqual && decision != 0) {
                if(decision != 0){
                    double excessRatio = 0;
                    if(decision == 1){
                        excessRatio = ratio - cv.highRatio;
                    }else{
                        excessRatio = cv.lowRatio - ratio;
                    }
                    decision = excessRatio > 0.08 ? 3 : (excessRatio > 0.05 ? 2 : 1);
                }
                // Because all entries are equal, the first entry gives the direction: dark frames
                // raise compensation and bright ones lower it. Each result is clamped to the
                // camera's range, and setExposure clears the history.
                if(cv.ratioHistory.get(0) == -1){
                    if(cv.exposureCompensation < cv.maxExposure){
                        decision = cv.exposureCompensation + decision;
                        decision = decision > cv.maxExposure ? cv.maxExposure : decision;
                        cv.setExposure(decision);
                    }
                }else if(cv.ratioHistory.get(0) == 1){
                    if(cv.exposureCompensation > cv.minExposure){
                        decision = cv.exposureCompensation - decision;
                        decision = decision < cv.minExposure ? cv.minExposure : decision;
                        cv.setExposure(decision);
                    }
                }
            }
        }else{
            cv.ratioHistory.add(decision);
        }
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // The first frame after opening fills both slots, so the processor never reads an unfilled
        // Mat. Later frames go into the slot the processor is not about to read; notify wakes it
        // once per frame.
        synchronized (bufferLock){
            if(bufferIndex == -1){
                bufferIndex = 0;
                yuvBuffers[bufferIndex].put(0, 0, bytes);
            }
            yuvBuffers[1-bufferIndex].put(0, 0, bytes);
            bufferLock.notify();
        }
    }

    /**************************HANDLE FACE DETECTION**************************/
    @Override
    public void onFaceDetection(Camera.Face[] detectedFaces, Camera _camera) {
        // The widest face is taken as the main subject. Its rectangle is mapped through faceMatrix
        // for drawing, while the raw face, still in camera coordinates, goes into the history.
        if(detectedFaces.length != 0){
            Camera.Face largestFace = null;
            int maxWidth = -1;
            for(Camera.Face face : detectedFaces){
                int width = face.rect.width();
                if(width > maxWidth){
                    largestFace = face;
                    maxWidth = width;
                }
            }
            focusRect = new RectF();
            focusRect.set(largestFace.rect);
            faceMatrix.mapRect(focusRect);
            // The history fills to faceHistorySize entries before any stillness check runs.
            if(faces.size() < faceHistorySize){
                faces.add(largestFace);
            }else{
                handleFace(largestFace);
            }
        }else{
            focusRect = null;
        }
        invalidate();
    }

    /**
     * Slides the seven-face window, then checks that every pair of face centres differs by at most
     * faceMoveThreshold on both axes, in camera units. A still face in the idle state starts the
     * countdown after 100 ms; movement during a countdown cancels it. While a photo is being
     * taken, the window still updates but the state stays unchanged.
     */
    private void handleFace(Camera.Face largestFace){

        faces.remove(0);
        faces.add(largestFace);

        if(faceState == FACE_STATE_PHOTO_TAKING){
            return;
        }
        // the face counts as still when every pair of recent centers is within the threshold
        boolean allfacteContains = true;
        for(int i = 0; i < faceHistorySize; i++){
            Camera.Face firstFace = faces.get(i);
            int ax = firstFace.rect.centerX();
            int ay = firstFace.rect.centerY();
            for(int j = i+1; j < faceHistorySize; j++){
                Camera.Face otherFace = faces.get(j);
                int bx = otherFace.rect.centerX();
                int by = otherFace.rect.centerY();
                int dx = Math.abs(bx-ax);
                int dy = Math.abs(by-ay);
                if(!(dx <= faceMoveThreshold && dy <= faceMoveThreshold)){
                    allfacteContains = false;
                    break;
                }
            }
            if(!allfacteContains){
                break;
            }
        }

        if(allfacteContains){
            if(faceState == FACE_STATE_IDLE){
                faceState = FACE_STATE_COUNTING;
                if(countdownView != null) countdownView.setVisibility(VISIBLE);
                handler.removeCallbacks(countdownRunnable);
                handler.postDelayed(countdownRunnable, 100);
            }
        }else{
            if(faceState == FACE_STATE_COUNTING){
                cancelCountdown();
            }
        }
    }

    /**************************HANDLE DRAWING**************************/
    private RectF focusRect;
    private Paint paint;
    private Paint failPaint;
    private Bitmap centerBitmap;
    private int minFocusSize;
    private int focusSizeStep;
    private int currentFocusSize;
    private int maxFocusSize;
    private Bitmap ninePatchBitmap;
    private NinePatch ninePatch;

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn without an open camera and a live surface.
        if(camera == null || surfaceState == SURFACE_STATE_DESTROYED){
            return;
        }
        // During face detection only the face overlay is drawn, and no redraw is scheduled here;
        // each face callback calls invalidate.
        if(faceDetecting){
            if(ninePatchBitmap != null && focusRect != null) {
                if (ninePatch != null) {
                    ninePatch.draw(canvas, focusRect);
                } else {
                    canvas.drawBitmap(ninePatchBitmap, null, focusRect, paint);
                }
            }
            return;
        }
        if(focusState == FOCUS_STATE_IDLE){
            return;
        }

        float cx = 0;
        float cy = 0;
        if(focusPointSet){
            cx = focusPoint.x;
            cy = focusPoint.y;
        }else{
            cx = canvas.getWidth()/2;
            cy = canvas.getHeight()/2;
        }
        // Without a centre bitmap, a square of half-size focusSize is drawn in the colour for the
        // focus state.
        if(centerBitmap == null || centerBitmap.isRecycled()){
            switch(focusState){
                case FOCUS_STATE_FOCUSING:
                    paint.setColor(focusColorNormal);
                    break;
                case FOCUS_STATE_FOCUS_SUCCESS:
                    paint.setColor(focusColorSuccess);
                    break;
                case FOCUS_STATE_FOCUS_FAIL:
                    paint.setColor(focusColorFail);
                    break;
            }
            int fs = focusSize;
            canvas.drawRect(cx - fs, cy - fs,
                    cx + fs, cy + fs, paint);
        }else {
            int fs = currentFocusSize;
            Rect dstRect = new Rect((int)(cx-fs), (int)(cy-fs), (int)(cx+fs), (int)(cy+fs));
            canvas.drawBitmap(centerBitmap, null, dstRect, paint);
            // The bitmap shrinks by focusSizeStep each frame until it falls below minFocusSize,
            // then alternates between maxFocusSize and minFocusSize. Example in dp: 50, 47, ...,
            // 32, 29, then 31, 30, 31, and so on.
            if(!shrinkingFocus){
                currentFocusSize -= focusSizeStep;
                if(currentFocusSize < minFocusSize){
                    shrinkingFocus = true;
                    currentFocusSize = maxFocusSize;
                }
            }else{
                if(currentFocusSize == minFocusSize){
                    currentFocusSize = maxFocusSize;
                }else{
                    currentFocusSize = minFocusSize;
                }
            }
        }

        // A result shown for more than a second returns the marker to idle, which stops the redraw
        // loop on the next frame.
        if(focusTime != -1 && System.currentTimeMillis() > focusTime+1000L){
            focusState = FOCUS_STATE_IDLE;
        }

        // Redraws about every 70 ms while the marker is active, which drives both the pulse and
        // the timeout check.
        postInvalidateDelayed(70);
    }

    public Camera.Size getDefaultSize(){
        return defaultSize;
    }

    /**
     * Wakes once per notify on bufferLock, processes the selected slot, then flips bufferIndex so
     * the next frame is written to the slot just read. stopFlag is checked before waiting and after
     * waking, so a stop whose notify came before the wait ends the thread as well.
     */
    private class FrameProcessor implements Runnable{

        @Override
        public void run() {
            while(true) {
                synchronized (bufferLock) {
                    try {
                        if(!stopFlag) {
                            bufferLock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Processing runs outside bufferLock, so onPreviewFrame is not blocked while the
                // plane is summed.
                if(!stopFlag) {
                    if (!yuvBuffers[bufferIndex].empty()) {
                        adjustExposure(CameraView.this, yuvBuffers[bufferIndex]);
                    }
                    bufferIndex = 1 - bufferIndex;
                }
                if(stopFlag){
                    break;
                }
            }
        }
    }

    /**************************PRIVATE PROPERTIES/CONSTANTS**************************/
    private boolean multiTouch = false;
    private boolean focusPointSet = false;
    private PointF focusPoint = new PointF();
    private int focusSize = 0;
    private int focusColorNormal = Color.WHITE;
    private int focusColorSuccess = Color.GREEN;
    private int focusColorFail = Color.RED;
    private boolean shrinkingFocus = false;
    private boolean faceDetecting = false;
    private List<Camera.Face> faces = new ArrayList<Camera.Face>();
    private TextView countdownView;
    private int tickSoundId = -1;
    private Matrix faceMatrix = new Matrix();
    /**
     * Number of consecutive largest-face samples that must all be close together before the
     * countdown starts.
     */
    private int faceHistorySize = 7;
    /**
     * Largest allowed centre difference on each axis, in camera face units of -1000..1000, for a
     * face to count as still.
     */
    private int faceMoveThreshold = 30;
    private static final int FACE_STATE_IDLE = 2015071700;
    private static final int FACE_STATE_COUNTING = 2015071701;
    private static final int FACE_STATE_PHOTO_TAKING = 2015071702;
    private int faceState = FACE_STATE_IDLE;
    private CountDownTimer countdownTimer;
    private Thread processThread;
    /**
     * -1 means no frame has been written since opening; otherwise it is the slot the processor
     * will read next.
     */
    private int bufferIndex = -1;
    private Mat[] yuvBuffers;
    private Object bufferLock = new Object();
    private final Object paramsLock = new Object();
    private boolean stopFlag;
    private int maxExposure = 0;
    private int minExposure = 0;
    private int exposureCompensation = 0;
    /**
     * Brightness ratios between lowRatio and highRatio count as correctly exposed and produce a 0
     * decision.
     */
    private double lowRatio = 0.45;
    private double highRatio = 0.65;
    private List<Integer> ratioHistory = new ArrayList<Integer>();
}
