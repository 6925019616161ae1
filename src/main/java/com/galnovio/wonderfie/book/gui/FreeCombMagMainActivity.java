/*
 * Hosts FreeCombMagListFragment in the left drawer of a DrawerLayout and FreeCombMagEditFragment
 * in the center, and forwards activity results to both. readArguments locks the drawer closed,
 * sizes the list panel, and wires the list's result and close callbacks to helper classes.
 * initEditFragment creates or recovers the edit fragment by its tag, and may open the drawer after
 * 500 ms.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;

public class FreeCombMagMainActivity extends BaseActivity{

	DrawerLayout drawerLayout;
	FreeCombMagListFragment listFragment;
	FreeCombMagEditFragment editFragment;
	Handler handler = new Handler();
	
	@Override
	protected int getContentViewRes() {
		return R.layout.freecombmag_main;
	}

	@Override
	protected String getPageName() {
		return getString(R.string.ga_freecombmag);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (listFragment != null) {
			listFragment.onActivityResult(requestCode, resultCode, data);
		}
		if (editFragment != null) {
			editFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first opens a closed drawer. With the drawer open, the list fragment may consume
		// back to leave edit mode; otherwise temporary images are deleted before the activity
		// finishes.
		if (drawerLayout!= null  && !drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.openDrawer(Gravity.LEFT);
			return;
		}
		if(listFragment != null && listFragment.handleBackPress()){
			
		}else{
			if (listFragment != null) {
				listFragment.deleteTempFiles();
			}
			finish();
		}
	}

	@Override
	protected void readArguments(Bundle forHome) {
		drawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
		drawerLayout.addDrawerListener(new FreeCombMagDrawerListener(this));
		
		listFragment = (FreeCombMagListFragment) getSupportFragmentManager().findFragmentById(R.id.id_left_menu);
		// The panel width is the screen width minus JsonUtils.dpToPx of 70, which leaves part of
		// the center visible.
		listFragment.getView().getLayoutParams().width = ScreenUtils.getScreenWidth(this) - JsonUtils.dpToPx(getApplicationContext(), 70.0F);
		listFragment.setResultCallback(new FreeCombMagResultHandler(this, forHome));
		listFragment.setCloseCallback(new CloseDrawerHandler(this));
	}

	static void initEditFragment(FreeCombMagMainActivity activity, Bundle savedInstanceState, Bundle args){
		// On a fresh start the fragment is created and committed under the tag "freecombEdit".
		// After a restore it is looked up by that same tag, so the two strings must match.
		if (savedInstanceState == null) {
			activity.editFragment = new FreeCombMagEditFragment();
			activity.editFragment.setArguments(args);
			activity.getSupportFragmentManager().beginTransaction().replace(R.id.id_center, activity.editFragment, "freecombEdit").commit();
		} else {
			activity.editFragment = (FreeCombMagEditFragment) activity.getSupportFragmentManager().findFragmentByTag("freecombEdit");
		}
		activity.editFragment.setOnFinished(new OpenDrawerHandler(activity));
		// openLeft defaults to false. When true, the drawer opens 500 ms later.
		final boolean openLeft = args.getBoolean("openLeft", false);
		if (openLeft) {
			activity.handler .postDelayed(new OpenDrawerRunnable(activity), 500);
		}
	}
	
}
