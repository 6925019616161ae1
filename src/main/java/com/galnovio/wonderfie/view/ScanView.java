/*
 * Draws a translucent dark overlay with a scan image that steps down the view and wraps back to
 * the top, advancing one step per onDraw. The image and its geometry are set up lazily on the
 * first draw, when the view's size is known, and that draw also starts a repeating one-second
 * ValueAnimator whose listener is given this view. stopScan cancels the animator and keeps it from
 * being created again.
 */
package com.galnovio.wonderfie.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.galnovio.wonderfiegraph.R;

public class ScanView extends View {
    private int scanImageHeight;
    private int bottomOffset = 0;

    /**
     * Read only on the first draw, so it must be set before the view is first drawn.
     */
    public void setBottomOffset(int bottomOffset) {
        this.bottomOffset = bottomOffset;
    }
    private Drawable scanImage;
    private Rect scanRect;
    /**
     * Pixels the image moves per draw.
     */
    private int scanStep;
    private int bottomLimit;

    public ScanView(Context context) {
        super(context);
    }

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    private boolean stopped = false;
    public void stopScan(){
        // Blocks onDraw from creating a new animator.
        stopped = true;
        if(animator != null){
            animator.cancel();
            animator = null;
        }
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Geometry is fixed on the first draw; later size changes are not picked up.
        if(scanImage == null){
            scanImage = getResources().getDrawable(R.drawable.graph_scan_net);
            int imagePanelWidth = this.getWidth();
            bottomLimit = this.getHeight() - bottomOffset;
            // Keeps the image's aspect ratio at full width: a 1080 px view and a 400 by 200 image
            // give 540.
            scanImageHeight = imagePanelWidth * scanImage.getIntrinsicHeight() /
                    scanImage.getIntrinsicWidth();
            scanStep = 11;
            scanRect = new Rect();
            scanRect.left = 0;
            scanRect.right = imagePanelWidth;
            scanRect.bottom = 10;// 底边坐标
            scanRect.top = 10 - scanImageHeight;//顶边标到底边的距离差为常值
        }else{
            // Each draw moves the image 11 px; once its bottom passes bottomLimit it restarts at
            // 10, so the image slides in again from above.
            scanRect.bottom += scanStep;
            if (scanRect.bottom > bottomLimit) {// 移动到设定的底边后重设底边坐标
                scanRect.bottom = 10;
            }
            scanRect.top = scanRect.bottom - scanImageHeight;//设置顶边坐标
        }
        canvas.drawColor(Color.parseColor("#88000000"));
        scanImage.setBounds(scanRect);
        scanImage.draw(canvas);
        // The animator is created only once, on the first draw, and not after stopScan.
        if (animator == null && !stopped) {
            animator = ValueAnimator.ofInt(0, 100);
            animator.setDuration(1000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ScanAnimatorListener(this));
            animator.start();
        }

    }
    private ValueAnimator animator;

}
