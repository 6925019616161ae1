/*
 * Animates the left drawer and keeps the drawer's list fragment in step with the edit fragment.
 * While the drawer tagged "LEFT" slides, it grows from 70% to full size and fades in. The main
 * content, child 0 of drawerLayout, shifts right and shrinks toward 80%, pivoting on its left edge
 * at mid-height. Opening hands state from the edit fragment to the list fragment; closing hands it
 * back. Drawers with other tags are ignored.
 */
package com.galnovio.wonderfie.book.gui;

import com.nineoldandroids.view.animation.AnimatorProxy;
import android.os.Bundle;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

class FreeCombMagDrawerListener implements DrawerLayout.DrawerListener {
    final FreeCombMagMainActivity owner;

    FreeCombMagDrawerListener(FreeCombMagMainActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        View mainContent = owner.drawerLayout.getChildAt(0);
        // sf is the closed fraction: 1 when closed, 0 when fully open. At slideOffset 0.5, sf is
        // 0.5 and scaleFactor is 0.9, so the content shows at 90% size.
        float sf = 1.0f - slideOffset;
        float scaleFactor = .8f + .2f * sf;
        // Every drawer view needs a tag, since equals is called on it.
        if (drawerView.getTag().equals("LEFT")) {
            // Views go through the animation proxy when it is required
            float scale = 1.0f - .3f * sf;  // 1.0f -> .7f
            if (AnimatorProxy.NEEDS_PROXY) {
                AnimatorProxy.wrap(drawerView).setScaleX(scale);
            } else {
                drawerView.setScaleX(scale);
            }
            if (AnimatorProxy.NEEDS_PROXY) {
                AnimatorProxy.wrap(drawerView).setScaleY(scale);
            } else {
                drawerView.setScaleY(scale);
            }
            // Alpha runs from 0.6 when closed to 1.0 when open; at slideOffset 0.25 it is 0.6 +
            // 0.4 × 0.25 = 0.7.
            float alpha = .6f + .4f * (1.0f - sf);
            if (AnimatorProxy.NEEDS_PROXY) {
                AnimatorProxy.wrap(drawerView).setAlpha(alpha);
            } else {
                drawerView.setAlpha(alpha);
            }
            // 1 - sf equals slideOffset, so the content moves by the opened part of the drawer's
            // width; a 300 px drawer half open gives 150 px.
            float x = drawerView.getMeasuredWidth() * (1.0f - sf);
            if (AnimatorProxy.NEEDS_PROXY) {
                AnimatorProxy.wrap(mainContent)
                        .setTranslationX(x);
            } else {
                mainContent.setTranslationX(x);
            }
            if (AnimatorProxy.NEEDS_PROXY) {
                AnimatorProxy.wrap(mainContent).setPivotX(0);
            } else {
                mainContent.setPivotX(0);
            }
            if (AnimatorProxy.NEEDS_PROXY) {
                AnimatorProxy.wrap(mainContent)
                        .setPivotY(mainContent.getMeasuredHeight() / 2);
            } else {
                mainContent.setPivotY(mainContent.getMeasuredHeight() / 2);
            }
            mainContent.invalidate();
            if (AnimatorProxy.NEEDS_PROXY) {
                AnimatorProxy.wrap(mainContent).setScaleX(scaleFactor);
            } else {
                mainContent.setScaleX(scaleFactor);
            }
            if (AnimatorProxy.NEEDS_PROXY) {
                AnimatorProxy.wrap(mainContent).setScaleY(scaleFactor);
            } else {
                mainContent.setScaleY(scaleFactor);
            }
        }
    }

    @Override
    public void onDrawerClosed(View v) {
        if (v.getTag().equals("LEFT")) {
            // Until both fragments exist, closing the drawer does nothing here.
            if (owner.editFragment != null && owner.listFragment != null) {
                // Only a busy list fragment returns its saved state to the edit fragment. Editing
                // is cancelled on every close either way.
                if (owner.listFragment.isBusy()) {
                    owner.listFragment.clearBusy();
                    Bundle bundle = owner.listFragment.getSavedState();
                    owner.editFragment.onDetailRestored(bundle);
                }

                owner.listFragment.cancelEdit();
            }
        }
    }

    @Override
    public void onDrawerOpened(View v) {
        if (v.getTag().equals("LEFT")) {
            if (owner.editFragment != null && owner.listFragment != null) {
                // State moves to the list fragment only while the edit fragment reports it is
                // navigating. The flag is reset first.
                if (owner.editFragment.isNavigating()) {
                    owner.editFragment.resetNavigating();
                    owner.listFragment.restoreState(owner.editFragment.buildResultBundle());
                }
            }
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
