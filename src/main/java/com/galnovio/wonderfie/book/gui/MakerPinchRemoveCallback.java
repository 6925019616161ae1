/*
 * Each call undoes at most one step in the maker: while any pinch widgets remain it removes the
 * first one and redraws, and only when none are left does it hide the text editor and run the
 * optional hide callback. Example: with two widgets, two calls remove them and a third hides the
 * editor.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.view.multiview.PinchWidget;

import java.util.List;

class MakerPinchRemoveCallback implements MessagePairCallback {
    final MakerFragment fragment;

    MakerPinchRemoveCallback(MakerFragment makerFragment) {
        this.fragment = makerFragment;
    }

    @Override
    public void handle(Message message, Message message2) {
        List<PinchWidget> widgets = this.fragment.multiTouchView.getWidgets();
        if (widgets != null && widgets.size() != 0) {
            this.fragment.multiTouchView.getWidgets().remove(widgets.get(0));
            this.fragment.multiTouchView.invalidate();
            return;
        }
        this.fragment.hideTextEditor();
        if (this.fragment.onHideCallback != null) {
            this.fragment.onHideCallback.handle(null, null);
        }
    }
}
