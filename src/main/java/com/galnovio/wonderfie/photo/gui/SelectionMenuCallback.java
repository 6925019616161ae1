/*
 * Action bar for PhotoSelectFragment's edit mode, reaching the fragment and its adapter through
 * the listener that created it. It registers select-all (id 100) and delete (id 101). Select-all
 * selects every item and refreshes the count, delete calls confirmDelete, each after a toast, and
 * cancel clears the adapter selection.
 */
package com.galnovio.wonderfie.photo.gui;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.MenuEntry;

class SelectionMenuCallback extends BaseFragment.EditActionBar {

	final PhotoSelectAdapterListener listener;

	SelectionMenuCallback(PhotoSelectAdapterListener listener) {
		// EditActionBar is an inner class of BaseFragment, so this qualified super call makes the
		// listener's fragment its enclosing instance.
		listener.fragment.super();
		this.listener = listener;
	}

	@Override
	public void onEditCancel() {
		// Lift selection mode
		listener.fragment.adapter.clearSelection();
	}

	@Override
	public void onEditButtonClick(int buttonId) {
		if (buttonId == 100) {
			listener.fragment.showToastRes(R.string.ga_select_all);
			listener.fragment.adapter.selectAll();
			PhotoSelectFragment.updateSelectedCount(listener.fragment);
		} else if (buttonId == 101) {
			listener.fragment.showToastRes(R.string.ga_delete);
			PhotoSelectFragment.confirmDelete(listener.fragment);
		}
	}

	@Override
	public void initEditButtons() {
		addEditButton(new MenuEntry(100, listener.fragment
				.getString(R.string.wf_basic_select_all), 0));
		addEditButton(new MenuEntry(101, listener.fragment
				.getString(R.string.wf_basic_delete), 0));
	}
}
