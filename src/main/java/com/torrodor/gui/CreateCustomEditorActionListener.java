/*
 * Handles the keyboard action on a text field of the custom live screen. Done or an Enter key
 * event hides the soft keyboard, clears focus and returns true so the action is consumed. Other
 * actions return false and fall through to default handling.
 */
package com.torrodor.gui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class CreateCustomEditorActionListener implements TextView.OnEditorActionListener {

    final CreateCustomLiveActivity activity;

    CreateCustomEditorActionListener(CreateCustomLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // event is null for IME actions, so it is checked before its key code is read.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // Hide soft input
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.clearFocus();
            }
            return true;
        }
        return false;
    }
}
