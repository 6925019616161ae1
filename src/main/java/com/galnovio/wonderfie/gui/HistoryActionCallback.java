/*
 * Edit-mode action bar for the photo-cut history grid, offering select-all (id 100) and delete (id
 * 101) buttons. Its clicks and its cancel go back to the owning fragment: select-all marks every
 * item and refreshes the count title, delete opens the confirmation dialog, and cancel leaves
 * selection mode.
 */
package com.galnovio.wonderfie.gui;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;

class HistoryActionCallback extends BaseFragment.EditActionBar {

    final PhotoCutFragment fragment;

    HistoryActionCallback(PhotoCutFragment fragment) {
        // EditActionBar is an inner class of BaseFragment, so the fragment must be given as its
        // outer instance before the field below is set.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void initEditButtons() {
        // Runs from EditActionBar's constructor, before the fragment field is set.
        addEditButton(new MenuEntry(100, WFApp.getInstance().getString(R.string.wf_basic_select_all), 0));
        addEditButton(new MenuEntry(101, WFApp.getInstance().getString(R.string.wf_basic_delete), 0));
    }

    @Override
    public void onEditButtonClick(int menuId) {
        if (menuId == 100) {
            fragment.showToastResWith(R.string.ga_select_all, "history");
            fragment.historyAdapter.selectAll();
            fragment.updateSelectedCount();
        } else if (menuId == 101) {
            fragment.showToastResWith(R.string.ga_delete, "history");
            PhotoCutFragment.confirmDelete(fragment);
        }
    }

    @Override
    public void onEditCancel() {
        PhotoCutFragment.exitSelectionMode(fragment);
    }
}
