/*
 * Opens BookTagActivity's tag edit dialog with a null tag whenever the attached view is clicked.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;

class BookTagClickListener implements View.OnClickListener {
    final BookTagActivity owner;

    BookTagClickListener(BookTagActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        BookTagActivity.showTagEditDialog(owner, null);
    }
}
