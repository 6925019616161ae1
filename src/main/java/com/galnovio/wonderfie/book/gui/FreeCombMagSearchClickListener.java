package com.galnovio.wonderfie.book.gui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galnovio.wonderfie.dialog.CommonDialog;

class FreeCombMagSearchClickListener implements CommonDialog.ButtonClickListener {

    final FreeCombMagListFragment fragment;
    final EditText editText;
    final CheckBox checkBox;

    FreeCombMagSearchClickListener(final FreeCombMagListFragment fragment,
                                   final EditText editText,
                                   final CheckBox checkBox) {
        this.fragment = fragment;
        this.editText = editText;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        // The dialog has already dismissed itself. The album is saved with the typed name and
        // the checkbox state; the name is not checked here.
        fragment.saveAlbum(editText.getText().toString(), checkBox.isChecked());
    }
}
