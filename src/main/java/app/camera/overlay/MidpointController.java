/*
 * Positions a square drag handle inside a layout and turns its position into face tracking
 * midpoint offsets. Offsets are measured from the layout center in units of the layout's shorter
 * side. Rotations 0 and 180 read and write the horizontal pair; other rotations use the vertical
 * pair. Offsets load from AppSettings on first layout and move by dragging, by nudge buttons or by
 * reset. applyLayout clamps them to the area. saveMidpoint writes only the pair for the current
 * orientation, under keys that frontCamera chooses. The click listener classes call back into this
 * controller.
 */
package app.camera.overlay;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.torrodor.hohemstudiox.R;
import com.torrodor.lib.AppSettings;
import com.torrodor.rotate.ui.RotateLayout;
import com.galnovio.wonderfie.view.DragRelativeLayout;

/**
 * Draggable overlay for choosing the face tracking midpoint. The midpoint is kept
 * separately for the horizontal and the vertical orientation, as offsets relative
 * to the shorter side of the drag area.
 */
public class MidpointController implements DragRelativeLayout.DropListener {

    private RotateLayout rotateLayout;
    private DragRelativeLayout dragLayout;
    private View dragView;
    private Context context;
    /**
     * Package-visible so the cancel and confirm click listeners can call it. It may be null.
     */
    MidpointListener listener;

    private int rotation;

    /**
     * The shorter side of the drag layout in pixels. It is the unit for every stored offset.
     */
    private int size;
    /**
     * A third of size. It is used for both the width and the height of the handle.
     */
    private int handleSize;
    private float horizontalX;
    private float horizontalY;
    private float verticalX;
    private float verticalY;

    /**
     * Set once offsets have been loaded. After that the layout listener only reapplies them.
     */
    private boolean initialized = false;
    private boolean frontCamera;

    /**
     * Acts only when the drag layout has a nonzero size that differs from the last one it saw.
     * Repeated layouts of the same size do not move the handle.
     */
    private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        int lastWidth;
        int lastHeight;

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (dragLayout.getWidth() > 0 && dragLayout.getHeight() > 0) {
                if (dragLayout.getWidth() != lastWidth || dragLayout.getHeight() != lastHeight) {
                    lastWidth = dragLayout.getWidth();
                    lastHeight = dragLayout.getHeight();
                    if (!initialized) {
                        initializeLayout();
                    }
                    applyLayout();
                }
            }
        }
    };

    public MidpointController(RotateLayout rotateLayout, boolean frontCamera) {
        context = rotateLayout.getContext();
        this.rotateLayout = rotateLayout;
        this.frontCamera = frontCamera;
    }

    /**
     * The first call looks up the views and attaches the click listeners. Each call with the
     * layout already measured reloads the saved offsets, which drops unsaved moves. The layout
     * listener handles the case where the size is not known yet.
     */
    public void show() {
        if (dragView == null) {
            dragLayout = (DragRelativeLayout) rotateLayout.findViewById(R.id.dragRl);
            dragView = dragLayout.findViewById(R.id.viewDrag);
            dragView.setTag(new DragRelativeLayout.DragTag(true, true));

            dragLayout.setDropListener(this);

            rotateLayout.findViewById(R.id.close).setOnClickListener(new CancelClickListener(MidpointController.this));
            rotateLayout.findViewById(R.id.ok).setOnClickListener(new ConfirmClickListener(MidpointController.this));
            rotateLayout.findViewById(R.id.reset).setOnClickListener(new ResetClickListener(MidpointController.this));

            View left = rotateLayout.findViewById(R.id.left);
            View up = rotateLayout.findViewById(R.id.up);
            View right = rotateLayout.findViewById(R.id.right);
            View down = rotateLayout.findViewById(R.id.down);
            left.setOnClickListener(new LeftClickListener(MidpointController.this));
            up.setOnClickListener(new UpClickListener(MidpointController.this));
            right.setOnClickListener(new RightClickListener(MidpointController.this));
            down.setOnClickListener(new DownClickListener(MidpointController.this));
        }
        rotateLayout.setVisibility(View.VISIBLE);
        if (dragLayout.getWidth() > 0 && dragLayout.getHeight() > 0) {
            initializeLayout();
            applyLayout();
        }
        dragLayout.addOnLayoutChangeListener(layoutListener);
    }

    /**
     * The null check covers hide being called before show ever bound the views.
     */
    public void hide() {
        rotateLayout.setVisibility(View.GONE);
        if (dragLayout != null) {
            dragLayout.removeOnLayoutChangeListener(layoutListener);
        }
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
        rotateLayout.setAngle(rotation);
    }

    /**
     * Rotations 0 and 180 pick the fields named horizontal. Any other value picks the vertical
     * ones.
     */
    private boolean isPortrait() {
        return rotation == 0 || rotation == 180;
    }

    private void applyLayout() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dragView.getLayoutParams();
        float x, y;
        if (isPortrait()) {
            x = horizontalX;
            y = horizontalY;
        } else {
            x = verticalX;
            y = verticalY;
        }
        // Converts the offset into a top-left margin. Example: width 1080, size 1080, handle 360,
        // x 0 gives 540 + 0 - 180 = 360.
        int paddingX = (int) ((dragLayout.getWidth() / 2f) + (size * x) - (handleSize / 2f));
        int paddingY = (int) ((dragLayout.getHeight() / 2f) + (size * y) - (handleSize / 2f));
        // When the handle would go past an edge, the margin is pinned. The offset is rewritten to
        // match that edge, so the next nudge starts from the edge rather than from beyond it.
        if (paddingX < 0) {
            paddingX = 0;
            // Example: width 1080, handle 360, size 1080 gives x = -720/1080/2 ≈ -0.333.
            x = -(dragLayout.getWidth() - handleSize) / ((float) size) / 2;
        } else if (paddingX + handleSize > dragLayout.getWidth()) {
            paddingX = dragLayout.getWidth() - handleSize;
            x = ((float) (dragLayout.getWidth() - handleSize)) / size / 2;
        }
        if (paddingY < 0) {
            paddingY = 0;
            y = -(dragLayout.getHeight() - handleSize) / ((float) size) / 2;
        } else if (paddingY + handleSize > dragLayout.getHeight()) {
            paddingY = dragLayout.getHeight() - handleSize;
            y = ((float) (dragLayout.getHeight() - handleSize)) / size / 2;
        }
        // The clamped values are written back to the pair for the current orientation only.
        if (isPortrait()) {
            horizontalX = x;
            horizontalY = y;
        } else {
            verticalX = x;
            verticalY = y;
        }

        params.setMargins(paddingX, paddingY, 0, 0);
        dragView.setLayoutParams(params);
    }

    /**
     * Requires the drag layout to have a nonzero size. If it were zero, size would be zero and the
     * divisions in applyLayout would produce infinite offsets.
     */
    private void initializeLayout() {
        initialized = true;

        size = Math.min(dragLayout.getWidth(), dragLayout.getHeight());
        handleSize = size / 3;
        dragView.getLayoutParams().width = handleSize;
        dragView.getLayoutParams().height = handleSize;
        // The front-camera flag picks a separate set of stored offsets for each orientation.
        if (!frontCamera) {
            horizontalX = AppSettings.getFaceTrackingMidpointHX(context);
            horizontalY = AppSettings.getFaceTrackingMidpointHY(context);
            verticalX = AppSettings.getFaceTrackingMidpointVX(context);
            verticalY = AppSettings.getFaceTrackingMidpointVY(context);
        } else {
            horizontalX = AppSettings.getFaceTrackingMidpointStickHX(context);
            horizontalY = AppSettings.getFaceTrackingMidpointStickHY(context);
            verticalX = AppSettings.getFaceTrackingMidpointStickVX(context);
            verticalY = AppSettings.getFaceTrackingMidpointStickVY(context);
        }
    }

    /**
     * The offsets are first recomputed from the handle's actual position, so drag results are
     * saved even if no layout pass has synced them.
     */
    public void saveMidpoint() {
        centerOnView();
        if (isPortrait()) {
            if (!frontCamera) {
                context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_H_X", horizontalX).apply();
                context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_H_Y", horizontalY).apply();
            } else {
                context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_Stick_H_X", horizontalX).apply();
                context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_Stick_H_Y", horizontalY).apply();
            }
        } else {
            if (!frontCamera) {
                context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_V_X", verticalX).apply();
                context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_V_Y", verticalY).apply();
            } else {
                context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_Stick_V_X", verticalX).apply();
                context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_Stick_V_Y", verticalY).apply();
            }
        }
    }

    public void setListener(MidpointListener listener) {
        this.listener = listener;
    }

    /**
     * (left + right - width) / size / 2 equals the handle center's distance from the layout
     * center, divided by size. Example: left 360, right 720, width 1080 gives 0.
     */
    private void centerOnView() {
        int x = dragView.getLeft() + dragView.getRight() - dragLayout.getWidth();
        float left = (((float) x) / size) / 2;
        int y = dragView.getTop() + dragView.getBottom() - dragLayout.getHeight();
        float top = (((float) y) / size) / 2;
        if (isPortrait()) {
            horizontalX = left;
            horizontalY = top;
        } else {
            verticalX = left;
            verticalY = top;
        }
    }

    @Override
    public void onDragged(View view) {
        // Drops from any other view are ignored.
        if (dragView == view) {
            centerOnView();
        }
    }

    /**
     * Negative y places the handle above center. Example: size 1080 and -0.1 puts the center 108
     * px above the middle. In portrait both cameras use the same defaults.
     */
    public void reset() {
        if (isPortrait()) {
            if (!frontCamera) {
                horizontalX = 0;
                horizontalY = -0.1f;
            } else {
                horizontalX = 0;
                horizontalY = -0.1f;
            }
        } else {
            if (!frontCamera) {
                verticalX = 0;
                verticalY = -0.375f;
            } else {
                verticalX = 0;
                verticalY = -0.2f;
            }
        }
        applyLayout();
    }

    /**
     * The nudge helpers move by 0.05 of size, which is 54 px when size is 1080.
     */
    static void nudgeLeft(MidpointController controller) {
        controller.moveBy(-0.05f, 0f);
    }

    static void nudgeRight(MidpointController controller) {
        controller.moveBy(0.05f, 0f);
    }

    static void nudgeUp(MidpointController controller) {
        controller.moveBy(0f, -0.05f);
    }

    static void nudgeDown(MidpointController controller) {
        controller.moveBy(0f, 0.05f);
    }

    /**
     * Adds the deltas to the pair for the current orientation. applyLayout then clamps the result
     * and moves the handle.
     */
    private void moveBy(float horizontalDelta, float verticalDelta) {
        if (isPortrait()) {
            horizontalX += horizontalDelta;
            horizontalY += verticalDelta;
        } else {
            verticalX += horizontalDelta;
            verticalY += verticalDelta;
        }
        applyLayout();
    }

    /**
     * onConfirm runs after the midpoint is saved. onCancel runs without saving.
     */
    public interface MidpointListener {
        void onConfirm();
        void onCancel();
    }
}
