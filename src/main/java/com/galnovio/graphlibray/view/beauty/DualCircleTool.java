/*
 * Lets the user place two circles, each of which can be dragged, resized from a zoom icon on its
 * bounding square's bottom-right corner, or hidden by a quick tap on a close icon at the top-left
 * corner. onTouch picks the selected circle on each press and forwards that press and every later
 * event to it, so a gesture changes only one circle. Only the selected circle shows its square and
 * icons, and draw paints it last. getResult reads both centers and radii, and reset rebuilds the
 * starting layout through updateHandles.
 */
package com.galnovio.graphlibray.view.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.manager.ActivityStack;

import java.util.HashMap;
import java.util.Map;

public class DualCircleTool extends BeautyTool {
    private CircleHandle leftHandle;
    private CircleHandle rightHandle;

    /**
     * Shared by both handles; loaded once and kept across resets.
     */
    private Bitmap closeIcon;
    private Bitmap zoomIcon;

    private Paint strokePaint;
    private Paint borderPaint;

    public DualCircleTool(int width, int height, int radius, Rect bounds) {
        super(width, height, radius, bounds);
        int linePixel = JsonUtils.dpToPx(WFApp.getInstance(), 2.0F);
        strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor("#ff2d9d"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(linePixel);
        strokePaint.setAntiAlias(true);
        borderPaint = new Paint();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(linePixel);
        borderPaint.setAntiAlias(true);

        // Both handles exist before any draw or touch, which the draw and onTouch methods rely on.
        updateHandles();
    }

    private void updateHandles() {
        // Icons load only while missing, with the current activity's screen size as the decode
        // size; a null result leaves that handle without that icon or its extents.
        if (closeIcon == null || zoomIcon == null) {
            BaseActivity aty = ActivityStack.getInstance()
                    .getCurrentActivity();
            final ImageLoader loader = new ImageLoader();
            final com.nostra13.universalimageloader.core.assist.ImageSize imageSize = new com.nostra13.universalimageloader.core.assist.ImageSize(ScreenUtils.getScreenWidth(aty),
                    ScreenUtils.getScreenHeight(aty));
            if (closeIcon == null) {
                closeIcon = loader.loadBitmapFromSource(
                        WFApp.getInstance().getDrawableId("basic_ic_border_close"), imageSize);
            }
            if (zoomIcon == null) {
                zoomIcon = loader.loadBitmapFromSource(
                        WFApp.getInstance().getDrawableId("basic_ic_border_zoom"), imageSize);
            }
        }

        // The radius is a tenth of the shorter side of bounds and the centers sit two radii either
        // side of the middle, leaving a gap of two radii; bounds 1000x800 with width 1080 give
        // radius 80 and centers at x 380 and 700.
        float radius = bounds.width() > bounds.height() ? bounds.height() : bounds.width();
        radius /= 10.f;
        float cy = this.height / 2.f;
        float off = radius * 2;
        float cx = this.width / 2.f;
        float cx1 = cx - off;

        // An existing handle keeps its object and icons and only gets a new radius and center;
        // icons are set only when a handle is created.
        if (leftHandle == null) {
            leftHandle = new CircleHandle(radius, new PointF(cx1, cy));
            leftHandle.setIcons(closeIcon, zoomIcon);
        } else {
            leftHandle.setRadius(radius);
            leftHandle.setCenter(new PointF(cx1, cy));
        }
        // Visibility is restored, so a circle hidden by its close icon returns on reset; the left
        // circle starts selected.
        leftHandle.setVisible(true);
        leftHandle.setSelected(true);

        float cx2 = cx + off;
        if (rightHandle == null) {
            rightHandle = new CircleHandle(radius, new PointF(cx2, cy));
            rightHandle.setIcons(closeIcon, zoomIcon);
        } else {
            rightHandle.setRadius(radius);
            rightHandle.setCenter(new PointF(cx2, cy));
        }
        rightHandle.setVisible(true);
        rightHandle.setSelected(false);
    }

    @Override
    public void drawContent(Canvas canvas) {
        // do nothing
    }

    @Override
    public void drawPaused(Canvas canvas) {
        // do nothing
    }

    @Override
    public void drawOverlay(Canvas canvas, Bitmap backup) {
        // do nothing
    }

    /**
     * Replaces the base draw outright, which is why the three draw hooks above are empty; nothing
     * is painted while paused.
     */
    @Override
    public void draw(Canvas canvas, Bitmap backup) {
        if (!paused) {
            // the selected handle is drawn last so it stays on top
            CircleHandle target = rightHandle.isSelected() ? rightHandle : leftHandle;
            CircleHandle other = target == leftHandle ? rightHandle : leftHandle;
            other.draw(canvas);
            target.draw(canvas);
        }
    }

    /**
     * A hidden circle reports radius 0 through getRadius while its last center is still sent; the
     * values are boxed, so the map doesn't follow later moves.
     */
    @Override
    public Map<String, Object> getResult() {
        Map<String, Object> params = new HashMap<>();

        PointF center = leftHandle.getCenter();
        float radius = leftHandle.getRadius();
        params.put("bx1", center.x);
        params.put("by1", center.y);
        params.put("r1", radius);

        center = rightHandle.getCenter();
        radius = rightHandle.getRadius();
        params.put("bx2", center.x);
        params.put("by2", center.y);
        params.put("r2", radius);
        return params;
    }

    @Override
    public void onTouch(MotionEvent event) {
        paused = false;
        CircleHandle target;
        CircleHandle other;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The selected circle is tested first, so where the two overlap the one drawn on top
            // wins. A press that hits neither deselects both, and later moves and lifts are
            // ignored until a press lands on a circle.
            target = rightHandle.isSelected() ? rightHandle : leftHandle;
            other = target == leftHandle ? rightHandle : leftHandle;

            if (target.contains(event)) {
                target.setSelected(true);
                other.setSelected(false);
            } else if (other.contains(event)) {
                target.setSelected(false);
                other.setSelected(true);
            } else {
                target.setSelected(false);
                other.setSelected(false);
            }
            // The press is forwarded too, because the handle needs it to record lastTouch and to
            // choose between moving, resizing and closing.
            if (leftHandle.isSelected()) {
                leftHandle.onTouch(event);
            } else if (rightHandle.isSelected()) {
                rightHandle.onTouch(event);
            }
        } else {
            if (leftHandle.isSelected()) {
                leftHandle.onTouch(event);
            } else if (rightHandle.isSelected()) {
                rightHandle.onTouch(event);
            }
        }
    }

    @Override
    public void reset() {
        updateHandles();
        paused = false;
    }

    @Override
    public void setColor(int color) {
        strokePaint.setColor(color);
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = true;
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
    }

    /**
     * One circle with its own center, radius, icons and hit box; it draws with the outer tool's
     * strokePaint and borderPaint.
     */
    private class CircleHandle {
        /**
         * Time of a press on the close icon, compared on lift to tell a tap from a drag.
         */
        private long lastPressTime;
        /**
         * Markers for what the current press started on: NONE for the close icon, BORDER for the
         * zoom icon (resize), HANDLE for anywhere else (move); the values only need to differ.
         */
        private static final int STATE_NONE = 2015010900;
        private static final int STATE_BORDER = 2015010901;
        private static final int STATE_HANDLE = 2015010902;

        private float radius;
        private PointF center;
        private PointF lastTouch;
        /**
         * Margin around the bounding square, half iconSize on sides that have an icon and 0
         * otherwise; it widens the hit box and centers each icon on its corner.
         */
        private float leftExtent = 0;
        private float topExtent = 0;
        private float rightExtent = 0;
        private float bottomExtent = 0;
        private boolean visible = true;
        private boolean selected = false;
        private int state = STATE_HANDLE;

        private int iconSize;
        private Bitmap closeIcon;
        private Bitmap zoomIcon;

        public CircleHandle(float radius, PointF center) {
            lastTouch = new PointF();
            this.radius = radius;
            this.center = center;
            this.iconSize = JsonUtils.dpToPx(WFApp.getInstance(), 25.0F);
        }

        private void moveBy(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // Shifts center by the step since lastTouch and then advances lastTouch, so each MOVE
            // adds only its own step: lastTouch (100, 100), center (300, 300) and an event at
            // (110, 95) give center (310, 295).
            center.x = x - lastTouch.x + center.x;
            center.y = y - lastTouch.y + center.y;
            lastTouch.x = x;
            lastTouch.y = y;
        }

        private void resizeTo(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            float area = (x - center.x) * (x - center.x) + (y - center.y)
                    * (y - center.y);
            // The zoom icon sits on the square's corner, r*sqrt(2) from the center, so the radius
            // becomes the touch distance over sqrt(2): a touch at (center.x+50, center.y+50) gives
            // 5000/2 = 2500 and radius 50, keeping that corner under the finger.
            radius = (float) Math.sqrt(area / 2f);
        }

        public boolean contains(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // The hit box is the bounding square widened by the icon extents; a hidden circle
            // never matches.
            float rectLeft = center.x - radius - leftExtent;
            float rectTop = center.y - radius - topExtent;
            float rectRight = center.x + radius + rightExtent;
            float rectBottom = center.y + radius + bottomExtent;
            if (visible && x >= rectLeft && x <= rectRight && y >= rectTop && y <= rectBottom) {
                return true;
            }
            return false;
        }

        public void draw(Canvas canvas) {
            if (visible) {
                canvas.drawCircle(center.x, center.y, radius, strokePaint);
                if (selected) {
                    float l = center.x - radius;
                    float t = center.y - radius;
                    float r = center.x + radius;
                    float b = center.y + radius;
                    canvas.drawRect(l, t, r, b, borderPaint);

                    Rect rect;
                    if (closeIcon != null) {
                        // Each icon fills an iconSize square centered on its corner, the same area
                        // onTouch tests on a press.
                        rect = new Rect(
                                (int) (center.x - radius - leftExtent),
                                (int) (center.y - radius - topExtent),
                                (int) (center.x - radius + leftExtent),
                                (int) (center.y - radius + topExtent));
                        canvas.drawBitmap(closeIcon, null, rect, null);
                    }

                    if (zoomIcon != null) {
                        rect = new Rect(
                                (int) (center.x + radius - rightExtent),
                                (int) (center.y + radius - bottomExtent),
                                (int) (center.x + radius + rightExtent),
                                (int) (center.y + radius + bottomExtent));
                        canvas.drawBitmap(zoomIcon, null, rect, null);
                    }
                }
            }
        }

        public PointF getCenter() {
            return center;
        }

        public float getRadius() {
            if (!visible) {
                return 0;
            }
            return radius;
        }

        /**
         * A hidden circle never counts as selected, so the outer onTouch never sends it events.
         */
        public boolean isSelected() {
            if (!visible) {
                return false;
            }
            return selected;
        }

        public void onTouch(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    if (state == STATE_BORDER) { // resize
                        resizeTo(event);
                    } else { // move
                        moveBy(event);
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    lastTouch.x = event.getX();
                    lastTouch.y = event.getY();
                    // Defaults to moving; the close corner is tested first and the zoom corner
                    // only if that missed, so where the two overlap the close icon wins.
                    state = STATE_HANDLE;
                    if (closeIcon != null) {
                        float l = center.x - radius;
                        float t = center.y - radius;
                        if (lastTouch.x >= l - leftExtent
                                && lastTouch.x <= l + leftExtent && lastTouch.y >= t - topExtent
                                && lastTouch.y <= t + topExtent) {
                            state = STATE_NONE;
                        }
                    }
                    if (state != STATE_NONE && zoomIcon != null) {
                        float r = center.x + radius;
                        float b = center.y + radius;
                        if (lastTouch.x >= r - rightExtent
                                && lastTouch.x <= r + rightExtent && lastTouch.y >= b - bottomExtent
                                && lastTouch.y <= b + bottomExtent) {
                            state = STATE_BORDER;
                        }
                    }
                    if (state == STATE_NONE) {
                        lastPressTime = System.currentTimeMillis();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (state == STATE_NONE) {
                        // a quick tap on the close icon hides the handle
                        long timePressed = System.currentTimeMillis() - lastPressTime;
                        // A lift within 300 ms of a close-icon press hides the circle; a longer
                        // hold counts as a drag and applies the final step.
                        if (timePressed < 300) {
                            visible = false;
                        } else {
                            moveBy(event);
                        }
                    } else if (state == STATE_BORDER) {
                        resizeTo(event);
                    } else {
                        moveBy(event);
                    }
                    break;

                default:
                    break;
            }
        }

        public void setIcons(Bitmap close, Bitmap zoom) {
            closeIcon = close;
            zoomIcon = zoom;
            // A missing icon leaves its extents at 0, shrinking the hit box to the square, and
            // onTouch skips that corner's test.
            if (closeIcon != null) {
                leftExtent = iconSize / 2f;
                topExtent = iconSize / 2f;
            } else {
                leftExtent = 0;
                topExtent = 0;
            }
            if (zoomIcon != null) {
                rightExtent = iconSize / 2f;
                bottomExtent = iconSize / 2f;
            } else {
                rightExtent = 0;
                bottomExtent = 0;
            }
        }

        /**
         * Stores the given PointF itself; moveBy then changes it in place.
         */
        public void setCenter(PointF center) {
            this.center = center;
        }

        public void setRadius(float radius) {
            this.radius = radius;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

}
