/*
 * Serves six fixed share targets from two parallel resource arrays. A position indexes both, so
 * ICONS and NAMES must keep the same length and order. getCount takes its size from ICONS alone.
 */
package com.galnovio.wonderfie.photo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;

/**
 * The preview's share targets, in the order its item handler expects: Twitter, Google+, Pinterest,
 * Instagram, Facebook, WhatsApp.
 */
public class ShareAdapter extends BaseAdapter {

	private static final int[] ICONS = {R.drawable.share_twitter, R.drawable.share_gplus, R.drawable.share_pinterest,
			R.drawable.share_instagram, R.drawable.share_fb, R.drawable.share_whatsapp};
	private static final int[] NAMES = {R.string.wf_photo_share_twitter, R.string.wf_photo_share_gplus,
			R.string.wf_photo_share_pinterest, R.string.wf_photo_share_instagram, R.string.wf_photo_share_facebook,
			R.string.wf_photo_share_whatsapp};

	private final Context context;

	public ShareAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return ICONS.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the localized name, not a resource id.
		return context.getString(NAMES[position]);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, which the preview's handler maps to a target.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflated against the parent without attaching it; a reused view just gets the new icon
		// and name.
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.share_item, parent, false);
		((ImageView) view.findViewById(R.id.iv_image)).setImageResource(ICONS[position]);
		((TextView) view.findViewById(R.id.tv_name)).setText(NAMES[position]);
		return view;
	}
}
