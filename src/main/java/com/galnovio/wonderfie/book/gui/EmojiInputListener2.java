package com.galnovio.wonderfie.book.gui;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;

import com.torrodor.ui.PermissionUtils;
import com.galnovio.emoji.EmojiPicker;

class EmojiInputListener2 implements EmojiPicker.EmojiActionListener {
    final BookCommentActivity activity;

    EmojiInputListener2(BookCommentActivity paramBookCommentActivity) {
        activity = paramBookCommentActivity;
    }

    public void onDeleteClick(View paramView) {
        // Action 0 is ACTION_DOWN, so the delete button is handled like a keyboard backspace.
        KeyEvent localKeyEvent = new KeyEvent(0, KeyEvent.KEYCODE_DEL);
        activity.commentEdit.onKeyDown(KeyEvent.KEYCODE_DEL, localKeyEvent);
    }

    public void onEmojiClick(View paramView, CharSequence paramCharSequence) {
        int i = activity.commentEdit.getSelectionStart();
        Editable localEditable = this.activity.commentEdit.getEditableText();
        // A negative selection start means there is no cursor position, so the emoji goes at the
        // end.
        if (i < 0) {
            localEditable.append(paramCharSequence);
        } else {
            localEditable.insert(i, paramCharSequence);
        }
        // The selection is read again after the insert so the cursor can be restored after hiding
        // the keyboard.
        i = this.activity.commentEdit.getSelectionStart();
        PermissionUtils.hideKeyboard(this.activity.commentEdit);
        this.activity.commentEdit.setSelection(i);
    }

    public boolean onEmojiLongClick(View paramView, CharSequence paramCharSequence) {
        return false;
    }
}
