/*
 * Feeds an expandable list from a map of year keys to day titles. Every lookup goes through key(),
 * which copies the key set into a list and picks by index, so the group order is the map's own
 * iteration order. Groups and children are plain TextViews built in code, and the larger left
 * padding on children indents each day under its year.
 */
package com.galnovio.wonderfie.photo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.galnovio.wonderfie.photo.object.AlbumLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The time index: one group per key of the map (a year), its days as children.
 */
public class TimeGroupAdapter extends BaseExpandableListAdapter {

	private final Context context;
	private final Map<String, List<AlbumLoader.DayTitle>> groups;

	public TimeGroupAdapter(Context context, Map<String, List<AlbumLoader.DayTitle>> groups) {
		this.context = context;
		this.groups = groups;
	}

	private String key(int groupPosition) {
		return new ArrayList<>(groups.keySet()).get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<AlbumLoader.DayTitle> days = groups.get(key(groupPosition));
		// A key mapped to null shows as a year with no days.
		return days == null ? 0 : days.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return key(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(key(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Positions double as ids, which is why hasStableIds returns false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A convertView is reused only when it is a TextView; group rows are padded 24 pixels,
		// children 48.
		TextView view = convertView instanceof TextView ? (TextView) convertView : newText(24);
		view.setText(key(groupPosition));
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : newText(48);
		view.setText(((AlbumLoader.DayTitle) getChild(groupPosition, childPosition)).getTitle());
		return view;
	}

	private TextView newText(int leftPadding) {
		TextView view = new TextView(context);
		view.setPadding(leftPadding, 12, 16, 12);
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets a tap on a day reach the list's child-click listener.
		return true;
	}
}
