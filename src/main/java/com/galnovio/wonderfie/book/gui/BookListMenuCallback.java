/*
 * Edit-mode action bar for the book list screen. It adds one "select all" button with id 100.
 * Tapping it selects every book and updates the selected count and action buttons. Cancelling
 * leaves the list's edit mode.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.MenuEntry;
import com.galnovio.wonderfiebook.R;

class BookListMenuCallback extends BaseFragment.EditActionBar {
    final BookListMainFragment owner;

    BookListMenuCallback(BookListMainFragment owner) {
        // owner.super() is required because EditActionBar is an inner class of BaseFragment, so
        // each instance must be bound to an enclosing fragment.
        owner.super();
        this.owner = owner;
    }

    @Override
    public void onEditCancel() {
        if (owner.bookListFragment != null) {
            owner.bookListFragment.exitEditMode();
        }
    }

    @Override
    public void onEditButtonClick(int buttonId) {
        if (buttonId == 100) {
            // 选择全部
            owner.showToastRes(R.string.ga_select_all);
            // Selection comes first, so the count and button updates that follow see every book
            // selected.
            owner.bookListFragment.selectAll();
            BookListMainFragment.updateSelectedCount(owner);
            BookListMainFragment.updateActionButtons(owner);
        }
    }

    @Override
    public void initEditButtons() {
        // Runs from EditActionBar's constructor, before owner is assigned.
        addEditButton(new MenuEntry(100, WFApp.getInstance().getString(R.string.wf_basic_select_all), 0));
    }
}
