/*
 * Builds each row in code rather than from a layout: a horizontal LinearLayout holding a square
 * thumbnail (child 0) and a text label (child 1), recycled through convertView. ImageDisplayer
 * fills the thumbnail. setSelectedPosition does not notify the list, so the grey highlight changes
 * only when rows are bound again.
 */
package com.galnovio.wonderfie.photo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.photo.display.ImageDisplayer;
import com.galnovio.wonderfie.photo.object.AlbumItem;

import java.util.List;

/**
 * The album directory: a thumbnail, the name and the photo count per album; the album shown is
 * highlighted.
 */
public class AlbumListAdapter extends BaseAdapter {

	private final Context context;
	private final List<AlbumItem> albums;
	private final ImageDisplayer displayer;
	/**
	 * -1 matches no position, so no row is highlighted until a position is set.
	 */
	private int selectedPosition = -1;

	public AlbumListAdapter(Context context, List<AlbumItem> albums, ImageDisplayer displayer) {
		this.context = context;
		this.albums = albums;
		this.displayer = displayer;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	@Override
	public int getCount() {
		// A null list shows as empty; getItem and getItemId are only asked for positions below
		// this count.
		return albums == null ? 0 : albums.size();
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return albums.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(16, 8, 16, 8);
			// Converts 50 dp to pixels, e.g. density 2.0 gives a 100-pixel square; the paddings
			// above are raw pixels.
			int size = (int) (50 * context.getResources().getDisplayMetrics().density);
			ImageView thumb = new ImageView(context);
			thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			row.addView(thumb, new LinearLayout.LayoutParams(size, size));
			TextView name = new TextView(context);
			name.setPadding(16, 0, 0, 0);
			row.addView(name);
		}
		AlbumItem album = albums.get(position);
		displayer.display((ImageView) row.getChildAt(0), album);
		((TextView) row.getChildAt(1)).setText(album.getName() + " (" + album.getImages().size() + ")");
		// Both branches set the color because a recycled row keeps the previous row's background.
		row.setBackgroundColor(position == selectedPosition ? Color.rgb(224, 224, 224) : Color.TRANSPARENT);
		return row;
	}
}
