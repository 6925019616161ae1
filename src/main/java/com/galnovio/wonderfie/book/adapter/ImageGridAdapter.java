/*
 * Backs a three-column reorderable grid of image file paths, binding each cell's image through an
 * ImageLoader and styling it from two shared fields. Every bind reads selectedPosition and
 * editMode, so callers change them with the setters and then refresh the grid. setImagePaths
 * refreshes by itself, but addImagePath does not. getFinalList reads the held list back after the
 * user has dragged cells around.
 */
package com.galnovio.wonderfie.book.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.image.ImageLoader;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends BaseDynamicGridAdapter {

	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private int selectedPosition = 0;
	private int editMode = 0;		// 0 - normal mode, 1 - edit mode
	
	public ImageGridAdapter(Context context, List<String> items) {
		// The third argument is the column count that the dynamic grid base adapter uses to lay
		// out cells.
		super(context, items, 3);
		this.inflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(true);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Recycled cells keep their ViewHolder in the view tag, so the view lookups run only when
		// a cell is first inflated.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.freecombmag_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_image);
			viewHolder.deleteView = (ImageView) convertView.findViewById(R.id.iv_delete);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		if (editMode == 0) {
			viewHolder.deleteView.setVisibility(View.GONE);
		} else {
			viewHolder.deleteView.setVisibility(View.VISIBLE);
		}
		
		// Only normal mode highlights the selected cell; in edit mode every cell is gray, e.g.
		// position 0 with editMode 1 stays gray.
		if (selectedPosition == position && editMode == 0) {
			viewHolder.imageView.setBackgroundColor(Color.WHITE);
		} else {
			viewHolder.imageView.setBackgroundColor(Color.GRAY);
		}

		if (imageLoader != null) {
			String imagePath = (String) getItem(position);
			imageLoader.displayImage(imagePath, viewHolder.imageView, null);
		}

		return convertView;
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	public void setEditMode(int mode) {
		this.editMode = mode;
	}

	/** Shows these paths instead of the ones it holds. */
	public void setImagePaths(List<String> paths) {
		getItems().clear();
		if (paths != null) {
			getItems().addAll(paths);
		}
		notifyDataSetChanged();
	}

	/** Adds a path as the last cell; the caller refreshes the grid. */
	public void addImagePath(String path) {
		getItems().add(path);
	}

	/** The paths in the order the grid shows them now, after any drag reordering. */
	public ArrayList<String> getFinalList() {
		ArrayList<String> list = new ArrayList<String>();
		// Each held item is cast to String, so the list must contain only paths.
		for (Object item : getItems()) {
			list.add((String) item);
		}
		return list;
	}
	
	class ViewHolder {
		ImageView imageView;
		ImageView deleteView;
	}
}
