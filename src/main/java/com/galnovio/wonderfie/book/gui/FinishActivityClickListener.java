package com.galnovio.wonderfie.book.gui;

import android.view.View;

import com.galnovio.wonderfie.dialog.CommonDialog;

class FinishActivityClickListener implements CommonDialog.ButtonClickListener {
    final MakerFragment fragment;

    FinishActivityClickListener(MakerFragment paramMakerFragment) {
        fragment = paramMakerFragment;
    }

    public void onClick(View paramView) {
        // Closes the whole hosting activity and assumes the fragment is still attached, since
        // getActivity() is null otherwise.
        fragment.getActivity().finish();
    }
}
