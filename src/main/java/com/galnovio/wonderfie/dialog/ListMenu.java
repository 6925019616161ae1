/*
 * Wraps a modal ListPopupWindow with a fixed width of 150 dp, offset 90 dp to the left of its
 * anchor view. Callers set the adapter and item listener, then call show().
 */
package com.galnovio.wonderfie.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;

import com.galnovio.wonderfie.image.JsonUtils;

public class ListMenu {
	ListPopupWindow popup;
	public ListMenu(Context context,View view) {
		super();
		popup = new ListPopupWindow(context);
		popup.setModal(true);
		
		// A negative horizontal offset moves the popup left of the anchor's left edge.
		popup.setHorizontalOffset(-JsonUtils.dpToPx(context, 90));
		popup.setVerticalOffset(0);
		if(view!=null)
		popup.setAnchorView(view);
		popup.setWidth(JsonUtils.dpToPx(context, 150));
	}

	public void dismiss() {
		popup.dismiss();
	}

	public void setAdapter(BaseAdapter adapter) {
		popup.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		popup.setOnItemClickListener(listener);
	}

	public void show() {
		popup.show();
	}
}
