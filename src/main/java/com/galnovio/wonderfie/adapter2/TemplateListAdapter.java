/*
 * Feeds a horizontal list with one cell per item. Each cell is a vertical LinearLayout built in
 * code, with an arrow image above a template image, and only the cell at selectedPosition shows
 * its arrow. Cells are recycled through a ViewHolder stored as the layout's tag. The count comes
 * from items, but each image is fetched from the ItemProvider by position and passed to the
 * ImageLoader, so both must index the same way. Nothing here calls notifyDataSetChanged, so
 * callers that change the selection or the items must refresh the list themselves.
 */
package com.galnovio.wonderfie.adapter2;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.view.horizontallist.AbsHListView;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

public class TemplateListAdapter extends BaseAdapter {
	private Context context;
	private List<Object> items;
    private ImageLoader imageLoader;
    private ItemProvider provider;

    private int itemPadding;
    private int arrowPadding;

    private int selectedPosition = 0;

    public TemplateListAdapter(Context context, List<Object> items, ImageLoader imageLoader, ItemProvider provider) {
        this.context = context;
        JsonUtils.dpToPx(this.context, 57.0F);
        // Paddings are converted from dp once here, so every cell built in getView reuses the same
        // pixel values.
        arrowPadding = JsonUtils.dpToPx(this.context, 8.0F);
        itemPadding = JsonUtils.dpToPx(this.context, 5.0F);
        this.items = items;
        this.imageLoader = imageLoader;
        this.provider = provider;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Refills the current list in place rather than replacing it, so the list object handed to the
     * constructor is cleared and reused. A null argument throws from addAll.
     */
    public void setItems(List<Object> items) {
		if (null != this.items) {
			this.items.clear();
		} else {
			this.items = new ArrayList<>();
		}

		this.items.addAll(items);
	}

	@Override
	public int getCount() {
		// A null list counts as empty instead of throwing.
		return null != items ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position throws from List.get.
		return null != items ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not stay with an item when setItems reorders the
		// data.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // A new cell is built only when there is no view to recycle; the holder is tagged first
        // and filled below, and it is the same object either way.
        if (null == convertView) {
            holder = new ViewHolder();

            LinearLayout layout = new LinearLayout(context);
            view = layout;
            view.setTag(holder);

            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.setPadding(itemPadding, 0, itemPadding, 0);
            // The parent is the horizontal list, so its own LayoutParams type is used: width wraps
            // the content and height fills the row.
            AbsHListView.LayoutParams lp = new AbsHListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(lp);

            holder.arrowView = new ImageView(context);
            holder.arrowView.setAdjustViewBounds(true);
            holder.arrowView.setImageResource(R.drawable.basic_ic_subtool_selected_arrow);
            // The bottom padding leaves a gap between the arrow and the image below it.
            holder.arrowView.setPadding(0, 0, 0, arrowPadding);
            layout.addView(holder.arrowView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            holder.imageView = new ImageView(context);
            holder.imageView.setAdjustViewBounds(true);
            layout.addView(holder.imageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }

        // Visibility is set on every bind because a recycled cell keeps the state of its last
        // position. INVISIBLE, not GONE, keeps the arrow's space, so images in every cell stay at
        // the same height.
        if (position == selectedPosition) {
            holder.arrowView.setVisibility(View.VISIBLE);

        } else {
            holder.arrowView.setVisibility(View.INVISIBLE);
        }

        // The image source is asked for by position through the provider, not read from items.
        Object item = null != provider ? provider.getItemAt(position) : null;

        // With no item or no loader the image view is left as it is.
        if (null != item && null != imageLoader) {
            imageLoader.displayImage(item, holder.imageView, null);
		}

        return view;
    }

    /**
     * Holds the two child views so a recycled cell can be rebound without searching its children.
     */
    public class ViewHolder {
		ImageView imageView;
        ImageView arrowView;
	}

    /**
     * Supplies the object passed to the image loader for a given adapter position.
     */
    public interface ItemProvider {
        Object getItemAt(int idx);
    }
}
