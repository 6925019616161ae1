/*
 * Builds rectangles in preview pixel space for focus, metering and face framing, and maps camera
 * face boxes or plain rectangles into view space through a caller-supplied Matrix. The public
 * rectangle getters read width, height, rotation and scale from a FocusParams and pass them to
 * computeFocusRect, which differ only in the step added to the side fraction and in which axes are
 * cut to the square. computeFocusSteps compares the centers of a focus rectangle and a test
 * rectangle and turns each axis gap into a step count through computeStep. The pair, bounding and
 * mapping methods fill a new RectF, mirror it horizontally when asked, then map it in place before
 * returning it.
 */
package com.torrodor.camera.face;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;

import app.device.DeviceReport;
import com.torrodor.lib.AppSettings;

import java.util.ArrayList;

public class CameraRects {
    /**
     * Returns a square of side rectSize*(step+ratio) centered on the preview middle shifted by
     * settings offsets, then widens any axis whose strip flag is false to the full preview span.
     * isFaceFocus picks the "Stick" offset settings instead of the plain ones; the rotation picks
     * horizontal or vertical settings and their signs.
     */
    private static RectF computeFocusRect(Context context, boolean isFaceFocus, int previewWidth, int previewHeight, int renderRotation, boolean stripVertical, boolean stripHorizontal, float step) {
        // The shorter preview side scales both the square and the center offsets, so the settings
        // act as fractions of it.
        float rectSize = Math.min(previewWidth, previewHeight);
        // Some manufacturers get a larger rectangle
        if (DeviceReport.manufacturer.equalsIgnoreCase("Lenovo") || DeviceReport.manufacturer.equalsIgnoreCase("Asus")) {
            // Adds to the step before the settings ratio, so a step of 0.25 becomes 0.35 on these
            // devices; other manufacturers keep the given step.
            step = (float) (((double) step) + 0.1d);
        } else if (DeviceReport.manufacturer.equalsIgnoreCase("samsung")) {
            step = (float) (((double) step) + 0.05d);
        }
        // Example: preview 1920x1080 gives rectSize 1080; if step plus the settings ratio is 0.5
        // the side is 540.
        float squareSide = rectSize * (step + AppSettings.getFaceTrackingFrameSizeRatio(context));
        float offsetX , offsetY;
        // At 90 the vertical settings swap axes, with the second one negated into X; 180 negates
        // the horizontal pair.
        if (isFaceFocus) {
            if (renderRotation == 0) {
                offsetX = AppSettings.getFaceTrackingMidpointStickHX(context);
                offsetY = AppSettings.getFaceTrackingMidpointStickHY(context);
            } else if (renderRotation == 90) {
                offsetY = AppSettings.getFaceTrackingMidpointStickVX(context);
                offsetX = -AppSettings.getFaceTrackingMidpointStickVY(context);
            } else if (renderRotation != 180) {
                offsetY = -AppSettings.getFaceTrackingMidpointStickVX(context);
                offsetX = AppSettings.getFaceTrackingMidpointStickVY(context);
            } else {
                offsetX = -AppSettings.getFaceTrackingMidpointStickHX(context);
                offsetY = -AppSettings.getFaceTrackingMidpointStickHY(context);
            }
        } else if (renderRotation == 0) {
            offsetX = AppSettings.getFaceTrackingMidpointHX(context);
            offsetY = AppSettings.getFaceTrackingMidpointHY(context);
        } else if (renderRotation == 90) {
            offsetY = AppSettings.getFaceTrackingMidpointVX(context);
            offsetX = -AppSettings.getFaceTrackingMidpointVY(context);
        } else if (renderRotation != 180) {
            offsetY = -AppSettings.getFaceTrackingMidpointVX(context);
            offsetX = AppSettings.getFaceTrackingMidpointVY(context);
        } else {
            offsetX = -AppSettings.getFaceTrackingMidpointHX(context);
            offsetY = -AppSettings.getFaceTrackingMidpointHY(context);
        }
        // The halving is integer division before the cast, so a width of 1081 gives a base center
        // of 540, not 540.5.
        float centerX = ((float) (previewWidth / 2)) + (offsetX * rectSize);
        float centerY = ((float) (previewHeight / 2)) + (offsetY * rectSize);
        float halfSize = squareSide / 2.0f;
        float left = centerX - halfSize;
        float top = centerY - halfSize;
        float right = centerX + halfSize;
        float bottom = centerY + halfSize;
        // A disabled axis spans the whole preview
        if (renderRotation == 0 || renderRotation == 180) {
            if (!stripVertical) {
                right = (float) previewWidth;
                left = 0.0f;
            }
            if (!stripHorizontal) {
                bottom = (float) previewHeight;
                top = 0.0f;
            }
        } else {
            if (!stripVertical) {
                bottom = (float) previewHeight;
                top = 0.0f;
            }
            if (!stripHorizontal) {
                right = (float) previewWidth;
                left = 0.0f;
            }
        }
        // Nothing clamps the edges, so large offsets or sides can put them outside 0..width or
        // 0..height.
        return new RectF(left, top, right, bottom);
    }

    public static RectF getFocusRect(Context context, boolean isFaceFocus, FocusParams focusParams) {
        // Here isFaceFocus becomes the stripHorizontal flag, not the offset choice; the plain
        // offsets are always used. With the second constructor's scale of 0.15 the step is 0.25.
        return computeFocusRect(context, false, focusParams.getWidth(), focusParams.getHeight(), focusParams.getRotation(), true, isFaceFocus, 0.1f + focusParams.getScale());
    }

    public static RectF getLargeFocusRect(Context context, FocusParams focusParams) {
        // Both strip flags are true, so the result is always a full square, 0.05 larger than
        // getFocusRect's step.
        return computeFocusRect(context, false, focusParams.getWidth(), focusParams.getHeight(), focusParams.getRotation(), true, true, 0.15f + focusParams.getScale());
    }

    public static RectF getMeteringRect(Context context, boolean isFaceFocus, FocusParams focusParams) {
        // Passes the same values as getFocusRect, so for the same arguments both return equal
        // rectangles.
        return computeFocusRect(context, false, focusParams.getWidth(), focusParams.getHeight(), focusParams.getRotation(), true, isFaceFocus, focusParams.getScale() + 0.1f);
    }

    public static RectF getTinyFocusRect(Context context, FocusParams focusParams) {
        // A square only 0.03 above the scale, the smallest of these getters.
        return computeFocusRect(context, false, focusParams.getWidth(), focusParams.getHeight(), focusParams.getRotation(), true, true, focusParams.getScale() + 0.03f);
    }

    public static RectF getFaceRect(Context context, int orientation, FocusParams focusParams) {
        boolean stripVertical;
        boolean stripHorizontal;
        // stripVertical is true exactly when one of orientation and rotation is 0 or 180 and the
        // other is not; when both fall in the same group stripHorizontal is true instead. The
        // computeFocusRect swap for rotation then decides which axis spans the whole preview.
        if (orientation != 0 && orientation != 180 ? focusParams.getRotation() == 0 || focusParams.getRotation() == 180 : focusParams.getRotation() != 0 && focusParams.getRotation() != 180) {
            stripVertical = true;
            stripHorizontal = false;
        } else {
            stripVertical = false;
            stripHorizontal = true;
        }
        // The scale is damped before use: 0.15 gives 0.15/1.5+0.1 = 0.2. Passing true selects the
        // "Stick" offsets.
        return computeFocusRect(context, true, focusParams.getWidth(), focusParams.getHeight(), focusParams.getRotation(), stripVertical, stripHorizontal, (focusParams.getScale() / 1.5f) + 0.1f);
    }

    public static RectF getFaceRectMirrored(Context context, int newOrientation, FocusParams focusParams) {
        boolean stripVertical;
        boolean stripHorizontal;
        // Same axis choice, step and offsets as getFaceRect, so both return equal rectangles for
        // equal arguments.
        if (newOrientation != 0 && newOrientation != 180 ? focusParams.getRotation() == 0 || focusParams.getRotation() == 180 : focusParams.getRotation() != 0 && focusParams.getRotation() != 180) {
            stripVertical = true;
            stripHorizontal = false;
        } else {
            stripVertical = false;
            stripHorizontal = true;
        }
        return computeFocusRect(context, true, focusParams.getWidth(), focusParams.getHeight(), focusParams.getRotation(), stripVertical, stripHorizontal, (focusParams.getScale() / 1.5f) + 0.1f);
    }

    /**
     * Converts a pixel distance into a step count, where stepSize is a fraction of length, and
     * never returns fewer than minSteps. Example: length 1080 and stepSize 0.1 give 108 px per
     * step; a distance of 300 rounds 2.78 to 3, while 20 rounds to 0 and yields minSteps. A
     * stepSize of zero or less returns 1, and a non-positive length leaves steps at 1.
     */
    private static int computeStep(int length, float distance, float stepSize, int minSteps) {
        int steps = 1;
        if (stepSize > 0.0f) {
            stepSize *= (float) length;
            if (stepSize > 0.0f) {
                steps = Math.round(distance / stepSize);
            }
            if (steps >= minSteps) {
                minSteps = steps;
            }
        } else {
            minSteps = 1;
        }
        return minSteps;
    }

    /**
     * Returns {mainSteps, crossSteps}: the main axis is Y for rotations other than 0 and 180 and X
     * otherwise, with the cross axis the other one. Each count is 0 when the focus center already
     * lies inside the test rectangle along that axis. The cross axis only gets steps when
     * earlyMoveHorizontal is true. The passed preview sizes, not those in focusParams, set the
     * pixels per step.
     */
    public static int[] computeFocusSteps(boolean earlyMoveHorizontal, int previewWidth, int previewHeight, float stepSize, FocusParams focusParams, RectF focusRect, RectF testRect) {
        int rotation = focusParams.getRotation();
        int mainSteps;
        int crossSteps;
        if (rotation != 0 && rotation != 180) {
            // The X probe is the test rectangle's own center, so only the focus center's Y
            // decides; RectF.contains excludes the right and bottom edges and is false for an
            // empty rectangle.
            mainSteps = testRect.contains(testRect.centerX(), focusRect.centerY()) ? 0 : CameraRects.computeStep(previewHeight, Math.abs(focusRect.centerY() - testRect.centerY()), stepSize, 1);
            if (!testRect.contains(focusRect.centerX(), testRect.centerY())) {
                float distance = Math.abs(focusRect.centerX() - testRect.centerX());
                // Without earlyMoveHorizontal a horizontal gap gives no steps, even when the focus
                // center lies outside the test rectangle.
                if (earlyMoveHorizontal) {
                    crossSteps = CameraRects.computeStep(previewWidth, distance, stepSize, 1);
                } else {
                    crossSteps = 0;
                }
            } else {
                crossSteps = 0;
            }
        } else {
            // Mirror of the branch above: X is the main axis here and the Y gap is the cross axis.
            if (testRect.contains(focusRect.centerX(), testRect.centerY())) {
                mainSteps = 0;
            } else {
                mainSteps = CameraRects.computeStep(previewWidth, Math.abs(focusRect.centerX() - testRect.centerX()), stepSize, 1);
            }
            if (!testRect.contains(testRect.centerX(), focusRect.centerY())) {
                float distance = Math.abs(focusRect.centerY() - testRect.centerY());
                crossSteps = earlyMoveHorizontal ? CameraRects.computeStep(previewHeight, distance, stepSize, 1) : 0;
            } else {
                crossSteps = 0;
            }
        }
        return new int[]{mainSteps, crossSteps};
    }

    /**
     * Spans two faces: the X edges come from whichever face has the smaller center X and the Y
     * edges from whichever has the smaller center Y. Halves are integer divisions, so a width of
     * 101 adds 50 each side.
     */
    public static RectF getFacePairRect(Camera.Face faceA, Camera.Face faceB, int orientation, Matrix matrix) {
        float left, top, right, bottom;
        RectF rectF = new RectF();
        if (faceA.rect.centerX() < faceB.rect.centerX()) {
            if (orientation == 0) {
                left = (float) (faceA.rect.centerX() - faceA.rect.width() / 2);
                right = (float) (faceB.rect.centerX() + faceB.rect.width() / 2);
            } else {
                // A nonzero orientation negates X around zero, so left becomes the negated left
                // edge and ends up greater than right.
                left = (float) (-faceA.rect.centerX() + faceA.rect.width() / 2);
                right = (float) (-faceB.rect.centerX() - faceB.rect.width() / 2);
            }
        } else if (orientation == 0) {
            left = (float) (faceB.rect.centerX() - faceB.rect.width() / 2);
            right = (float) (faceA.rect.centerX() + faceA.rect.width() / 2);
        } else {
            left = (float) (-faceB.rect.centerX() + faceB.rect.width() / 2);
            right = (float) (-faceA.rect.centerX() - faceA.rect.width() / 2);
        }
        if (faceA.rect.centerY() < faceB.rect.centerY()) {
            top = (float) (faceA.rect.centerY() - faceA.rect.height() / 2);
            bottom = (float) (faceB.rect.centerY() + faceB.rect.height() / 2);
        } else {
            top = (float) (faceB.rect.centerY() - faceB.rect.height() / 2);
            bottom = (float) (faceA.rect.centerY() + faceA.rect.height() / 2);
        }
        rectF.set(left, top, right, bottom);
        // mapRect replaces the rectangle with the bounds of its mapped corners, so the mirrored,
        // reversed edges come out ordered.
        matrix.mapRect(rectF);
        return rectF;
    }

    /**
     * Same pairing as getFacePairRect but on plain Rects using their own edges.
     */
    public static RectF getRectPairRect(Rect rectA, Rect rectB, int orientation, int previewWidth, Matrix matrix) {
        float left, top, right, bottom;
        RectF rectF = new RectF();
        if (rectA.centerX() < rectB.centerX()) {
            if (orientation == 0) {
                left = (float) rectA.left;
                right = (float) rectB.right;
            } else {
                // Mirroring here reflects across previewWidth instead of zero: left 100 on a 1000
                // preview becomes 900.
                left = (float) (previewWidth - rectA.left);
                right = (float) (previewWidth - rectB.right);
            }
        } else if (orientation == 0) {
            left = (float) rectB.left;
            right = (float) rectA.right;
        } else {
            left = (float) (previewWidth - rectB.left);
            right = (float) (previewWidth - rectA.right);
        }
        if (rectA.centerY() < rectB.centerY()) {
            top = (float) rectA.top;
            bottom = (float) rectB.bottom;
        } else {
            top = (float) rectB.top;
            bottom = (float) rectA.bottom;
        }
        rectF.set(left, top, right, bottom);
        matrix.mapRect(rectF);
        return rectF;
    }

    /**
     * Maps one face box; a nonzero orientation negates its X edges around zero while Y is kept.
     */
    public static RectF getMappedFaceRect(Camera.Face face, int orientation, Matrix matrix) {
        float left, right, top, bottom;
        RectF rectF = new RectF();
        if (orientation == 0) {
            left = (float) (face.rect.centerX() - face.rect.width() / 2);
            right = (float) (face.rect.centerX() + face.rect.width() / 2);
            top = (float) (face.rect.centerY() - face.rect.height() / 2);
            bottom = (float) (face.rect.centerY() + face.rect.height() / 2);
        } else {
            left = (float) (-face.rect.centerX() - face.rect.width() / 2);
            right = (float) (-face.rect.centerX() + face.rect.width() / 2);
            top = (float) (face.rect.centerY() - face.rect.height() / 2);
            bottom = (float) (face.rect.centerY() + face.rect.height() / 2);
        }
        rectF.set(left, top, right, bottom);
        matrix.mapRect(rectF);
        return rectF;
    }

    /**
     * Bounding box of every face in view space; a null or empty list returns an unmapped RectF of
     * all zeros.
     */
    public static RectF getFacesBoundingRect(ArrayList<Camera.Face> faces, int orientation, Matrix matrix) {
        float left, right, top, bottom;
        RectF rectF = new RectF();
        if (faces == null || faces.isEmpty()) {
            return rectF;
        }
        // A single face takes the same edges as getMappedFaceRect.
        if (faces == null || faces.size() <= 1) {
            Camera.Face face = faces.get(0);
            if (orientation == 0) {
                left = (float) (face.rect.centerX() - face.rect.width() / 2);
                right = (float) (face.rect.centerX() + face.rect.width() / 2);
                top = (float) (face.rect.centerY() - face.rect.height() / 2);
                bottom = (float) (face.rect.centerY() + face.rect.height() / 2);
            } else {
                left = (float) (-face.rect.centerX() - face.rect.width() / 2);
                right = (float) (-face.rect.centerX() + face.rect.width() / 2);
                top = (float) (face.rect.centerY() - face.rect.height() / 2);
                bottom = (float) (face.rect.centerY() + face.rect.height() / 2);
            }
        } else {
            float fRight = -5000.0f;
            float fBottom = -5000.0f;
            // Left and top start at 5000, and right and bottom at -5000. Any face edge below 5000 or
            // above -5000 replaces them.
            float fLeft = 5000.0f;
            float fTop = 5000.0f;
            // Each face is mirrored before comparing when orientation is nonzero. Example for
            // orientation 0: faces (-200,-100,0,100) and (100,-50,300,150) give left -200, top
            // -100, right 300, bottom 150.
            for (int i = 0; i < faces.size(); i++) {
                Camera.Face face = faces.get(i);
                if (orientation == 0) {
                    if (fLeft > ((float) (face.rect.centerX() - face.rect.width() / 2))) {
                        fLeft = (float) (face.rect.centerX() - face.rect.width() / 2);
                    }
                    if (fRight < ((float) (face.rect.centerX() + face.rect.width() / 2))) {
                        fRight = (float) (face.rect.centerX() + face.rect.width() / 2);
                    }
                } else {
                    if (fLeft > ((float) (-face.rect.centerX() - face.rect.width() / 2))) {
                        fLeft = (float) (-face.rect.centerX() - face.rect.width() / 2);
                    }
                    if (fRight < ((float) (-face.rect.centerX() + face.rect.width() / 2))) {
                        fRight = (float) (-face.rect.centerX() + face.rect.width() / 2);
                    }
                }
                if (fTop > ((float) (face.rect.centerY() - face.rect.height() / 2))) {
                    fTop = (float) (face.rect.centerY() - face.rect.height() / 2);
                }
                if (fBottom < ((float) (face.rect.centerY() + face.rect.height() / 2))) {
                    fBottom = (float) (face.rect.centerY() + face.rect.height() / 2);
                }
            }
            float boundRight = fRight;
            bottom = fBottom;
            top = fTop;
            left = fLeft;
            right = boundRight;
        }
        rectF.set(left, top, right, bottom);
        matrix.mapRect(rectF);
        return rectF;
    }

    /**
     * Bounding box of all rectangles, mirrored across previewWidth when orientation is nonzero; a
     * null or empty list returns an unmapped all-zero RectF.
     */
    public static RectF getRectsBoundingRect(ArrayList<Rect> rects, int orientation, int previewWidth, Matrix matrix) {
        float left, right, top, bottom;
        RectF rectF = new RectF();
        if (rects == null || rects.isEmpty()) {
            return rectF;
        }
        // A single rectangle is taken edge for edge, mirrored the same way as getRectPairRect.
        if (rects == null || rects.size() <= 1) {
            Rect rect = rects.get(0);
            if (orientation == 0) {
                left = (float) rect.left;
                right = (float) rect.right;
                top = (float) rect.top;
                bottom = (float) rect.bottom;
            } else {
                left = (float) (previewWidth - rect.left);
                right = (float) (previewWidth - rect.right);
                top = (float) rect.top;
                bottom = (float) rect.bottom;
            }
        } else {
            // Right and bottom start at 0, so with several rectangles the result's right and
            // bottom are never below 0.
            float fRight = 0.0f;
            float fBottom = 0.0f;
            float fLeft = 5000.0f;
            float fTop = 5000.0f;
            for (int i = 0; i < rects.size(); i++) {
                Rect rect = rects.get(i);
                if (fLeft > ((float) rect.left)) {
                    fLeft = (float) rect.left;
                }
                if (fRight < ((float) rect.right)) {
                    fRight = (float) rect.right;
                }
                if (fTop > ((float) rect.top)) {
                    fTop = (float) rect.top;
                }
                if (fBottom < ((float) rect.bottom)) {
                    fBottom = (float) rect.bottom;
                }
            }
            // Mirroring happens after the union: on a 1000 preview a union spanning 100..400
            // becomes left 900, right 600, which mapRect then orders.
            if (orientation != 0) {
                fLeft = ((float) previewWidth) - fLeft;
                fRight = ((float) previewWidth) - fRight;
            }
            float boundRight = fRight;
            bottom = fBottom;
            top = fTop;
            left = fLeft;
            right = boundRight;
        }
        rectF.set(left, top, right, bottom);
        matrix.mapRect(rectF);
        return rectF;
    }

    /**
     * Copies the rectangle, reflecting X across width when mirror is true, and returns it mapped
     * by matrix.
     */
    public static RectF mapRectHorizontal(Rect rect, boolean mirror, int width, Matrix matrix) {
        RectF rectF = new RectF();
        float left, right, top, bottom;
        if (mirror) {
            left = (float) (width - rect.left);
            right = (float) (width - rect.right);
            top = (float) rect.top;
            bottom = (float) rect.bottom;
        } else {
            left = (float) rect.left;
            right = (float) rect.right;
            top = (float) rect.top;
            bottom = (float) rect.bottom;
        }
        rectF.set(left, top, right, bottom);
        matrix.mapRect(rectF);
        return rectF;
    }

    /**
     * Only an orientation of exactly 1 mirrors across width; every other value copies the edges
     * unchanged.
     */
    public static RectF mapRectForRotation(Rect rect, int orientation, int width, Matrix matrix) {
        RectF rectF = new RectF();
        float left, right, top, bottom;
        if (orientation == 1) {
            left = (float) (width - rect.left);
            right = (float) (width - rect.right);
            top = (float) rect.top;
            bottom = (float) rect.bottom;
        } else {
            left = (float) rect.left;
            right = (float) rect.right;
            top = (float) rect.top;
            bottom = (float) rect.bottom;
        }
        rectF.set(left, top, right, bottom);
        matrix.mapRect(rectF);
        return rectF;
    }
}
