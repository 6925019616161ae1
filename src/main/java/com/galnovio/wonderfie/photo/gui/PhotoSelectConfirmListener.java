/*
 * Confirms a photo selection. onClick takes the adapter's selected items and requests a forced
 * reload with loading shown, passing those items and the column count as payload; finishSelection
 * then runs with the result. finishSelection always hands a copy of the selection to
 * toolbarCallback if one is set and leaves edit mode. Only on a successful result, with the
 * fragment still attached, does it install the returned album list, index and data.
 */
package com.galnovio.wonderfie.photo.gui;

import android.os.Message;
import android.view.View;

import com.galnovio.wonderfie.dialog.CommonDialog.ButtonClickListener;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PhotoSelectConfirmListener implements ButtonClickListener {

	final PhotoSelectFragment fragment;

	PhotoSelectConfirmListener(PhotoSelectFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		final List selected = fragment.adapter.getSelectedItems();

		LoadOptions options = new LoadOptions();

		options.setForceRefresh(true);
		options.setShowLoading(true);

		Map param = new HashMap();

		param.put("selected", selected);
		param.put("cols", fragment.columnCount);

		options.setPayload(param);

		// The lambda captures the list taken above, so finishSelection sees the items selected at
		// click time even after the adapter selection is cleared.
		fragment.getRequestHelper().load(
				2015031001, options,
				result -> finishSelection(selected, result));
	}

	private void finishSelection(List selected, LoadResult result) {
		if (fragment.toolbarCallback != null) {
			Message msg = new Message();
			ArrayList<Object> list = new ArrayList<Object>();
			list.addAll(selected);
			msg.obj = list;
			fragment.toolbarCallback.handle(null, msg);
		}

		fragment.adapter.endSelection();
		fragment.adapter.clearSelection();

		fragment.exitEditMode();

		if (!result.hasError()) {
			if (fragment.getActivity() != null && !fragment.isDetached()) {
				Map data = (Map) result.getData();
				int index = (Integer) data.get("index");
				fragment.albums = (List) data.get("list");
				fragment.selectAlbum(index);
				fragment.applyData(data);
			}
		}
	}

}
