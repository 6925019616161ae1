/*
 * Keeps the URL field of the custom live screen on one line. After each edit, if the text holds
 * any newline, all newlines are removed, the rest is trimmed and written back to the activity's
 * urlEditText.
 */
package com.torrodor.gui;

import android.text.Editable;
import android.text.TextWatcher;

class CreateCustomTextWatcher implements TextWatcher {

    final CreateCustomLiveActivity activity;

    CreateCustomTextWatcher(CreateCustomLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //Do Nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //Do Nothing
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (editable != null) {
            String content = editable.toString();
            boolean hasNewLine = false;
            if (content.contains("\n")) {
                content = content.replaceAll("\n", "");
                hasNewLine = true;
            }

            // Text is written back only when a newline was found, so "a b\n" becomes "a b". If
            // this watcher is attached to urlEditText, the setText call runs it again, and it
            // stops there because the new text has no newline.
            if (hasNewLine) {
                String value = content.trim();
                this.activity.urlEditText.setText(value);
            }
        }
    }
}
