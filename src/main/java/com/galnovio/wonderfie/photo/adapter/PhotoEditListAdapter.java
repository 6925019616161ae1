/*
 * Shows a list that mixes header rows and photo rows, with view type 0 for headers and 1 for
 * photos. Selection state is the selecting flag plus a set of photo paths. A long press turns
 * selecting on, marks the pressed photo and calls onMenuClick. While selecting, taps toggle
 * photos, and onItemClick still fires on every tap. Each toggle, selectAll and clearSelection
 * redraws the whole grid. endSelection clears only the flag.
 */
package com.galnovio.wonderfie.photo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovio.wonderfie.photo.display.ImageDisplayer;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.photo.object.ImageItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The photo grid: day header rows across the full width, then square thumbnails. A long press
 * starts selection; while selecting, taps toggle photos.
 */
public class PhotoEditListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * onItemClick gets the cached thumbnail (or null) and the photo path; onMenuClick is the
	 * start of selection.
	 */
	public interface OnItemActionListener {
		void onItemClick(View view, android.graphics.Bitmap thumb, String path);

		void onMenuClick();
	}

	private final Context context;
	private final List<AlbumLoader.GridRow> rows;
	private final ImageDisplayer displayer;
	/**
	 * Used only when a photo cell is created, so a new count affects cells made afterwards;
	 * existing cells keep their height.
	 */
	private int columnCount;
	private OnItemActionListener listener;
	private boolean selecting;
	/**
	 * Keyed by path and kept in the order photos were marked; getSelectedItems returns a copy in
	 * that order.
	 */
	private final Set<String> selected = new LinkedHashSet<>();

	public PhotoEditListAdapter(Context context, List<AlbumLoader.GridRow> rows, int columnCount, ImageDisplayer displayer) {
		this.context = context;
		this.rows = rows;
		this.columnCount = columnCount;
		this.displayer = displayer;
	}

	public void setSelectionListener(OnItemActionListener listener) {
		this.listener = listener;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	public int getSelectedCount() {
		return selected.size();
	}

	public List<String> getSelectedItems() {
		return new ArrayList<>(selected);
	}

	public void selectAll() {
		selecting = true;
		for (AlbumLoader.GridRow row : rows) {
			if (row.getImage() != null) {
				selected.add(row.getImage().getPath());
			}
		}
		notifyDataSetChanged();
	}

	public void endSelection() {
		// The marked paths stay and nothing is redrawn, so their overlays remain until
		// clearSelection or a rebind.
		selecting = false;
	}

	/**
	 * Also ends selection.
	 */
	public void clearSelection() {
		selecting = false;
		selected.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return rows == null ? 0 : rows.size();
	}

	@Override
	public int getItemViewType(int position) {
		// onCreateViewHolder relies on these two values.
		return rows.get(position).getHeader() != null ? 0 : 1;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view;
		if (viewType == 0) {
			TextView title = new TextView(context);
			title.setPadding(16, 12, 16, 12);
			view = title;
		} else {
			// Before layout the parent width is 0 and the height falls back to wrap_content; e.g.
			// a 1080-pixel parent with 4 columns gives 270-pixel cells.
			int size = parent.getWidth() > 0 ? parent.getWidth() / columnCount : ViewGroup.LayoutParams.WRAP_CONTENT;
			FrameLayout cell = new FrameLayout(context);
			cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
			ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			View mark = new View(context);
			// Child 1 is the selection overlay, a translucent blue (alpha 96 of 255) over the
			// thumbnail at child 0.
			mark.setBackgroundColor(Color.argb(96, 47, 128, 237));
			cell.addView(mark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			view = cell;
		}
		// ViewHolder is abstract, hence the empty anonymous subclass.
		return new RecyclerView.ViewHolder(view) {
		};
	}

	@Override
	public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
		AlbumLoader.GridRow row = rows.get(position);
		if (row.getHeader() != null) {
			AlbumLoader.DateGroup group = row.getHeader();
			((TextView) holder.itemView).setText(group.getYear() + " " + group.getMonthName() + " " + group.getDay() + " " + group.getTime());
			return;
		}
		final ImageItem item = row.getImage();
		FrameLayout cell = (FrameLayout) holder.itemView;
		final ImageView image = (ImageView) cell.getChildAt(0);
		displayer.display(image, item);
		// Set on every bind because recycled cells keep the previous photo's overlay state.
		cell.getChildAt(1).setVisibility(selected.contains(item.getPath()) ? View.VISIBLE : View.GONE);
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// During selection a tap both toggles the photo and reports it to onItemClick.
				if (selecting) {
					toggle(item);
				}
				if (listener != null) {
					listener.onItemClick(image, displayer.getCachedBitmap(item), item.getPath());
				}
			}
		});
		cell.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press while already selecting is left unconsumed, so the release can be
				// handled as an ordinary tap.
				if (selecting) {
					return false;
				}
				selecting = true;
				toggle(item);
				if (listener != null) {
					listener.onMenuClick();
				}
				return true;
			}
		});
	}

	private void toggle(ImageItem item) {
		// remove returns false when the path was absent, so one call either unmarks the photo or
		// falls through to marking it.
		if (!selected.remove(item.getPath())) {
			selected.add(item.getPath());
		}
		notifyDataSetChanged();
	}
}
