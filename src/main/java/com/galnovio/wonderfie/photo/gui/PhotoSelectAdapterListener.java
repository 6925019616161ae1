/*
 * Routes the photo grid adapter's item and menu clicks to PhotoSelectFragment. In edit mode an
 * item click only refreshes the selected count; otherwise it goes to the fragment's imageCallback
 * when one is set.
 */
package com.galnovio.wonderfie.photo.gui;

import android.graphics.Bitmap;
import android.view.View;

import com.galnovio.wonderfie.photo.adapter.PhotoEditListAdapter;

class PhotoSelectAdapterListener implements
		PhotoEditListAdapter.OnItemActionListener {

	final PhotoSelectFragment fragment;

	PhotoSelectAdapterListener(PhotoSelectFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(View view, Bitmap thumb, String path) {
		if (fragment.isEditing()) {
			PhotoSelectFragment.updateSelectedCount(fragment);
		} else if (fragment.imageCallback != null) {
			fragment.imageCallback.onImageSelected(view, thumb, path);
		}
	}

	@Override
	public void onMenuClick() {
		// The SelectionMenuCallback keeps this listener so it can reach the fragment and its
		// adapter.
		fragment.enterEditMode(new SelectionMenuCallback(this));
		PhotoSelectFragment.updateSelectedCount(fragment);
	}

}
