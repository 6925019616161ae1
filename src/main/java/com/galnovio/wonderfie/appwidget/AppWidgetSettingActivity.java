/*
 * Lets the user choose what the album widget shows: one album, one tag, or all albums.
 * readArguments marks the current mode from the data preferences. A choice is passed to
 * NetworkClient.saveAppWidgetMode, and the album or tag seq is stored when one was picked. After
 * that, saveAndFinish triggers a widget refresh and closes the screen.
 */
package com.galnovio.wonderfie.appwidget;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.torrodor.hohemstudiox.R;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.gui.BookSingleSelectActivity;
import com.galnovio.wonderfie.book.gui.BookTagSelectActivity;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.ActivityLaunch;

public class AppWidgetSettingActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected int getContentViewRes() {
		return R.layout.book_appwidget_setting;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.wf_book_appwidget);
	}

	@Override
	protected String getPageName() {
		return getString(R.string.ga_bookbasic_appwidget_setting);
	}

	@Override
	protected void readArguments(Bundle extras) {
		// The row click listeners are attached here; a stored mode outside 0 to 2 marks no row as
		// selected.
		findViewById(R.id.ll_custom).setOnClickListener(this);
		findViewById(R.id.ll_tag).setOnClickListener(this);
		findViewById(R.id.ll_all).setOnClickListener(this);

		// mode 0: single album, 1: tag, 2: all albums
		int mode = WFApp.getInstance().getDataPreferences().getInt("appwidget_mode", 2);
		switch (mode) {
		case 0:
			findViewById(R.id.iv_selected1).setVisibility(View.VISIBLE);
			break;
		case 1:
			findViewById(R.id.iv_selected2).setVisibility(View.VISIBLE);
			break;
		case 2:
			findViewById(R.id.iv_selected3).setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Only request code 14109, used for the single-album picker in onClick, counts as an
			// album choice; any other successful result is read as a tag choice, and a missing
			// extra is stored as 0 because Bundle.getInt defaults to 0.
			if (requestCode == 14109) {
				Bundle extras = data.getExtras();
				int album_seq = extras.getInt("album_seq");
				NetworkClient.saveAppWidgetMode(0);
				SharedPreferences.Editor editor = WFApp.getInstance().getDataPreferences().edit();
				editor.putInt("appwidget_album_seq", album_seq);
				// commit writes synchronously, so the seq is in place before saveAndFinish
				// broadcasts the refresh that makes the factory read it.
				editor.commit();

				saveAndFinish();
			} else {
				Bundle extras = data.getExtras();
				int tag_seq = extras.getInt("tag_seq");
				NetworkClient.saveAppWidgetMode(1);
				SharedPreferences.Editor editor = WFApp.getInstance().getDataPreferences().edit();
				editor.putInt("appwidget_tag_seq", tag_seq);
				editor.commit();

				saveAndFinish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_custom:
			startActivityForResultByClass(BookSingleSelectActivity.class, 14109);
			break;
		case R.id.ll_tag:
			Bundle bundle = new Bundle();
			bundle.putString("name", getString(R.string.wf_book_tag_single_select));
			bundle.putInt("mode", 1);
			// The picker receives the currently stored tag seq, or -1 when none was saved, so it
			// can mark the existing choice.
			bundle.putInt("tag_seq", WFApp.getInstance().getDataPreferences().getInt("appwidget_tag_seq", -1));
			ActivityLaunch launch = new ActivityLaunch();
			launch.setExtras(bundle);
			launch.setRequestCode(14001);
			startActivityByClass(launch, BookTagSelectActivity.class);
			break;
		case R.id.ll_all:
			// The all-albums choice needs no picker and saves at once.
			NetworkClient.saveAppWidgetMode(2);
			saveAndFinish();
			break;
		}
	}

	/**
	 * save done
	 */
	private void saveAndFinish() {
		// Refreshing before finishing makes open widgets reload their list with the new choice.
		AppWidgetProvider_book.refreshWidgets();
		Toast.makeText(this, R.string.wf_setting_save, Toast.LENGTH_SHORT).show();
		this.setResult(RESULT_OK);
		this.finish();
	}
}
