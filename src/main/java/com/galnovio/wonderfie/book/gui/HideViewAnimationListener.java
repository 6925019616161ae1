/*
 * Sets the given view to GONE when its animation ends, so the view stays visible while animating
 * and then takes no layout space; the fragment argument is not stored.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;
import android.view.animation.Animation;

class HideViewAnimationListener implements Animation.AnimationListener {

    final View view;

    HideViewAnimationListener(final MakerFragment fragment, View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        this.view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
