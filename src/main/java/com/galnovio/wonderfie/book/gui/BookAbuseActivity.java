package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.book.handler.BookExploreHandler;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LoadOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Report form for an explored album: the reason typed here is sent with the album number from the
 * "AlbumNbr" extra. BookAbuseResultHandler closes the screen once the report is taken.
 */
public class BookAbuseActivity extends BaseActivity implements View.OnClickListener {
	private String albumNbr;
	private EditText reasonInput;

	@Override
	protected String getPageName() {
		return getString(R.string.ga_bookbasic_abuse);
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.wf_book_explore_abuse);
	}

	@Override
	protected int getContentViewRes() {
		return R.layout.book_abuse;
	}

	@Override
	protected void readArguments(Bundle savedInstanceState) {
		albumNbr = getIntent().getStringExtra("AlbumNbr");
		reasonInput = (EditText) findViewById(R.id.et_reason);
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String reason = reasonInput.getText().toString().trim();
		// An empty reason sends nothing.
		if (TextUtils.isEmpty(reason)) {
			return;
		}
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("AlbumNbr", albumNbr);
		payload.put("Reason", reason);
		LoadOptions options = new LoadOptions(payload);
		options.setForceRefresh(true);
		options.setShowLoading(true);
		new BookExploreHandler(this).load(2015021001, options, new BookAbuseResultHandler(this));
	}
}
