/*
 * Builds a composite picture from a background (a scene, a gallery photo or a flat color), an
 * optional front layer, movable photo widgets and text widgets, then captures the composed layout
 * to a PNG and hands the file to the next screen. readArguments wires every view, opens the
 * background panel and loads the first picture from the intent extras. Tab clicks go through
 * onClick to selectTab, which rebuilds the shared subContent panel for that tab, and hideSubPanel
 * undoes the per-tab state. Slider changes go to the last image widget when one exists, otherwise
 * to four fields that drive a ColorMatrix filter on the background view. Child screens report back
 * through onActivityResult, keyed by request code.
 */
package com.galnovio.wonderfie.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.torrodor.ui.PermissionUtils;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.touch.TouchFeedback;
import com.galnovio.wonderfie.adapter2.TemplateListAdapter;
import com.galnovio.wonderfie.download.DownloadManager;
import com.galnovio.wonderfie.scene.SceneSelectLoader;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.photo.PhotoMediaUtils;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;
import com.galnovio.wonderfie.photo.gui.PhotoGalleryActivity;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.photo.gui.PhotoSelectActivity;
import com.galnovio.wonderfie.source.font.ColorAdapter;
import com.galnovio.wonderfie.source.font.FontAdapter;
import com.galnovio.wonderfie.source.font.FontDataProvider;
import com.galnovio.wonderfie.source.scene.Scene;
import com.galnovio.wonderfie.source.scene.SceneCatalog;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.image.BitmapUtils;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.view.BubbleLinearLayout;
import com.galnovio.wonderfie.view.horizontallist.HListView;
import com.galnovio.wonderfie.view.multiview.MultiTouchView;
import com.galnovio.wonderfie.view.multiview.PinchTextWidget;
import com.galnovio.wonderfie.view.multiview.PinchWidget;

import app.filter.FilterManager;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The activity is the click, touch and seek bar listener for its own tabs, buttons and sliders, so
 * each callback tells its sources apart by view identity, view id or tag.
 */
public class ChangeBackgroundActiviy extends BaseActivity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Read once when the class is initialized; the value "PicBot" switches the title bar, the
	 * menu, content sizing and the bubble-style sub panel throughout the class.
	 */
	private static final String uiFlavor = ConfigManager.getInstance().getString("GalleryUi", "ui");
	
	/**
	 * The view that savePhoto captures; setBitmaps resizes it to the scaled background except in
	 * the PicBot flavor.
	 */
	private RelativeLayout contentLayout;
	private ImageView backgroundView;
	private ImageView frontView;
	private ImageView arrowView;
	/**
	 * Holds the photo widgets; getCurrentWidget treats the last one in its list as the one that
	 * sliders, crop and reset act on.
	 */
	private MultiTouchView imageTouchView;
	/**
	 * Package-visible, like the other fields without a modifier, so the static helpers below can
	 * reach it through an activity reference.
	 */
	MultiTouchView textTouchView;
	private LinearLayout tabLayout;
	private RelativeLayout backgroundButton;
	RelativeLayout sunButton;
	private RelativeLayout cutButton;
	private RelativeLayout portraitButton;
	private RelativeLayout textButton;
	LinearLayout textTabLayout;
	private RelativeLayout textFontButton;
	private RelativeLayout textColorButton;
	private LinearLayout subLayout;
	private LinearLayout subContent;
	private RelativeLayout subPanel;
	private View subMask;
	private TextView resetText;
	private LinearLayout backgroundButtons;
	private MyImageView pickerButton;
	private MyImageView myPicButton;
	private MyImageView pickerBackButton;

	/**
	 * Bounding box for scaling backgrounds and decoding photos, set in readArguments from the
	 * screen size.
	 */
	private int maxWidth;
	private int maxHeight;
	/**
	 * Background size after fitting it into maxWidth by maxHeight; recomputed by setBitmaps only
	 * when the background dimensions change, and used to lay out every photo widget.
	 */
	private int bitmapWidth;
	private int bitmapHeight;
	/**
	 * Edge length in pixels (25dp) of the close and zoom icons drawn on widget borders.
	 */
	private int borderSize;
	private Bitmap closeIcon;
	private Bitmap zoomIcon;
	
	/**
	 * The activity owns these two bitmaps: setBitmaps recycles the previous pair before storing a
	 * new one, and onDestroy recycles whatever is left.
	 */
	private Bitmap backgroundBitmap;
	private Bitmap frontBitmap;
	/**
	 * bitmapLoader decodes photo widget content as ARGB_8888; imageLoader, built on the portrait
	 * temp directory, decodes scenes, background files and the border icons.
	 */
	private ImageLoader bitmapLoader;
	private ImageLoader imageLoader;
	
	private TemplateListAdapter sceneAdapter;
	private HListView sceneListView;
 	private FontDataProvider fontLoader;
	
	/**
	 * Starts as the launching intent's extras and is reused by savePhoto to carry the saved file
	 * path to the next screen, so it may be null until then.
	 */
	private Bundle extras;
	/**
	 * Null means a custom background (flat color or picked photo); savePhoto uses this to build
	 * its label and loadScenes passes it along as the entry to preselect.
	 */
	private Scene selectedScene = null;
	
	/**
	 * Created afresh each time the adjust tab is built in selectTab; onClick and onProgressChanged
	 * compare against them by identity.
	 */
	SeekBar brightnessBar;
	SeekBar contrastBar;
	SeekBar hueBar;
	SeekBar saturationBar;
	
	/**
	 * colorAdapter is a FontAdapter; updateTextWidget moves its selection to the focused text
	 * widget's font path and scrolls colorListView to it.
	 */
	HListView colorListView;
	FontAdapter colorAdapter;
	/**
	 * fontGrid and fontAdapter show the color swatches; they are created once in showColorGrid and
	 * reused on every later call.
	 */
	private GridView fontGrid;
	private ColorAdapter fontAdapter;
	/**
	 * The tab whose content is in the sub panel, or null when no panel content is active;
	 * selectTab closes the panel when the same tab is chosen again.
	 */
	View currentTab;
	
	/**
	 * Adjustment values in the SeekBar range 0 to 255, with 127 as the reset value; they only
	 * matter when no photo widget exists and the filter goes on the background instead.
	 */
	private int lumValue = 127, hueValue = 127, satValue = 127, conValue = 127;
	
	/**
	 * Combines brightness, saturation, hue and contrast into one ColorMatrix and applies it to
	 * backgroundView only; photo widgets keep their own values and are not filtered here.
	 */
	private void updateColorFilter() {
		// Brightness
		int lum = lumValue - 127;
		ColorMatrix colorLumMat = new ColorMatrix(new float[]{1,0,0,0,lum,
													0,1,0,0,lum,
													0,0,1,0,lum,
													0,0,0,1,0});
		
		// Hue
		float h = (hueValue - 127f) / 15.875f;
		float hue = (h / 127) * 180;
		// The same angle is applied as a rotation about the red, green and blue axes in turn, and
		// the three rotations are chained into colorHueMat.
		ColorMatrix colorHueMat = new ColorMatrix();
		ColorMatrix axisMat = new ColorMatrix();
		colorHueMat.setRotate(0, hue);
		axisMat.setRotate(1, hue);
		colorHueMat.postConcat(axisMat);
		axisMat.setRotate(2, hue);
		colorHueMat.postConcat(axisMat);
		
		// Saturation
		float s = satValue / 127f;
		ColorMatrix colorSatMat = new ColorMatrix();
		colorSatMat.setSaturation(s);
		
		// Contrast
		float c = (float)((conValue + 128) / 256.0);
		ColorMatrix colorConMat = new ColorMatrix(new float[]{c,0,0,0,0,
														0,c,0,0,0,
														0,0,c,0,0,
														0,0,0,1,0});

		// postConcat applies each new matrix after the ones already added, so a pixel gets
		// brightness first, then saturation, hue and contrast; changing this order changes the
		// result.
		ColorMatrix colorMat = new ColorMatrix();
		colorMat.postConcat(colorLumMat);
		colorMat.postConcat(colorSatMat);
		colorMat.postConcat(colorHueMat);
		colorMat.postConcat(colorConMat);
		ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMat);
		backgroundView.setColorFilter(colorFilter);
	}
	
	/**
	 * Replaces the sub panel content with the color swatch grid; the grid is sized once and the
	 * colors are loaded asynchronously only the first time.
	 */
	private void showColorGrid() {
		subContent.removeAllViews();
		subContent.setOrientation(LinearLayout.VERTICAL);
		int space = JsonUtils.dpToPx(this, 5);
		int margin = JsonUtils.dpToPx(this, 10);
		subContent.setPadding(margin, space, margin, space);
		
		if (fontGrid == null) {
			fontGrid = new GridView(this);
			margin = JsonUtils.dpToPx(this, 3);
			int imgW = JsonUtils.dpToPx(this, 30);
			// Columns fit the screen width minus 20dp at 30dp each, capped at 15; e.g. a 1080px
			// screen at density 3 gives (1080 - 60) / 90 = 11, then 10 after the decrement below.
			int num = (ScreenUtils.getScreenWidth(this) - JsonUtils.dpToPx(this, 20)) / imgW;
			if (num > 15) {
				num = 15;
			}
			// One column fewer than fits, which leaves width for the spacing between columns.
			num = num - 1;
			// Exact grid width for num cells and num - 1 gaps: 10 × 90 + 9 × 9 = 981px in the
			// example above.
			int gl_width = imgW * num + margin * (num - 1);
			LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(gl_width, LinearLayout.LayoutParams.WRAP_CONTENT);
			fontGrid.setLayoutParams(gridParams);
			fontGrid.setColumnWidth(imgW);
			fontGrid.setNumColumns(num);
			fontGrid.setHorizontalSpacing(margin);
			fontGrid.setVerticalSpacing(margin);
		}
		subContent.addView(fontGrid);
		
		// fontAdapter stays null until the load callback runs, so a second call before then starts
		// another load.
		if (fontAdapter == null) {
			if (fontLoader == null) {
				fontLoader = new FontDataProvider(this);
			}
			fontLoader.load(201504021, new LoadOptions(), new LoadCallback() {
				@Override
				public void onLoaded(LoadResult result) {
					// Each entry goes to Color.parseColor on click, so it has to be a form that
					// method accepts, such as "#RRGGBB"; anything else throws
					// IllegalArgumentException.
					String[] data = (String[]) result.getData();
					fontAdapter = new ColorAdapter(ChangeBackgroundActiviy.this, data);
					fontGrid.setAdapter(fontAdapter);
					
					fontGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The action depends on the tab that is current at click time: the
							// text color tab recolors the focused text widget, the background tab
							// replaces the background with a flat color, and any other tab ignores
							// the click.
							if (textTouchView != null) {
								String color = (String) fontAdapter.getItem(position);
								
								if (currentTab == textColorButton) {
									// Assumes the text view's focused widget is a PinchTextWidget;
									// with nothing focused the click does nothing.
									PinchTextWidget textWidget = (PinchTextWidget)textTouchView.getFocusedWidget();
									if (textWidget != null) {
										textWidget.setTextColor(Color.parseColor(color));
										textTouchView.invalidate();
									}
								} else if (currentTab == backgroundButton) {
									// Clearing the scene and deselecting the list makes savePhoto
									// report a custom background.
									selectedScene = null;
									if (sceneAdapter != null) {
										sceneAdapter.setSelectedPosition(-1);
									}
									// Only the view's image is cleared; backgroundBitmap still
									// holds the old bitmap, which setBitmaps or onDestroy later
									// recycles.
									backgroundView.setImageBitmap(null);
									backgroundView.setBackgroundColor(Color.parseColor(color));
								}
							}
						}
					});
				}
			});
		}
	}
	
	/**
	 * Shows a blocking progress, clears both selections and redraws, then captures and saves on a
	 * worker thread and returns to the UI thread to leave the screen.
	 */
	private void savePhoto() {
		WFApp.getInstance().showBlockingProgress(this, "", "", false);
		if (imageTouchView != null) {
			imageTouchView.clearSelection();
			imageTouchView.invalidate();
		}
		if (textTouchView != null) {
			textTouchView.clearSelection();
			textTouchView.invalidate();
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The capture runs a second after the selections were cleared and invalidated
					// on the UI thread.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Example label: with no scene and one widget at default values it reads
				// "Background:Custom Lum:127 Con:127 Hue:127 Sat:127".
				String ga_label = null;
				if (selectedScene == null) {
					ga_label = "Background:Custom";
				} else {
					ga_label = "Background:" + selectedScene.getSeq();
				}
				PinchWidget widget = getCurrentWidget();
				if (widget != null) {
					ga_label = ga_label + " Lum:" + widget.getBrightness()
							+ " Con:" + widget.getContrast()
							+ " Hue:" + widget.getHue()
							+ " Sat:" + widget.getSaturation();
				}
				showToastResWith(R.string.ga_save, ga_label);

				// Named from the current time in milliseconds, e.g. IMG_<millis>.png; imageDir()
				// is joined without a separator, so its value has to end with one for the file to
				// land inside it.
				final String filePath = FileStorage.imageDir() + "IMG_" + (new Date()).getTime() + ".png";
				try {
					Bitmap resultBitmap = BitmapUtils.captureView(contentLayout);
					PhotoMediaUtils.saveImage(resultBitmap, filePath);
					// Only the captured copy is recycled; the bitmaps on the views are left alone.
					resultBitmap.recycle();
					System.gc();
					
					// The background and front bitmaps stay set on their views and are recycled
					// in onDestroy.
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							WFApp.getInstance().dismissProgress();
							
							// extras is null when the activity was started without any, so it is
							// created here to carry the path.
							if (extras == null) {
								extras = new Bundle();
							}
							extras.putString("filepath", filePath);
							
							// Three exits: PicBot shows a short dialog and opens the gallery after
							// 500ms, a caller that passed "forResult" true gets the extras back as
							// the result, and otherwise the preview screen opens.
							if (uiFlavor.equals("PicBot")) {// PicBot sharing style
								final MessageDialog dialog = new MessageDialog(ChangeBackgroundActiviy.this);
								dialog.setTip("Saved to album");
								dialog.show();
								getWindow().getDecorView().postDelayed(new Runnable() {
									@Override
									public void run() {
										dialog.dismiss();
										extras.putInt("album_id", 0);
										ActivityLaunch launch = new ActivityLaunch();
										launch.setExtras(extras);
										startActivityByClass(launch, PhotoGalleryActivity.class);
										finish();
									}
								}, 500);
							} else if (extras.containsKey("forResult") && extras.getBoolean("forResult")) {
								Intent retIntent = new Intent();
								retIntent.putExtras(extras);
								setResult(RESULT_OK, retIntent);
								finish();
							} else {
								// The preview screen gets the path, the title and a flag;
								// TouchFeedback.isPhotoActivityClosed chooses between
								// launch.capture() with "ShowHome" set and PhotoActivity as the
								// launch target.
								extras.putBoolean("ChooseUse", true);
								extras.putString("Title", getTitleText());
								ActivityLaunch launch = new ActivityLaunch();
								if (TouchFeedback.isPhotoActivityClosed()) {
									extras.putBoolean("ShowHome", true);
									launch.capture();
								} else {
									launch.setActivityClass(PhotoActivity.class);
								}
								launch.setExtras(extras);
								startActivityByClass(launch, PhotoPreviewActivity.class);
							}
						}
					});
				} catch (Exception exception) {
					// On a capture or save failure only the progress is dismissed; the user stays
					// on this screen and no message is shown.
					exception.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							WFApp.getInstance().dismissProgress();
						}
					});
				}
			}
		});
		thread.start();
	}
	
	/**
	 * In readArguments this runs before applyScene, while bitmapWidth and bitmapHeight may still
	 * be 0; the setBitmaps call that follows lays out every widget again when the background size
	 * changes.
	 */
	private void addPhotoWidget(Bitmap bitmap) {
		PinchWidget photoWidget = new PinchWidget();
		photoWidget.setContentBitmap(bitmap);
		photoWidget.layoutInView(bitmapWidth, bitmapHeight);
		photoWidget.setDefaultBorderColor(Color.TRANSPARENT);
		imageTouchView.addWidget(photoWidget);
		photoWidget.setEnabled(true);
		// Pixel hit testing is turned on for every photo widget this class adds.
		photoWidget.setPixelHitTest(true);
		imageTouchView.invalidate();
	}
	
	/**
	 * Stores and shows a new background and front pair, recycling the previous pair, and when the
	 * background size differs rescales the content area and relays out all photo widgets.
	 */
	private void setBitmaps(Bitmap bg, Bitmap front) {
		boolean bSizeChanged = false;
		// Counts as a size change when there was no background yet or the new one has different
		// dimensions; a null bg with an existing background leaves the sizes as they were.
		if (backgroundBitmap == null || (bg != null
				&& (backgroundBitmap.getWidth() != bg.getWidth() || backgroundBitmap.getHeight() != bg.getHeight()))) {
			bSizeChanged = true;
		}
		// The old bitmaps are recycled before being replaced, so from this call on the activity
		// owns what it was given and the previous bitmaps must not be used again.
		PermissionUtils.recycle(backgroundBitmap);
		backgroundBitmap = bg;
		PermissionUtils.recycle(frontBitmap);
		frontBitmap = front;
		backgroundView.setImageBitmap(backgroundBitmap);
		// White backdrop, replacing any flat color picked from the grid.
		backgroundView.setBackgroundColor(Color.WHITE);
		frontView.setImageBitmap(frontBitmap);
		
		if (bSizeChanged) {
			// Fit inside the box keeping the aspect ratio: maxWidth 1080, maxHeight 1600 and a
			// 2000 by 1000 background give scale min(0.54, 1.6) = 0.54, so 1080 by 540.
			float scale = Math.min((float)maxWidth / backgroundBitmap.getWidth(), (float)maxHeight / backgroundBitmap.getHeight());
			bitmapWidth = (int)(backgroundBitmap.getWidth() * scale);
			bitmapHeight = (int)(backgroundBitmap.getHeight() * scale);
			// In PicBot the content layout keeps the size from the XML layout.
			if (!uiFlavor.equals("PicBot")) {
				RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
				contentParams.width = bitmapWidth;
				contentParams.height = bitmapHeight;
				contentLayout.setLayoutParams(contentParams);
			}
			List<PinchWidget> widgets = imageTouchView.getWidgets();
			// Each photo widget gets its pivot reset to 0,0 and is laid out again in the new size.
			for (PinchWidget widget : widgets) {
				widget.setPivotX(0);
				widget.setPivotY(0);
				widget.layoutInView(bitmapWidth, bitmapHeight);
			}
		}
	}
	
	/**
	 * Expects each tab to be a RelativeLayout with a TextView at child 0 and an ImageView at child
	 * 1 whose tag is a drawable name; selected tabs use that name plus "_active".
	 */
	private void setTabSelected(View v, boolean selected) {
		RelativeLayout sourceView = (RelativeLayout)v;
		ImageView iv = (ImageView)sourceView.getChildAt(1);
		TextView tv = (TextView)sourceView.getChildAt(0);
		
		String resName = iv.getTag().toString();
		if (selected) {
			resName = resName + "_active";
			tv.setTextColor(getResources().getColor(R.color.text_active));
		} else {
			tv.setTextColor(getResources().getColor(R.color.text_normal));
		}
		
		// A lookup result of 0 or less, meaning no such drawable, leaves the icon unchanged while
		// the text color still changes.
		int drawableId = WFApp.getInstance().getDrawableId(resName);
		if (drawableId > 0) {
			iv.setImageResource(drawableId);
		}
	}
	
	/**
	 * Static and package-visible, taking the activity explicitly; swaps the main tab bar for the
	 * text tab bar with neither text tab highlighted.
	 */
	static void resetTabs(ChangeBackgroundActiviy context) {
		context.tabLayout.setVisibility(View.GONE);
		context.textTabLayout.setVisibility(View.VISIBLE);
		context.setTabSelected(context.textFontButton, false);
		context.setTabSelected(context.textColorButton, false);
	}
	
	/**
	 * With a null widget the dialog creates a new text widget, otherwise it edits the given
	 * widget's text; the dialog cannot be cancelled by back or touching outside.
	 */
	final void showTextDialog(final PinchTextWidget textWidget) {
		final CommonDialog dialog = new CommonDialog(this);
		dialog.setCancelable(false);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		final EditText editText = new EditText(this);
		editText.setHint(R.string.wf_source_text_input_hint);
		if (textWidget != null) {
			editText.setText(textWidget.getText());
			// Puts the cursor at the end of the existing text.
			editText.setSelection(editText.getText().toString().length());
		}
		linearLayout.addView(editText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		dialog.setContent(linearLayout);
		dialog.setPositiveButton(android.R.string.ok, new CommonDialog.ButtonClickListener() {
			@Override
			public void onClick(View v) {
				String text = editText.getText().toString();
				// Empty input returns early, so no widget is created or changed.
				if (TextUtils.isEmpty(text)) {
					return;
				}
				if (textWidget == null) {
					// The new widget is laid out in the content area's current pixel size with a
					// 30dp text size and becomes the focused text widget.
					int w = contentLayout.getWidth();
					int h = contentLayout.getHeight();
					PinchTextWidget widget = new PinchTextWidget(text);
					widget.layoutInView(w, h);
					widget.setTextSize(JsonUtils.dpToPx(ChangeBackgroundActiviy.this, 30));
					textTouchView.addTextWidget(widget);
					textTouchView.setFocusedWidget(widget);
				} else {
					textWidget.setText(text);
				}
				textTouchView.invalidate();
				resetTabs(ChangeBackgroundActiviy.this);
			}
		});
		dialog.setNegativeButton(android.R.string.cancel, null);
		dialog.show();
	}
	
	/**
	 * Uses a new local Bundle that shadows the extras field, so the launched screen gets only
	 * "fromCamera" true; the request code comes back in onActivityResult.
	 */
	private void startSelectActivity(String className, int requestCode) {
		Bundle extras = new Bundle();
		extras.putBoolean("fromCamera", true);
		ActivityLaunch launch = new ActivityLaunch();
		launch.setExtras(extras);
		launch.setRequestCode(requestCode);
		startActivityByName(launch, className);
	}
	
	/**
	 * Shows or hides the overlay of every photo widget; the adjust tab hides them and hideSubPanel
	 * shows them again.
	 */
	private void setWidgetsEditable(boolean editable) {
		List<PinchWidget> widgets = imageTouchView.getWidgets();
		if (widgets != null) {
			for (PinchWidget widget : widgets) {
				widget.setOverlayVisible(editable);
			}
			imageTouchView.invalidate();
		}
	}
	
	/**
	 * Choosing the current tab again closes the panel with an animation; choosing another tab
	 * clears the old tab's state without animation and keeps the panel shown; with no tab open the
	 * panel slides in first.
	 */
	private void selectTab(View v) {
		if (currentTab != null) {
			if (currentTab == v) {
				hideSubPanel(true);
				return;
			} else {
				hideSubPanel(false);
			}
		} else {
			subPanel.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
			subPanel.startAnimation(anim);
		}
		
		setTabSelected(v, true);
		currentTab = v;
		
		if (v == backgroundButton) {
			showBackgroundList();
		} else if(v == sunButton) {
			// TextView.setTextSize takes sp here.
			final int textSize;
			if (uiFlavor.equals("PicBot")) {
				textSize = 8;
			} else {
				textSize = 12;
			}
			
			subContent.removeAllViews();
			subContent.setOrientation(LinearLayout.VERTICAL);
			resetText.setVisibility(View.VISIBLE);
			
			// Sliders start from the last photo widget's values, or from the fields when there is
			// no widget.
			PinchWidget widget = getCurrentWidget();
			
			int w = JsonUtils.dpToPx(this, 50);
			if (uiFlavor.equals("PicBot")) {
				w = JsonUtils.dpToPx(this, 60);
			} 
			int space = JsonUtils.dpToPx(this, 10);
			int iconHW = JsonUtils.dpToPx(this, 20);
			
			subContent.setPadding(space, space, space, 0);
			LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			contentParams.bottomMargin = space;
			LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			vParams.weight = 1;
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconHW, iconHW);
			// The same vParams object is used by all four slider rows, so they share one weight
			// and left margin.
			vParams.leftMargin = space;
			
			// Light
			Drawable progressDrawable = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
			Drawable thumb = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
			
			LinearLayout lumLayout = new LinearLayout(this);
			lumLayout.setOrientation(LinearLayout.HORIZONTAL);
			lumLayout.setGravity(Gravity.CENTER);
			
			TextView lumText = new TextView(this);
			lumText.setTextColor(getResources().getColor(R.color.text_normal));
			lumText.setTextSize(textSize);
			lumText.setText(R.string.wf_graph_edit_brightness);
			lumLayout.addView(lumText, w, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			int lum = widget != null ? widget.getBrightness() : lumValue;
			
			brightnessBar = new SeekBar(this);
			brightnessBar.setProgressDrawable(progressDrawable);
			brightnessBar.setThumb(thumb);
			// Each bar has its own id, while all four reset icons share 2014070904; onClick tells
			// the icons apart by their tags "Lum", "Con", "Sat" and "Hue".
			brightnessBar.setId(2014070900);
			// Range 0 to 255, so the reset value 127 sits at the middle.
			brightnessBar.setMax(255);
			if (uiFlavor.equals("PicBot")) {
				brightnessBar.setPadding(space, 0, space, 0);
			} else {
				brightnessBar.setPadding(iconHW, 0, iconHW, 0);
			}
			brightnessBar.setProgress(lum);
			brightnessBar.setOnSeekBarChangeListener(this);
			lumLayout.addView(brightnessBar, vParams);
			
			MyImageView lumIcon = new MyImageView(this);
			lumIcon.setImageResource(R.drawable.graph_refresh);
			lumIcon.setId(2014070904);
			lumIcon.setTag("Lum");
			lumIcon.setOnClickListener(this);
			lumLayout.addView(lumIcon, iconParams);
			
			subContent.addView(lumLayout, contentParams);
			
			// Contrast
			progressDrawable = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
			thumb = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
			
			LinearLayout conLayout = new LinearLayout(this);
			conLayout.setOrientation(LinearLayout.HORIZONTAL);
			conLayout.setGravity(Gravity.CENTER);
			
			TextView conText = new TextView(this);
			conText.setTextColor(getResources().getColor(R.color.text_normal));
			conText.setTextSize(textSize);
			conText.setText(R.string.wf_graph_edit_contrast);
			conLayout.addView(conText, w, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			int con = widget != null ? widget.getContrast() : conValue;
			contrastBar = new SeekBar(this);
			contrastBar.setProgressDrawable(progressDrawable);
			contrastBar.setThumb(thumb);
			contrastBar.setId(2014070903);
			contrastBar.setMax(255);
			if (uiFlavor.equals("PicBot")) {
				contrastBar.setPadding(space, 0, space, 0);
			} else {
				contrastBar.setPadding(iconHW, 0, iconHW, 0);
			}
			contrastBar.setProgress(con);
			contrastBar.setOnSeekBarChangeListener(this);
			conLayout.addView(contrastBar, vParams);
			
			MyImageView conIcon = new MyImageView(this);
			conIcon.setImageResource(R.drawable.graph_refresh);
			conIcon.setId(2014070904);
			conIcon.setTag("Con");
			conIcon.setOnClickListener(this);
			conLayout.addView(conIcon, iconParams);
			
			subContent.addView(conLayout, contentParams);
			
			// Saturation
			progressDrawable = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
			thumb = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
			
			LinearLayout satLayout = new LinearLayout(this);
			satLayout.setOrientation(LinearLayout.HORIZONTAL);
			satLayout.setGravity(Gravity.CENTER);
			
			TextView satText = new TextView(this);
			satText.setTextColor(getResources().getColor(R.color.text_normal));
			satText.setTextSize(textSize);
			satText.setText(R.string.wf_graph_edit_saturation);
			satLayout.addView(satText, w, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			int sat = widget != null ? widget.getSaturation() : satValue;
			saturationBar = new SeekBar(this);
			saturationBar.setProgressDrawable(progressDrawable);
			saturationBar.setThumb(thumb);
			saturationBar.setId(2014070902);
			saturationBar.setMax(255);
			if (uiFlavor.equals("PicBot")) {
				saturationBar.setPadding(space, 0, space, 0);
			} else {
				saturationBar.setPadding(iconHW, 0, iconHW, 0);
			}
			saturationBar.setProgress(sat);
			saturationBar.setOnSeekBarChangeListener(this);
			satLayout.addView(saturationBar, vParams);
			
			MyImageView satIcon = new MyImageView(this);
			satIcon.setImageResource(R.drawable.graph_refresh);
			satIcon.setId(2014070904);
			satIcon.setTag("Sat");
			satIcon.setOnClickListener(this);
			satLayout.addView(satIcon, iconParams);
			
			subContent.addView(satLayout, contentParams);
			
			// Color
			progressDrawable = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
			thumb = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
			
			LinearLayout hueLayout = new LinearLayout(this);
			hueLayout.setOrientation(LinearLayout.HORIZONTAL);
			hueLayout.setGravity(Gravity.CENTER);
			
			TextView hueText = new TextView(this);
			hueText.setTextColor(getResources().getColor(R.color.text_normal));
			hueText.setTextSize(textSize);
			hueText.setText(R.string.wf_graph_edit_color);
			hueLayout.addView(hueText, w, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			int hue = widget != null ? widget.getHue() : hueValue;
			hueBar = new SeekBar(this);
			hueBar.setProgressDrawable(progressDrawable);
			hueBar.setThumb(thumb);
			hueBar.setId(2014070901);
			hueBar.setMax(255);
			if (uiFlavor.equals("PicBot")) {
				hueBar.setPadding(space, 0, space, 0);
			} else {
				hueBar.setPadding(iconHW, 0, iconHW, 0);
			}
			hueBar.setProgress(hue);
			hueBar.setOnSeekBarChangeListener(this);
			hueLayout.addView(hueBar, vParams);
			
			MyImageView hueIcon = new MyImageView(this);
			hueIcon.setImageResource(R.drawable.graph_refresh);
			hueIcon.setId(2014070904);
			hueIcon.setTag("Hue");
			hueIcon.setOnClickListener(this);
			hueLayout.addView(hueIcon, iconParams);

			subContent.addView(hueLayout, contentParams);
			
			// Widget overlays stay hidden while the sliders are shown.
			setWidgetsEditable(false);
			
			if (uiFlavor.equals("PicBot")) { // PicBot special style
				JsonUtils.dpToPx(this, 5);
				JsonUtils.dpToPx(this, 15);
				// Margins here are raw pixels, not dp.
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)subLayout.getLayoutParams();
				p.setMargins(5, 0, 5, 0);
				subLayout.setLayoutParams(p);
				((BubbleLinearLayout)subLayout).alignArrowToView(sunButton);
				((BubbleLinearLayout)subLayout).applyArrowPadding(0);
			}
		} else if(v == textFontButton) {
			subContent.removeAllViews();
			subContent.setOrientation(LinearLayout.VERTICAL);
			subContent.setPadding(0, 0, 0, 0);
			
			// The font list is created once at 65dp tall and reused; later visits only refresh the
			// existing adapter.
			if (colorListView == null) {
				colorListView = new HListView(this, null, 0);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, JsonUtils.dpToPx(this, 65));
				colorListView.setLayoutParams(params);
			}
			subContent.addView(colorListView);
			
			if (colorAdapter != null) {
				colorAdapter.notifyDataSetChanged();
			} else {
				LoadOptions options = new LoadOptions();
				// The first font list load forces a refresh and hands the result to
				// FontListCallback.
				options.setForceRefresh(true);
				if (fontLoader == null) {
					fontLoader = new FontDataProvider(this);
				}
				fontLoader.load(201504020, options, new FontListCallback(this));
			}
		} else if(v == textColorButton) {
			showColorGrid();
		}
	}

	/**
	 * Rebuilds the background panel: an optional "download more" cell, then a new scene list that
	 * loadScenes fills.
	 */
	private void showBackgroundList() {
		subContent.removeAllViews();
		int space = JsonUtils.dpToPx(this, 5);
		int h = JsonUtils.dpToPx(this, 70);
		subContent.setPadding(space, space, space, space);
		
		LinearLayout listLayout = new LinearLayout(this);
		listLayout.setOrientation(LinearLayout.HORIZONTAL);

		// The download cell is left out only when the config value disableDownload is the string
		// "true".
		if (!"true".equals(ConfigManager.getInstance().getString("WonderfieSource", "disableDownload"))) {
			LinearLayout moreLayout = new LinearLayout(this);
			moreLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openSceneShop(ChangeBackgroundActiviy.this);
				}
			});
			moreLayout.setOrientation(LinearLayout.VERTICAL);
			moreLayout.setPadding(0, space * 2, 0, space * 2);
			
			LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
			vParams.weight = 1;
			vParams.gravity = Gravity.CENTER_HORIZONTAL;
			ImageView moreImg = new ImageView(this);
			moreImg.setImageResource(R.drawable.basic_ic_download_more);
			moreImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			moreLayout.addView(moreImg, vParams);
			
			vParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			vParams.gravity = Gravity.CENTER_HORIZONTAL;
			TextView moreText = new TextView(this);
			moreText.setTextSize(10);
			moreText.setTextColor(getResources().getColor(R.color.text_normal));
			moreText.setText(R.string.wf_source_download_more);
			moreLayout.addView(moreText, vParams);
			
			listLayout.addView(moreLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		}
		
		// A new list view is made on each call while sceneAdapter is kept, so loadScenes
		// reattaches the existing adapter.
		sceneListView = new HListView(this, null, 0);
		sceneListView.setOnItemClickListener(new com.galnovio.wonderfie.view.horizontallist.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(com.galnovio.wonderfie.view.horizontallist.AdapterView<?> parent, View view, int position, long id) {
				if (sceneAdapter == null) {
					return;
				}
				// Tapping the already selected scene does nothing, which avoids reloading and
				// recycling the same bitmaps.
				if (sceneAdapter.getSelectedPosition() == position) {
					return;
				}
				sceneAdapter.setSelectedPosition(position);
				sceneAdapter.notifyDataSetChanged();
				
				selectedScene = (Scene)sceneAdapter.getItem(position);
				applyScene();
			}
		});
		listLayout.addView(sceneListView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		// The callback checks sceneListView for null because hideSubPanel clears it when the
		// background tab closes.
		loadScenes();
		
		subContent.addView(listLayout, LinearLayout.LayoutParams.MATCH_PARENT, h);

		if (uiFlavor.equals("PicBot")) { // PicBot special style
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)subLayout.getLayoutParams();
			p.setMargins(5, 0, 5, 0);
			subLayout.setLayoutParams(p);
			((BubbleLinearLayout)subLayout).alignArrowToView(backgroundButton);
			Rect rect = new Rect();
			backgroundButton.getGlobalVisibleRect(rect);
			((BubbleLinearLayout)subLayout).applyArrowPadding(0);
		} else {
			// Outside PicBot the picker and my-picture buttons appear next to the list.
			backgroundButtons.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Requests the scene list with selectedScene as the entry to preselect; the result map has to
	 * contain "list" and an Integer "index", which is unboxed directly.
	 */
	private void loadScenes() {
		new SceneSelectLoader(this).load(2014101301, new LoadOptions(selectedScene), new LoadCallback() {
			@Override
			@SuppressWarnings("unchecked")
			public void onLoaded(LoadResult result) {
				Map<String, Object> data = (Map<String, Object>)result.getData();
				final List<Object> list = (List<Object>)data.get("list");
				int selectedIndex = (Integer)data.get("index");
				// The adapter is created on the first load and only gets new items afterwards, so
				// its image loader and thumbnail provider persist.
				if (sceneAdapter == null) {
					sceneAdapter = new TemplateListAdapter(ChangeBackgroundActiviy.this, list,
							new ImageLoader(true), new TemplateListAdapter.ItemProvider() {
						@Override
						public Object getItemAt(int position) {
							return ((Scene)list.get(position)).getThumb();
						}
					});
				} else {
					sceneAdapter.setItems(list);
				}
				if (sceneListView != null) {
					sceneListView.setAdapter(sceneAdapter);
				}
				sceneAdapter.setSelectedPosition(selectedIndex);
				sceneAdapter.notifyDataSetChanged();
				
				if (sceneListView != null) {
					// Scrolls the selected scene to the left edge of the list.
					sceneListView.setSelectionFromLeft(selectedIndex, 0);
				}
			}
		});
	}
	
	/**
	 * A null scene produces null background and front bitmaps, and both are passed to setBitmaps
	 * in that state.
	 */
	private void applyScene() {
		Bitmap bg = null;
		Bitmap front = null;
		if (selectedScene != null) {
			bg = selectedScene.getBgBitmap(imageLoader, maxWidth, maxHeight);
			front = selectedScene.getFrontBitmap(imageLoader, maxWidth, maxHeight);
		}
		setBitmaps(bg, front);
	}
	
	/**
	 * Clears the current tab's highlight and state; with animate false the panel stays visible,
	 * which selectTab relies on when switching tabs.
	 */
	final void hideSubPanel(boolean animate) {
		if (currentTab != null) {
			setTabSelected(currentTab, false);
			
			if (currentTab == backgroundButton) {
				// Dropping the list reference makes later loadScenes callbacks skip the detached
				// view.
				sceneListView = null;
				pickerBackButton.setVisibility(View.GONE);
				backgroundButtons.setVisibility(View.GONE);
				if (!uiFlavor.equals("PicBot")) {
					arrowView.setVisibility(View.VISIBLE);
				}
			} else if(currentTab == sunButton) {
				brightnessBar = null;
				hueBar = null;
				saturationBar = null;
				
				resetText.setVisibility(View.INVISIBLE);
				setWidgetsEditable(true);
			}
			
			if (animate) {
				// The slide-out runs only if the panel is not already gone.
				if (subPanel.getVisibility() != View.GONE) {
					subPanel.setVisibility(View.GONE);
					Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
					subPanel.startAnimation(anim);
				}
			}
			currentTab = null;
		}
	}

	/**
	 * Static helper taking the activity explicitly; deselects any photo widget and redraws.
	 */
	static void clearImageWidgets(ChangeBackgroundActiviy context) {
		if (context.imageTouchView != null) {
			context.imageTouchView.clearSelection();
			context.imageTouchView.invalidate();
		}
	}

	/**
	 * Moves the font list selection to the focused text widget's font path and scrolls it to the
	 * left edge; it does nothing until the font list has been loaded.
	 */
	static void updateTextWidget(ChangeBackgroundActiviy context) {
		if (context.colorAdapter != null && context.textTouchView != null) {
			PinchTextWidget textWidget = (PinchTextWidget)context.textTouchView.getFocusedWidget();
			if (textWidget != null) {
				context.colorAdapter.setSelectedFile(textWidget.getFontPath());
				context.colorAdapter.notifyDataSetChanged();
			 	context.colorListView.setSelectionFromLeft(context.colorAdapter.getSelectedPosition(), 0);
			}
		}
	}

	/**
	 * Acts only while the text tab bar is showing: it brings back the main tabs and closes the
	 * panel with an animation.
	 */
	static void restoreTextTabs(ChangeBackgroundActiviy context) {
		if(context.textTabLayout.getVisibility() != View.GONE) {
			context.tabLayout.setVisibility(View.VISIBLE);
			context.textTabLayout.setVisibility(View.GONE);
			context.hideSubPanel(true);
		}
	}

	/**
	 * Opens the scene shop with request code 14801, handled in onActivityResult.
	 */
	static void openSceneShop(ChangeBackgroundActiviy context) {
		context.startSelectActivity("com.galnovio.wonderfie.source.scene.SceneShopActivity", 14801);
	}

	@Override
	protected void initTitleBar() {
		// PicBot uses a custom title view whose back and OK image and text buttons all go to
		// onClick.
		if (uiFlavor.equals("PicBot")) {
			View customView = LayoutInflater.from(this).inflate(R.layout.graph_common_title, null);
			getActionBar().setCustomView(customView);
			customView.getLayoutParams().width = ScreenUtils.getScreenWidth(this);
			customView.findViewById(R.id.picbot_title_iv_back).setOnClickListener(this);
			customView.findViewById(R.id.picbot_title_iv_ok).setOnClickListener(this);
			customView.findViewById(R.id.picbot_title_tv_back).setOnClickListener(this);
			customView.findViewById(R.id.picbot_title_tv_ok).setOnClickListener(this);
		} else {
			super.initTitleBar();
		}
	}
	@Override
	protected String getPageName() {
		return getString(R.string.ga_graph_changebg);
	}
	
	@Override
	protected String getTitleText() {
		// This text is also sent to the preview screen as "Title" by savePhoto.
		if (uiFlavor.equals("PicBot")) {
			return "";
		}
		return getString(R.string.wf_graph_synthesis_photo);
	}

	@Override
	protected int getContentViewRes() {
		return R.layout.graph_changebg;
	}
	
	@Override
	protected void registerFilters(IntentFilter filter) {
		// A scene refresh broadcast reloads the scene list through loadScenes.
		addFilterAction("com.galnovio.wonderfie.action.scene.temp.refresh", filter);
	}
	
	@Override
	protected void onBroadcastReceived(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.galnovio.wonderfie.action.scene.temp.refresh".equals(action)) {
			loadScenes();
		}
	}

	/**
	 * Performs the whole screen setup: loaders and the size box first, then the border icons,
	 * views and listeners, then the background panel, and last the initial picture chosen from the
	 * extras.
	 */
	@Override
	protected void readArguments(Bundle intent) {
		imageLoader = new ImageLoader(FileStorage.portraitTempDir());
		bitmapLoader = new ImageLoader(Bitmap.Config.ARGB_8888);
		maxWidth = ScreenUtils.getScreenWidth(this);
		// Screen height minus 45dp and 60dp; e.g. 1920px at density 3 gives 1920 - 135 - 180 =
		// 1605.
		maxHeight = PermissionUtils.getScreenHeight(this) - JsonUtils.dpToPx(this, 45) - JsonUtils.dpToPx(this, 60);
		
		// init image widget related bitmaps
		borderSize = JsonUtils.dpToPx(this, 25);
		com.nostra13.universalimageloader.core.assist.ImageSize imageSize = new com.nostra13.universalimageloader.core.assist.ImageSize(borderSize, borderSize);
		closeIcon = imageLoader.loadBitmapFromSource(R.drawable.basic_ic_border_close, imageSize);
		zoomIcon = imageLoader.loadBitmapFromSource(R.drawable.basic_ic_border_zoom, imageSize);
		
		contentLayout = (RelativeLayout)findViewById(R.id.rl_content);
		
		backgroundView = (ImageView)findViewById(R.id.iv_background);
		frontView = (ImageView)findViewById(R.id.iv_front);
		
		imageTouchView = (MultiTouchView)findViewById(R.id.mtv_image);
		// Both touch views use the same close and zoom icon bitmaps at borderSize.
		imageTouchView.setDefaultBitmap(closeIcon, borderSize, borderSize, 1);
		imageTouchView.setFallbackBitmap(zoomIcon, borderSize, borderSize, 4);
		imageTouchView.setCallbacks(new SeekBarSyncCallback(this), new EmptyCheckCallback(this), null);
		
		textTouchView = (MultiTouchView)findViewById(R.id.mtv_text);
		textTouchView.setDefaultBitmap(closeIcon, borderSize, borderSize, 1);
		textTouchView.setFallbackBitmap(zoomIcon, borderSize, borderSize, 4);
		textTouchView.setCallbacks(new BackgroundRefreshCallback(this), new ResetBackgroundCallback(this), new TextWidgetSelectCallback(this));
		
		tabLayout = (LinearLayout)findViewById(R.id.ll_tab);
		
		backgroundButton = (RelativeLayout)findViewById(R.id.btn_background);
		backgroundButton.setOnClickListener(this);
		backgroundButton.setOnTouchListener(this);
		
		portraitButton = (RelativeLayout)findViewById(R.id.btn_portrait);
		portraitButton.setOnClickListener(this);
		portraitButton.setOnTouchListener(this);
		
		sunButton = (RelativeLayout)findViewById(R.id.btn_sun);
		sunButton.setOnClickListener(this);
		sunButton.setOnTouchListener(this);
		
		cutButton = (RelativeLayout)findViewById(R.id.btn_cut);
		cutButton.setOnClickListener(this);
		cutButton.setOnTouchListener(this);
		
		textButton = (RelativeLayout)findViewById(R.id.btn_text);
		textButton.setOnClickListener(this);
		textButton.setOnTouchListener(this);
		
		textTabLayout = (LinearLayout)findViewById(R.id.ll_text_tab);
		
		textFontButton = (RelativeLayout)findViewById(R.id.btn_text_font);
		textFontButton.setOnClickListener(this);
		textFontButton.setOnTouchListener(this);
		
		textColorButton = (RelativeLayout)findViewById(R.id.btn_text_color);
		textColorButton.setOnClickListener(this);
		textColorButton.setOnTouchListener(this);
		
		arrowView = (ImageView)findViewById(R.id.iv_arrow);
		arrowView.setOnClickListener(this);
		
		resetText = (TextView)findViewById(R.id.tv_reset);
		resetText.setOnClickListener(this);
		
		subLayout = (LinearLayout)findViewById(R.id.ll_sub);
		subLayout.setOnClickListener(this);
		subContent = (LinearLayout)findViewById(R.id.ll_sub_content);
		subPanel = (RelativeLayout)findViewById(R.id.rl_sub);
		subMask = findViewById(R.id.view_sub_mask);
		
		backgroundButtons = (LinearLayout)findViewById(R.id.ll_bg_btn);
		pickerButton = (MyImageView)findViewById(R.id.iv_picker);
		pickerButton.setOnClickListener(this);
		myPicButton = (MyImageView)findViewById(R.id.iv_mypic);
		myPicButton.setOnClickListener(this);
		pickerBackButton = (MyImageView)findViewById(R.id.iv_picker_back);
		pickerBackButton.setOnClickListener(this);
		
		// The background panel opens while selectedScene is still null, so the first scene load
		// carries no preselection.
		selectTab(backgroundButton);
		
		extras = getIntent().getExtras();
		// With a parcelled "Widget", "filepath" becomes the background and the widget's bitmap is
		// looked up in the cache by its label; if it is not cached the widget is not added.
		if (extras != null && extras.containsKey("Widget")) {
			loadBackgroundFile(extras.getString("filepath"));
			PinchWidget photoWidget = (PinchWidget)extras.getParcelable("Widget");
			Bitmap bitmap = bitmapLoader.getCachedBitmap(photoWidget.getLabel());
			if (bitmap != null) {
				photoWidget.setContentBitmap(bitmap);
				photoWidget.setDefaultBorderColor(Color.TRANSPARENT);
				imageTouchView.addWidget(photoWidget);
				photoWidget.setEnabled(true);
				photoWidget.setPixelHitTest(true);
				imageTouchView.invalidate();
			}
		} else {
			String filePath = null;
			if (extras != null) {
				filePath = extras.getString("filepath");
			}
			// Without a path the photo comes from FilterManager, if it holds one, and the blank
			// scene becomes the background.
			if (TextUtils.isEmpty(filePath)) {
				Bitmap filterBitmap = FilterManager.getInstance().getBitmap();
				if (filterBitmap != null) {
					addPhotoWidget(filterBitmap);
				}
				
				selectedScene = SceneCatalog.blankScene();
				applyScene();
			} else {
				File file = new File(filePath);
				// A path to a file that does not exist loads nothing and applies no scene, so the
				// screen starts without a background bitmap.
				if (file.exists()) {
					Bitmap bitmap = bitmapLoader.loadBitmapFromSource(filePath, new com.nostra13.universalimageloader.core.assist.ImageSize(maxWidth, maxHeight));
					if (bitmap != null) {
						addPhotoWidget(bitmap);
					}
					
					selectedScene = SceneCatalog.blankScene();
					applyScene();
				}
			}
		}
	}

	/**
	 * Loads a file as the background within the size box, clears the scene selection and scrolls
	 * the list back to the start; an empty path or a failed decode changes nothing.
	 */
	private void loadBackgroundFile(String filePath) {
		if (!TextUtils.isEmpty(filePath)) {
			Bitmap bitmap = imageLoader.loadBitmapFromSource(filePath, new com.nostra13.universalimageloader.core.assist.ImageSize(maxWidth, maxHeight));
			if (bitmap != null) {
				selectedScene = null;
				if (sceneAdapter != null) {
					sceneAdapter.setSelectedPosition(-1);
					sceneAdapter.notifyDataSetChanged();
				}
				if (sceneListView != null) {
					sceneListView.setSelectionFromLeft(0, 0);
				}
				// A picked photo has no front layer, so any front bitmap is recycled and cleared.
				setBitmaps(bitmap, null);
			}
		}
	}
	
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 14801 comes from the scene shop: the list is reloaded after either result, and on OK the
		// chosen scene is stored first so the reload preselects it and it is applied.
		if (requestCode == 14801) {// scene shop
			if (resultCode == RESULT_OK) {
				selectedScene = (Scene)data.getExtras().getParcelable("selectedBg");
				loadScenes();
				applyScene();
			} else {
				loadScenes();
			}
		} else if (requestCode == 14900) {// select photo for background
			if (resultCode == RESULT_OK) {
				loadBackgroundFile(data.getExtras().getString("filepath"));
			}
		} else if (requestCode == 14710) {// crop
			if (resultCode == RESULT_OK) {
				String filePath = data.getExtras().getString("filePath");
				if (!TextUtils.isEmpty(filePath)) {
					Bitmap bitmap = bitmapLoader.getCachedBitmap(filePath);
					if (bitmap != null) {
						PinchWidget widget = getCurrentWidget();
						PermissionUtils.recycle(widget.getContentBitmap());
						widget.setContentBitmap(bitmap);
						widget.updateTransform();
						imageTouchView.invalidate();
					}
				}
			}
		} else if (requestCode == 15430) {// portrait
			if (resultCode == RESULT_OK) {
				String filePath = data.getExtras().getString("filepath");
				if (!TextUtils.isEmpty(filePath)) {
					Bitmap bitmap = bitmapLoader.loadBitmapFromSource(filePath, new com.nostra13.universalimageloader.core.assist.ImageSize(maxWidth, maxHeight));
					if (bitmap != null) {
						addPhotoWidget(bitmap);
					}
				}
			}
		}
	}

	/**
	 * Returns the last widget in the image view's list, or null when there is none; sliders,
	 * reset, crop and the save label all use it.
	 */
	final PinchWidget getCurrentWidget() {
		List<PinchWidget> widgets = imageTouchView.getWidgets();
		if (widgets != null && widgets.size() != 0) {
			return widgets.get(widgets.size() - 1);
		}
		return null;
	}
	
	@Override
	public void onClick(View v) {
		// The view is made unclickable while its handler runs and is made clickable again at the
		// end.
		v.setClickable(false);
		int id = v.getId();
		if (id == R.id.iv_arrow) {
			hideSubPanel(true);
		} else if (id == R.id.tv_reset) {
			// Reset acts only on the adjust tab; it moves all four bars to 127 and writes 127 to
			// the widget or, when there is none, to the fields and the background filter.
			if (currentTab == sunButton) {
				brightnessBar.setProgress(127);
				contrastBar.setProgress(127);
				hueBar.setProgress(127);
				saturationBar.setProgress(127);
				PinchWidget widget = getCurrentWidget();
				if (widget != null) {
					widget.setBrightness(127);
					widget.setContrast(127);
					widget.setHue(127);
					widget.setSaturation(127);
					imageTouchView.invalidate();
				} else {
					lumValue = 127;
					conValue = 127;
					hueValue = 127;
					satValue = 127;
					updateColorFilter();
				}
			}
		} else if (id == R.id.iv_mypic) {
			startSelectActivity("com.galnovio.wonderfie.photo.gui.PhotoSelectActivity", 14900);
		} else if (id == R.id.iv_picker) {
			showColorGrid();
			backgroundButtons.setVisibility(View.GONE);
			pickerBackButton.setVisibility(View.VISIBLE);
			if (!uiFlavor.equals("PicBot")) {// PicBot special style
				arrowView.setVisibility(View.INVISIBLE);
			}
		} else if (id == R.id.iv_picker_back) {
			showBackgroundList();
			if (!uiFlavor.equals("PicBot")) {// PicBot special style
				backgroundButtons.setVisibility(View.VISIBLE);
				arrowView.setVisibility(View.VISIBLE);
			}
			pickerBackButton.setVisibility(View.GONE);
		} else if (id == R.id.btn_cut) {
			// Cropping needs a photo widget: its bitmap is handed over through FilterManager and
			// the result returns with code 14710; without a widget a dialog is shown.
			showToastRes(R.string.ga_graph_cut);
			hideSubPanel(true);
			
			PinchWidget widget = getCurrentWidget();
			if (widget != null) {
				FilterManager.getInstance().setBitmap(widget.getContentBitmap());
				startActivityForResultByClass(CropActivity.class, 14710);
			} else {
				CommonDialog commonDialog = new CommonDialog(this);
				commonDialog.setMessage(R.string.wf_graph_background_crop_tip);
				commonDialog.setPositiveButton(android.R.string.ok, new BackgroundClickListener(this));
				commonDialog.show();
			}
		} else if (id == 2014070904) {
			PinchWidget widget = getCurrentWidget();

			String tag = v.getTag().toString();
			if(tag.equals("Lum")){
				brightnessBar.setProgress(127);
				if (widget != null) {
					widget.setBrightness(127);
				} else {
					lumValue = 127;
				}
			}else if(tag.equals("Con")){
				contrastBar.setProgress(127);
				if (widget != null) {
					widget.setContrast(127);
				} else {
					conValue = 127;
				}
			}else if(tag.equals("Sat")){
				saturationBar.setProgress(127);
				if (widget != null) {
					widget.setSaturation(127);
				} else {
					satValue = 127;
				}
			}else if(tag.equals("Hue")){
				hueBar.setProgress(127);
				if (widget != null) {
					widget.setHue(127);
				} else {
					hueValue = 127;
				}
			}
			
			if (widget != null) {
				imageTouchView.invalidate();
			} else {
				updateColorFilter();
			}
		} else if (id == R.id.btn_text) {
			// Closes any panel and deselects photo widgets before opening the dialog for a new
			// text.
			hideSubPanel(true);
			if (imageTouchView != null) {
				imageTouchView.clearSelection();
				imageTouchView.invalidate();
			}
			showTextDialog(null);
		} else if (id == R.id.btn_portrait) {
			hideSubPanel(true);
			startActivityForResultByClass(PhotoSelectActivity.class, 15430);
		} else if (id == R.id.btn_background || id == R.id.btn_sun || id == R.id.btn_text_font || id == R.id.btn_text_color) {
			selectTab(v);
		} else if (id == R.id.picbot_title_tv_ok || id == R.id.picbot_title_iv_ok) {
			savePhoto();
		} else if (id == R.id.picbot_title_iv_back || id == R.id.picbot_title_tv_back) {
			finish();
		}
		v.setClickable(true);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Highlights a tab while it is pressed and clears it on release; onClick then runs and
		// selectTab highlights the tab again.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			setTabSelected(v, true);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			setTabSelected(v, false);
		}
		// Returning false lets the normal click handling still run.
		return false;
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Values set in code, such as resets and the starting values, are ignored here.
		if (!fromUser) {
			return;
		}
		
		// With a photo widget the value goes to the last widget and the view is redrawn; without
		// one it goes to the matching field and the background filter is rebuilt.
		PinchWidget widget = getCurrentWidget();
		if (widget != null) {
			if (seekBar == brightnessBar) {
				widget.setBrightness(progress);
			} else if (seekBar == hueBar) {
				widget.setHue(progress);
			} else if (seekBar == saturationBar) {
				widget.setSaturation(progress);
			} else if (seekBar == contrastBar) {
				widget.setContrast(progress);
			}
			imageTouchView.invalidate();
		} else {
			if (seekBar == brightnessBar) {
				lumValue = progress;
			} else if (seekBar == hueBar) {
				hueValue = progress;
			} else if (seekBar == saturationBar) {
				satValue = progress;
			} else if (seekBar == contrastBar) {
				conValue = progress;
			}
			updateColorFilter();
		}
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	/**
	 * In PicBot the background tab is selected on every resume, unless it is already the current
	 * tab.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// selectTab closes the panel when given the current tab, so the check keeps a resume from
		// closing it.
		if (uiFlavor.equals("PicBot") && currentTab != backgroundButton) {// PicBot special style
			selectTab(backgroundButton);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Downloads are paused only once the font list has loaded.
		if (colorAdapter != null) {
			DownloadManager.getInstance().pauseAll();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the background and front bitmaps that setBitmaps owns are recycled here.
		PermissionUtils.recycle(backgroundBitmap);
		PermissionUtils.recycle(frontBitmap);
		imageLoader = null;
		bitmapLoader = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// PicBot saves from the title bar OK button, so the save menu is not inflated.
		if (uiFlavor.equals("PicBot")) {// PicBot special style
			return super.onCreateOptionsMenu(menu);
		}
		getMenuInflater().inflate(R.menu.basic_menu_txt_save, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The menu's save item runs the same savePhoto path as the title bar OK button.
		if (id == R.id.action_save) {
			savePhoto();
		}
		return super.onOptionsItemSelected(item);
	}
}
