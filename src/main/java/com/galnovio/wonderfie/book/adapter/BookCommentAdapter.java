/*
 * List adapter that shows comment entries, each row with the commenter's photo, name, comment text
 * and a relative time. Rows are reused through a view holder kept in the view's tag. Entries are
 * read from the list passed to the constructor, which the adapter holds rather than copies.
 */
package com.galnovio.wonderfie.book.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.torrodor.ui.PermissionUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.BookListEntry;
import com.galnovio.wonderfie.book.view.UserPhotoView;
import com.galnovio.wonderfie.member.object.User;

import java.util.Date;
import java.util.List;

public class BookCommentAdapter extends BaseAdapter {

	private List<BookListEntry> comments;
	private int layoutId = R.layout.book_explore_cmt_item;

	public BookCommentAdapter(List<BookListEntry> comments) {
		this.comments = comments;
	}

	/**
	 * Takes effect only for rows inflated afterwards, since recycled rows keep their old layout;
	 * any layout used must contain the four ids read in getView.
	 */
	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		return comments != null ? comments.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return comments != null ? comments.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		CommentViewHolder holder;
		if (convertView == null) {
			holder = new CommentViewHolder();
			view = LayoutInflater.from(WFApp.getInstance()).inflate(layoutId, null);
			holder.photoView = (UserPhotoView) view.findViewById(R.id.iv_userpic);
			holder.contentView = (TextView) view.findViewById(R.id.tv_cmt);
			holder.nameView = (TextView) view.findViewById(R.id.tv_name);
			holder.dateView = (TextView) view.findViewById(R.id.tv_date);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (CommentViewHolder) view.getTag();
		}
		BookListEntry entry = comments.get(position);
		holder.contentView.setText(entry.getKey());
		TextView tv = holder.contentView;
		// The line height is 1.2 times the text size, e.g. 40px text gives 48; both are passed to
		// formatText, and empty text skips this step.
		int lineHeight = (int) (tv.getTextSize() * 1.2);
		CharSequence text = tv.getText();
		if (!TextUtils.isEmpty(text)) {
			text = PermissionUtils.formatText(tv.getContext(), text, (int)tv.getTextSize(), lineHeight);
			tv.setText(text);
		}
		String timeAgo = WFApp.formatTimeAgo(new Date(entry.getTimestamp()));
		holder.dateView.setText(timeAgo);
		User creator = entry.getCreator();
		if (creator != null) {
			holder.nameView.setText(creator.getUserName());
		} else {
			// Cleared explicitly because a recycled row would otherwise keep the previous
			// commenter's name.
			holder.nameView.setText("");
		}
		// Called even when creator is null, with the same null second argument as in the other
		// adapters.
		holder.photoView.bind(creator, null);
		return view;
	}

	class CommentViewHolder {
		UserPhotoView photoView;
		TextView contentView;
		TextView nameView;
		TextView dateView;
	}

}
