/*
 * Long-pressing a book switches the list into selection mode 2 with that book selected and hands
 * the book to bookCallback; returning true consumes the press so no item click follows.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.galnovio.wonderfie.book.object.MyBook;

class BookListItemLongClickListener implements AdapterView.OnItemLongClickListener {

    final BookListFragment fragment;

    BookListItemLongClickListener(final BookListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Object data = fragment.adapter.getItem(position);
        // A null item is still consumed, so it starts no selection and fires no click.
        if (data == null) {
            return true;
        }
        final Message msg = new Message();
        // arg1 carries the fragment's tagSeq and obj the book; the message is passed as the second
        // argument of handle.
        msg.arg1 = fragment.tagSeq;
        MyBook book = (MyBook) data;
        fragment.adapter.selectBookById(book);
        fragment.adapter.setMode(2);
        fragment.adapter.notifyDataSetChanged();
        msg.obj = book;
        if (fragment.bookCallback != null) {
            fragment.bookCallback.handle(null, msg);
        }
        return true;
    }
}
