/*
 * Runs an interactive cutout screen with two editing surfaces: a GrabCutView for the select, clear
 * and curve tools, and a MattingView for the brush and eraser tools. Whenever the active tool
 * moves to the other group, the current mask, view rectangle and zoom are carried across.
 * readArguments wires the controls and takes the source image from the intent path, a reopened
 * portrait session, or the FilterManager bitmap. Both views record history in one CutSessionFiles
 * store, whose save callback bumps a per-tool counter and refreshes undo/redo. saveResult segments
 * the image on a worker thread, writes a PNG, then either returns the path or opens a follow-up
 * screen.
 */
package com.galnovio.wonderfie.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.filter.FilterManager;
import com.torrodor.hohemstudiox.R;
import com.galnovio.graphlibray.view.CutSessionFiles;
import com.galnovio.graphlibray.view.GrabCutView;
import com.galnovio.graphlibray.view.MattingView;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.graphlibray.view.PenView;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.dialog.ImageTipDialog;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.photo.PhotoMediaUtils;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.touch.TouchFeedback;
import com.galnovio.wonderfie.view.BubbleLinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GrabCutActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		MattingView.MattingListener, PenView.OnPenSizeChangeListener {
	private Bundle extras;
	private GrabCutView grabCutView;
	private RelativeLayout selectButton, clearButton, curveButton;
	private RelativeLayout brushButton, eraserButton;
	private PenView penView;
	private MyImageView okButton, undoButton, redoButton, howButton;
	private TextView nextText;
	/**
	 * Per-tool operation counters indexed by the Index constants; readArguments adds five zeros
	 * before the save listener can increment them, and saveResult reads all five for its toast.
	 */
	private List<Integer> counts = new ArrayList<Integer>();
	private static final int IndexFore = 0, IndexBack = 1, IndexCircle = 2, IndexDaub = 3, IndexBrush = 4;
	private MattingView mattingView;
	private SeekBar penSizeBar;
	private LinearLayout pensizeLayout;
	private View currentTool;
	/**
	 * useFor stays "Return" unless the intent supplies "UseFor", in which case saveResult launches
	 * another screen instead of calling setResult.
	 */
	private String filePath, sessionId, useFor = "Return";
	/**
	 * True when the input path lies in the portrait directory, meaning an earlier result is being
	 * reopened; back-press then trims the session rather than deleting it.
	 */
	private boolean isResumed = false;
	/**
	 * Number of bitmaps the reopened session already held, used both to restore its state and as
	 * the trim point on back-press.
	 */
	private int savedProgress = 0;
	/**
	 * Read once when the class loads, so a config change takes effect only in a new process.
	 */
	private static final String uiMode = ConfigManager.getInstance().getString("GalleryUi", "ui");
	private TextView penSizeName;

	@Override
	protected void initTitleBar() {
		View contentView = LayoutInflater.from(this).inflate(R.layout.graph_grabcut_title, null);
		getActionBar().setCustomView(contentView);
		contentView.getLayoutParams().width = ScreenUtils.getScreenWidth(this);
	}

	/**
	 * Group 1 is exactly the brush and eraser buttons, compared by identity; every other view,
	 * including null, falls into group 0, the GrabCutView tools.
	 */
	private int getToolGroup(View tool) {
		int group = 0;
		if (tool == brushButton || tool == eraserButton)
			group = 1;
		return group;
	}

	public void setMattingPenSize(int penSizeProgress) {
		if (mattingView!=null) {
			mattingView.setBrushSize(penSizeProgress);
		}
	}
	public void hidePenSizePanel() {
		pensizeLayout.setVisibility(View.GONE);
	}
	public void showPenSizePanel() {
		pensizeLayout.setVisibility(View.VISIBLE);
	}

	private void setToolSelected(View tool, boolean selected) {
		// Expects each tool to be a RelativeLayout whose child 0 is the label and child 1 is the
		// icon, with the icon's tag holding the base drawable name; selecting looks up that name
		// plus "_active", so a tag "x" becomes "x_active".
		ImageView bg = (ImageView) (((RelativeLayout) tool).getChildAt(1));
		TextView textView = (TextView) (((RelativeLayout) tool).getChildAt(0));
		String drawableName = bg.getTag().toString();
		if (selected) {
			drawableName += "_active";
			textView.setTextColor(getResources().getColor(R.color.text_active));
		} else
			textView.setTextColor(getResources().getColor(R.color.text_normal));
		// A lookup result of zero or less leaves the icon as it was, so a missing variant only
		// changes the text color.
		int resourceId = WFApp.getInstance().getDrawableId(drawableName);
		if (resourceId > 0)
			bg.setImageResource(resourceId);
	}

	/**
	 * Returns true only the first time a tag is asked for, because it writes false for that tag
	 * before returning; every later call returns false.
	 */
	private boolean shouldShowTip(String tag) {
		SharedPreferences settings = getSharedPreferences("TIPS", MODE_PRIVATE);
		boolean result = settings.getBoolean(tag, true);
		if (result)
			settings.edit().putBoolean(tag, false).commit();
		return result;
	}

	/**
	 * Builds a single-page ImageTipDialog with centered description text.
	 */
	private void showTip(int image, int desc) {
		List<Map<String, Integer>> items = new ArrayList<Map<String, Integer>>();
		HashMap<String, Integer> item = new HashMap<String, Integer>();
		item.put("image", image);
		item.put("desc", desc);
		item.put("desc_color", getResources().getColor(R.color.graph_tip_desc));
		item.put("desc_gravity", Gravity.CENTER);
		items.add(item);
		new ImageTipDialog(this, items).show();
	}

	private void saveResult() {
		WFApp.getInstance().showBlockingProgress(this, "", "", false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				int ace = RESULT_OK;
				String filepath = new StringBuilder().append("Fore:").append(counts.get(IndexFore))
						.append(" Back:").append(counts.get(IndexBack)).append(" Eraser:").append(counts.get(IndexBrush))
						.append(" Daub:").append(counts.get(IndexDaub)).append(" Circle:").append(counts.get(IndexCircle))
						.toString();
				showToastResWith(R.string.ga_save, filepath);
				// A session with no history means nothing was edited, so the original path is
				// returned and no file is written.
				if (session != null && !session.hasHistory()) {
					filepath = GrabCutActivity.this.filePath;
				} else {
					// Output goes to <portraitDir><sessionId>.png, deleting any earlier file
					// first; since readArguments treats paths in this directory as resumable, this
					// file can later reopen the same session.
					filepath = new StringBuilder().append(FileStorage.portraitDir()).append(sessionId).append(".png")
							.toString();
					File file = new File(filepath);
					if (file.exists())
						file.delete();
					Bitmap result = getCurrentBitmap(GrabCutActivity.this);
					// Trims the session's stored files to the current index before the result is
					// written.
					session.pruneFiles(session.getIndex());
					if (result != null)
						PhotoMediaUtils.saveImage(result, filepath);
					else
						ace = -2;
				}
				final int code = ace;
				final String path = filepath;
				// Dismissing the progress dialog, setting the result and starting activities
				// happen on the main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WFApp.getInstance().dismissProgress();
						if (useFor.equalsIgnoreCase("Return")) {
							if (extras == null)
								extras = new Bundle();
							extras.putString("filepath", path);
							Intent data = new Intent();
							data.putExtras(extras);
							setResult(code, data);
							finish();
						} else {
							Bundle bundle = new Bundle();
							bundle.putString("filepath", path);
							bundle.putBoolean("ChooseUse", true);
							bundle.putBoolean("history", true);
							bundle.putString("Title", GrabCutActivity.this.getString(R.string.wf_graph_portriat));
							final ActivityLaunch launch = new ActivityLaunch();
							// With the photo screen closed, the launch goes to capture and asks
							// for a home button; otherwise it targets PhotoActivity.
							if (TouchFeedback.isPhotoActivityClosed()) {
								bundle.putBoolean("ShowHome", true);
								launch.capture();
							} else
								launch.setActivityClass(PhotoActivity.class);
							launch.setExtras(bundle);
							// In PicBot mode the result goes to the background-change screen,
							// named by class string, with only the file path; otherwise the
							// prepared launch opens PhotoPreviewActivity.
							if(uiMode.equals("PicBot")){
								Bundle extras = new Bundle();
								extras.putString("filepath", path);
								ActivityLaunch al = new ActivityLaunch();
								al.setExtras(extras);
								startActivityByName(al, "com.galnovio.wonderfie.gui.ChangeBackgroundActiviy");
							}else{
								startActivityByClass(launch, PhotoPreviewActivity.class);
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Refreshes undo from session history and redo from the session's dirty flag, updating both
	 * icon and clickability.
	 */
	private void releaseTasks() {
		if (session.hasHistory()) {
			undoButton.setImageResource(R.drawable.graph_matting_able_undo);
			undoButton.setClickable(true);
		} else {
			undoButton.setImageResource(R.drawable.graph_matting_unable_undo);
			undoButton.setClickable(false);
		}
		if (session.isDirty()) {
			redoButton.setImageResource(R.drawable.graph_matting_able_redo);
			redoButton.setClickable(true);
		} else {
			redoButton.setImageResource(R.drawable.graph_matting_unable_redo);
			redoButton.setClickable(false);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int penSizeProgress, boolean fromUser) {
		// The seek bar drives only PenView's stroke level; the MattingView brush size is set
		// separately through setMattingPenSize.
		penView.setStrokeLevel(penSizeProgress);

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Takes the mask from whichever surface the current tool belongs to, then has GrabCutView
	 * segment the original file with it.
	 */
	static Bitmap getCurrentBitmap(GrabCutActivity activity) {
		int currentGroup = activity.getToolGroup(activity.currentTool);
		Bitmap mask = null;
		if (currentGroup == 0) {
			mask = activity.grabCutView.getWorkBitmap();
		} else if (currentGroup == 1) {
			mask = activity.mattingView.getMaskBitmap();
		}
		return activity.grabCutView.segment(mask, activity.filePath);
	}

	@Override
	public void onClick(View v) {
		// The pressed view ignores further clicks while this handler runs and is made clickable
		// again at the end.
		v.setClickable(false);
		int id = v.getId();
		if (id == R.id.title_iv_back)
			onBackPressed();
		else if (id == R.id.iv_ok || id == R.id.tv_next)
			saveResult();
		else if (id == R.id.btn_select || id == R.id.btn_clear || id == R.id.btn_curve || id == R.id.btn_brush
				|| id == R.id.btn_eraser) {
			//picbot
			if(uiMode.equals("PicBot")){
				if (id == R.id.btn_eraser) {
					((BubbleLinearLayout) pensizeLayout).alignArrowToView(eraserButton);
					if(uiMode.equals("PicBot"))
						penSizeName.setText("BRUSH SIZE");
				} else if (id == R.id.btn_brush) {
					((BubbleLinearLayout) pensizeLayout).alignArrowToView(brushButton);
					if(uiMode.equals("PicBot"))
						penSizeName.setText("ERASER SIZE");
				}
				((BubbleLinearLayout) pensizeLayout).applyArrowPadding(0);
			}
			
			// Choosing the tool that is already active changes nothing beyond the PicBot panel
			// update above.
			if (currentTool != v) {
				int fromGroup = getToolGroup(currentTool);
				int toGroup = getToolGroup(v);
				Bitmap mask = null;
				Rect rect = null;
				float zoom = 1.0f;
				boolean dirty = false;
				// Example: going from select (group 0) to brush (group 1) reads GrabCutView's
				// mask, rectangle, zoom and finished flag and hides it. MattingView then gets the
				// source bitmap if it has none, the mask if GrabCutView finished work or
				// MattingView has no mask yet, plus the rectangle and zoom, and the pen-size panel
				// is shown.
				if (fromGroup != toGroup) {
					if (fromGroup == 0) {
						mask = grabCutView.getWorkBitmap();
						rect = grabCutView.getImageRect();
						zoom = grabCutView.getZoomScale();
						dirty = grabCutView.isFinished();
						grabCutView.setVisibility(View.GONE);
					} else if (fromGroup == 1) {
						mask = mattingView.getMaskBitmap();
						rect = mattingView.getViewRect();
						zoom = mattingView.getZoom();
						dirty = mattingView.isDirty();
						mattingView.setVisibility(View.GONE);
						pensizeLayout.setVisibility(View.GONE);
					}
					if (toGroup == 0) {
						if (dirty)
							grabCutView.setWorkBitmap(mask);
						grabCutView.setImageRect(rect);
						grabCutView.setZoomScale(zoom);
						// Resetting the receiving view's change flag means a later switch back
						// copies its mask only if it was edited again.
						grabCutView.setFinished(false);
						grabCutView.setVisibility(View.VISIBLE);
					} else if (toGroup == 1) {
						if (mattingView.getSourceBitmap() == null)
							mattingView.setSourceBitmap(grabCutView.getSourceBitmap());
						if (dirty || mattingView.getMaskBitmap() == null)
							mattingView.setMaskBitmap(mask);
						mattingView.setViewRect(rect);
						mattingView.setZoom(zoom);
						mattingView.setDirty(false);
						mattingView.setVisibility(View.VISIBLE);
						pensizeLayout.setVisibility(View.VISIBLE);
					}
				}
				setToolSelected(currentTool, false);
				currentTool = v;
				setToolSelected(currentTool, true);
				// Each tool maps to a fixed mode number on its own surface.
				if (currentTool == selectButton)
					grabCutView.setMode(0);
				else if (currentTool == clearButton)
					grabCutView.setMode(1);
				else if (currentTool == curveButton) {
					grabCutView.setMode(2);
					// The curve tip appears only on the first curve selection ever, and never in
					// PicBot mode.
					if (shouldShowTip("GrabCutCurveTip") && !uiMode.equals("PicBot"))
						showTip(R.drawable.graph_curve_tip, R.string.wf_graph_curve_tip);
				} else if (currentTool == brushButton)
					mattingView.setMode(2);
				else if (currentTool == eraserButton)
					mattingView.setMode(5);
			}
		} else if (id == R.id.iv_undo) {
			// Routes to the surface of the current tool group, then refreshes the buttons from
			// session state.
			int currentGroup = getToolGroup(currentTool);
			if (currentGroup == 0)
				grabCutView.redo();
			else if (currentGroup == 1) {
				mattingView.restoreMask();
			}
			releaseTasks();
		} else if (id == R.id.iv_redo) {
			int gourpr = getToolGroup(currentTool);
			if (gourpr == 0)
				grabCutView.undo();
			else if (gourpr == 1) {
				mattingView.clearMask();
			}
			releaseTasks();
		} else if (id == R.id.iv_how) {
			// Shows the curve tip while the curve tool is active, and the general cutout tip
			// otherwise.
			showToastRes(R.string.ga_graph_showtip);
			if (currentTool != curveButton)
				showTip(R.drawable.graph_grabcut_tip, R.string.wf_graph_grabcut_tip);
			else
				showTip(R.drawable.graph_curve_tip, R.string.wf_graph_curve_tip);
		}else if (id == R.id.picbot_title_iv_ok) {
			saveResult();
		}else if (id == R.id.picbot_title_tv_back) {
			onBackPressed();
		}
		v.setClickable(true);
	}

	@Override
	protected String getPageName() {
		return getString(R.string.ga_portrit);
	}

	CutSessionFiles session;

	@Override
	protected int getContentViewRes() {
		return R.layout.graph_grabcut;
	}

	@Override
	protected void readArguments(Bundle savedInstanceState) {
		// Extras stay referenced so saveResult can return them along with the new path.
		extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("UseFor"))
				useFor = extras.getString("UseFor");
			filePath = extras.getString("filepath");
		}
		grabCutView = (GrabCutView) findViewById(R.id.gcv_grab);
		findViewById(R.id.title_iv_back).setOnClickListener(this);
		okButton = (MyImageView) findViewById(R.id.iv_ok);
		okButton.setOnClickListener(this);
		undoButton = (MyImageView) findViewById(R.id.iv_undo);
		undoButton.setOnClickListener(this);
		undoButton.setClickable(false);
		redoButton = (MyImageView) findViewById(R.id.iv_redo);
		redoButton.setOnClickListener(this);
		redoButton.setClickable(false);
		nextText = (TextView) findViewById(R.id.tv_next);
		nextText.setOnClickListener(this);
		selectButton = (RelativeLayout) findViewById(R.id.btn_select);
		selectButton.setOnClickListener(this);
		clearButton = (RelativeLayout) findViewById(R.id.btn_clear);
		clearButton.setOnClickListener(this);
		curveButton = (RelativeLayout) findViewById(R.id.btn_curve);
		curveButton.setOnClickListener(this);
		mattingView = (MattingView) findViewById(R.id.mv_matting);
		mattingView.setMattingListener(this);
		//picbot
		String ui = ConfigManager.getInstance().getString("GalleryUi","ui");
		penSizeBar = (SeekBar) findViewById(R.id.sb_pensize);
		if(ui.equals("PicBot")){
			findViewById(R.id.picbot_title_tv_back).setOnClickListener(this);
			findViewById(R.id.picbot_title_iv_ok).setOnClickListener(this);
		}else{
			Drawable progress = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
			Drawable thumb = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
			penSizeBar.setProgressDrawable(progress);
			penSizeBar.setThumb(thumb);
		}
		penView = (PenView) findViewById(R.id.pv_pen);
		// In PicBot mode the pen preview is drawn in opaque white.
		if(uiMode.equals("PicBot"))
			penView.setPenColor(0xFFFFFFFF);
		pensizeLayout = (LinearLayout) findViewById(R.id.ll_pensize);
		penSizeBar.setOnSeekBarChangeListener(this);
		penView.setListener(this);
		brushButton = (RelativeLayout) findViewById(R.id.btn_brush);
		brushButton.setOnClickListener(this);
		eraserButton = (RelativeLayout) findViewById(R.id.btn_eraser);
		eraserButton.setOnClickListener(this);
		//picbot
		penSizeName = (TextView) findViewById(R.id.pen_size_name);
		// The pen-size label is optional in the layout, hence the null check.
		if(penSizeName != null)
			penSizeName.setOnClickListener(this);
		howButton = (MyImageView) findViewById(R.id.iv_how);
		howButton.setOnClickListener(this);
		// The general tip shows once per install, and never in PicBot mode.
		if (shouldShowTip("GrabCutTip") && !uiMode.equals("PicBot"))
			showTip(R.drawable.graph_grabcut_tip, R.string.wf_graph_grabcut_tip);
		// A given path that no longer exists ends the screen right away, before any session is
		// created.
		if (!TextUtils.isEmpty(filePath) && !new File(filePath).exists()) {
			Toast.makeText(this, R.string.wf_basic_file_not_exist, Toast.LENGTH_LONG).show();
			onBackPressed();
			return;
		} else if (!TextUtils.isEmpty(filePath) && filePath.startsWith(FileStorage.portraitDir())) {
			isResumed = true;
			sessionId = CutSessionFiles.getBaseName(filePath);
			session = new CutSessionFiles(new StringBuilder().append(getFilesDir()).append("/grubcut/")
					.append(sessionId).append("/").toString());
			filePath = session.readFileName();
			if(TextUtils.isEmpty(filePath) || !new File(filePath).exists()){
				CommonDialog dialog = new CommonDialog(this);
				dialog.setCancelable(false);
				dialog.setMessage(R.string.wf_graph_matting_nofind_original);
				dialog.setPositiveButton(android.R.string.ok, new GrabCutFinishClickListener(this));
				dialog.setNegativeButton(android.R.string.cancel, new GrabCutFinishClickListener(this));
				// The return below skips all further setup.
				dialog.show();
				// Leaves the rest unset, so both of the dialog's buttons close the screen through
				// GrabCutFinishClickListener.
				return;
			}
			// Existing bitmap count, later passed to applyResult and used as the trim point on
			// back-press.
			savedProgress = session.countBitmaps();
		} else {
			// A new session id is "IMG_" followed by the current time in epoch milliseconds.
			sessionId = new StringBuilder().append("IMG_").append(new Date().getTime()).toString();
			session = new CutSessionFiles(new StringBuilder().append(getFilesDir()).append("/grubcut/")
					.append(sessionId).append("/").toString());
			if (!TextUtils.isEmpty(filePath)) {
				// Stores the original path so a later reopen can find the source image.
				session.saveFileName(filePath);
			}
		}
		for (int i = 0; i < 5; i++) {
			counts.add(0);
		}
		// On each save, posted to the UI thread because it touches views, the counter for the
		// current tool is incremented and undo/redo are refreshed.
		session.setListener(new CutSessionFiles.OnSaveListener() {
			@Override
			public void onSaved() {
				runOnUiThread(new Runnable() {
					public void run() {
						if (currentTool == selectButton)
							incloseCount(IndexFore);
						else if (currentTool == clearButton)
							incloseCount(IndexBack);
						else if (currentTool == eraserButton)
							incloseCount(IndexDaub);
						else if (currentTool == brushButton)
							incloseCount(IndexBrush);
						else if (currentTool == curveButton)
							incloseCount(IndexCircle);
						releaseTasks();
					}
				});
			}
		});
		// The same session object serves as GrabCutView's controller and MattingView's callback,
		// so both record into one history.
		grabCutView.setController(session);
		grabCutView.setPaths(getString(R.string.wf_graph_matting_already_selected),
				getString(R.string.wf_graph_matting_already_remove));
		mattingView.setMattingCallback(session);
		if (!TextUtils.isEmpty(filePath)) {
			grabCutView.setImageFile(filePath);
		} else {
			// Without a path, the bitmap held by FilterManager becomes the source and
			// SaveOriginalTask is started on a new thread; if neither exists, no image is loaded.
			if (FilterManager.getInstance().getBitmap() != null) {
				grabCutView.setSourceBitmap(FilterManager.getInstance().getBitmap());
				new Thread(new SaveOriginalTask(this)).start();
			}
		}
		// Restores the reopened session to its saved step count and syncs the buttons to it.
		if (isResumed) {
			grabCutView.applyResult(savedProgress);
			releaseTasks();
		}
		currentTool = selectButton;
		// For background changing, the OK icon gives way to a Next label; both trigger saveResult.
		if (useFor.equals("ChangeBackground")) {
			okButton.setVisibility(View.GONE);
			nextText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// A reopened session is trimmed back to its state on entry, dropping this visit's edits; a
		// new session is deleted entirely.
		if (session != null) {
			if (isResumed)
				session.pruneFiles(savedProgress);
			else
				session.deleteSession();
		}
		super.onBackPressed();
	}

	private void incloseCount(final int tag) {
		counts.set(tag, counts.get(tag) + 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Released after super.onDestroy; the null check covers an activity destroyed before
		// readArguments assigned the view.
		if (grabCutView != null)
			grabCutView.release();
	}

}
