/*
 * Grid adapter that shows book covers three to a row, each with an optional owner photo and two
 * counters. The constructor works out one fixed cover size from the screen width, and getView
 * applies it to every newly inflated cell. The hide methods switch off parts of a cell. Covers
 * load through an ImageLoader that shows a light gray placeholder until they arrive.
 */
package com.galnovio.wonderfie.book.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.view.UserPhotoView;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.log2.Log;

import java.util.List;

public class BookGridAdapter extends BaseAdapter {

	private Context context;
	private List<Book> books;
	private ImageLoader imageLoader;
	private Drawable placeholder;
	private int itemWidth;
	private int itemHeight;
	private boolean showUser = true;
	private boolean showLikeCount = true;
	private boolean showCmtCount = true;

	/**
	 * The context must be an Activity, because it is cast to one to read the screen width; a plain
	 * Context throws ClassCastException.
	 */
	public BookGridAdapter(Context context, List<Book> books) {
		Log.logDebug(BookGridAdapter.class, "context:" + context);
		this.context = context;
		// Example: if dpToPx returns 45 for 15 and 3 for 1 on a 1080px-wide screen, the width is
		// (1080 - 270 - 9) / 3 = 267 and the height is 267 * 960 / 640 = 400, a 2:3 cover shape.
		int padding = JsonUtils.dpToPx(context, 5 * 3f);
		itemWidth = (ScreenUtils.getScreenWidth((Activity) this.context) - padding * 6 - JsonUtils.dpToPx(context, 1f) * 3) / 3;
		itemHeight = (int) ((float) itemWidth * 960 / 640);
		placeholder = new ColorDrawable(Color.parseColor("#e7e7e7"));
		this.books = books;
		this.imageLoader = new ImageLoader(placeholder, true);
	}

	/**
	 * Call this before the grid creates cells: the owner view is hidden only when a cell is
	 * inflated, while the like and comment hides are applied on every bind.
	 */
	public void hideUser() {
		this.showUser = false;
	}

	public void hideLikeCount() {
		this.showLikeCount = false;
	}

	public void hideCmtCount() {
		this.showCmtCount = false;
	}

	@Override
	public int getCount() {
		return books != null ? books.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return books != null ? books.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		BookGridHolder holder;
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(R.layout.book_explore_item, null);
			holder = new BookGridHolder();
			holder.coverView = (ImageView) view.findViewById(R.id.iv_cover);
			holder.coverView.getLayoutParams().width = itemWidth;
			holder.coverView.getLayoutParams().height = itemHeight;
			holder.likeIcon = (ImageView) view.findViewById(R.id.iv_like);
			holder.cmtIcon = (ImageView) view.findViewById(R.id.iv_cmt);
			holder.userView = (UserPhotoView) view.findViewById(R.id.iv_user);
			if (!showUser) {
				holder.userView.setVisibility(View.GONE);
			}
			holder.likeCountView = (TextView) view.findViewById(R.id.tv_like_cnt);
			holder.cmtCountView = (TextView) view.findViewById(R.id.tv_cmt_cnt);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (BookGridHolder) view.getTag();
		}
		Book book = books.get(position);
		BookCounter counter = book.getCounter();
		if (counter != null) {
			String count;
			// Counts above 99 are capped, so 150 shows as 99+ and 99 shows as 99. The comment
			// count view shows the share count, and the like count view shows the view count.
			if (counter.getShareCount() > 99) {
				count = "99+";
			} else {
				count = "" + counter.getShareCount();
			}
			holder.cmtCountView.setText(count);
			if (counter.getViewCount() > 99) {
				count = "99+";
			} else {
				count = "" + counter.getViewCount();
			}
			holder.likeCountView.setText(count);
		} else {
			// A book without a counter shows zero for both counts.
			holder.cmtCountView.setText("0");
			holder.likeCountView.setText("0");
		}

		// The update time string is used as the cover URL; when it is empty, the placeholder is
		// shown instead.
		String coverUrl = book.getUpdateTime();
		if (imageLoader != null && !TextUtils.isEmpty(coverUrl)) {
			imageLoader.displayImage(coverUrl, holder.coverView, null);
		} else {
			holder.coverView.setImageDrawable(placeholder);
		}
		// When owners are hidden, the photo view stays gone and is not bound.
		if (showUser) {
			holder.userView.bind(book.getOwner(), null);
		}
		if (showLikeCount) {
			holder.likeIcon.setVisibility(View.VISIBLE);
			holder.likeCountView.setVisibility(View.VISIBLE);
		} else {
			holder.likeIcon.setVisibility(View.GONE);
			holder.likeCountView.setVisibility(View.GONE);
		}
		if (showCmtCount) {
			holder.cmtIcon.setVisibility(View.VISIBLE);
			holder.cmtCountView.setVisibility(View.VISIBLE);
		} else {
			holder.cmtIcon.setVisibility(View.GONE);
			holder.cmtCountView.setVisibility(View.GONE);
		}
		return view;
	}

	class BookGridHolder {
		ImageView coverView;
		ImageView likeIcon;
		ImageView cmtIcon;
		UserPhotoView userView;
		TextView likeCountView;
		TextView cmtCountView;
	}

}
