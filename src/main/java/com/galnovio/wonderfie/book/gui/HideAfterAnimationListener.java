/*
 * Sets the given view to GONE once its animation ends, so a view animated out stays hidden and
 * takes no layout space. Start and repeat are ignored.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;
import android.view.animation.Animation;

class HideAfterAnimationListener implements Animation.AnimationListener {
    final BookActivity owner;
    final View view;

    HideAfterAnimationListener(BookActivity owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
