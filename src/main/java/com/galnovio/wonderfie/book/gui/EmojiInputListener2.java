/*
 * Feeds emoji picker actions into the comment box of BookCommentActivity. Delete is sent as a
 * backspace key press, and a picked emoji goes in at the cursor.
 */
package com.galnovio.wonderfie.book.gui;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;

import com.torrodor.ui.PermissionUtils;
import com.galnovio.emoji.EmojiPicker;

class EmojiInputListener2 implements EmojiPicker.EmojiActionListener {
    final BookCommentActivity activity;

    EmojiInputListener2(BookCommentActivity activity) {
        this.activity = activity;
    }

    public void onDeleteClick(View view) {
        // Action 0 is ACTION_DOWN, so the box handles this as a real delete key press.
        KeyEvent event = new KeyEvent(0, KeyEvent.KEYCODE_DEL);
        activity.commentEdit.onKeyDown(KeyEvent.KEYCODE_DEL, event);
    }

    public void onEmojiClick(View view, CharSequence emoji) {
        int i = activity.commentEdit.getSelectionStart();
        Editable text = this.activity.commentEdit.getEditableText();
        // With no cursor the start is -1, so the emoji is appended to the end of the text.
        if (i < 0) {
            text.append(emoji);
        } else {
            text.insert(i, emoji);
        }
        // The start is read again after the insert, so the cursor lands just after the new emoji.
        i = this.activity.commentEdit.getSelectionStart();
        PermissionUtils.hideKeyboard(this.activity.commentEdit);
        this.activity.commentEdit.setSelection(i);
    }

    public boolean onEmojiLongClick(View view, CharSequence emoji) {
        return false;
    }
}
