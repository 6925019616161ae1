/*
 * Loads the shared working bitmap from FilterManager, hands it to a BeautyJni instance and shows
 * it in the image view. A compare label swaps the displayed bitmap while it is pressed. Choosing
 * the save menu item puts the bitmap held in originalBitmap back into FilterManager, returns
 * RESULT_OK to the caller and closes the screen.
 */
package com.galnovio.wonderfie.gui.beauty;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.filter.FilterManager;
import com.torrodor.hohemstudiox.R;
import com.galnovio.graphlibray.jni.BeautyJni;
import com.galnovio.wonderfie.gui.BaseActivity;

public class BeautyActivity extends BaseActivity implements View.OnClickListener {
	protected Bitmap originalBitmap;
	/**
	 * Read by CompareTouchListener on every touch; while it is null, pressing compare leaves the
	 * displayed image unchanged.
	 */
	protected Bitmap editedBitmap;
	protected BeautyJni beautyJni;
	protected ImageView imageView;
	protected LinearLayout toolsLayout;
	protected LinearLayout subLayout;
	protected LinearLayout subContentLayout;
	protected TextView compareTextView;

	@Override
	public void onClick(View v) {
	}

	@Override
	protected int getContentViewRes() {
		return R.layout.graph_beauty;
	}

	@Override
	protected void readArguments(Bundle savedInstanceState) {
		// This bitmap must be read before the native load and setImageBitmap below, because both
		// of them take it.
		originalBitmap = FilterManager.getInstance().getBitmap();
		beautyJni = new BeautyJni();
		beautyJni.loadBitmap(originalBitmap);
		imageView = (ImageView) findViewById(R.id.iv_image);
		imageView.setImageBitmap(originalBitmap);
		compareTextView = (TextView) findViewById(R.id.tv_compare);
		// The listener keeps this activity and reads its bitmap and image view fields directly on
		// each touch.
		compareTextView.setOnTouchListener(new CompareTouchListener(this));
		toolsLayout = (LinearLayout) findViewById(R.id.ll_tools);
		subLayout = (LinearLayout) findViewById(R.id.ll_sub);
		subContentLayout = (LinearLayout) findViewById(R.id.ll_sub_content);
	}

	@Override
	protected String getPageName() {
		return "Beauty";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.basic_menu_ic_save, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the save item is handled here, and every item, save included, still goes on to the
		// superclass.
		if (item.getItemId() == R.id.action_save) {
			showToastResWith(R.string.ga_save, "");
			Bitmap bitmap = originalBitmap;
			FilterManager.getInstance().setBitmap(bitmap);
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
