/*
 * Hosts a PhotoSelectFragment in the empty layout and opens PhotoGalleryActivity for a picked
 * item. readArguments adds the fragment under tag "images" or finds the existing one, turns on
 * video items and installs a callback. The callback copies the intent extras, adds the file path
 * and the fragment's album photo count, and starts the gallery. Back first leaves the fragment's
 * edit mode and finishes only when not editing.
 */
package com.galnovio.wonderfie.photo.gui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.ActivityLaunch;

public class PhotoActivity extends BaseActivity {

	protected PhotoSelectFragment selectFragment;
	@Override
	protected String getPageName() {
		return getString(com.galnovio.pictureselector.R.string.ga_photo);
	}
	@Override
	protected int getContentViewRes() {
		return R.layout.empty;
	}

	@Override
	public void onBackPressed() {
		if (selectFragment != null && selectFragment.isEditing()) {
			selectFragment.exitEditMode();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			selectFragment = null;
		}
	}

	@Override
	protected void readArguments(Bundle args) {
		// A null bundle means a new fragment is created and registered under tag "images";
		// otherwise it is looked up by that same tag, so both branches must use the same string.
		if (args == null) {
			selectFragment = new PhotoSelectFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, selectFragment, "images").commit();
		} else {
			selectFragment = (PhotoSelectFragment) getSupportFragmentManager().findFragmentByTag("images");
		}
		selectFragment.setHasVideo(true);

		selectFragment.setImageCallback(new PhotoSelectFragment.OnImageSelectedListener() {
			@Override
			public void onImageSelected(View view, Bitmap bitmap, String filepath) {
				Bundle bundle = getIntent().getExtras();
				if (bundle == null) {
					bundle = new Bundle();
				}

				bundle.putString("filepath", filepath);
				bundle.putInt("album_id", selectFragment.getAlbumPhotoCount());
				ActivityLaunch launch = new ActivityLaunch();
				launch.setExtras(bundle);
				startActivityByClass(launch, PhotoGalleryActivity.class);
			}
		});

	}

}
