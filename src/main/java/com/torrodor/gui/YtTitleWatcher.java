package com.torrodor.gui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the YouTube broadcast title on one line: a typed or pasted newline is taken out, as the
 * custom live screen does for its address.
 */
class YtTitleWatcher implements TextWatcher {

    final CreateYtLiveActivity activity;

    YtTitleWatcher(CreateYtLiveActivity activity) {
        this.activity = activity;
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
            activity.titleInput.setText(editable.toString().replaceAll("\n", "").trim());
        }
    }
}
