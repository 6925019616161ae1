/*
 * Animates four border views around the camera preview to match a chosen aspect ratio.
 * applyRatio() gets the margins from RatioCalculator and passes the ratio to the camera view as
 * its picture size mode. It then runs 300 ms animators that set the top and bottom heights to the
 * vertical margin and the left and right widths to the horizontal margin. setViews() and
 * setCameraView() are called first: cameraView is used in every case, while a missing pair of
 * views skips building that pair's animator.
 */
package com.torrodor.camare;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torrodor.camera.CameraView;

public class RatioAnimator {

    private RatioCalculator calculator;
    private View topView;
    private View bottomView;
    private View leftView;
    private View rightView;
    private CameraView cameraView;

    private ValueAnimator widthAnimator;
    private ValueAnimator heightAnimator;

    public RatioAnimator(Context c){
        // The empty ratio makes the calculator start from the full-screen size with zero margins.
        calculator = new RatioCalculator(c, "");
    }

    public void applyRatio(String ratio){
        calculator.setRatio(ratio);
        final int offsetX = calculator.getOffsetX();
        final int offsetY = calculator.getOffsetY();
        cameraView.setPictureSizeMode(ratio);

        if (topView != null && bottomView != null){
            final ViewGroup.LayoutParams topParams = topView.getLayoutParams();
            final ViewGroup.LayoutParams bottomParams = bottomView.getLayoutParams();
            // Starts from the top view's current height and drives top and bottom to the same
            // value, so the two margins stay equal throughout.
            heightAnimator = ValueAnimator.ofInt(topView.getHeight(), offsetY);
            heightAnimator.setDuration(300);
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    topParams.height = (Integer) animator.getAnimatedValue();
                    bottomParams.height = (Integer) animator.getAnimatedValue();
                    topView.setLayoutParams(topParams);
                    bottomView.setLayoutParams(bottomParams);
                }
            });
        }

        if(leftView != null && rightView !=null){
            final ViewGroup.LayoutParams leftParams = leftView.getLayoutParams();
           final ViewGroup.LayoutParams rightParams = rightView!=null ? rightView.getLayoutParams() : null;
            // Same for the sides, starting from the left view's current width.
            widthAnimator = ValueAnimator.ofInt(leftView.getWidth(), offsetX);
            widthAnimator.setDuration(300);
            widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    leftParams.width = (Integer) animator.getAnimatedValue();
                    rightParams.width = (Integer) animator.getAnimatedValue();
                    leftView.setLayoutParams(leftParams);
                    rightView.setLayoutParams(rightParams);
                }
            });
        }
        if(widthAnimator != null){
            widthAnimator.start();
        }
        if(heightAnimator != null ){
            heightAnimator.start();
        }
    }

    public void setViews(View tv, View bv, View lv, View rv){
        this.topView = tv;
        this.bottomView = bv;
        this.leftView = lv;
        this.rightView = rv;
    }

    public void setCameraView(CameraView cv){
        this.cameraView = cv;
    }
}
