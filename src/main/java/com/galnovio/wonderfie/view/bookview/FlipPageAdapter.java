/*
 * Adapter for flip mode that inflates an image item per page entry and has ImageLoader fill it,
 * showing a placeholder until the image loads. Items are recycled through a ViewHolder tag. After
 * a remote image loads, the adapter calls notifyDataSetChanged at most once per current page,
 * using the page BookView reports through setCurrentPage.
 */
package com.galnovio.wonderfie.view.bookview;

import android.app.Activity;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.MessagePairCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class FlipPageAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private JSONArray pages;
	private ImageLoader imageLoader;
	private int currentPage;
	/**
	 * Pages, keyed by the currentPage value at load time, that have already triggered a refresh;
	 * entries are never removed.
	 */
	private Map<Integer, Boolean> notifiedPages = new HashMap<Integer, Boolean>();
	private MessagePairCallback callback;

	public FlipPageAdapter(Activity activity, JSONArray pages,
			ImageLoader imageLoader) {
		this.inflater = LayoutInflater.from(activity);
		this.pages = pages;
		this.imageLoader = imageLoader;
	}
	
	public void setCurrentPage(int page){
		this.currentPage = page;
	}
	
	public void setCallback(MessagePairCallback callback){
		this.callback = callback;
	}

	@Override
	public int getCount() {
		if (this.pages != null) {
			return this.pages.length();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (this.pages != null) {
			try {
				return pages.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Null when pages is unset or the entry can't be read.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.book_flip_item, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.iv_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (this.imageLoader != null) {
			try {
				final String url = this.pages.get(position).toString();
				this.imageLoader.displayImageWithPlaceholder(url, holder.image, this.callback,new MessagePairCallback() {
					@Override
					public void handle(Message origMsg, Message newMsg) {
						// refresh once per current page after a remote image has loaded
						if (!URLUtil.isValidUrl(url) || notifiedPages.containsKey(currentPage)) {
							return;
						}
						notifiedPages.put(currentPage, true);
						notifyDataSetChanged();
					}
				}, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return convertView;
	}

	class ViewHolder {
		ImageView image;
	}

}
