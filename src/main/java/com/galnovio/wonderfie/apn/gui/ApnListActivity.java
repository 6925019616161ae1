/*
 * Shows the signed-in member's stored push notices in a list, marks that member's unread "Main"
 * notices as read, and opens a message list when an album notice is tapped. readArguments checks
 * the login state before loading, and onUiRefresh reloads the notices from the store. When a
 * book-message broadcast arrives after an album notice was opened, that notice is flagged read and
 * the list is redrawn.
 */
package com.galnovio.wonderfie.apn.gui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.adapter.NotifyAdapter;
import com.galnovio.wonderfie.push.message.MessageStore;
import com.galnovio.wonderfie.push.message.NoticeItem;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;

import java.util.List;

public class ApnListActivity extends MemberLoginBaseActivity {

	/**
	 * The album notice tapped last; onBroadcastReceived marks it read when the book-message action
	 * comes back.
	 */
	private NoticeItem selectedMessage;
	private ListView listView;

	@Override
	protected String getPageName() {
		return getString(com.galnovio.wonderfieapn.R.string.ga_apn_list);
	}

	@Override
	protected void registerFilters(IntentFilter filter) {
		addFilterAction("com.galnovio.wonderfie.action.book.msg", filter);
	}

	@Override
	protected String getTitleText() {
		return getString(com.galnovio.wonderfieapn.R.string.wf_apn_center);
	}

	@Override 
	public void onUiRefresh() {
		loadMessages();
	}

	@Override
	protected void readArguments(Bundle savedInstanceState) {
		listView = (ListView) findViewById(R.id.lv_apn);
		// Set before the login check, so the no-data view shows whenever no adapter is ever set.
		listView.setEmptyView(findViewById(R.id.ll_nodata));

		if (!MemberSession.getInstance().isLogin()) {
			// Without a login the list keeps no adapter and no notices are read or marked.
			showLoginOptions();
			return;
		}
		loadMessages();
	}

	private void loadMessages(){
		final MessageStore store = new MessageStore();
		final List<NoticeItem> messages = store.listOthers();
		// On a null or empty list it returns before setting an adapter, so the read-marking update
		// and the refresh broadcast are skipped too.
		if (messages == null || messages.size() == 0) return;
		NotifyAdapter adapter = new NotifyAdapter(this, messages);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same list given to the adapter, so it maps to the
				// notice shown.
				NoticeItem noticeItem = messages.get(position);
				// Only "wfAlbum" notices respond to a tap; other types do nothing.
				if (noticeItem.getType().equals("wfAlbum")){
					selectedMessage = noticeItem;
					startActivityByName(null, "com.galnovio.wonderfie.book.gui.BookMsgListActivity");
				}
			}
		});

		//mark messages read in the current user.
		ContentValues values = new ContentValues();
		values.put("apn_isread", 1);
		// Touches only the current member's rows that are unread and of type Main; the member
		// number is placed inside the where text.
		store.updateRow("apn_mstr", values, "apn_mem_seq='" + MemberSession.getInstance().getUserNbr() + "' and apn_isread=0 and apn_type='Main'", null);
		SQLiteDatabase.releaseMemory();
		// Lets screens listening for the notify refresh action update their unread counts.
		WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.apn.notifymsg.refresh", null);
	}

	@Override
	protected void onBroadcastReceived(Context context, Intent intent) {
		if ("com.galnovio.wonderfie.action.book.msg".equals(intent.getAction())){
			if (selectedMessage != null) {
				selectedMessage.setRead(true);
				((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
			}
		}
	}

	@Override
	protected boolean hasAuthActions() {
		return true;
	}

	@Override
	protected int getContentViewRes() {
		return R.layout.apn_list;		
	}
}
