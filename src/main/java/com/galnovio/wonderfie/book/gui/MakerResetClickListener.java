/*
 * On click clears both the article and text selections and hides both editors before running the
 * optional hide callback, so that callback runs only after both editors are closed.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;

class MakerResetClickListener implements View.OnClickListener {
    final MakerFragment fragment;

    MakerResetClickListener(MakerFragment makerFragment) {
        this.fragment = makerFragment;
    }

    @Override
    public void onClick(View view) {
        this.fragment.clearArticleSelection();
        this.fragment.clearTextSelection();
        this.fragment.hideTextEditor();
        this.fragment.hideArticleEditor();
        if (this.fragment.onHideCallback != null) {
            this.fragment.onHideCallback.handle(null, null);
        }
    }
}
