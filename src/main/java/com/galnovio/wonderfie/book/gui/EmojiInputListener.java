/*
 * Connects the emoji picker to the comment input. A tapped emoji is inserted at the cursor, and
 * the delete key is sent to the input as a KEYCODE_DEL key press. Long clicks return false.
 */
package com.galnovio.wonderfie.book.gui;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;

import com.torrodor.ui.PermissionUtils;
import com.galnovio.emoji.EmojiPicker;

class EmojiInputListener implements EmojiPicker.EmojiActionListener {
    final BookBottomFragment owner;

    EmojiInputListener(BookBottomFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onEmojiClick(View view, CharSequence emoji) {
        int selectionStart = owner.commentInput.getSelectionStart();
        Editable inputEdit = owner.commentInput.getEditableText();
        // getSelectionStart gives -1 when the field has no cursor, and in that case the emoji goes
        // at the end.
        if (selectionStart < 0) {
            inputEdit.append(emoji);
        } else {
            inputEdit.insert(selectionStart, emoji);
        }
        // The cursor after the insert is saved and set again after refreshText, so it stays just
        // past the emoji.
        int newSelection = owner.commentInput.getSelectionStart();
        PermissionUtils.refreshText(owner.commentInput);
        owner.commentInput.setSelection(newSelection);
    }

    @Override
    public boolean onEmojiLongClick(View view, CharSequence emoji) {
        return false;
    }

    @Override
    public void onDeleteClick(View view) {
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        owner.commentInput.onKeyDown(KeyEvent.KEYCODE_DEL, keyEvent);
    }
}
