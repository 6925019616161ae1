/*
 * Movable picture layer for a two-finger pinch surface. It keeps an axis-aligned box centred on a
 * pivot, a rotation in radians and a content bitmap, and draws that bitmap rotated about the box
 * centre through a colour filter built from four settings. Gestures arrive through applyPosition,
 * which rebuilds the box via setTransform. Each draw stores the canvas matrix, which isContentHit
 * and isOverlayHit use to map the box corners to screen space before a point-in-quad test. An
 * optional overlay bitmap is drawn centred on the box's top-right corner and hit-tested on its
 * own.
 */
package com.galnovio.wonderfie.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.galnovio.wonderfie.view.multiview.TouchDispatcher.DrawContext;

/**
 * 两指拖动、旋转、缩放类
 */
public class PinchFrontWidget extends PinchWidget {
    /**
     * Set from the canvas in draw; hit tests map corners through the matrix of the last drawn
     * frame.
     */
    Matrix matrix;
    /**
     * Box in unrotated coordinates, rebuilt by setTransform from pivot, scale and content size.
     */
    private float left2;
    private float top2;
    private float right2;
    private float bottom2;
    private float pivotX2 = 0;
    private float pivotY2 = 0;
    /**
     * Holds only the horizontal scale; a separate vertical scale from applyPosition is not stored.
     */
    private float scale2 = 1;
    /**
     * Rotation in radians, converted to degrees in draw.
     */
    private float rotation2 = 0f;
    private Bitmap contentBitmap;
    Bitmap overlayBitmap2;
    /**
     * Overlay draw size; zero means the next drawOverlay takes the bitmap's own size.
     */
    int overlayWidth;
    int overlayHeight;
    private Paint borderPaint2;
    /**
     * Colour settings; 127 for each gives a nearly neutral filter (see updateColorFilter).
     */
    private int brightness2 = 127;
    private int hue2 = 127;
    private int saturation2 = 127;
    private int lightness = 127;
    private Paint filterPaint;
    private boolean overlayVisible2 = true;
    private boolean showBorder=true;
    private String label3="";

    public PinchFrontWidget() {
        // There is no colour filter until one of the colour setters runs, so a fresh widget draws
        // unfiltered.
        filterPaint = new Paint();
        filterPaint.setAntiAlias(true);
    }

    /**
     * Shoelace formula, half the absolute cross-product sum; for example (0,0), (10,0), (0,10)
     * gives 50.
     */
    private double triangleArea(float[] p1, float[] p2, float[] p3) {
        double area = Math.abs((p1[0]*p2[1]+p2[0]*p3[1]+p3[0]*p1[1]-p2[0]*p1[1]-p3[0]*p2[1]-p1[0]*p3[1])/2.0);
        return area;
    }

    /**
     * Combines four matrices applied in this order: brightness shift, saturation, hue rotation,
     * lightness scale. At 127 each, the offset is 0, the hue angle 0, the saturation 1 and the
     * lightness scale 255/256, so colours dim very slightly.
     */
    private void updateColorFilter() {
        int brightnessOffset = brightness2-127;
        ColorMatrix brightnessMatrix = new ColorMatrix(new float[] {
                1, 0, 0, 0, brightnessOffset,
                0, 1, 0, 0, brightnessOffset,
                0, 0, 1, 0, brightnessOffset,
                0, 0, 0, 1, 0
        });
        // Hue angle in degrees: 254 gives 127/15.875/127*180, about 11.3, and 0 gives about -11.3.
        float hueVal = (float)(hue2-127)/15.875f/127*180f;
        ColorMatrix hueMatrix = new ColorMatrix();
        ColorMatrix axisMatrix = new ColorMatrix();
        // Applies the same angle about each of the three colour axes in turn.
        hueMatrix.setRotate(0, hueVal);
        axisMatrix.setRotate(1, hueVal);
        hueMatrix.postConcat(axisMatrix);
        axisMatrix.setRotate(2, hueVal);
        hueMatrix.postConcat(axisMatrix);
        float saturationScale = saturation2/127f;
        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(saturationScale);
        // A setting of 0 gives 0.5, 127 gives about 0.996 and 255 about 1.496.
        double lightnessScale = (lightness+128)/256d;

        float[] mat = {
                (float) lightnessScale, 0, 0, 0, 0,
                0, (float) lightnessScale, 0, 0, 0,
                0, 0, (float) lightnessScale, 0, 0,
                0, 0, 0, 1, 0
        };
        ColorMatrix lightnessMatrix = new ColorMatrix();
        lightnessMatrix.set(mat);

        ColorMatrix cm = new ColorMatrix();
        cm.postConcat(brightnessMatrix);
        cm.postConcat(saturationMatrix);
        cm.postConcat(hueMatrix);
        cm.postConcat(lightnessMatrix);
        ColorFilter filter = new ColorMatrixColorFilter(cm);
        filterPaint.setColorFilter(filter);
    }

    /**
     * 判断触摸点是否在四边形内（由四个点组成）
     */
    private boolean isValidQuad(float[] p0, float[] p1, float[] p2, float[] p3, float[] pt) {
        // The point is inside when its four triangles with the edges add up to the quad's area
        // within 2. For the square (0,0)-(10,10), point (5,5) sums to 100, equal to the area,
        // while (15,5) sums to 150 and fails. The corners must run in order around a convex quad.
        double square = triangleArea(p0, p1, pt) + triangleArea(p1, p2, pt)
                + triangleArea(p2, p3, pt) + triangleArea(p3, p0, pt);

        // Quad area as two triangles split along the p0-p2 diagonal.
        double rectangle = triangleArea(p0, p1, p2) + triangleArea(p2, p3, p0);

        Log.logDebug(PinchFrontWidget.class,square+","+rectangle);
        return Math.abs(square-rectangle) < 2;
    }

    @Override
    public float getRight() {
        return right2;
    }

    @Override
    public float getBottom() {
        return bottom2;
    }

    @Override
    public float getLeft() {
        return left2;
    }

    @Override
    public float getTop() {
        return top2;
    }

    @Override
    public int getSaturation() {
        return saturation2;
    }

    @Override
    public float getScale() {
        return scale2;
    }

    @Override
    public void setRotation(float rotation) {
        this.rotation2 = rotation;
    }

    @Override
    public float getRotation() {
        return rotation2;
    }

    @Override
    protected boolean setTransform(float pivotX, float pivotY, float scale, float scaleY, float rotation) {
        // Halving happens in integers before scaling, so a 101 px width gives 50*scale. Width 200,
        // height 100, both scales 1.5 and pivot (300,400) give the box 150,325 to 450,475.
        // contentBitmap must already be set.
        float dw = contentBitmap.getWidth() / 2 * scale;
        float dh = contentBitmap.getHeight() / 2 * scaleY;
        this.pivotX2 = pivotX;
        this.pivotY2 = pivotY;
        this.scale2 = scale;
        this.rotation2 = rotation;
        left2 = pivotX - dw;
        top2 = pivotY - dh;
        right2 = pivotX + dw;
        bottom2 = pivotY + dh;

        return true;
    }

    @Override
    public void setPivotX(float pivotX) {
        this.pivotX2 = pivotX;
    }

    @Override
    public float getPivotX() {
        return pivotX2;
    }

    @Override
    public void setPivotY(float pivotY) {
        this.pivotY2 = pivotY;
    }

    @Override
    public float getPivotY() {
        return pivotY2;
    }

    @Override
    public void setOverlayBitmap(Bitmap bitmap) {
        this.overlayBitmap2 = bitmap;
    }

    @Override
    public Bitmap getOverlayBitmap() {
        return overlayBitmap2;
    }

    @Override
    public void setRegionHeight(int w){
        this.overlayHeight = w;
    }

    @Override
    public void setRegionWidth(int h){
        this.overlayWidth = h;
    }

    @Override
    public void setOverlayVisible(boolean visible) {
        this.overlayVisible2 = visible;
    }

    @Override
    public void setContrast(int lightness) {
        this.lightness = lightness;
        updateColorFilter();
    }

    @Override
    public int getContrast() {
        return lightness;
    }

    @Override
    public void setHue(int hue) {
        this.hue2 = hue;
        updateColorFilter();
    }

    @Override
    public int getHue() {
        return hue2;
    }

    @Override
    public void setContentBitmap(Bitmap bitmap) {
        contentBitmap = bitmap;
        // Rebuilds the box from the stored pivot, scale and rotation so it fits the new bitmap
        // size; the stored scale is used for both axes.
        setTransform(pivotX2, pivotY2, scale2, scale2, rotation2);
    }

    @Override
    public Bitmap getContentBitmap() {
        return contentBitmap;
    }

    @Override
    public int getBrightness() {
        return brightness2;
    }

    @Override
    public void setBrightness(int brightness) {
        this.brightness2 = brightness;
        updateColorFilter();
    }

    @Override
    public boolean applyPosition(DrawContext touchInfo, int i, int j, boolean keepCenter) {
        // Pivot, uniform scale and angle come from the gesture. keepCenter keeps the current
        // pivot, and when i and j share a set bit the gesture's separate x and y scales are used.
        float pivotX = touchInfo.getX();
        float pivotY = touchInfo.getY();
        float scale = touchInfo.getScale();
        float scaleY = scale;
        if (keepCenter) {
            pivotX = pivotX2;
            pivotY = pivotY2;
        }

        if ((i&j) != 0) {
            scale = touchInfo.getScaleX();
            scaleY = touchInfo.getScaleY();
        }

        float rotation = touchInfo.getAngle();
        setTransform(pivotX, pivotY, scale, scaleY, rotation);
        return true;
    }

    @Override
    public void setSaturation(int saturation) {
        this.saturation2 = saturation;
        updateColorFilter();
    }

    @Override
    public void setScale(float scale) {
        this.scale2 = scale;
    }

    @Override
    public boolean isOverlayHit(float x, float y) {
        boolean result = false;
        // The overlay box is centred on the content box's top-right corner and mapped by the last
        // drawn matrix; the result stays false until the first draw has stored one.
        if (isEnabled() && overlayVisible2 && overlayBitmap2 != null && matrix != null) {
            float left = right2 - overlayWidth / 2;
            float top = top2 - overlayHeight / 2;
            float right = right2 + overlayWidth / 2;
            float bottom = top2 + overlayHeight / 2;

            float[] pt = new float[] { x, y };
            float[] p0 = new float[] { left, top };
            matrix.mapPoints(p0);
            float[] p1 = new float[] { right, top };
            matrix.mapPoints(p1);
            float[] p2 = new float[] { right, bottom };
            matrix.mapPoints(p2);
            float[] p3 = new float[] { left, bottom };
            matrix.mapPoints(p3);

            result = isValidQuad(p0, p1, p2, p3, pt);
        }

        return result;
    }

    @Override
    public boolean isContentHit(float x, float y) {
        // Corners are mapped through the rotation of the last draw, so the test follows the
        // rotated picture.
        if (matrix == null) return false;
        float[] pt = new float[] {x, y};
        float[] p0 = new float[] {left2, top2};
        matrix.mapPoints(p0);
        float[] p1 = new float[] {right2, top2};
        matrix.mapPoints(p1);
        float[] p2 = new float[] {right2, bottom2};
        matrix.mapPoints(p2);
        float[] p3 = new float[] {left2, bottom2};
        matrix.mapPoints(p3);

        boolean valid = isValidQuad(p0, p1, p2, p3, pt);

        return valid;
    }

    @Override
    public void draw(Canvas canvas) {
        if (contentBitmap == null) {
            return;
        }

        // Rotates about the box centre; rotation2 is in radians, so pi/2 becomes 90 degrees.
        float cx = (left2 + right2) / 2;
        float cy = (top2 + bottom2) / 2;
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(rotation2 * 180 / (float)Math.PI);
        canvas.translate(-cx, -cy);
        // Captured after the rotation so hit tests see the same transform as the drawn picture.
        matrix = canvas.getMatrix();

        // The paint is built once, so its stroke width keeps the value from the first draw.
        int border = JsonUtils.dpToPx(WFApp.getInstance(), 2.0F);
        if (borderPaint2 == null) {
            borderPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint2.setAntiAlias(true);
            borderPaint2.setDither(true);
            borderPaint2.setFilterBitmap(true);
            borderPaint2.setStyle(Paint.Style.STROKE);
            borderPaint2.setStrokeWidth(border);
        }
        // The frame is drawn 2 dp outside the box, only while the widget is enabled and showBorder
        // is set.
        if (isEnabled() && showBorder) {
            Rect destRect = new Rect((int) left2 - border, (int) top2 - border, (int) right2 + border, (int) bottom2 + border);
            borderPaint2.setColor(Color.parseColor("#ff9000"));
            canvas.drawRect(destRect, borderPaint2);
        }

        // destRect here is the source, the whole bitmap, and srcRect the target box, so the bitmap
        // is stretched to fill the box.
        Rect destRect = new Rect(0,0, contentBitmap.getWidth(), contentBitmap.getHeight());
        Rect srcRect = new Rect((int)left2, (int)top2, (int)right2, (int)bottom2);
        canvas.drawBitmap(contentBitmap, destRect, srcRect, filterPaint);

        // Drawn before restore, on the rotated canvas, so the overlay turns with the content.
        drawOverlay(canvas);

        canvas.restore();
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        if (!isEnabled() || !overlayVisible2 || overlayBitmap2 == null) {
            return;
        }

        // Zero sizes are replaced by the bitmap's own and kept, so later isOverlayHit calls use
        // them.
        if (overlayWidth == 0) {
            overlayWidth = overlayBitmap2.getWidth();
        }
        if (overlayHeight == 0) {
            overlayHeight = overlayBitmap2.getHeight();
        }
        // Same box as isOverlayHit, centred on (right2, top2). Halving is in integers, so a width
        // of 31 gives 15 on each side, 30 in all.
        Rect srcRect = new Rect((int)(right2 - overlayWidth / 2), (int)(top2 - overlayHeight / 2), (int)(right2 + overlayWidth / 2), (int)(top2 + overlayHeight / 2));
        Rect destRect = new Rect(0, 0, overlayBitmap2.getWidth(), overlayBitmap2.getHeight());
        canvas.drawBitmap(overlayBitmap2, destRect, srcRect, null);
    }

    @Override
    public String getLabel() {
        return label3;
    }
}
