/*
 * Wraps BookListFragment.refresh() in a Runnable so the list reload can run wherever a Runnable is
 * accepted.
 */
package com.galnovio.wonderfie.book.gui;

class RefreshListRunnable implements Runnable {

    final BookListFragment fragment;

    RefreshListRunnable(final BookListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.refresh();
    }
}
