package com.galnovio.wonderfie.view.horizontallist;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A list that lays its items out in one row and scrolls horizontally. Every item view comes from the
 * adapter; a change of the adapter's data rebuilds the row.
 */
public class HListView extends AbsHListView {

	private final LinearLayout row;
	private ListAdapter adapter;
	private int selectorRes;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = newAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		fill();
	}

	/** Background resource that each item view gets behind it when it is pressed. */
	public void setSelector(int resId) {
		selectorRes = resId;
	}

	public void setSelection(int position) {
		setSelectionFromLeft(position, 0);
	}

	/** Scrolls so the item at position starts x pixels from the left edge. */
	public void setSelectionFromLeft(final int position, final int x) {
		post(new Runnable() {
			@Override
			public void run() {
				if (position >= 0 && position < row.getChildCount()) {
					scrollTo(row.getChildAt(position).getLeft() - x, 0);
				}
			}
		});
	}

	private void fill() {
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			View old = i < row.getChildCount() ? row.getChildAt(i) : null;
			View item = adapter.getView(i, old, row);
			if (item != old) {
				if (old != null) {
					row.removeViewAt(i);
				}
				row.addView(item, i);
			}
			final int position = i;
			if (selectorRes != 0 && item.getBackground() == null) {
				item.setBackgroundResource(selectorRes);
			}
			if (item.hasOnClickListeners()) {
				continue; // the adapter's own row listener (the font list's) stays
			}
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					performItemClick(v, position, adapter.getItemId(position));
				}
			});
		}
		while (row.getChildCount() > count) {
			row.removeViewAt(count);
		}
	}
}
