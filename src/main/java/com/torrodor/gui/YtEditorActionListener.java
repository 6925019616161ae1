/*
 * Handles the keyboard's done action or an Enter key on the title field by hiding the soft
 * keyboard and clearing focus, and consumes that event.
 */
package com.torrodor.gui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class YtEditorActionListener implements TextView.OnEditorActionListener {
    final CreateYtLiveActivity activity;

    YtEditorActionListener(CreateYtLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // event is null for editor actions that carry no key event, so it is checked before the
        // key code is read.
        if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                textView.clearFocus();
            }
            // Returns true even when no input manager is available, so the action counts as
            // handled either way.
            return true;
        }
        return false;
    }
}
