/*
 * Handles a tap on a tag row. When editState is 0, the tag is returned as the selection; otherwise
 * the edit dialog opens for that tag.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;
import android.widget.AdapterView;

import com.galnovio.wonderfie.book.object.BookStats;

class BookTagItemClickListener implements AdapterView.OnItemClickListener {
    final BookTagActivity owner;

    BookTagItemClickListener(BookTagActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> adpView, View view, int position, long id) {
        final BookStats item = owner.tags.get(position);
        if (owner.editState == 0) {
            owner.returnSelectedTag(item);
        } else {
            // In edit mode, tags with negative progress are ignored and get no dialog.
            if (item.getProgress() < 0) {
                return;
            }
            BookTagActivity.showTagEditDialog(owner, item);
        }
    }
}
