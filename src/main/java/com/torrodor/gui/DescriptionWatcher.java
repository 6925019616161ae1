package com.torrodor.gui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps the Facebook live description on one line: a typed or pasted newline is taken out, as the
 * custom live screen does for its address.
 */
class DescriptionWatcher implements TextWatcher {

    final BroadcastLiveActivity activity;
    final EditText text;

    DescriptionWatcher(BroadcastLiveActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (editable != null && editable.toString().contains("\n")) {
            text.setText(editable.toString().replaceAll("\n", "").trim());
        }
    }
}
