/*
 * Sets the given view to GONE when its animation ends, so the view stays visible while the
 * animation plays and then stops taking layout space; start and repeat events need no action.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;
import android.view.animation.Animation;

class BookExploreHideAnimationListener implements Animation.AnimationListener {
    final BookExploreDetailActivity activity;
    final View view;

    BookExploreHideAnimationListener(BookExploreDetailActivity bookExploreDetailActivity, View view) {
        this.activity = bookExploreDetailActivity;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        this.view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
