/*
 * Adds a touch overlay above the camera preview that turns taps into focus requests and vertical
 * drags into exposure compensation changes. createFocusView inflates the overlay and routes every
 * touch through a gesture detector. An optional GestureListener gets the first chance at each
 * gesture. Taps record the touch point and either toggle the focus marker or focus there directly.
 * Scrolls change the camera's exposure compensation and redraw the marker's exposure bar.
 * updateFocusView, hideFocusView, setRotation and handleBackKey dereference views built by
 * createFocusView, so that method must run first.
 */
package app.camera.overlay;

import android.content.Context;
import android.hardware.Camera;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.analytics.AppConfig;

import com.torrodor.camera.CameraView;
import com.torrodor.hohemstudiox.R;
import com.torrodor.lib.AppSettings;

/**
 * Handles tap-to-focus, exposure adjustment by scrolling, and the overlay used
 * during manual capture mode.
 */
public class ManualFocusController {

    private CameraView cameraView;
    private Context context;

    private View rootView;
    private View focusView;
    private LinearLayout exposureBar;
    private View exposureUp;
    private View exposureSun;

    /**
     * Scroll distance in compensation steps, summed since the finger was last lifted. Zero marks
     * the start of a new drag, which makes adjustExposure re-read baseExposure.
     */
    private float exposureAccumulator = 0;
    /**
     * The camera's exposure compensation at the start of the current drag. The accumulator is
     * added to it.
     */
    private int baseExposure = 0;
    /**
     * Last tap position in overlay pixels. It places the marker and is the point sent to focusAt.
     */
    private float touchX;
    private float touchY;

    private boolean manualMode;
    private GestureListener gestureListener;
    /**
     * Screen rotation in degrees. The values 0, 90, 180 and 270 are tested for flipping the
     * marker. 0 and 180 make scrolling use the vertical distance.
     */
    private int rotation;

    public ManualFocusController(Context context, CameraView cameraView) {
        this.context = context;
        this.cameraView = cameraView;
    }

    /**
     * Called after manualMode has already been flipped. False hides the marker and restores the
     * saved exposure. True shows the marker at the touch point and focuses there.
     */
    private void toggleManualMode() {
        if (!manualMode) {
            hideFocusView();
        } else {
            manualMode = true;
            focusView.setVisibility(View.VISIBLE);
            updateFocusView();
            cameraView.focusAt(touchX, touchY);
        }
    }

    /**
     * Returns true whenever the marker is visible and the overlay has a height, even with no
     * camera open. This lets a visible marker consume scrolls.
     */
    static boolean adjustExposure(ManualFocusController controller, float distanceX, float distanceY) {
        boolean isHandled = false;
        if (controller.focusView.getVisibility() == View.VISIBLE && controller.rootView.getHeight() > 0) {
            if (controller.cameraView.camera != null) {
                Camera.Parameters params = controller.cameraView.camera.getParameters();
                params.getMaxExposureCompensation();
                // In rotations 0 and 180, vertical finger movement drives exposure. In other
                // rotations the horizontal distance stays in use.
                if (controller.rotation % 180 == 0) {
                    distanceX = distanceY;
                }
                int min = params.getMinExposureCompensation();
                int max = params.getMaxExposureCompensation();
                int exposure = params.getExposureCompensation();
                if (controller.exposureAccumulator == 0) {
                    controller.baseExposure = exposure;
                }
                // A drag across half the overlay height spans the full range. Example: range
                // -12..12, height 1000, distance 100 gives 100*24/500 = 4.8 steps.
                controller.exposureAccumulator += 1f * distanceX * (max - min) / (controller.rootView.getHeight() * 0.5f);
                // Example continued: base 0 plus 4.8 rounds to 5. It is then clamped to min..max.
                exposure = Math.round(controller.baseExposure + controller.exposureAccumulator);
                if (exposure > max) {
                    exposure = max;
                } else if (exposure < min) {
                    exposure = min;
                }
                params.setExposureCompensation(exposure);
                // The parameters are written back right away, so the preview updates during the
                // drag.
                controller.cameraView.camera.setParameters(params);
                controller.updateFocusView();
            }
            isHandled = true;
        }
        return isHandled;
    }

    static void setTouchPoint(ManualFocusController controller, float x, float y) {
        controller.touchX = x;
        controller.touchY = y;
    }

    /**
     * Turns manual mode off and restores the exposure value saved in AppSettings. This replaces
     * any value set by dragging. The camera then refocuses.
     */
    public void hideFocusView() {
        manualMode = false;
        focusView.setVisibility(View.GONE);
        cameraView.setExposureValue(AppSettings.getExposureValue(context));
        cameraView.refocus();
    }

    /**
     * Runs only once. After rootView exists, later calls do nothing.
     */
    public void createFocusView() {
        if (rootView == null) {
            ViewGroup container = (ViewGroup) cameraView.getParent();
            rootView = LayoutInflater.from(context).inflate(R.layout.gw_manual_camera, container, false);
            focusView = rootView.findViewById(R.id.viewFocus);
            exposureBar = (LinearLayout) rootView.findViewById(R.id.llExposure);
            exposureUp = exposureBar.findViewById(R.id.viewExposureUp);
            exposureSun = exposureBar.findViewById(R.id.viewExposureSun);
            // The overlay is added to the preview's parent with the preview's layout params, so it
            // covers the same area.
            container.addView(rootView, cameraView.getLayoutParams());
            final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDown(MotionEvent e) {
                    if (gestureListener != null && gestureListener.onDown(e)) {
                        return true;
                    }
                    // Always returns true. If the touch listener did not claim ACTION_DOWN, the
                    // view would get no later move or up events, and scrolls and taps would never
                    // be seen.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (gestureListener != null) {
                        gestureListener.onLongPress(e);
                    }
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // A hook that returns true takes the scroll, and exposure is left unchanged.
                    if (gestureListener != null && gestureListener.onScroll(e1, e2, distanceX, distanceY)) {
                        return true;
                    }
                    return adjustExposure(ManualFocusController.this, distanceX, distanceY);
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    if (gestureListener != null && gestureListener.onSingleTapUp(e)) {
                        return true;
                    }
                    setTouchPoint(ManualFocusController.this, e.getX(), e.getY());

                    // Manual-camera mode takes precedence. It toggles the marker instead of
                    // focusing on every tap. Manual-focus-only mode just focuses at the tap.
                    if (AppConfig.getInstance().isManualCamera()) {
                        manualMode = !manualMode;
                        toggleManualMode();
                    } else if (AppConfig.getInstance().isManualFocus()) {
                        cameraView.focusAt(touchX, touchY);
                    }

                    return true;
                }
            });
            rootView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Clearing the accumulator here makes the next drag start from the
                        // camera's exposure at that moment.
                        exposureAccumulator = 0;
                    }
                    return detector.onTouchEvent(event);
                }
            });
        }
    }

    /**
     * Does nothing while the marker is hidden. A hidden marker keeps its old position until it is
     * shown again.
     */
    public void updateFocusView() {
        if (focusView.getVisibility() == View.VISIBLE) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) focusView.getLayoutParams();
            // The top-left margin puts the marker's center on the touch point. Example: a 100 px
            // marker tapped at (300, 400) gets margins (250, 350).
            layoutParams.setMargins((int) (touchX - layoutParams.width / 2), (int) (touchY - layoutParams.height / 2), 0, 0);
            focusView.setLayoutParams(layoutParams);

            FrameLayout.LayoutParams exposureLayoutParams = (FrameLayout.LayoutParams) exposureBar.getLayoutParams();
            LinearLayout.LayoutParams exposureUpLayoutParams = (LinearLayout.LayoutParams) exposureUp.getLayoutParams();
            LinearLayout.LayoutParams exposureSunLayoutParams = (LinearLayout.LayoutParams) exposureSun.getLayoutParams();

            if (cameraView.camera != null) {
                Camera.Parameters params = cameraView.camera.getParameters();
                // cameras without exposure compensation report an empty range
                if (params.getMaxExposureCompensation() != params.getMinExposureCompensation()) {
                    int height = exposureLayoutParams.height - exposureSunLayoutParams.height;
                    // The spacer above the sun icon shrinks as exposure rises. Example: bar 200,
                    // sun 40, range -12..12 at 0 gives 160*12/24 = 80 px. Integer division
                    // truncates.
                    exposureUpLayoutParams.height = height * (params.getMaxExposureCompensation() - params.getExposureCompensation()) / (params.getMaxExposureCompensation() - params.getMinExposureCompensation());
                    exposureUp.setLayoutParams(exposureUpLayoutParams);
                }
            }

            // Both flips are cleared before the checks below. Otherwise a flip set for an earlier
            // touch point would remain.
            focusView.setRotationX(0f);
            focusView.setRotationY(0f);
            focusView.setRotation(rotation);
            if (rootView.getWidth() > 0) {
                if (rotation == 0) {
                    // For each rotation, the marker is mirrored when it would run past the screen
                    // edge it points toward. The side pieces then stay visible.
                    if (touchX + layoutParams.width / 2 > rootView.getWidth()) {
                        focusView.setRotationY(180f);
                    }
                } else if (rotation == 180) {
                    if (touchX - layoutParams.width / 2 < 0) {
                        focusView.setRotationY(180f);
                    }
                } else if (rotation == 270) {
                    if (touchY - layoutParams.height / 2 < 0) {
                        focusView.setRotationX(180f);
                    }
                } else if (rotation == 90) {
                    if (touchY + layoutParams.height / 2 > rootView.getHeight()) {
                        focusView.setRotationX(180f);
                    }
                }
            }
        }
    }

    /**
     * The back key leaves manual mode only when manual mode is on and the app is in manual-camera
     * mode. Otherwise it just refocuses.
     */
    public void handleBackKey() {
        if (manualMode && AppConfig.getInstance().isManualCamera()) {
            manualMode = !manualMode;
            toggleManualMode();
        } else {
            cameraView.refocus();
        }
    }

    public void setGestureListener(GestureListener listener) {
        this.gestureListener = listener;
    }

    /**
     * Redraws straight away, so focusView must already exist.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
        updateFocusView();
    }

    /**
     * Hooks consulted before the built-in gestures. The result of onLongPress is ignored.
     */
    public abstract static class GestureListener {

        /**
         * The built-in onDown returns true whatever this returns.
         */
        public abstract boolean onDown(MotionEvent e);

        public abstract boolean onLongPress(MotionEvent e);

        /**
         * Returning true stops the built-in exposure adjustment for that scroll.
         */
        public abstract boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        /**
         * Returning true skips recording the touch point and the focus or toggle logic.
         */
        public abstract boolean onSingleTapUp(MotionEvent e);
    }
}
