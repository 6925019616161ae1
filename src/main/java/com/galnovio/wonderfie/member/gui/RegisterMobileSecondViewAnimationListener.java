/*
 * Animation listener that removes fragment.mainView from fragment.container once the animation
 * ends. Start and repeat events are ignored.
 */
package com.galnovio.wonderfie.member.gui;

import android.view.animation.Animation;

class RegisterMobileSecondViewAnimationListener implements Animation.AnimationListener {
    final MemberRegisterMobileFragment fragment;

    RegisterMobileSecondViewAnimationListener(MemberRegisterMobileFragment memberRegisterMobileFragment) {
        this.fragment = memberRegisterMobileFragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.container.removeView(fragment.mainView);
    }
}
