/*
 * Lets the user stretch part of the shared bitmap with a HeightenView driven by a seek bar, then
 * saves the view's result into FilterManager and finishes with RESULT_OK. In the PicBot style,
 * save and back come from a custom action bar view; otherwise save comes from the menu item, and
 * both paths call save(). The bar value is clamped by the view before it is applied. A reset
 * control and the view's release callback set the bar back to zero. onDestroy releases the view's
 * feature.
 */
package com.galnovio.wonderfie.gui.beauty;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.filter.FilterManager;
import com.torrodor.hohemstudiox.R;
import com.galnovio.graphlibray.view.HeightenView;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.ScreenUtils;

public class HeightenActivity extends BaseActivity implements View.OnClickListener {

    private static final String uiStyle = ConfigManager.getInstance().getString("GalleryUi", "ui");

	private HeightenView heightenView;
	private TextView resetTextView;
	private MyImageView resetButton;
	private TextView compareTextView;
	private SeekBar heightSeekBar;
	/**
	 * Limits the max-height toast to one showing per drag. It is cleared when the value falls back
	 * within the limit or the drag ends.
	 */
	private boolean maxToastShown = false;

	/**
	 * Commits the pending feature before reading the result bitmap, so the stored image includes
	 * it.
	 */
	private void save() {
		heightenView.commitFeature();
		showToastRes(R.string.ga_save);
		FilterManager.getInstance().setBitmap(heightenView.getResultBitmap());
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected int getContentViewRes() {
		return R.layout.graph_heighten;
	}

	@Override
	protected String getPageName() {
		return getString(R.string.ga_graph_edit_heighten);
	}

    @Override
    protected void initTitleBar() {
        if (uiStyle.equals("PicBot")) {
            final View view = LayoutInflater.from(this).inflate(R.layout.graph_common_title, null);
            getActionBar().setCustomView(view);
            view.getLayoutParams().width = ScreenUtils.getScreenWidth(this);
            View okView = view.findViewById(R.id.picbot_title_ok);
            okView.setOnClickListener(this);
            View backView = view.findViewById(R.id.picbot_title_back);
            backView.setOnClickListener(this);
        } else {
            super.initTitleBar();
        }
    }

    @Override
    protected String getTitleText() {
        // The PicBot style uses its own title view, so the text title is left empty.
        if (uiStyle.equals("PicBot")) {
            return "";
        } else {
            return getString(R.string.wf_graph_edit_shoes);
        }
    }

	/**
	 * Two separate switches: the first handles the reset controls, the second the PicBot title
	 * actions. A click matches at most one case.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_reset:
			case R.id.iv_reset:
				heightenView.reset();
				// This is a programmatic change, so the bar listener returns early and heighten is
				// not called again after reset.
				heightSeekBar.setProgress(0);
				break;
			default:
				break;
		}
        switch (v.getId()) {
            case R.id.picbot_title_ok:
                save();
                break;
            case R.id.picbot_title_back:
                onBackPressed();
                break;
            default:
                break;
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The PicBot style inflates no menu because save lives in its custom title.
        if (uiStyle.equals("PicBot")) {
            return super.onCreateOptionsMenu(menu);
        } else {
            getMenuInflater().inflate(R.menu.basic_menu_ic_save, menu);
            return super.onCreateOptionsMenu(menu);
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers teardown before readArguments has found the view.
		if (heightenView != null) {
			heightenView.releaseFeature();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			save();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void readArguments(Bundle savedInstanceState) {
		heightenView = (HeightenView) findViewById(R.id.hv_taller);
		heightenView.setSourceBitmap(FilterManager.getInstance().getBitmap());
		heightenView.setLabel(getString(R.string.wf_graph_heighten_rect_tip));
		heightenView.setHandleBitmap(new ImageLoader().getCachedBitmap(R.drawable.graph_icon_dbarrow));
		heightenView.setHeightenListener(new HeightenView.HeightenListener() {
			@Override
			public void onRelease() {
				// Sets the bar back to zero without reapplying, because the bar listener ignores
				// changes not made by the user.
				heightSeekBar.setProgress(0);
			}
		});

        if (uiStyle.equals("PicBot")) {
            heightenView.setLineColor(0xffaaaaaa);
            resetButton = (MyImageView) findViewById(R.id.iv_reset);
            resetButton.setOnClickListener(this);
        }

		heightSeekBar = (SeekBar) findViewById(R.id.sb_taller);

		final Drawable progress = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
		final Drawable thumb = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
		heightSeekBar.setProgressDrawable(progress);
		heightSeekBar.setThumb(thumb);
		heightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int level, boolean fromUser) {
				// Programmatic setProgress calls (reset, onRelease and the clamp below) stop here
				// and do not heighten again.
				if (!fromUser) {
					return;
				}
				// Example: if a drag reaches 55 and clampHeight returns 40, the view heightens by
				// 40, the thumb snaps back to 40 and the toast shows once. Further overshoots in
				// the same drag stay silent.
				final int clamp = heightenView.clampHeight(level);
				heightenView.heighten(clamp);
				if (level > clamp) {
					heightSeekBar.setProgress(clamp);
					if (!maxToastShown) {
						Toast.makeText(HeightenActivity.this, R.string.wf_graph_heighten_max, Toast.LENGTH_SHORT).show();
						maxToastShown = true;
					}
				} else {
					maxToastShown = false;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// The overlay stays hidden for the length of the drag and comes back when the drag
				// stops.
				heightenView.setHideOverlay(true);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				heightenView.setHideOverlay(false);
				maxToastShown = false;
			}
		});

		resetTextView = (TextView) findViewById(R.id.tv_reset);
		resetTextView.setOnClickListener(this);

		compareTextView = (TextView) findViewById(R.id.tv_compare);
		compareTextView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Shows the original while the label is held. Returning true keeps the UP and
				// CANCEL events coming to this listener.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					heightenView.setShowOriginal(true);
				} else if (event.getAction() == MotionEvent.ACTION_UP ||
						event.getAction() == MotionEvent.ACTION_CANCEL) {
					heightenView.setShowOriginal(false);
				}
				return true;
			}
		});
	}
}
