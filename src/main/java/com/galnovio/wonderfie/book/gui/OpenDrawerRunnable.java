/*
 * Runnable form of opening the left drawer; it does nothing while drawerLayout is null.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.Gravity;

class OpenDrawerRunnable implements Runnable {
    final FreeCombMagMainActivity owner;

    OpenDrawerRunnable(FreeCombMagMainActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.drawerLayout != null) {
            owner.drawerLayout.openDrawer(Gravity.LEFT);
        }
    }
}
