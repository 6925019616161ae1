/*
 * Shows a drawable that first fits and centres inside the view, then can be pinch-zoomed between
 * 1x and 3x of that fitted size and dragged when larger than the view. The matrix, mode, touch
 * points and currentScale are shared with ImageTouchListener, which handles dragging, and with the
 * inner ScaleListener, which handles zoom. onMeasure sets up the fitted matrix and the fitted
 * size, and every later change goes through fixTranslation, so the content stays fully inside when
 * it fits and leaves no gap at an edge when it is larger.
 */
package com.torrodor.displayingbitmaps.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

@SuppressLint("ClickableViewAccessibility")
public class TouchImageView extends ImageView {
    /**
     * This is the single transform behind the displayed image; every change is post-applied to it,
     * then pushed with setImageMatrix.
     */
    Matrix matrix;
// We can be in one of these 3 states

    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;

    // Remember some things for zooming
    PointF last = new PointF();
    PointF start = new PointF();
    /**
     * currentScale is clamped to this range, measured against the fitted size, so the image cannot
     * shrink below the fit or grow past three times it.
     */
    float minScale = 1f;
    float maxScale = 3f;
    /**
     * A scratch buffer reused by fixTranslation to read the nine matrix values without allocating.
     */
    float[] m;

    int viewWidth, viewHeight;
    int lastViewHeight;
    static final int CLICK = 3;
    /**
     * The drawable's size at fit scale, in view pixels; scaled content size is this times
     * currentScale.
     */
    protected float origWidth, origHeight;

    ScaleGestureDetector scaleDetector;

    /**
     * The zoom factor relative to the fitted image; 1 means the fitted, unzoomed state.
     */
    float currentScale=1f;

    public TouchImageView(Context context, AttributeSet attr) {
        super(context, attr);
        super.setClickable(true);
        this.scaleDetector=new ScaleGestureDetector(context,new ScaleListener());
        matrix=new Matrix();
        m=new float[9];

        setImageMatrix(matrix);
        // MATRIX scale type is needed for ImageView to draw with the matrix set above.
        setScaleType(ImageView.ScaleType.MATRIX);

        setOnTouchListener(new ImageTouchListener(this));

    }

    /**
     * Reads the current translation and asks getFixTranslation for each axis how far it lies
     * outside the allowed range, then moves back by that amount only when a correction is needed.
     */
    void fixTranslation(){
        matrix.getValues(m);

        float transX=m[Matrix.MTRANS_X];
        float transY=m[Matrix.MTRANS_Y];

        float fixTransX=getFixTranslation(transX,viewWidth,origWidth*currentScale);
        float fixTransY=getFixTranslation(transY,viewHeight,origHeight*currentScale);

        if(fixTransX!=0||fixTransY!=0){
            matrix.postTranslate(fixTransX,fixTransY);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        //
        // Rescales image when the view size changes
        //
        if (lastViewHeight != viewWidth || lastViewHeight != viewHeight) {
            if (viewWidth == 0 || viewHeight == 0)
                return;
            lastViewHeight = viewHeight;

            // The fit is recomputed only when not zoomed; a zoomed image keeps its matrix and is
            // just re-clamped below.
            if (currentScale == 1f) {
                Drawable drawable = getDrawable();
                // With no drawable or a zero intrinsic size, no fit is possible and the divisions
                // below would divide by zero.
                if (drawable == null || drawable.getIntrinsicWidth() == 0
                        || drawable.getIntrinsicHeight() == 0)
                    return;
                int bmWidth = drawable.getIntrinsicWidth();
                int bmHeight = drawable.getIntrinsicHeight();


                float scaleX = (float) viewWidth / (float) bmWidth;
                float scaleY = (float) viewHeight / (float) bmHeight;
                // Example: a 1080x1920 view and a 2000x1000 bitmap give scaleX 0.54 and scaleY
                // 1.92, so scale 0.54 and a 1080x540 image. Y space is (1920-540)/2 = 690, which
                // centres it vertically.
                float scale = Math.min(scaleX, scaleY);
                matrix.setScale(scale, scale);
                float redundantYSpace = (float) viewHeight
                        - (scale * (float) bmHeight);
                float redundantXSpace = (float) viewWidth
                        - (scale * (float) bmWidth);
                redundantYSpace /= (float) 2;
                redundantXSpace /= (float) 2;

                matrix.postTranslate(redundantXSpace, redundantYSpace);

                // This equals the scaled drawable size: 1080 - 0 = 1080 wide and 1920 - 1380 = 540
                // high in the example above.
                origWidth = viewWidth - 2 * redundantXSpace;
                origHeight = viewHeight - 2 * redundantYSpace;
                setImageMatrix(matrix);

            }
            // Clamping also runs for a zoomed image, so a size change cannot leave it stranded off
            // the new bounds.
            fixTranslation();
            setImageMatrix(matrix);
        }
    }

    /**
     * When the content fits, translation must stay within [0, viewSize-contentSize] so the content
     * stays fully visible. When it is larger, translation must stay within [viewSize-contentSize,
     * 0] so no edge shows a gap. The method returns the shift back into range. Example: a 1080
     * view and 2160 content give the range [-1080, 0]; trans 100 returns -100, and trans -1200
     * returns 120.
     */
    float getFixTranslation(float trans,float viewSize,float contentSize){
        float minTrans,maxTrans;
        if(contentSize<=viewSize){
            minTrans=0;
            maxTrans=viewSize-contentSize;
        }else{
            minTrans=viewSize-contentSize;
            maxTrans=0;
        }

        if(trans<minTrans)
            return -trans+minTrans;
        if(trans>maxTrans)
            return -trans+maxTrans;
        return 0;
    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Switching to ZOOM stops ImageTouchListener from dragging for the rest of the pinch.
            mode=ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            float origScale = currentScale;
            // When clamping, the factor is recomputed so the matrix scales by exactly what
            // currentScale changed. Example: at 2.8 a factor of 1.2 would give 3.36, so
            // currentScale becomes 3 and the factor 3/2.8 ≈ 1.071.
            currentScale *= mScaleFactor;
            if (currentScale > maxScale) {
                currentScale = maxScale;
                mScaleFactor = maxScale / origScale;
            } else if (currentScale < minScale) {
                currentScale = minScale;
                mScaleFactor = minScale / origScale;
            }

            // While either dimension still fits in the view, scaling pivots on the view centre so
            // that axis stays centred; otherwise it pivots on the fingers' focus point.
            if (origWidth * currentScale <= viewWidth || origHeight * currentScale <= viewHeight)
                matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
            else
                matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
            fixTranslation();
            return true;
        }
    }
}
