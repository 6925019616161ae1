/*
 * Click listener for a tag-deletion dialog button. It keeps the tag, its list position and a check
 * box, and on click passes the box's checked state at that moment to BookTagActivity.deleteTag.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;
import android.widget.CheckBox;

import com.galnovio.wonderfie.book.object.BookStats;
import com.galnovio.wonderfie.dialog.CommonDialog;

class BookTagCheckClickListener implements CommonDialog.ButtonClickListener {
    final BookTagActivity owner;
    final BookStats item;
    final int position;
    final CheckBox checkBox;

    BookTagCheckClickListener(BookTagActivity owner, BookStats item, int position, CheckBox chk) {
        this.owner = owner;
        this.item = item;
        this.position = position;
        this.checkBox = chk;
    }

    @Override
    public void onClick(View view) {
        BookTagActivity.deleteTag(owner, item, position, checkBox.isChecked());
    }
}
