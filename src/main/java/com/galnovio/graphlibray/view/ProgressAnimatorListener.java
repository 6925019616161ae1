/*
 * Turns each ValueAnimator frame into CircleProgressBar progress; the animator must produce
 * Integer values, since the value is cast.
 */
package com.galnovio.graphlibray.view;

import android.animation.ValueAnimator;

class ProgressAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    final CircleProgressBar progressBar;

    ProgressAnimatorListener(CircleProgressBar circleProgressBar) {
        progressBar = circleProgressBar;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        progressBar.setProgress(((Integer) animation.getAnimatedValue()).intValue());
    }
}
