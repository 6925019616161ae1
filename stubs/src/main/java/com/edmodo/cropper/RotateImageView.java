package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the rotate view of the cropper fork that CropActivity calls (no registry serves that
 * fork). It shows a picture and turns it a quarter left or right or mirrors it; getRotatedImage() gives the
 * picture as it now stands. The picture handed in stays its caller's: only the turned copies this
 * view made are recycled here.
 */
public class RotateImageView extends ImageView {
    private Bitmap source;
    private Bitmap result;

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        Bitmap old = result == source ? null : result;
        source = bitmap;
        result = bitmap;
        super.setImageBitmap(bitmap);
        dropCopy(old);
    }

    /** Rotates a quarter to the left. */
    public void rotateLeft() {
        Matrix m = new Matrix();
        m.setRotate(-90);
        apply(m);
    }

    /** Rotates a quarter to the right. */
    public void rotateRight() {
        Matrix m = new Matrix();
        m.setRotate(90);
        apply(m);
    }

    /** Mirrors left to right. */
    public void flipHorizontal() {
        Matrix m = new Matrix();
        m.setScale(-1, 1);
        apply(m);
    }

    /** Mirrors top to bottom. */
    public void flipVertical() {
        Matrix m = new Matrix();
        m.setScale(1, -1);
        apply(m);
    }

    /** The picture with every turn made so far. */
    public Bitmap getRotatedImage() {
        return result;
    }

    private void apply(Matrix m) {
        if (result == null || result.isRecycled()) {
            return;
        }
        Bitmap old = result;
        result = Bitmap.createBitmap(old, 0, 0, old.getWidth(), old.getHeight(), m, true);
        super.setImageBitmap(result);
        dropCopy(old);
    }

    private void dropCopy(Bitmap old) {
        if (old != null && old != source && old != result && !old.isRecycled()) {
            old.recycle();
        }
    }
}
