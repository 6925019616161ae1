/*
 * Adapter that shows one preview of the source bitmap for each filter type returned by
 * getFilterTypes, with the chosen filter tinted gray and marked with a check icon. Each preview is
 * rendered by an EffectProcessor the first time it is shown and is kept in the shared Universal
 * Image Loader memory cache. Later binds then reuse the cached bitmap instead of rendering again.
 */
package com.galnovio.wonderfie.book.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torrodor.hohemstudiox.R;
import com.torrodor.ui.PermissionUtils;
import com.galnovio.graphlibray.effect.FilterType;
import com.galnovio.graphlibray.effect.EffectProcessor;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.JsonUtils;

import java.util.List;

public class FilterAdapter extends BaseAdapter {

	private List<FilterType> effects;
	private Bitmap sourceBitmap;
	private EffectProcessor effectProcessor;
	private int selectedIndex = 0;

	public FilterAdapter(Bitmap bitmap) {
		effects = PermissionUtils.getFilterTypes();
		effectProcessor = new EffectProcessor();
		effectProcessor.setSource(bitmap);
		sourceBitmap = bitmap;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	/**
	 * A null or empty name selects index 0; a name that matches no filter leaves the previous
	 * index unchanged. Matching compares enum names exactly, so case matters.
	 */
	public void selectByName(String name) {
		if (effects == null) {
			return;
		}
		if (TextUtils.isEmpty(name)) {
			setSelectedIndex(0);
		}
		FilterType filterType;
		int len = effects.size();
		for (int i = 0; i < len; i++) {
			filterType = effects.get(i);
			if (filterType.name().equals(name)) {
				setSelectedIndex(i);
				break;
			}
		}
	}

	@Override
	public int getCount() {
		return effects != null ? effects.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return effects != null ? effects.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		FilterHolder holder;
		if (convertView == null) {
			view = LayoutInflater.from(WFApp.getInstance()).inflate(R.layout.book_filter_item, null);
			holder = new FilterHolder();
			holder.imageView = (ImageView) view.findViewById(R.id.iv_image);
			holder.checkView = (ImageView) view.findViewById(R.id.iv_check);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (FilterHolder) view.getTag();
		}
		FilterType filterType = effects.get(position);
		// 以原图和滤镜名作为内存缓存的键
		String cacheKey = sourceBitmap + "_" + filterType.name();
		Bitmap bitmap = com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache().get(cacheKey);
		if (bitmap == null) {
			// Rendered on the calling thread from the filter's ordinal, and only when the cache
			// has no entry; the result is stored for later binds.
			bitmap = effectProcessor.render(filterType.ordinal());
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache().put(cacheKey, bitmap);
		}
		holder.imageView.setImageBitmap(bitmap);
		// The selection is read on every bind, so after setSelectedIndex or selectByName the list
		// must be redrawn, e.g. with notifyDataSetChanged, for the tint and check mark to move.
		if (selectedIndex == position) {
			JsonUtils.tintGray(holder.imageView);
			holder.checkView.setVisibility(View.VISIBLE);
		} else {
			JsonUtils.tintWhite(holder.imageView);
			holder.checkView.setVisibility(View.GONE);
		}
		return view;
	}

	class FilterHolder {
		ImageView imageView;
		ImageView checkView;
	}
}
