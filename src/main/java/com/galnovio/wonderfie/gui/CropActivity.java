/*
 * Hosts a crop and rotate screen for one image and returns the edited result. The image comes
 * either from a file path in the launching intent, loaded on a background thread, or from the
 * bitmap held by FilterManager. The cut and rotate tools share one working bitmap. Switching away
 * from the rotate tool commits its rotated image into that bitmap, so a later crop applies to the
 * rotated picture. Saving writes a PNG to the internal cache. It then returns it to the caller, or
 * in matting mode forwards it to GrabCutActivity.
 */
package com.galnovio.wonderfie.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.edmodo.cropper.RotateImageView;
import com.torrodor.hohemstudiox.R;
import com.torrodor.ui.PermissionUtils;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.BitmapUtils;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.tip.TipOverlay;
import app.filter.FilterManager;

import java.io.File;
import java.io.IOException;

public class CropActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Read once when the class loads; "PicBot" switches to a custom title bar, drops the options
	 * menu, and changes how sub-tool buttons are highlighted.
	 */
	private static final String uiStyle = ConfigManager.getInstance().getString("GalleryUi", "ui");
	
	CropImageView cropView;
	private RotateImageView rotateView;
	/**
	 * originalBitmap is never edited so restore can rebuild from it; currentBitmap is the mutable
	 * working copy shown by whichever tool is active.
	 */
	Bitmap originalBitmap, currentBitmap;
	String filePath;

	private TextView restoreText;
	
	private LinearLayout cutTool, rotateTool;
	private View selectedTool;
	
	private ImageView arrowView;

	// sub menu
	private LinearLayout subToolsLayout;

	private LinearLayout cutLayout;
	private LinearLayout cutFreeButton, cut11Button, cut43Button, cut34Button;

	private LinearLayout rotateLayout;
	private MyImageView rotateLeftButton, rotateRightButton, flipHorizontalButton, flipVerticalButton;

	/**
	 * Becomes part of the label reported on save; selectCutRatio sets it to the chosen ratio.
	 */
	private String cutLabel = "cut(x:x)";
	/**
	 * Set by any rotate or flip, cleared by restore; adds " rotate" to the save label.
	 */
	private boolean rotated = false;
	
	// 2014102400: normal editing, 2014102401: crop before matting (GrabCut)
	int mode = 2014102400;

	@Override
	protected void initTitleBar() {
		// The custom view is stretched to the full screen width, and its ok and back buttons are
		// routed through onClick like the other controls.
		if (uiStyle.equals("PicBot")) {
			View view = LayoutInflater.from(this).inflate(R.layout.graph_common_title, null);
			getActionBar().setCustomView(view);
			view.getLayoutParams().width = ScreenUtils.getScreenWidth(this);
			view.findViewById(R.id.picbot_title_ok).setOnClickListener(this);
			view.findViewById(R.id.picbot_title_back).setOnClickListener(this);
		}
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.wf_graph_edit_cut);
	}

	@Override
	protected int getContentViewRes() {
		return R.layout.graph_crop;
	}

	@Override
	protected String getPageName() {
		return getString(R.string.ga_graph_cut);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void readArguments(Bundle savedInstanceState) {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			filePath = bundle.getString("filepath");
			if (bundle.containsKey("flag")) {
				mode = bundle.getInt("flag");
			}
			
			// A missing file only shows a toast and requests back navigation; the setup below
			// still runs.
			if (!TextUtils.isEmpty(filePath) && !new File(filePath).exists()) {
				Toast.makeText(this, R.string.wf_basic_file_not_exist, Toast.LENGTH_LONG).show();
				onBackPressed();
			}
		}
		
		// SETUP -----
		cropView = (CropImageView) findViewById(R.id.iv_crop);
		int clipPointRes = R.drawable.basic_clip_point;
		if (clipPointRes > 0) {
			cropView.setHandleBitmap(BitmapFactory.decodeResource(cropView.getResources(), clipPointRes));
		} else {
			cropView.setHandleBitmap(null);
		}
		cropView.setGuidelines(2);
		
		rotateView = (RotateImageView) findViewById(R.id.iv_rotate);
		
		restoreText = (TextView)findViewById(R.id.tv_restore);
		restoreText.setOnClickListener(this);
		restoreText.setVisibility(View.GONE);

		// sub menu
		arrowView = (ImageView)findViewById(R.id.iv_arrow);
		arrowView.setOnClickListener(this);
		subToolsLayout = (LinearLayout)findViewById(R.id.ll_sub);
		
		cutLayout = (LinearLayout)findViewById(R.id.ll_cut);
		cutFreeButton = (LinearLayout)findViewById(R.id.btn_cutxx);
		cutFreeButton.setOnClickListener(this);
		cut11Button = (LinearLayout)findViewById(R.id.btn_cut11);
		cut11Button.setOnClickListener(this);
		cut43Button = (LinearLayout)findViewById(R.id.btn_cut43);
		cut43Button.setOnClickListener(this);
		cut34Button = (LinearLayout)findViewById(R.id.btn_cut34);
		cut34Button.setOnClickListener(this);
		
		rotateLayout = (LinearLayout)findViewById(R.id.ll_rotate);
		rotateLeftButton = (MyImageView)findViewById(R.id.btn_rl);
		rotateLeftButton.setOnClickListener(this);
		rotateRightButton = (MyImageView)findViewById(R.id.btn_rr);
		rotateRightButton.setOnClickListener(this);
		flipHorizontalButton = (MyImageView)findViewById(R.id.btn_fh);
		flipHorizontalButton.setOnClickListener(this);
		flipVerticalButton = (MyImageView)findViewById(R.id.btn_fv);
		flipVerticalButton.setOnClickListener(this);

		cutTool = (LinearLayout)findViewById(R.id.btn_cut);
		cutTool.setOnClickListener(this);
		rotateTool = (LinearLayout)findViewById(R.id.btn_rotate);
		rotateTool.setOnClickListener(this);
		
		// The matting tip is shown once: the preference is cleared before the overlay appears, so
		// later launches skip it.
		if (mode == 2014102401) {
        	SharedPreferences prefs = getSharedPreferences("TIPS", Context.MODE_PRIVATE);
        	boolean showTips = prefs.getBoolean("MattingCropTip", true);
        	if (showTips) {
        		prefs.edit().putBoolean("MattingCropTip", false).commit();
        	}
        	if (showTips) {
        		new TipOverlay(this).show(R.drawable.graph_crop_tip);
        	}
        }
		
		// A non-empty path is loaded off the UI thread behind a blocking progress dialog;
		// otherwise the shared FilterManager bitmap is copied as mutable ARGB_8888 so edits never
		// touch it.
		if (!TextUtils.isEmpty(filePath)) {
			WFApp.getInstance().showBlockingProgress(CropActivity.this, "", "", false);
			new Thread(new BitmapLoadTask(this)).start();
		} else {
			originalBitmap = FilterManager.getInstance().getBitmap();
			if (originalBitmap != null) {
				currentBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
			}
		}
		
		// default
		selectTool(cutTool);
	}

	/**
	 * Routes every control on the screen by view id.
	 */
	@Override
	public void onClick(View v) {
		// The tapped view is disabled while its action runs and re-enabled on both exit paths, so
		// a repeated tap is not handled twice.
		v.setClickable(false);
		int viewId = v.getId();
		// Any rotate or flip makes the restore option visible.
		if (viewId == R.id.btn_rl 
				|| viewId == R.id.btn_rr
				|| viewId == R.id.btn_fh
				|| viewId == R.id.btn_fv) {
			restoreText.setVisibility(View.VISIBLE);	
		}
		
		if (viewId == R.id.iv_arrow) {
			toggleSubTools();
		} else if (viewId == R.id.btn_cutxx
				|| viewId == R.id.btn_cut11
				|| viewId == R.id.btn_cut43
				|| viewId == R.id.btn_cut34) {
			selectCutRatio(v);
		} else if (viewId == R.id.btn_rl) {
			rotated = true;
			rotateView.rotateLeft();
		} else if (viewId == R.id.btn_rr) {
			rotated = true;
			rotateView.rotateRight();
		} else if (viewId == R.id.btn_fh) {
			rotated = true;
			rotateView.flipHorizontal();
		} else if (viewId == R.id.btn_fv) {
			rotated = true;
			rotateView.flipVertical();
		} else if (viewId == R.id.tv_restore) {
			rotated = false;
			restoreText.setVisibility(View.GONE);
			PermissionUtils.recycle(currentBitmap);
			if (originalBitmap != null) {
				currentBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
				if (selectedTool == cutTool) {
					cropView.setImageBitmap(currentBitmap);
				} else if (selectedTool == rotateTool) {
					rotateView.setImageBitmap(currentBitmap);
				}
			}
		} else if (viewId == R.id.btn_cut || viewId == R.id.btn_rotate) {
			// Tapping the already selected tool toggles its sub-menu, except the cut tool in
			// matting mode, which has no ratio choices.
			if (selectedTool == v) {
				if (mode != 2014102401 || viewId == R.id.btn_rotate) {
					toggleSubTools();
				}
				v.setClickable(true);
				return;
			} else {
				selectTool(v);
			}
		} else if (viewId == R.id.picbot_title_back) {
			onBackPressed();
		} else if (viewId == R.id.picbot_title_ok) {
			saveCrop();
		}
		v.setClickable(true);
	}
	
	/**
	 * Marks exactly one of the four ratio buttons active and sets the crop frame to match. For
	 * example, the 4:3 button gives a fixed aspect ratio of 4 by 3 and the label "cut(4:3)", and
	 * the other three buttons turn inactive. The free button turns the fixed ratio off.
	 */
	private void selectCutRatio(View v) {
		if (v == cutFreeButton) {
			cutLabel = "cut(x:x)";
			cropView.setFixedAspectRatio(false);
			setToolItemActive(cutFreeButton, true);
		} else {
			cropView.setFixedAspectRatio(true);
			setToolItemActive(cutFreeButton, false);
		}
		
		if (v == cut11Button) {
			cutLabel = "cut(1:1)";
			cropView.setAspectRatio(1, 1);
			setToolItemActive(cut11Button, true);
		} else {
			setToolItemActive(cut11Button, false);
		}
		
		if (v == cut43Button) {
			cutLabel = "cut(4:3)";
			cropView.setAspectRatio(4, 3);
			setToolItemActive(cut43Button, true);
		} else {
			setToolItemActive(cut43Button, false);
		}
		
		if (v == cut34Button) {
			cutLabel = "cut(3:4)";
			cropView.setAspectRatio(3, 4);
			setToolItemActive(cut34Button, true);
		} else {
			setToolItemActive(cut34Button, false);
		}
	}
	
	/**
	 * Expects a LinearLayout whose child 0 is an ImageView tagged with a base drawable name and
	 * whose child 1 is a TextView.
	 */
	private void setToolActive(View tool, boolean active) {
		LinearLayout layout = (LinearLayout)tool;
		ImageView view = (ImageView)layout.getChildAt(0);
		TextView textView = (TextView)layout.getChildAt(1);
		String drawableName = view.getTag().toString();
		if (active) {
			// The active icon is looked up by appending "_active" to the tag, so a tag "x" becomes
			// "x_active"; if the lookup gives no positive id the icon is left as it was.
			drawableName += "_active";
			textView.setTextColor(getResources().getColor(R.color.text_active));
		} else {
			textView.setTextColor(getResources().getColor(R.color.text_normal));
		}
		int day = WFApp.getInstance().getDrawableId(drawableName);
		if (day > 0) {
			view.setImageResource(day);
		}
	}
	
	/**
	 * In the default style, child 0 is a selection marker, child 1 the icon and child 2 the label.
	 * In PicBot style the icon is child 0, and only the icon changes.
	 */
	private void setToolItemActive(LinearLayout layout, boolean active) {
		ImageView view = (ImageView)layout.getChildAt(1);
		TextView textView = (TextView)layout.getChildAt(2);
		if (uiStyle.equals("PicBot")) {
			view = (ImageView)layout.getChildAt(0);
		}
		String drawableName = view.getTag().toString();
		if (active) {
			drawableName += "_active";
			if (!uiStyle.equals("PicBot")) {
				layout.getChildAt(0).setVisibility(View.VISIBLE);
				textView.setTextColor(getResources().getColor(R.color.text_active));
			}
		} else {
			if (!uiStyle.equals("PicBot")) {
				layout.getChildAt(0).setVisibility(View.INVISIBLE);
				textView.setTextColor(getResources().getColor(R.color.text_normal));
			}
		}
		int day = WFApp.getInstance().getDrawableId(drawableName);
		if (day > 0) {
			view.setImageResource(day);
		}
	}
	
	/**
	 * Hides the previous tool before showing the new one.
	 */
	private void selectTool(View tool) {
		if (selectedTool != null) {
			setToolActive(selectedTool, false);
			if (selectedTool == cutTool) {
				cropView.setVisibility(View.GONE);
				cutLayout.setVisibility(View.GONE);
				arrowView.setVisibility(View.VISIBLE);
			} else if (selectedTool == rotateTool) {
				rotateView.setVisibility(View.GONE);
				rotateLayout.setVisibility(View.GONE);
				// Leaving the rotate tool commits its rotated image as the working bitmap. The old
				// one goes to PermissionUtils.recycle only when it is a different object.
				if (currentBitmap != rotateView.getRotatedImage()) {
					PermissionUtils.recycle(currentBitmap);
					currentBitmap = rotateView.getRotatedImage();
				}
			}
		}
		selectedTool = tool;
		setToolActive(selectedTool, true);
		if (selectedTool == cutTool) {
			cropView.setVisibility(View.VISIBLE);
			cropView.setImageBitmap(currentBitmap);
			// In matting mode the cut tool shows no ratio menu or arrow. Otherwise the ratio
			// resets to free and the sub-menu is opened.
			if (mode == 2014102401) {
				arrowView.setVisibility(View.GONE);
				subToolsLayout.setVisibility(View.GONE);
			} else {
				cutLayout.setVisibility(View.VISIBLE);
				selectCutRatio(cutFreeButton);
				if (subToolsLayout.getVisibility() == View.GONE) {
					toggleSubTools();
				}
			}
		} else if (selectedTool == rotateTool) {
			rotateView.setVisibility(View.VISIBLE);
			rotateView.setImageBitmap(currentBitmap);
			rotateLayout.setVisibility(View.VISIBLE);
			if (subToolsLayout.getVisibility() == View.GONE) {
				toggleSubTools();
			}
		}
	}
	
	/**
	 * Opening does nothing while no tool is selected. The arrow points down while the sub-menu is
	 * open and up while it is closed.
	 */
	private void toggleSubTools() {
		if (subToolsLayout.getVisibility() == View.GONE) {
			if (selectedTool == null) {
				return;
			}
			subToolsLayout.setVisibility(View.VISIBLE);
			arrowView.setImageResource(R.drawable.graph_subtool_arrow_down);
		} else {
			subToolsLayout.setVisibility(View.GONE);
			arrowView.setImageResource(R.drawable.graph_subtool_arrow_up);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// PicBot style adds no save item, because its title bar carries its own ok button.
		if (uiStyle.equals("PicBot")) {
			return super.onCreateOptionsMenu(menu);
		}
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.basic_menu_ic_save, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			saveCrop();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Runs off the UI thread behind a blocking progress dialog. The cut tool saves the cropped
	 * region and the rotate tool saves the rotated image.
	 */
	private void saveCrop() {
		WFApp.getInstance().showBlockingProgress(CropActivity.this, "", "", false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				int code = RESULT_OK;

				if (selectedTool == cutTool) {
					bitmap = cropView.getCroppedImage();
				} else if (selectedTool == rotateTool) {
					bitmap = rotateView.getRotatedImage();
				}
				// Example: a 1:1 crop after a rotation gives the label "cut(1:1) rotate"; saving
				// from the rotate tool gives just " rotate".
				String label = "";
				if (selectedTool == cutTool) {
					label += cutLabel;
				} 
				if (rotated) {
					label += " rotate";
				}
				showToastResWith(R.string.ga_save, label);
				final String picTmpPath = FileStorage.internalCacheDir() + "cache_crop.png";
				// A null bitmap skips writing and sets result code -2. A failed write is only
				// logged, and the code stays RESULT_OK.
				if (bitmap != null) {
					try {
						BitmapUtils.savePng(bitmap, picTmpPath);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					// nothing to save
					code = -2;
				}
				final int resultCode = code;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WFApp.getInstance().dismissProgress();
						// The launching extras are reused, so the caller gets back its own
						// arguments plus the output path.
						Bundle data = getIntent().getExtras();
						if (data == null) {
							data = new Bundle();
						}
						// Matting mode with a successful save opens GrabCutActivity with clear-top
						// and puts the path under "filepath". Every other case returns the path
						// under "filePath" with the result code and finishes.
						if (mode == 2014102401 && resultCode == RESULT_OK) {
							data.putString("filepath", picTmpPath);
							ActivityLaunch launch = new ActivityLaunch();
							launch.setExtras(data);
							launch.setClearTop(true);
							startActivityByClass(launch, GrabCutActivity.class);
						} else {
							data.putString("filePath", picTmpPath);
							Intent intent = new Intent();
							intent.putExtras(data);
							setResult(resultCode, intent);
							finish();
						}
					}
				});
			}
		}).start();
	}
}
