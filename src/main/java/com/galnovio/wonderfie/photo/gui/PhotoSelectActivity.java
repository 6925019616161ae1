/*
 * Hosts a PhotoSelectFragment and decides what a picked image leads to. readArguments reads an
 * optional "TargetActivity" extra, creates the fragment on first start or finds it by the
 * "photoselect" tag after recreation, and registers its callbacks. A selection adds "filepath" to
 * the launch extras and either starts the target by name or, when there is no target, returns the
 * extras as RESULT_OK and finishes. Back leaves the fragment's edit mode before closing the
 * activity.
 */
package com.galnovio.wonderfie.photo.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.loader.ActivityLaunch;

public class PhotoSelectActivity extends BaseActivity {
	private PhotoSelectFragment photoFragment;
	private String targetActivity;
	@Override
	protected String getPageName() {
		return getString(R.string.ga_photo_select);
	}

	@Override
	protected int getContentViewRes() {
		return R.layout.photoselect_filter;
	}

	@Override
	public void onBackPressed() {
		if (photoFragment != null) {
			if(photoFragment.isEditing()) {
				photoFragment.exitEditMode();
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			photoFragment = null;
			targetActivity = null;
		}
	}

	@Override
	protected void readArguments(Bundle savedState) {

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("TargetActivity")) {
			targetActivity = extras.getString("TargetActivity");
		}

		// After recreation the fragment manager restores the fragment itself, so a new one is
		// created only on first start; the callbacks below are set in both cases.
		if (savedState == null) {
			photoFragment = new PhotoSelectFragment();
			photoFragment.setHasVideo(false);
			getSupportFragmentManager().beginTransaction().replace(R.id.ll_images, photoFragment, "photoselect").commit();
		} else {
			photoFragment = (PhotoSelectFragment) getSupportFragmentManager().findFragmentByTag("photoselect");
		}

		// Close mode is set when there is no target, which matches the result-returning branch of
		// the selection callback.
		if(TextUtils.isEmpty(targetActivity)) {
			photoFragment.setCloseMode(true);
		}

		photoFragment.setImageCallback(new PhotoSelectFragment.OnImageSelectedListener() {
			@Override
			public void onImageSelected(View v, Bitmap bmp, String path) {
				// Reuses the incoming extras, so every launch argument passes on to the target or
				// the caller with the path added.
				Bundle resultbuddle = getIntent().getExtras();
				if (resultbuddle == null)
					resultbuddle = new Bundle();
				resultbuddle.putString("filepath", path);
				if (!TextUtils.isEmpty(targetActivity)) {
					ActivityLaunch launch = new ActivityLaunch();
					launch.setExtras(resultbuddle);
					startActivityByName(launch, targetActivity);
				} else {
					Intent selected = new Intent();
					selected.putExtras(resultbuddle);
					setResult(Activity.RESULT_OK, selected);
					finish();
				}
			}
		});

		// The two edit callbacks hide and then show the description text.
		photoFragment.setEditListeners(new MessagePairCallback() {
			@Override
			public void handle(Message msg1, Message msg2) {
				findViewById(R.id.tv_desc).setVisibility(View.GONE);
			}
		}, new MessagePairCallback() {
			@Override
			public void handle(Message msg1, Message msg2) {
				findViewById(R.id.tv_desc).setVisibility(View.VISIBLE);
			}
		});
	}
}
