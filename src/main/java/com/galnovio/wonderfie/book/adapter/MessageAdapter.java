/*
 * Lists comment and like notices on books, one row per BookDetail, showing the poster's name and
 * photo, a relative time, the book title and the book's front picture. Picture and photo loads
 * report back through one shared callback. That callback refreshes the list at most once per
 * second, so rows repaint as pictures arrive without one refresh per image. The constructor keeps
 * a reference to the caller's list, and changes to it show after notifyDataSetChanged.
 */
package com.galnovio.wonderfie.book.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookDetail;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.book.view.UserPhotoView;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.member.object.User;

import java.util.Date;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

	private List<BookDetail> items;
	private ImageLoader imageLoader;
	private Drawable placeholder;
	
	public MessageAdapter(List<BookDetail> items) {
		this.items = items;
		// One light gray drawable serves both as the loader's placeholder and as the picture for
		// rows that have no local book.
		placeholder = new ColorDrawable(Color.parseColor("#e7e7e7"));
		imageLoader = new ImageLoader(BookDatabase.getDefaultStoragePath(), placeholder, true);
	}
	
	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// getView indexes items directly, so a null list works only while getCount reports zero
		// rows.
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(WFApp.getInstance()).inflate(R.layout.book_msg_item, null);
			viewHolder.userPhoto = (UserPhotoView) convertView.findViewById(R.id.iv_userpic);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
			viewHolder.typeView = (TextView) convertView.findViewById(R.id.tv_type);
			viewHolder.bookNameView = (TextView) convertView.findViewById(R.id.tv_bookname);
			viewHolder.messageView = (TextView) convertView.findViewById(R.id.tv_msg);
			viewHolder.picView = (ImageView) convertView.findViewById(R.id.iv_pic);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		BookDetail item = items.get(position);
		Book book = item.getLocalBook();
		if (book != null) {
			imageLoader.displayImageWithListeners(book.getFrontPic(), viewHolder.picView, updateCallback, null);
		} else {
			viewHolder.picView.setImageDrawable(placeholder);
		}

		// The row time is built from getFileSize(), read as milliseconds since the epoch and shown
		// relative to now.
		viewHolder.dateView.setText(WFApp.formatTimeAgo(new Date(item.getFileSize())));
		viewHolder.bookNameView.setText(book != null ? book.getTitle() : "");
		// Code "C" marks a comment, whose text comes from getLocalPath(); every other code is
		// shown as a like with no message.
		if ("C".equals(item.getCode())) {
			viewHolder.typeView.setText(R.string.wf_book_msg_comment);
			viewHolder.messageView.setText(item.getLocalPath());
		} else {
			viewHolder.typeView.setText(R.string.wf_book_msg_like);
			viewHolder.messageView.setText("");
		}

		// The owner must be non-null, since its name is read without a check.
		User user = item.getOwner();
		viewHolder.nameView.setText(user.getUserName());
		viewHolder.userPhoto.bind(user, updateCallback);
		
		return convertView;
	}
	
	class ViewHolder {
		public UserPhotoView userPhoto;
		public TextView nameView;
		public TextView dateView;
		public TextView typeView;
		public TextView bookNameView;
		public TextView messageView;
		public ImageView picView;
	}
	
	long lastNotifyTime = 0L;
	// Refreshes the list when images load, at most once per second
	private MessagePairCallback updateCallback = new MessagePairCallback() {

		@Override
		public void handle(Message originMessage, Message resultMessage) {
			// A zero lastNotifyTime means no refresh has happened yet, so the first callback
			// always refreshes. For example, loads finishing at 0, 400 and 1200 ms refresh at 0
			// and 1200 only, and the skipped call is not retried.
			if(lastNotifyTime == 0 || System.currentTimeMillis() - lastNotifyTime > 1000) {
				notifyDataSetChanged();
				lastNotifyTime = System.currentTimeMillis();
			}
		}

	};
}
