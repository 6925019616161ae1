/*
 * Redraws a ScanView on every ValueAnimator update, so each animation frame triggers a fresh
 * onDraw of that view.
 */
package com.galnovio.wonderfie.view;

import android.animation.ValueAnimator;

class ScanAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    final ScanView view;

    ScanAnimatorListener(ScanView scanView) {
        this.view = scanView;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(ValueAnimator animation) {
        this.view.invalidate();
    }
}
