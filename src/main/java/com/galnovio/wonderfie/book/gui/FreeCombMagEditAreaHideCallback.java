/*
 * Runs when the edit area of the free combination editor is hidden. It makes the template panel
 * visible again and slides it in from the bottom.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.log2.Log;

class FreeCombMagEditAreaHideCallback implements MessagePairCallback {

    final FreeCombMagEditFragment fragment;

    FreeCombMagEditAreaHideCallback(final FreeCombMagEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handle(Message msg0, Message msg1) {
        FreeCombMagEditFragment me = fragment;
        Log.logDebug(FreeCombMagEditFragment.class, "doWhenHideEditArea");
        View layoutPanel = me.getView().findViewById(R.id.ll_temp);
        // Visibility is set before the animation starts; an animation on a GONE view would not be
        // seen.
        layoutPanel.setVisibility(View.VISIBLE);
        Animation showPanelAnim = AnimationUtils.loadAnimation(me.getActivity(), R.anim.slide_bottom_in);
        // The 300 ms set here overrides the duration in the animation resource.
        showPanelAnim.setDuration(300);
        layoutPanel.startAnimation(showPanelAnim);
    }

}
