/*
 * Hosts one of four touch edits on a BeautyView, with the mode chosen by the integer "type" intent
 * extra. Each mode sets the title, the seek bar's range and start value, the view's strength and
 * mode, and may show a one-time tip dialog. Edits are recorded by a CutSessionFiles history in the
 * "beauty" folder under the app's files directory; its save callback refreshes the undo and redo
 * icons, and the session is deleted in onDestroy. The seek bar drives the view strength with a
 * per-mode offset, and the compare controls show the original while held. OK commits the edit,
 * stores the result in FilterManager and finishes with RESULT_OK.
 */
package com.galnovio.wonderfie.gui.beauty;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.filter.FilterManager;
import com.torrodor.hohemstudiox.R;
import com.galnovio.graphlibray.view.CutSessionFiles;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.graphlibray.view.beauty.BeautyView;
import com.galnovio.wonderfie.dialog.ImageTipDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BeautyCommonActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Read once when the class is initialized. Every style check calls equals on this value, so it
     * must not be null.
     */
    private static final String uiStyle = ConfigManager.getInstance().getString("GalleryUi", "ui");
	private BeautyView beautyView;
	private CutSessionFiles historyManager;

	private TextView titleLabel;
	private SeekBar rangeSeekBar;
	private TextView compareTextView;
	private TextView resetTextView;
	private MyImageView undoButton;
	private MyImageView redoButton;
	private MyImageView okButton;
	private MyImageView helpButton;

	// Feature mode code, taken from the "type" extra
	private int beautyType = 2014120802;

	/**
	 * Makes the inflated layout the action bar's custom view, then stretches it to the full screen
	 * width. The width is set after setCustomView because a view inflated with a null parent has
	 * no layout params until it is attached.
	 */
	private void inflateTitle(int layout) {
		final View view = LayoutInflater.from(this).inflate(layout, null);
		getActionBar().setCustomView(view);
		view.getLayoutParams().width = ScreenUtils.getScreenWidth(this);
	}

    /**
     * Builds the single-page list that ImageTipDialog takes: one map holding the drawable id, the
     * string id, a resolved colour and a gravity under fixed keys, all stored as Integers.
     */
    private void showTip(int pic, int text){
        ArrayList<Map<String,Integer>> images = new ArrayList<>();
        HashMap<String,Integer> map = new HashMap<>();
        map.put("image", pic);
        map.put("desc", text);
        map.put("desc_color", getResources().getColor(R.color.graph_tip_desc));
        map.put("desc_gravity", Gravity.CENTER);
        images.add(map);

        ImageTipDialog dialog = new ImageTipDialog(this, images);
        dialog.show();
    }

    /**
     * Returns true only the first time it is called for a given key. A missing key defaults to
     * true, and that first read writes false synchronously with commit, so every later call
     * returns false.
     */
    private boolean shouldShowTip(String key){
        SharedPreferences prefs = getSharedPreferences("TIPS", MODE_PRIVATE);
        boolean shouldShow = prefs.getBoolean(key, true);
        if(shouldShow){
            prefs.edit().putBoolean(key, false).commit();
        }
        return shouldShow;
    }

	/**
	 * Maps the mode code to a page name string; an unknown code gives an empty name.
	 */
	@Override
	protected String getPageName() {
		if (beautyType == 2014120802) {
			return getString(R.string.ga_graph_edit_acne);
		} else if (beautyType == 2014120801) {
			return getString(R.string.ga_graph_edit_slimming);
		} else if (beautyType == 2014120800) {
			return getString(R.string.ga_graph_edit_enlarger);
		} else if (beautyType == 2015010900) {
			return getString(R.string.ga_graph_edit_breast);
		}
		return "";
	}

	@Override
	protected void initTitleBar() {
		if (uiStyle.equals("PicBot")) {
            inflateTitle(R.layout.graph_beauty_title);
		} else {
			inflateTitle(R.layout.graph_grabcut_title);
		}
	}

    /**
     * Resolves a drawable by name at run time in this app's package. getIdentifier returns 0 when
     * no drawable of that name exists.
     */
    public int getDrawableId(String resourceName){
        Context context = getBaseContext();
        int id = getResources().getIdentifier(resourceName, "drawable", context.getPackageName());

        return id;
    }

    /**
     * Undo is enabled when the history reports hasHistory, and redo when it reports isDirty. Each
     * button gets its enabled or disabled icon from the style-specific set and is made clickable
     * to match.
     */
    private void updateUndoRedoIcons() {
		if (historyManager.hasHistory()) {
			if (uiStyle.equals("PicBot")) {
                undoButton.setImageResource(getDrawableId("graph_title_able_undo"));
            } else {
			    undoButton.setImageResource(R.drawable.graph_matting_able_undo);
            }
			undoButton.setClickable(true);
		} else {
			if (uiStyle.equals("PicBot")) {
                undoButton.setImageResource(getDrawableId("graph_title_unable_undo"));
            } else {
			    undoButton.setImageResource(R.drawable.graph_matting_unable_undo);
            }
			undoButton.setClickable(false);
		}
        if (historyManager.isDirty()) {
            if (uiStyle.equals("PicBot")) {
                redoButton.setImageResource(getDrawableId("graph_title_able_redo"));
            } else{
                redoButton.setImageResource(R.drawable.graph_matting_able_redo);
            }
            redoButton.setClickable(true);
        } else {
            if (uiStyle.equals("PicBot")) {
                redoButton.setImageResource(getDrawableId("graph_title_unable_redo"));
            } else{
                redoButton.setImageResource(R.drawable.graph_matting_unable_redo);
            }
            redoButton.setClickable(false);
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers teardown before readArguments has created the history.
		if (historyManager != null) {
			historyManager.deleteSession();
		}
	}

	@Override
	protected int getContentViewRes() {
		return R.layout.graph_beautycommon;
	}

	@Override
	public void onClick(View v) {
		// The clicked view is disabled while its action runs and re-enabled at the end of the
		// method.
		v.setClickable(false);
		switch (v.getId()) {
			// commitFeature runs before getResultBitmap, so the stored bitmap includes the pending
			// edit.
			case R.id.iv_ok:
				showToastRes(R.string.ga_save);
				beautyView.commitFeature();
				FilterManager.getInstance().setBitmap(beautyView.getResultBitmap());
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.id.title_iv_back:
				onBackPressed();
				break;
			// Undo and redo return early and skip the re-enable at the end, so updateUndoRedoIcons
			// alone decides whether these buttons stay clickable.
			case R.id.iv_undo:
				beautyView.undo();
				updateUndoRedoIcons();
				return;
			case R.id.iv_redo:
				beautyView.redo();
				updateUndoRedoIcons();
				return;
			case R.id.iv_reset:
			case R.id.tv_reset:
				// When the progress actually changes, setProgress(0) calls onProgressChanged,
				// which sets the strength back to the mode's base: 20 for acne and enlarger, 110
				// for slimming.
				beautyView.clearResult();
				rangeSeekBar.setProgress(0);
				break;
			case R.id.iv_how:
                showToastRes(R.string.ga_graph_showtip);
                // Only three modes have a tip here; the help button is hidden in breast mode.
                if(beautyType == 2014120802){
                    showTip(R.drawable.graph_acne_tip, R.string.wf_graph_acne_tip);
                }else if(beautyType == 2014120801){
                    showTip(R.drawable.graph_slimming_tip, R.string.wf_graph_slimming_tip);
                }else if(beautyType == 2014120800){
                    showTip(R.drawable.graph_enlarger_tip, R.string.wf_graph_enlarger_tip);
                }
				break;
		}
		v.setClickable(true);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Adds a fixed offset to the bar value to get the strength, whether or not the user moved
		// the bar. With acne's max of 15 the strength ranges from 20 to 35, with enlarger's max of
		// 120 from 20 to 140, and with slimming's max of 100 from 110 to 210. Breast mode sets no
		// strength here.
		if (beautyType == 2014120802 || beautyType == 2014120800) {
			beautyView.setStrength(progress + 20);
		} else if (beautyType == 2014120801) {
			beautyView.setStrength(progress + 110);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// The feature is switched on only while the thumb is being dragged.
		beautyView.setFeatureEnabled(true);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		beautyView.setFeatureEnabled(false);
		// applyBreast receives the final bar value when a drag ends, whatever the current mode.
		beautyView.applyBreast(seekBar.getProgress());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Shows the original while the finger is down and the edit again on up or cancel.
		// Returning true consumes ACTION_DOWN, so the later events are delivered to this listener.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			beautyView.setShowOriginal(true);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			beautyView.setShowOriginal(false);
		}
		return true;
	}

	@Override
	protected void readArguments(Bundle savedInstanceState) {
		final ImageView backButton = (ImageView) findViewById(R.id.title_iv_back);
		backButton.setOnClickListener(this);
		backButton.setImageResource(R.drawable.basic_ic_title_close);
		undoButton = (MyImageView) findViewById(R.id.iv_undo);
		undoButton.setOnClickListener(this);
		// Undo and redo start out unclickable until the history reports something to undo or redo.
		undoButton.setClickable(false);
		redoButton = (MyImageView) findViewById(R.id.iv_redo);
		redoButton.setOnClickListener(this);
		redoButton.setClickable(false);

		okButton = (MyImageView) findViewById(R.id.iv_ok);
		okButton.setOnClickListener(this);

        if (uiStyle.equals("PicBot")) {
            findViewById(R.id.picbot_title_compare).setOnTouchListener(this);
        }

		// onSaved posts updateUndoRedoIcons through runOnUiThread because that method changes
		// views.
		historyManager = new CutSessionFiles(getFilesDir() + "/beauty/");
		historyManager.setListener(new CutSessionFiles.OnSaveListener() {
			@Override
			public void onSaved() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateUndoRedoIcons();
					}
				});
			}
		});
		beautyView = (BeautyView) findViewById(R.id.bv_common);
		// The view gets its source bitmap and its history before any mode is set further down.
		beautyView.setSourceBitmap(FilterManager.getInstance().getBitmap());
		beautyView.setHistory(historyManager);

		compareTextView = (TextView) findViewById(R.id.tv_compare);
		compareTextView.setOnTouchListener(this);

		titleLabel = (TextView) findViewById(R.id.tv_common);
		rangeSeekBar = (SeekBar) findViewById(R.id.sb_range);

		Drawable progress = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
		Drawable thumb = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
		rangeSeekBar.setProgressDrawable(progress);
		rangeSeekBar.setThumb(thumb);
		// The listener is attached before the mode setup below, so the setProgress calls there
		// already trigger onProgressChanged.
		rangeSeekBar.setOnSeekBarChangeListener(this);

		resetTextView = (TextView) findViewById(R.id.tv_reset);
		resetTextView.setOnClickListener(this);
        helpButton = (MyImageView) findViewById(R.id.iv_how);
        helpButton.setOnClickListener(this);

		// If the extras bundle or the "type" key is missing, the default acne mode is kept.
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			if (extra.containsKey("type")) {
				beautyType = extra.getInt("type");
			}
		}
		// In each branch, setProgress first runs onProgressChanged, and the setStrength call after
		// it then sets the starting strength; acne gets 25, which equals 5 + 20.
		if (beautyType == 2014120802) {
			titleLabel.setText(R.string.wf_graph_common_acne);
			rangeSeekBar.setMax(15);
			rangeSeekBar.setProgress(5);
			beautyView.setStrength(25);
			beautyView.setMode(2014120802);
            if(shouldShowTip("AcneTip")){
                showTip(R.drawable.graph_acne_tip, R.string.wf_graph_acne_tip);
            }
        } else if (beautyType == 2014120801) {
			titleLabel.setText(R.string.wf_graph_common_slimming);
			rangeSeekBar.setMax(100);
			rangeSeekBar.setProgress(10);
			beautyView.setStrength(110);
			beautyView.setMode(2014120801);
            if(shouldShowTip("SlimmingTip")){
                showTip(R.drawable.graph_slimming_tip, R.string.wf_graph_slimming_tip);
            }
		} else if (beautyType == 2014120800) {
			titleLabel.setText(R.string.wf_graph_common_enlarger);
			rangeSeekBar.setMax(120);
			rangeSeekBar.setProgress(10);
			beautyView.setStrength(30);
			beautyView.setMode(2014120800);
            if(shouldShowTip("EnlargerTip")){
                showTip(R.drawable.graph_enlarger_tip, R.string.wf_graph_enlarger_tip);
            }
        } else if (beautyType == 2015010900) {
            // Breast mode hides undo, redo and help. The reset label is shown only outside the
            // PicBot style.
            redoButton.setVisibility(View.GONE);
            undoButton.setVisibility(View.GONE);
            if (uiStyle.equals("PicBot")) {
                resetTextView.setVisibility(View.GONE);
            } else{
                resetTextView.setVisibility(View.VISIBLE);
            }
            helpButton.setVisibility(View.GONE);
			titleLabel.setText(R.string.wf_graph_common_breast);
			rangeSeekBar.setMax(100);
			rangeSeekBar.setProgress(0);
			beautyView.setMode(2015010900);
		}

        // The PicBot style also wires its separate reset icon and passes fixed style values and
        // the slider icon bitmap to the view.
        if (uiStyle.equals("PicBot")) {
            findViewById(R.id.iv_reset).setOnClickListener(this);
            beautyView.setBrushColor(0xFF666666);
            beautyView.setBrushSize(0xFFFFDE00);
            beautyView.setOverlayColor(0xFFFFDE00);
            beautyView.setSlimmingValue(0xFFFFFFFF);
            beautyView.setSharpenLevel(0xFFFFDE00);
            beautyView.setSmoothLevel(2017081600);
            Bitmap seekbarbtn = BitmapFactory.decodeResource(getResources(), R.drawable.graph_icon_slbar);
            beautyView.setTexture(seekbarbtn);
		}
	}
}
