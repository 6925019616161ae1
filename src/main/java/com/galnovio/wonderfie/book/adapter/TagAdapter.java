/*
 * Shows tags as rows labelled with their rating, in one of two modes shared by all rows. In choose
 * mode (0) the row at selectedPosition gets a check mark. In edit mode (1) rows with positive
 * progress offer add and delete buttons. Add goes straight to the hosting BookTagActivity, while
 * delete is reported through the MessagePairCallback given to setListener. Callers change mode or
 * selection with the setters and then refresh.
 */
package com.galnovio.wonderfie.book.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.book.gui.BookTagActivity;
import com.galnovio.wonderfie.book.object.BookStats;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.view.MyImageView;

import java.util.List;

public class TagAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<BookStats> tags;

	private int mode = 0; // 0:choose,1:edit
	/**
	 * -1 means no row is selected, so no check mark shows.
	 */
	private int selectedPosition = -1;
	private MessagePairCallback listener;
	
	public TagAdapter(Context context, List<BookStats> tags) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.tags = tags;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setListener(MessagePairCallback listener) {
		this.listener = listener;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	@Override
	public int getCount() {
		return tags != null ? tags.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return tags != null ? tags.get(position) : null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(final int position, View contentView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.book_tag_item, null);
			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) contentView.findViewById(R.id.tv_name);
			viewHolder.selectedView = (ImageView) contentView.findViewById(R.id.iv_selected);
			viewHolder.addView = (MyImageView) contentView.findViewById(R.id.iv_add);
			viewHolder.deleteView = (MyImageView) contentView.findViewById(R.id.iv_delete);
			contentView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) contentView.getTag();
		}
		
		if (mode == 0 && selectedPosition == position) {
			viewHolder.selectedView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.selectedView.setVisibility(View.GONE);
		}

		final BookStats item = tags.get(position);
		// Listeners are set again on each bind because rows are recycled and must capture this
		// row's item and position. Rows with zero or negative progress get no buttons.
		if (mode == 1 && item.getProgress() > 0) {
			viewHolder.addView.setVisibility(View.VISIBLE);
			viewHolder.deleteView.setVisibility(View.VISIBLE);
			// The context passed to the constructor must be a BookTagActivity, or the cast in this
			// click throws.
			viewHolder.addView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((BookTagActivity) context).onTagClicked(item);
				}
			});
			viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendItemEvent(TagAdapter.this, position);
				}
			});
		} else {
			viewHolder.addView.setVisibility(View.GONE);
			viewHolder.deleteView.setVisibility(View.GONE);
		}

		// For example, label "Travel" with rating 3 reads "Travel(3)".
		viewHolder.nameView.setText(item.getLabel() + "(" + item.getRating() + ")");
		// Only negative progress in edit mode dims the name to gray; choose mode always shows
		// black.
		if (item.getProgress() < 0) {
			if (mode == 1) {
				viewHolder.nameView.setTextColor(Color.GRAY);
			} else { // choose mode
				viewHolder.nameView.setTextColor(Color.BLACK);
			}
		} else {
			viewHolder.nameView.setTextColor(Color.BLACK);
		}
		
		return contentView;
	}

	static void sendItemEvent(TagAdapter self, int position) {
		BookStats item = self.tags.get(position);
		// Nothing is sent if the item at the position is null or no listener is set.
		if (item != null && self.listener != null) {
			// The tag goes in obj and its position in arg1, and the message is passed as the
			// result message with a null origin.
			Message message = new Message();
			message.obj = item;
			message.arg1 = position;
			self.listener.handle(null, message);
		}
	}
	
	class ViewHolder {
		TextView nameView;
		ImageView selectedView;
		MyImageView addView;
		MyImageView deleteView;
	}
}
