/*
 * Handles a dialog button by finishing the activity that hosts MakerFragment; the fragment must
 * still be attached when the button is pressed.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;

import com.galnovio.wonderfie.dialog.CommonDialog;

class FinishActivityClickListener implements CommonDialog.ButtonClickListener {
    final MakerFragment fragment;

    FinishActivityClickListener(MakerFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        fragment.getActivity().finish();
    }
}
