/*
 * Detail list screen opened with an int Type extra. For Type 7 it lists the hardware (0x00) and
 * software (0x01) face modes and preselects the stored choice. Item clicks go through a
 * CameraOptionClickListener built with a callback and the adapter, and the ListView is sized to
 * fit all rows. Other Type values set no title and no list.
 */
package com.torrodor.stick;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.camera.overlay.SettingItem;
import app.ui.adapter.SettingItemAdapter;

import com.torrodor.camera.CameraView;
import com.torrodor.hohemstudiox.R;

import java.util.ArrayList;

/**
 * 設定詳細頁（由設定頁的「人臉追蹤模式」入口進來）。
 * 有「完成」按鈕關閉此頁。
 */
public class SettingDetail extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.allproj_fiebot_setting_detail);

		Intent data = getIntent();
		// A missing extra yields -1, which matches no branch.
		int Type = data.getIntExtra("Type", -1);

		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView titleTxt = (TextView) findViewById(R.id.titleTxt);
		if (Type == 7) {
			titleTxt.setText(R.string.gw_face_mode);
			ListView listV = (ListView)findViewById(R.id.listV);
			boolean isSoftware = CameraView.isStickFaceTrackingEnabled(this);

			// The selected value uses the same codes as the SettingItem entries below: 0x00 for
			// hardware, 0x01 for software.
			int selectedValue = 0;
			if(isSoftware) {
				selectedValue = 0x01;
			}

			ArrayList<SettingItem> array = new ArrayList<SettingItem>();
			array.add(new SettingItem(0x00, getString(R.string.gw_face_mode_hardware)));
			array.add(new SettingItem(0x01, getString(R.string.gw_face_mode_software)));
			SettingDetailCallbackImpl dialog = new SettingDetailCallbackImpl(this);
			SettingItemAdapter adapter = new SettingItemAdapter(this, array);
			adapter.setSelectedValue(selectedValue);
			listV.setAdapter(adapter);
			listV.setOnItemClickListener(new CameraOptionClickListener(this, dialog, adapter));

			// The ListView height is fixed to the sum of its rows so every item shows without
			// scrolling; for example, two 60 px rows with a 1 px divider give 121.
			ListAdapter listAdapter = listV.getAdapter();
			if (listAdapter != null) {
				int totalHeight = 0;
				for (int i = 0; i < listAdapter.getCount(); i++) {
					View listItem = listAdapter.getView(i, null, listV);
					// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural
					// height.
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}

				ViewGroup.LayoutParams params = listV.getLayoutParams();
				// Dividers sit only between rows, so there is one fewer divider than rows.
				params.height = totalHeight + (listV.getDividerHeight() * (listAdapter.getCount() - 1));
				listV.setLayoutParams(params);
			}
		}

	}

	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setContentView(new View(this));
	}
	interface ItemSelectListener {
	}
}
