/*
 * Hides the template layout of FreeCombMagEditFragment when its animation ends, and clears the
 * template list's adapter if that list exists.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;
import android.view.animation.Animation;

class FadeOutAnimationListener implements Animation.AnimationListener {
    final FreeCombMagEditFragment fragment;

    FadeOutAnimationListener(FreeCombMagEditFragment fragment) {
        this.fragment = fragment;
    }

    public void onAnimationEnd(Animation animation) {
        fragment.tempLayout.setVisibility(View.GONE);
        // The list may never have been created, so its adapter is cleared only when it is present.
        if (fragment.tempListView != null) {
            fragment.tempListView.setAdapter(null);
        }
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
