/*
 * Hides a view once an animation finishes, by setting it to GONE in the end callback; the start
 * and repeat callbacks do nothing.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;
import android.view.animation.Animation;

class AnimationEndHideListener implements Animation.AnimationListener {

    final View view;

    AnimationEndHideListener(final MakerFragment fragment, final View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE also frees the view's layout space, which INVISIBLE would not.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

}
