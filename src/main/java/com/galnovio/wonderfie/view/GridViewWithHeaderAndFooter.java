/*
 * Shows footer cells after an adapter's cells. The grid keeps the caller's adapter and, while any
 * footer exists, hands the grid a FooterAdapter that wraps it and appends the footer views. Each
 * addFooterView runs setAdapter again, so the wrapper is rebuilt with the new footer. The wrapper
 * listens to the wrapped adapter and passes its change events on to the grid.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid that can show footer views (such as a "loading more" row) after the cells of its adapter. The
 * footers are added as the last cells of the grid; getAdapter() returns the adapter that holds both, so
 * its count includes the footers.
 */
public class GridViewWithHeaderAndFooter extends GridView {

	/**
	 * Footers in the order added, read live by the current FooterAdapter.
	 */
	private final List<View> footers = new ArrayList<>();
	/**
	 * The caller's unwrapped adapter, kept so a later footer can rewrap it.
	 */
	private ListAdapter dataAdapter;

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addFooterView(View footer) {
		footers.add(footer);
		if (dataAdapter != null) {
			// A footer added after the adapter needs a new wrapper to count it.
			setAdapter(dataAdapter);
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		dataAdapter = adapter;
		ListAdapter old = getAdapter();
		// Detaching stops the old wrapper from forwarding the data adapter's changes once it is
		// replaced.
		if (old instanceof FooterAdapter) {
			((FooterAdapter) old).detach();
		}
		// With no footers the caller's adapter goes to the grid unwrapped.
		super.setAdapter(adapter == null || footers.isEmpty() ? adapter : new FooterAdapter(adapter));
	}

	/** The caller's adapter followed by the footer views. */
	private class FooterAdapter extends BaseAdapter {
		private final ListAdapter data;
		private final DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		};

		FooterAdapter(ListAdapter data) {
			this.data = data;
			data.registerDataSetObserver(observer);
		}

		void detach() {
			data.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			// For example, 10 data cells and 1 footer give 11 cells, and position 10 is the
			// footer.
			return data.getCount() + footers.size();
		}

		@Override
		public Object getItem(int position) {
			return position < data.getCount() ? data.getItem(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position < data.getCount() ? data.getItemId(position) : -1;
		}

		@Override
		public int getViewTypeCount() {
			// One extra type slot, because footers report IGNORE_ITEM_VIEW_TYPE and so are never
			// recycled into data cells.
			return data.getViewTypeCount() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			return position < data.getCount() ? data.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public boolean isEnabled(int position) {
			// Footer cells cannot be clicked or selected.
			return position < data.getCount() && data.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < data.getCount()) {
				return data.getView(position, convertView, parent);
			}
			// The stored footer view itself is returned and convertView is ignored. For example,
			// position 10 with 10 data cells gives footers.get(0).
			return footers.get(position - data.getCount());
		}
	}
}
