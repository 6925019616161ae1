/*
 * Animation listener that removes fragment.slideView from fragment.container once the animation
 * ends. That detaches it, so RegisterMobileSendCodeCallback's getParent check lets a later send
 * slide it in again. Start and repeat are ignored.
 */
package com.galnovio.wonderfie.member.gui;

import android.view.animation.Animation;

class RegisterMobileFirstViewAnimationListener implements Animation.AnimationListener {
    final MemberRegisterMobileFragment fragment;

    RegisterMobileFirstViewAnimationListener(MemberRegisterMobileFragment memberRegisterMobileFragment) {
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
        fragment.container.removeView(fragment.slideView);
    }
}
