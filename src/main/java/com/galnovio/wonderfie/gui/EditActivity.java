/*
 * Runs a photo editing screen in which a bottom toolbar opens one sub-panel at a time, rebuilt on
 * each opening. The panels are auto-beauty presets, filter thumbnails, four 0–255 adjustment
 * sliders, or a 0–100 beauty slider. Bitmaps form a chain: originalBitmap, then filteredBitmap (a
 * result handed back through FilterManager), then beautyBitmap (autoBeautify of that base), then
 * previewBitmap (applyFilter of the current bitmap). updatePreview and saveImage show or store the
 * furthest one that exists. Heavy steps run on worker threads behind a blocking progress dialog
 * and swap results in on the UI thread. Layout details switch on the static uiStyle value
 * "PicBot".
 */
package com.galnovio.wonderfie.gui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.image.BitmapUtils;
import com.galnovio.graphlibray.effect.FilterType;
import com.galnovio.graphlibray.effect.EffectProcessor;
import com.galnovio.graphlibray.jni.BeautyJni;
import com.galnovio.graphlibray.view.CircleProgressBar;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.graphlibray.view.ZoomImageView;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.gui.beauty.BeautyCommonActivity;
import com.galnovio.wonderfie.gui.beauty.HeightenActivity;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.photo.PhotoMediaUtils;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;
import com.galnovio.wonderfie.photo.gui.PhotoGalleryActivity;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.touch.TouchFeedback;
import com.galnovio.wonderfie.view.BubbleLinearLayout;
import com.galnovio.wonderfie.view.MenuHorizontalScrollView;
import com.galnovio.wonderfie.view.ScanView;
import app.filter.FilterManager;

import java.util.Date;
import java.util.List;

/**
 * Serves as the click, touch and seek-bar listener for its own views. onClick dispatches by view
 * id and, when no id matches, by tag. The seek-bar callbacks dispatch only by tag string, so tags
 * set while building panels must match the strings compared in those handlers.
 */
public class EditActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Container that each panel rebuilds from scratch. setSeekBarProgress and onActivityResult
	 * read its children by index, so those reads depend on the order in which the current panel
	 * added them.
	 */
	private LinearLayout subContent;
    private ImageView arrowButton;
    /**
     * These five circles mirror the beauty values on the toolbar buttons; readArguments gives each
     * one a max of 100, matching the 0–100 beauty sliders.
     */
    private CircleProgressBar whitenProgress;
    private CircleProgressBar blurProgress;
    private CircleProgressBar slimmingProgress;
    private CircleProgressBar enlargerProgress;
    private CircleProgressBar acneProgress;
    /**
     * File decoded by loadScaledBitmap, both for the compare overlay and when originalBitmap is
     * unavailable.
     */
    String imagePath;
    /**
     * Unedited image and the root of the bitmap chain; getBaseBitmap falls back to it when no
     * filtered result exists.
     */
    Bitmap originalBitmap;
    /**
     * Result adopted from FilterManager in onActivityResult; it replaces originalBitmap as the
     * base for beauty processing.
     */
    private Bitmap filteredBitmap;
    /**
     * Output of beautyJni.autoBeautify on the base bitmap; it is cleared and rebuilt by
     * applyBeautyEffects and dropped in onActivityResult.
     */
    Bitmap beautyBitmap;
    /**
     * Output of applyFilter with the four adjustments and the selected effect. It stays null when
     * needsRender is false, so the chain falls back to the bitmap beneath it.
     */
    private Bitmap previewBitmap;
    private ZoomImageView zoomImage;
    /**
     * Native processor for both beauty and adjustment passes; its deal type is set to 1 before the
     * enlarger tool launches and back to 0 in onActivityResult.
     */
    BeautyJni beautyJni;
    private ImageLoader imageLoader;
    /**
     * screenWidth and screenCenter are assigned only in the PicBot branch of readArguments;
     * scrollToView measures offsets against screenCenter.
     */
    private int screenWidth;
    private int screenCenter;
    /**
     * Intent extras, which may be null; saveImage creates a Bundle when needed and adds filepath
     * and other keys before passing it on.
     */
    Bundle extras;
    /**
     * Private "Edit" preferences; selectAutoLevel stores the chosen preset under AutoLevel.
     */
    SharedPreferences prefs;
    /**
     * Full-screen overlay added in readArguments; dismissScanView stops it, removes it and sets
     * this to null.
     */
    private ScanView scanView;
    RelativeLayout subPanel;
    /**
     * Renders filter thumbnails from the square source set in the filter panel, one per FilterType
     * ordinal.
     */
    private EffectProcessor effectThumbs;
    private TextView resetLabel;
    /**
     * Non-null only while a compare press uses a freshly loaded copy. Releasing the press recycles
     * it; originalBitmap is never recycled through this path.
     */
    private Bitmap compareBitmap;
    TextView compareLabel;
    /**
     * Cast to BubbleLinearLayout in PicBot mode so its arrow can be aligned under the active
     * toolbar button.
     */
    LinearLayout subScroll;
    private RelativeLayout btnSun;
    private RelativeLayout btnWhiten;
    private RelativeLayout btnBlur;
    private RelativeLayout btnSlimming;
    private RelativeLayout btnEnlarger;
    private RelativeLayout btnAcne;
    /**
     * Stays null outside PicBot mode, which makes scrollToView return at once.
     */
    private MenuHorizontalScrollView filterScroll;
    RelativeLayout btnAuto;
    private RelativeLayout btnFilter;
    private RelativeLayout btnBreast;
    private RelativeLayout btnShoes;
    /**
     * Toolbar button whose panel is open, or null when none is. buildSliderPanel reads it, so
     * showSubPanel assigns it before building content.
     */
    private View currentPanelView;
    /**
     * Thumbnail frame that currently shows the selection arrow; selectFilter hides its arrow and
     * moves the mark to the tapped frame.
     */
    private LinearLayout selectedFilterView;
    View lastClickedView;

    /**
     * Request code passed to every launched editing tool; onActivityResult ignores results
     * carrying any other code.
     */
    private int requestCode = 0x3725;

    /**
     * When false, slimming, enlarger and acne are forced to 0 by loadLevelValues, and their panels
     * show a message instead of a slider.
     */
    boolean extendedLevels = false;

    /**
     * Read once when the class loads; the layout choices that compare against "PicBot" use this
     * captured value for the life of the process.
     */
    static final String uiStyle = ConfigManager.getInstance().getString("GalleryUi", "ui");

    /**
     * Adds a rotated line image between auto-level buttons in PicBot mode; in other modes it does
     * nothing.
     */
    private void addPicBotDivider() {

        if (uiStyle.equals("PicBot")) {

            ImageView img = new ImageView(EditActivity.this);

            // Rotating 90 degrees turns the line drawable into a vertical separator between
            // buttons placed side by side.
            img.setRotation(90f);

            img.setImageDrawable(getResources().getDrawable(R.drawable.picbot_menu_line));

            ViewGroup.LayoutParams imageViewLP = new ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

            img.setLayoutParams(imageViewLP);

            subContent.addView(img);

        }
    }

    /**
     * Removes the scan overlay and the dimmed bottom bar, then allows going back.
     */
    static void dismissScanView(EditActivity activity) {
        activity.canFinish = true;
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // The scan is stopped before the overlay is detached, so that it does not keep running on
        // a view that is no longer shown.
        activity.scanView.stopScan();
        content.removeView(activity.scanView);
        activity.scanView = null;
        // Assumes the main panel is child 1 of the content frame's parent, and that the dim bar
        // added last in readArguments is still its last child; that bar is the view removed here.
        ViewGroup mainPanel = (ViewGroup) ((ViewGroup) content.getParent()).getChildAt(1);
        mainPanel.removeViewAt(mainPanel.getChildCount() - 1);
    }

	/**
	 * Whether back navigation is allowed,
	 * init it to false and set to true once the scan overlay is dismissed
	 */
	private boolean canFinish = false;

    /**
     * {autoBeautify whiten,blur,slimming,enlarger,acne}
     */
    private int[] defaultLevels = {0, 0, 0, 0, 0};
    /**
     * Preset rows for levels 1 to 4, laid out as whiten, blur, slimming, enlarger, acne. For
     * example, level 2 yields whiten 10, blur 40, slimming 27, enlarger 27, acne 40. Every column
     * grows from level 1 to level 4.
     */
    private int[] level1Values = {5, 20, 10, 10, 20};
    private int[] level2Values = {10, 40, 27, 27, 40};
    private int[] level3Values = {20, 55, 44, 44, 60};
    private int[] level4Values = {30, 70, 60, 60, 80};

    /**
     * Index of the preset whose five values match the current values, or -1 for none. Level
     * buttons carry this number as an Integer tag, so selectAutoLevel can find them with
     * findViewWithTag.
     */
    private int autoLevel = -1;

    /**
     * Adjustment values share the 0–255 range of their sliders, and 127 means untouched;
     * needsRender and the reset buttons rely on that midpoint.
     */
    private int lumValue = 127;
    private int hueValue = 127;
    private int contrastValue = 127;
    private int saturationValue = 127;
    /**
     * Null until the filter panel is first built. An effect whose name is "Original" counts as no
     * effect in needsRender.
     */
    private FilterType selectedEffect;
    /**
     * Beauty strengths on the 0–100 slider scale; they are passed together to autoBeautify on
     * every beauty rebuild.
     */
    int whitenValue, blurValue, acneValue, slimmingValue, enlargerValue;
	
	/**
	 * True when any adjustment is off 127 or a real effect is selected. For example, lum 127,
	 * contrast 140 and no effect gives true, while all four at 127 with "Original" gives false and
	 * no preview is rendered.
	 */
	private boolean needsRender() {
	    return (lumValue != 127 || contrastValue != 127 || saturationValue != 127 || hueValue != 127 
	            || (selectedEffect != null && !selectedEffect.name().equals("Original")));    
	}

	/**
	 * Writes the furthest bitmap in the chain to a new PNG on a worker thread, then, on the UI
	 * thread, routes to the next screen according to mode and extras.
	 */
	private void saveImage() {
        WFApp.getInstance().showBlockingProgress(this, "", "", false);
        new Thread(new Runnable() {
            public void run() {
                // The millisecond timestamp makes the file name unique per save, under the
                // directory returned by FileStorage.imageDir().
                String path = FileStorage.imageDir() + "IMG_" + new Date().getTime() + ".png";
                try {
                    // Uses the same priority as updatePreview (preview, beauty, filtered,
                    // original), so the saved image matches what is on screen.
                    Bitmap sourceBmp = (previewBitmap != null ? previewBitmap : 
                        (beautyBitmap != null ? beautyBitmap : (filteredBitmap != null ? filteredBitmap : originalBitmap)));
                    PhotoMediaUtils.saveImage(sourceBmp, path);
                    runOnUiThread(new Runnable() {
						public void run() {
	                        WFApp.getInstance().dismissProgress();
	                        showToastRes(R.string.ga_save);
	                        // Extras is null when the screen was started without any, so a Bundle
	                        // is made to carry the saved path forward.
	                        if (extras == null) {
	                            extras = new Bundle();
	                        }
	                        extras.putString("filepath", path);
	                        // In PicBot mode, a "Saved to album" dialog stays up for 500 ms. The
	                        // gallery then opens with album_id 0 and this screen finishes.
	                        if (uiStyle.equals("PicBot")) {
                                final MessageDialog savedDialog = new MessageDialog(EditActivity.this);
                                savedDialog.setTip("Saved to album");
                                savedDialog.show();
                                subPanel.postDelayed(new Runnable() {
                                    public void run() {
                                        savedDialog.dismiss();
                                        extras.putInt("album_id", 0);
                                        ActivityLaunch launch = new ActivityLaunch();
                                        launch.setExtras(extras);
                                        startActivityByClass(launch, PhotoGalleryActivity.class);
                                        finish();
                                    }
                                }, 500);
						    } else {
							    // A caller that asked for a result gets the extras, including
							    // filepath, back as RESULT_OK, and this screen closes.
							    if (extras.containsKey("forResult") && extras.getBoolean("forResult")) {
							        Intent it = new Intent();
							        it.putExtras(extras);
							        setResult(Activity.RESULT_OK, it);
							        finish();
							    } else {
							        // Otherwise the preview screen opens with ChooseUse and a
							        // title. The launch is set up with capture() and ShowHome when
							        // the photo activity is closed, or aimed back at PhotoActivity
							        // when it is not.
							        extras.putBoolean("ChooseUse", true);
							        extras.putString("Title", getString(R.string.wf_graph_filter));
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
                        }
                    });
                }
                catch (Exception e) {
                    // Failures are printed and the progress dialog is closed.
                    e.printStackTrace();
                    // Without this, a failed save would leave the blocking progress dialog on
                    // screen.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            WFApp.getInstance().dismissProgress();
                        }
                    });
                }
            }
        }).start();
    }
	
    /**
     * Rebuilds beautyBitmap and then previewBitmap on a worker thread. The old bitmaps are
     * cleared first, so the next step sees null, and recycled on the UI thread only after the
     * preview has switched away from them.
     */
    private void applyBeautyEffects() {
        WFApp.getInstance().showBlockingProgress(this, "", "", false);
        new Thread(new Runnable() {
            public void run() {
                final Bitmap oldBeauty = beautyBitmap;
                final Bitmap oldPreview = previewBitmap;
                beautyBitmap = null;
                previewBitmap = null;
                // Starts from getBaseBitmap, not from the previous beauty output. Each run
                // therefore applies all five current strengths once to the unbeautified base, and
                // passes do not stack.
                beautyBitmap = beautyJni.autoBeautify(getBaseBitmap(EditActivity.this),
                        whitenValue, blurValue, acneValue, slimmingValue, enlargerValue);
                // The preview is rebuilt from currentBitmap, which is now the new beauty result,
                // so adjustments and effect sit on top of the fresh beauty pass.
                if (needsRender()) {
                    previewBitmap = beautyJni.applyFilter(currentBitmap(), lumValue, contrastValue, 
                            saturationValue, hueValue, selectedEffect);
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        WFApp.getInstance().dismissProgress();
                        updatePreview();
                        // Recycling happens after updatePreview has moved the view to the new
                        // bitmaps, so the displayed bitmap is never recycled while shown.
                        if (oldBeauty != null) oldBeauty.recycle();
                        if (oldPreview != null) oldPreview.recycle();
                    }
                });
            }
        }).start();
    }

    /**
     * Rebuilds only previewBitmap from currentBitmap (beauty, filtered or original) on a worker
     * thread. Adjustments therefore never compound on an earlier preview. When needsRender is
     * false, the preview stays null and the view falls back down the chain.
     */
    private void applyAdjustments() {
        WFApp.getInstance().showBlockingProgress(this, "", "", false);
        new Thread(new Runnable() {
            public void run() {
                final Bitmap oldPreview = previewBitmap;
                previewBitmap = null;
                if (needsRender()) {
                    previewBitmap = beautyJni.applyFilter(currentBitmap(), lumValue, contrastValue, 
                        saturationValue, hueValue, selectedEffect);
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        WFApp.getInstance().dismissProgress();
                        updatePreview();
                        if (oldPreview != null) oldPreview.recycle();
                    }
                });
            }
        }).start();
    }

    /**
     * Copies one preset row into the five beauty values. Levels other than 1–4, including 0 and
     * -1, select the all-zero defaults. For example, level 3 with extendedLevels false gives
     * whiten 20, blur 55 and zero for the other three.
     */
    final void loadLevelValues(int level) {
        int[] defaults = defaultLevels;
        if (level == 1) {
            defaults = level1Values;
        }
        else if (level == 2) {
            defaults = level2Values;
        }
        else if (level == 3) {
            defaults = level3Values;
        }
        else if (level == 4) {
            defaults = level4Values;
        }
        whitenValue = defaults[0];
        blurValue = defaults[1];
        if (extendedLevels) {
            slimmingValue = defaults[2];
            enlargerValue = defaults[3];
            acneValue = defaults[4];
        }
        else {
            slimmingValue = 0;
            enlargerValue = 0;
            acneValue = 0;
        }
    }
    
    /**
     * Each row from addAdjustSeekBar holds the label at child 0 and the slider at child 1. Index
     * 0–3 means Lum, Con, Sat, Hue, and this is valid only while the brightness panel built those
     * rows.
     */
    private void setSeekBarProgress(int index, int progress) {
        LinearLayout layout = (LinearLayout)subContent.getChildAt(index);
        SeekBar seekbar = (SeekBar)layout.getChildAt(1);
        seekbar.setProgress(progress);
    }
    
    /**
     * Builds one row: label, 0–255 slider and reset icon. Slider and icon share the same tag, and
     * the icon's id is wf_graph_sun_reset, so onClick can tell which value to reset to 127.
     */
    private void addAdjustSeekBar(int labelRes, String tag, int progress) {
        int seekbarLeftWidth = JsonUtils.dpToPx(this, 50);
        int margin = JsonUtils.dpToPx(this, 10);
        int resetButtonWidth = JsonUtils.dpToPx(this, 20);
        int seekbarTextSize = 12;

        if (uiStyle.equals("PicBot")) {
            seekbarTextSize = 8;

            seekbarLeftWidth = JsonUtils.dpToPx(this, 60);
        }

    	LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	lineParams.bottomMargin = margin;
    	LinearLayout.LayoutParams seekbarParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        seekbarParams.weight = 1;
        seekbarParams.leftMargin = margin;
    	LinearLayout.LayoutParams redoButtonParams = new LinearLayout.LayoutParams(
    			resetButtonWidth, resetButtonWidth);
        Drawable progressDrawable = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
        Drawable thumbDrawable = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
        
    	LinearLayout line = new LinearLayout(EditActivity.this);
    	line.setOrientation(LinearLayout.HORIZONTAL);
    	line.setGravity(Gravity.CENTER);

    	TextView label = new TextView(EditActivity.this);
        label.setTextColor(getResources().getColor(R.color.text_normal));
        label.setTextSize(seekbarTextSize);
    	label.setText(labelRes);
    	line.addView(label, seekbarLeftWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

    	SeekBar seekbar = new SeekBar(EditActivity.this);
    	seekbar.setProgressDrawable(progressDrawable);
    	seekbar.setThumb(thumbDrawable);
    	seekbar.setTag(tag);
    	// A 255 maximum puts the neutral value 127 at about the middle of the track.
    	seekbar.setMax(255);
    	seekbar.setPadding(resetButtonWidth, 0, resetButtonWidth, 0);

        // PicBot mode replaces the padding set just above with the narrower 10 dp margin.
        if (uiStyle.equals("PicBot")) {

            seekbar.setPadding(margin, 0, margin, 0);
        }

    	seekbar.setProgress(progress);
    	seekbar.setOnSeekBarChangeListener(this);
    	line.addView(seekbar, seekbarParams);

    	MyImageView redoButton = new MyImageView(EditActivity.this);
    	redoButton.setImageResource(R.drawable.graph_refresh);
    	redoButton.setId(R.id.wf_graph_sun_reset);
    	redoButton.setTag(tag);
    	redoButton.setOnClickListener(EditActivity.this);
    	line.addView(redoButton, redoButtonParams);
    	
    	subContent.addView(line, lineParams);
    }

    /**
     * Builds a single-slider row for a beauty value (0–100). Outside PicBot mode, a spacer of
     * handWidth sits on the left and either the hand button or a 1 px high spacer of the same
     * width on the right, so the slider stays centred. PicBot adds a leading hand only when
     * showHand is true, plus a reset icon after the slider.
     */
    private void buildSliderPanel(int level, String tag, boolean showHand) {
        subContent.removeAllViews();
        subContent.setOrientation(LinearLayout.HORIZONTAL);
    	subContent.setGravity(Gravity.CENTER);
    	int margin = JsonUtils.dpToPx(this, 10);
    	int seekbarPadding = JsonUtils.dpToPx(this, 20);
        int handWidth = JsonUtils.dpToPx(this, 50);
    	int handHeight = JsonUtils.dpToPx(this, 36);
    	subContent.setPadding(margin, margin, margin, margin);
    	if (uiStyle.equals("PicBot")) {
    		if (showHand) addHandButton(tag, handWidth, handHeight);
    	} else {
    		View view = new View(EditActivity.this);
    		subContent.addView(view, handWidth, handHeight);
    	}
    	LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(
    			0, LinearLayout.LayoutParams.WRAP_CONTENT);
        panelParams.weight = 1;
        View view = null;
        // Slimming, enlarger and acne panels show a text label instead of a slider when
        // extendedLevels is false. This test reads currentPanelView, which showSubPanel has
        // already assigned.
        if (!extendedLevels && (currentPanelView == btnSlimming ||
                currentPanelView == btnEnlarger || currentPanelView == btnAcne)) {
            TextView label = new TextView(EditActivity.this);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(Color.BLACK);
            label.setTextSize(16);
            label.setText(R.string.wf_graph_edit_no_face);

        	if (uiStyle.equals("PicBot")) {
        		label.setTextColor(getResources().getColor(R.color.white));
			}

            view = label;
        }
        else {
            Drawable progressDrawable = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
            Drawable thumbDrawable = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
            SeekBar seek = new SeekBar(EditActivity.this);
        	seek.setProgressDrawable(progressDrawable);
        	seek.setThumb(thumbDrawable);
        	seek.setTag(tag);
        	// Max 100 matches the circle progress bars, so onProgressChanged can copy the slider
        	// position directly.
        	seek.setMax(100);
        	seek.setPadding(seekbarPadding, 0, seekbarPadding, 0);

            if (uiStyle.equals("PicBot")) {
            	panelParams.width= LinearLayout.LayoutParams.MATCH_PARENT;

            }

        	seek.setProgress(level);
        	seek.setOnSeekBarChangeListener(this);

        	view = seek;
		}
        subContent.addView(view, panelParams);

        if (view instanceof SeekBar && uiStyle.equals("PicBot")){

        	// This reset icon gets no id, so a tap falls through to onClick's final branch, which
        	// handles the tags Whiten and Blur.
        	MyImageView redoButton = new MyImageView(EditActivity.this);

        	redoButton.setImageResource(R.drawable.graph_refresh);

        	redoButton.setTag(tag);
        	subContent.addView(redoButton);

        	redoButton.setOnClickListener(EditActivity.this);
        }

    	if (showHand && !uiStyle.equals("PicBot")) {
    		addHandButton(tag, handWidth, handHeight);
    	} else if (!uiStyle.equals("PicBot")) {
    		view = new View(this);
    		subContent.addView(view, handWidth, 1);
    	}
    }

    /**
     * Toggles panels. Tapping the open tool closes it with an animation. Tapping another tool
     * closes the old one without animation and reuses the visible panel. Opening from closed
     * slides the panel in. The active button is then highlighted and the content for the chosen
     * tool is built.
     */
    final void showSubPanel(View selectedView) {
    	if (currentPanelView != null) {
            if (currentPanelView == selectedView) {
            	hideSubPanel(true);
            	return;
            } else {
            	hideSubPanel(false);
            }
    	} else {
            subPanel.setVisibility(View.VISIBLE);	
    		Animation slide = AnimationUtils.loadAnimation(EditActivity.this, R.anim.slide_bottom_in);
            subPanel.startAnimation(slide);
    	}
    	setToolActive(selectedView, true);
    	currentPanelView = selectedView;

        if (selectedView == btnAuto) {


            subContent.removeAllViews();

            subContent.setOrientation(LinearLayout.HORIZONTAL);

            int margin = JsonUtils.dpToPx(this, 10);

            int padding = JsonUtils.dpToPx(this, 20);

            int height = JsonUtils.dpToPx(this, 40);
            int textMargin = JsonUtils.dpToPx(this, 10);

            subContent.setPadding(padding, margin, padding, margin);
            subContent.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams levelParams = new LinearLayout.LayoutParams(
                    0, height);
            levelParams.weight = 1;

            int colorNormal = getResources().getColor(R.color.auto_btn_text_default);

            int colorSelected = getResources().getColor(R.color.auto_btn_text_active);

            // Find the preset level that matches the current values

            int match = -1;

            // Compares the current five values with each preset in turn to find which level button
            // to highlight. For example, values 10, 40, 27, 27, 40 match level 2, while any other
            // mix leaves -1.
            if (whitenValue == defaultLevels[0] && blurValue == defaultLevels[1]
                    && slimmingValue == defaultLevels[2] && enlargerValue == defaultLevels[3]
                    && acneValue == defaultLevels[4]) {

                match = 0;
            } else if (whitenValue == level1Values[0] && blurValue == level1Values[1]
                    && slimmingValue == level1Values[2] && enlargerValue == level1Values[3]
                    && acneValue == level1Values[4]) {

                match = 1;
            }

            else if (whitenValue == level2Values[0] && blurValue == level2Values[1]
                    && slimmingValue == level2Values[2] && enlargerValue == level2Values[3]
                    && acneValue == level2Values[4]) {

                match = 2;
            } else if (whitenValue == level3Values[0] && blurValue == level3Values[1]
                    && slimmingValue == level3Values[2] && enlargerValue == level3Values[3]
                    && acneValue == level3Values[4]) {

                match = 3;
            } else if (whitenValue == level4Values[0] && blurValue == level4Values[1]
                    && slimmingValue == level4Values[2] && enlargerValue == level4Values[3]
                    && acneValue == level4Values[4]) {

                match = 4;
            }

            autoLevel = match;

            if (uiStyle.equals("PicBot")) {

                colorSelected = getResources().getColor(R.color.picbot_yellow);

                colorNormal = getResources().getColor(R.color.auto_btn_text_active);
            }



            // All five level buttons share the id wf_graph_auto_level, so onClick handles them in
            // one branch and reads the level from the Integer tag.
            TextView level0 = new TextView(EditActivity.this);
            level0.setTextSize(16);
            level0.setText(R.string.wf_graph_edit_auto_level0);
            level0.setId(R.id.wf_graph_auto_level);
            level0.setTag(0);
            level0.setBackgroundResource(R.drawable.graph_auto_left);
            level0.setPadding(0, textMargin, 0, textMargin);
            level0.setGravity(Gravity.CENTER);
            level0.setOnClickListener(this);
            if (autoLevel != 0) {
                level0.setSelected(false);
                level0.setTextColor(colorNormal);
            }
            else {
                level0.setSelected(true);
                level0.setTextColor(colorSelected);
            }

            // In PicBot mode, the level 0 button is built but not added, so only levels 1–4
            // appear.
            if (!uiStyle.equals("PicBot")) {

                subContent.addView(level0, levelParams);
            }


            TextView level1 = new TextView(EditActivity.this);
            level1.setBackgroundResource(R.drawable.graph_auto_mid);
            level1.setTextSize(16);
            level1.setText("1");
            level1.setId(R.id.wf_graph_auto_level);
            level1.setTag(1);
            level1.setPadding(0, textMargin, 0, textMargin);
            level1.setGravity(Gravity.CENTER);
            level1.setOnClickListener(this);
            if (autoLevel != 1) {
                level1.setSelected(false);
                level1.setTextColor(colorNormal);
            }
            else {
                level1.setSelected(true);
                level1.setTextColor(colorSelected);
            }

            styleLevelButton(level1);

            subContent.addView(level1, levelParams);



            addPicBotDivider();

            TextView level2 = new TextView(EditActivity.this);
            level2.setTextSize(16);
            level2.setText("2");
            level2.setId(R.id.wf_graph_auto_level);
            level2.setTag(2);
            level2.setBackgroundResource(R.drawable.graph_auto_mid);
            level2.setPadding(0, textMargin, 0, textMargin);
            level2.setGravity(Gravity.CENTER);
            level2.setOnClickListener(this);
            if (autoLevel != 2) {
                level2.setSelected(false);
                level2.setTextColor(colorNormal);
            }
            else {
                level2.setSelected(true);
                level2.setTextColor(colorSelected);
            }

            styleLevelButton(level2);

            subContent.addView(level2, levelParams);



            addPicBotDivider();



            TextView level3 = new TextView(EditActivity.this);
            level3.setTextSize(16);
            level3.setText("3");
            level3.setId(R.id.wf_graph_auto_level);
            level3.setTag(3);
            level3.setBackgroundResource(R.drawable.graph_auto_mid);
            level3.setPadding(0, textMargin, 0, textMargin);
            level3.setGravity(Gravity.CENTER);
            level3.setOnClickListener(this);
            if (autoLevel != 3) {
                level3.setSelected(false);
                level3.setTextColor(colorNormal);
            }
            else {
                level3.setSelected(true);
                level3.setTextColor(colorSelected);
            }

            styleLevelButton(level3);

            subContent.addView(level3, levelParams);



            addPicBotDivider();


            TextView level4 = new TextView(EditActivity.this);
            level4.setTextSize(16);
            level4.setText("4");
            level4.setId(R.id.wf_graph_auto_level);
            level4.setTag(4);
            level4.setBackgroundResource(R.drawable.graph_auto_right);
            level4.setPadding(0, textMargin, 0, textMargin);
            level4.setGravity(Gravity.CENTER);
            level4.setOnClickListener(this);
            if (autoLevel != 4) {
                level4.setSelected(false);
                level4.setTextColor(colorNormal);
            }
            else {
                level4.setSelected(true);
                level4.setTextColor(colorSelected);
            }

            styleLevelButton(level4);

            subContent.addView(level4, levelParams);




            if (uiStyle.equals("PicBot")) {

                ((BubbleLinearLayout) subScroll).alignArrowToView(btnAuto);

                ((BubbleLinearLayout) subScroll).applyArrowPadding(0);
            }
        }
    	else if (selectedView == btnFilter) {
    		subContent.removeAllViews();
    		subContent.setOrientation(LinearLayout.HORIZONTAL);
    		int padding = JsonUtils.dpToPx(this, 5);
    		int margin = JsonUtils.dpToPx(this, 10);
            int thumbSize = JsonUtils.dpToPx(this, 60);
            subContent.setPadding(0, padding, 0, padding);

            // Makes a square thumbnail by scaling the current bitmap so that its shorter side
            // equals thumbSize, then cropping the centre. For example, a 1200×1600 image with a
            // 120 px thumbSize gives rate max(0.1, 0.075) = 0.1, scales to 120×160, and crops at y
            // offset 20.
            Bitmap original = currentBitmap();
            float scaleRate = Math.max((float)thumbSize / original.getWidth(), 
            		(float)thumbSize / original.getHeight());
            Bitmap scaledOriginal = Bitmap.createScaledBitmap(original, 
            		(int) Math.ceil(original.getWidth() * scaleRate),
            		(int) Math.ceil(original.getHeight() * scaleRate), false);
            Bitmap smallWhole = Bitmap.createBitmap(scaledOriginal, 
            		(scaledOriginal.getWidth() - thumbSize) / 2,
            		(scaledOriginal.getHeight() - thumbSize) / 2, thumbSize, thumbSize);
            BitmapUtils.recycleBitmap(scaledOriginal);
            effectThumbs.setSource(smallWhole);
            
        	HorizontalScrollView scrollView = new HorizontalScrollView(EditActivity.this);
            scrollView.setHorizontalScrollBarEnabled(false);
        	LinearLayout line = new LinearLayout(EditActivity.this);
        	line.setOrientation(LinearLayout.HORIZONTAL);
        	scrollView.addView(line);
        	subContent.addView(scrollView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            List<FilterType> effects = BitmapUtils.getEffects();
    		for (int i = 0; i < effects.size(); i++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.rightMargin = margin;
    			if (i == 0) lp.leftMargin = margin;
    			lp.bottomMargin = margin;
    			FilterType effect = effects.get(i);

    			LinearLayout frame = new LinearLayout(EditActivity.this);
    			frame.setOrientation(LinearLayout.VERTICAL);
    			frame.setGravity(Gravity.CENTER);

    			ImageView tagImage = new ImageView(EditActivity.this);
                tagImage.setImageResource(R.drawable.basic_ic_subtool_selected_arrow);
                tagImage.setVisibility(View.INVISIBLE);
                tagImage.setAdjustViewBounds(true);
                tagImage.setPadding(0, 0, 0, padding);
                frame.addView(tagImage);
    			
    			// The thumbnail comes from the same source for every effect, rendered with that
    			// effect's ordinal, so thumbnails differ only by filter.
    			Bitmap thumbBitmap = effectThumbs.render(effect.ordinal());
    			ImageView image = new ImageView(EditActivity.this);

    			image.setImageBitmap(thumbBitmap);
    			frame.addView(image);
    			// The frame's tag holds the FilterType that selectFilter reads when the frame
    			// becomes the selection.
    			frame.setTag(effect);
    			frame.setOnClickListener(new EditClickListener(this));
    			line.addView(frame, lp);
    			// On the first build with nothing selected, the first effect becomes the
    			// selection. Later builds mark the frame whose effect name equals the stored one.
    			if (i == 0 && selectedEffect == null) {
    				selectedFilterView = frame;
    				selectedEffect = effect;
    				tagImage.setVisibility(View.VISIBLE);
    			} else if (effect.name().equals(selectedEffect.name())) {
    				selectedFilterView = frame;
    				tagImage.setVisibility(View.VISIBLE);
    			}
    		}
    		
    		// Recycled only after the loop, because effectThumbs renders every thumbnail from this
    		// source.
    		BitmapUtils.recycleBitmap(smallWhole);

            if (uiStyle.equals("PicBot")) {

                ((BubbleLinearLayout) subScroll).alignArrowToView(btnFilter);

                ((BubbleLinearLayout) subScroll).applyArrowPadding(0);
            }
    	}
    	else if (selectedView == btnSun) {
    		subContent.removeAllViews();
			// Rows are added in the order Lum, Con, Sat, Hue, which fixes the indexes 0–3 used by
			// setSeekBarProgress in the reset handlers.
			subContent.setOrientation(LinearLayout.VERTICAL);


            if (uiStyle.equals("PicBot")) {

                resetLabel.setVisibility(View.GONE);

            } else {
                resetLabel.setVisibility(View.VISIBLE);
            }

    		int padding = JsonUtils.dpToPx(EditActivity.this, 10);
    		subContent.setPadding(padding, padding, padding, 0);

    		addAdjustSeekBar(R.string.wf_graph_edit_brightness, "Lum", lumValue);
            addAdjustSeekBar(R.string.wf_graph_edit_contrast, "Con", contrastValue);
            addAdjustSeekBar(R.string.wf_graph_edit_saturation, "Sat", saturationValue);
            addAdjustSeekBar(R.string.wf_graph_edit_color, "Hue", hueValue);

            if (uiStyle.equals("PicBot")) {

                ((BubbleLinearLayout) subScroll).alignArrowToView(btnSun);

                ((BubbleLinearLayout) subScroll).applyArrowPadding(0);
            }

    	}
    	else if (selectedView == btnWhiten) {
    		buildSliderPanel(whitenValue, "Whiten", false);

            if (uiStyle.equals("PicBot")) {

                ((BubbleLinearLayout) subScroll).alignArrowToView(btnWhiten);

                ((BubbleLinearLayout) subScroll).applyArrowPadding(0);
            }
    	}
    	else if (selectedView == btnBlur) {
    		buildSliderPanel(blurValue, "Blur", false);

            if (uiStyle.equals("PicBot")) {

                ((BubbleLinearLayout) subScroll).alignArrowToView(btnBlur);

                ((BubbleLinearLayout) subScroll).applyArrowPadding(0);
            }
    	}
    	
    	else if (selectedView == btnSlimming) {
    		buildSliderPanel(slimmingValue, "Slimming", true);

            if (uiStyle.equals("PicBot")) {

                ((BubbleLinearLayout) subScroll).alignArrowToView(btnSlimming);

                ((BubbleLinearLayout) subScroll).applyArrowPadding(0);
            }
    	}
    	else if (selectedView == btnEnlarger) {
    		buildSliderPanel(enlargerValue, "Enlarger", true);

            if (uiStyle.equals("PicBot")) {

                ((BubbleLinearLayout) subScroll).alignArrowToView(btnEnlarger);

                ((BubbleLinearLayout) subScroll).applyArrowPadding(0);
            }
    	}
    	else if (selectedView == btnAcne) {
    		buildSliderPanel(acneValue, "Acne", true);

            if (uiStyle.equals("PicBot")) {

                ((BubbleLinearLayout) subScroll).alignArrowToView(btnAcne);

                ((BubbleLinearLayout) subScroll).applyArrowPadding(0);
            }
    	}
    }
    
    /**
     * Expects a toolbar button laid out as title at child 0 and icon at child 1, with the icon's
     * tag holding a drawable name. When active, "_active" is appended, so a tag "x" looks up
     * "x_active". The icon changes only if that name resolves to an id above 0.
     */
    private void setToolActive(View view, boolean active) {
    	RelativeLayout layout = (RelativeLayout)view;
    	ImageView image = (ImageView)layout.getChildAt(1);
    	TextView title = (TextView)layout.getChildAt(0);
    	String imageName = image.getTag().toString();
    	if (active) {
            imageName += "_active";
            title.setTextColor(getResources().getColor(R.color.text_active));
        }
        else {
        	title.setTextColor(getResources().getColor(R.color.text_normal));
        }
    	int imageResId = WFApp.getInstance().getDrawableId(imageName);
    	if (imageResId > 0) image.setImageResource(imageResId);
    }

    private void styleLevelButton(TextView levelButton) {

        if (uiStyle.equals("PicBot")) {
            levelButton.setBackgroundColor(getResources().getColor(R.color.black));
        }

    }
    
    /**
     * The hand icon carries id wf_graph_hand and the panel's tag, so onClick knows which full
     * editing tool to launch.
     */
    private void addHandButton(String tag, int handWidth, int handHeight) {
    	LinearLayout layout = new LinearLayout(EditActivity.this);
    	layout.setGravity(Gravity.CENTER);
    	MyImageView hand = new MyImageView(EditActivity.this);
    	hand.setId(R.id.wf_graph_hand);
    	hand.setTag(tag);
    	hand.setImageResource(R.drawable.graph_icon_hand_active);
    	hand.setOnClickListener(this);
    	layout.addView(hand, handHeight, handHeight);
    	
    	subContent.addView(layout, handWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Without animation the panel stays visible, which is what showSubPanel wants when switching
     * tools. With animation the panel is hidden and slid out. Closing the brightness panel also
     * hides its reset label.
     */
    private void hideSubPanel(boolean animated) {
    	if (currentPanelView != null) {
    		setToolActive(currentPanelView, false);

            if (currentPanelView == btnSun) {

                resetLabel.setVisibility(View.INVISIBLE);

            }
    		if (animated) {
    			subPanel.setVisibility(View.GONE);
    			Animation slide = AnimationUtils.loadAnimation(EditActivity.this, R.anim.slide_bottom_out);
    			subPanel.startAnimation(slide);
    		}
    		currentPanelView = null;
    	}
    }

    /**
     * Moves the highlight from the previous level button to the new one, stores the level in
     * preferences, loads the preset values, and moves the five circles to them. The caller still
     * has to run applyBeautyEffects to render.
     */
    final void selectAutoLevel(int value) {
        int colorNormal = getResources().getColor(R.color.auto_btn_text_default);
        int colorSelected = getResources().getColor(R.color.auto_btn_text_active);
        if (uiStyle.equals("PicBot")) {
            colorSelected = getResources().getColor(R.color.picbot_yellow);
            colorNormal = getResources().getColor(R.color.auto_btn_text_active);
        }
        if (autoLevel != -1) {
            TextView previousLevel = (TextView)subContent.findViewWithTag(autoLevel);
            if (previousLevel != null) {
                previousLevel.setSelected(false);
                previousLevel.setTextColor(colorNormal);
            }
        }
        autoLevel = value;
        TextView selectedLevel = (TextView)subContent.findViewWithTag(value);
        if (selectedLevel != null) {
            selectedLevel.setTextColor(colorSelected);
            selectedLevel.setSelected(true);
        }
        // commit() writes synchronously on the UI thread and returns only once the value is
        // stored.
        prefs.edit().putInt("AutoLevel", autoLevel).commit();
        loadLevelValues(value);
        whitenProgress.animateProgress(whitenValue);
        blurProgress.animateProgress(blurValue);
        slimmingProgress.animateProgress(slimmingValue);
        enlargerProgress.animateProgress(enlargerValue);
        acneProgress.setProgress(acneValue);
    }
    
    /**
     * Tapping the already selected frame does nothing. Otherwise the arrow, child 0 of each frame,
     * moves to the tapped frame, the effect is taken from its tag, and only the preview is
     * rebuilt.
     */
    static void selectFilter(EditActivity activity, View view) {
    	if (activity.selectedFilterView != view) {
    		ImageView tagImage = (ImageView)activity.selectedFilterView.getChildAt(0);
    		tagImage.setVisibility(View.INVISIBLE);
    		activity.selectedFilterView  = (LinearLayout)view;
    		ImageView selectedImage = (ImageView)activity.selectedFilterView.getChildAt(0);
    		selectedImage.setVisibility(View.VISIBLE);
    		activity.selectedEffect = (FilterType)view.getTag();
    		activity.applyAdjustments();
    	}
    }

    /**
     * Reads the image bounds first, then loads at screen size, swapping width and height for
     * landscape images. For example, on a 1080×1920 screen a wide photo is requested at 1920×1080.
     * Any error or OutOfMemoryError yields null.
     */
    final Bitmap loadScaledBitmap() {
        try {
            BitmapFactory.Options ops = new BitmapFactory.Options();
            ops.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, ops);
            int screenWidth = ScreenUtils.getScreenWidth(this);
            int screenHeight = ScreenUtils.getScreenHeight(this);
            int width, height;
            if (ops.outWidth > ops.outHeight) {
                width = screenHeight;
                height = screenWidth;
            }
            else {
                width = screenWidth;
                height = screenHeight;
            }
            Bitmap bmp = imageLoader.loadBitmapFromSource(imagePath, new com.nostra13.universalimageloader.core.assist.ImageSize(width, height));
            // getConfig returns null for pixel formats the platform can't describe; copying to
            // mutable ARGB_8888 gives later processing a known format.
            if (bmp != null && bmp.getConfig() == null) {
                Bitmap argb = bmp.copy(Bitmap.Config.ARGB_8888, true);
                BitmapUtils.recycleBitmap(bmp);
                bmp = argb;
            }
            return bmp;
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Centres a tapped toolbar button by scrolling it toward screen centre, skipping small
     * offsets. For example, with screenCenter 540, a button whose left edge is at 800 gives delta
     * 260, more than 100, so the strip scrolls by 260.
     */
    private void scrollToView(View view) {
        if (filterScroll == null) return;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float delta = location[0] - screenCenter;
        if (Math.abs(delta) > 100) {
            filterScroll.smoothScrollBy((int)delta, view.getScrollY());
        }
    }
    
    /**
     * Leaves out previewBitmap on purpose: adjustments are recomputed from this bitmap, so
     * including the preview would apply them twice.
     */
    private Bitmap currentBitmap() {
    	return beautyBitmap != null ? beautyBitmap : (filteredBitmap != null ? 
    			filteredBitmap : originalBitmap);
    }

    final void updatePreview() {
        Bitmap bmp = (previewBitmap != null ? previewBitmap : 
            (beautyBitmap != null ? beautyBitmap : (filteredBitmap != null ? filteredBitmap : originalBitmap)));
        zoomImage.setBitmap(bmp);
    }
    
    /**
     * Returns originalBitmap when it is still usable. Otherwise it reloads the file and remembers
     * the copy in compareBitmap, so that only the reloaded copy is recycled when the press ends.
     */
    private Bitmap getCompareBitmap() {
        if (originalBitmap == null || originalBitmap.isRecycled()) {
            compareBitmap = loadScaledBitmap();
            return compareBitmap;
        }
        else return originalBitmap;
    }

    /**
     * Leaves out beautyBitmap so that autoBeautify starts from the unbeautified image.
     */
    static Bitmap getBaseBitmap(EditActivity activity) {
        return activity.filteredBitmap != null ? activity.filteredBitmap : activity.originalBitmap;
    }

	@Override
	protected String getPageName() {
		return getString(R.string.ga_filter);
	}

    @Override
    protected void initTitleBar() {

        // PicBot mode replaces the standard title with a custom action bar view whose back and OK
        // controls go to onClick, and whose compare control goes to onTouch.
        if (uiStyle.equals("PicBot")) {

            View titleLayout = LayoutInflater.from(EditActivity.this).inflate(R.layout.graph_edit_title, null);

            ActionBar actionBar = getActionBar();

            actionBar.setCustomView(titleLayout);

            titleLayout.getLayoutParams().width = ScreenUtils.getScreenWidth(this);

            titleLayout.findViewById(R.id.picbot_title_iv_back).setOnClickListener(this);

            titleLayout.findViewById(R.id.picbot_title_iv_ok).setOnClickListener(this);

            titleLayout.findViewById(R.id.picbot_title_tv_back).setOnClickListener(this);

            titleLayout.findViewById(R.id.picbot_title_tv_ok).setOnClickListener(this);

            titleLayout.findViewById(R.id.picbot_title_compare).setOnTouchListener(this);

        } else {

            super.initTitleBar();

        }

    }

    @Override
    protected String getTitleText() {

        return getString(R.string.wf_graph_filter);

    }

	/**
	 * Acts only on results for this screen's request code. On RESULT_OK, it drops every bitmap in
	 * the chain except the one FilterManager holds, adopts that one as the filtered base,
	 * re-renders the preview on the UI thread, and zeroes the beauty values. FilterManager's
	 * reference is cleared whatever the result.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode != this.requestCode) return;
    	beautyJni.setDealType(0);
    	if (resultCode == Activity.RESULT_OK) {
    		if (originalBitmap != null) {
    			// The returned bitmap may be the same object that was handed out, so it must not
    			// be recycled before it is adopted below.
    			if (originalBitmap != FilterManager.getInstance().getBitmap()) {
    				originalBitmap.recycle();
    			}
    			originalBitmap = null;
    		}
    		if (filteredBitmap != null) {
    			if (filteredBitmap != FilterManager.getInstance().getBitmap()) {
    				filteredBitmap.recycle();
    			}
    			filteredBitmap = null;
    		}
    		if (beautyBitmap != null) {
    			if (beautyBitmap != FilterManager.getInstance().getBitmap()) {
    				beautyBitmap.recycle();
    			}
    			beautyBitmap = null;
    		}
            if (previewBitmap != null) {
                if (previewBitmap != FilterManager.getInstance().getBitmap()) {
                    previewBitmap.recycle();
                }
                previewBitmap = null;
            }
    		filteredBitmap = FilterManager.getInstance().getBitmap();
            if (needsRender()) {
                previewBitmap = beautyJni.applyFilter(currentBitmap(), lumValue,
                    contrastValue, saturationValue, hueValue, selectedEffect);
            }
    		// beautyBitmap was dropped above, so the beauty strengths are zeroed to keep sliders
    		// and circles consistent with what is now shown.
    		whitenValue = 0;
    		blurValue = 0;
    		slimmingValue = 0;
    		enlargerValue = 0;
    		acneValue = 0;
            whitenProgress.setProgress(whitenValue);
            blurProgress.setProgress(blurValue);
            slimmingProgress.setProgress(slimmingValue);
            enlargerProgress.setProgress(enlargerValue);
            acneProgress.setProgress(acneValue);
    		View selectedPanel = currentPanelView;
    		if ((selectedPanel == btnWhiten || selectedPanel == btnBlur ||
    				selectedPanel == btnSlimming || selectedPanel == btnEnlarger ||
    				selectedPanel == btnAcne) && subPanel.getVisibility() == View.VISIBLE) {
    			// Index 1 holds the slider when a spacer or hand precedes it; if another view is
    			// there, the instanceof check skips the reset.
    			View content = subContent.getChildAt(1);
    			if (content instanceof SeekBar) {
    				((SeekBar)content).setProgress(0);
    			}
    		}
            updatePreview();
        }
    	FilterManager.getInstance().setBitmap(null);
    }
    
    @Override
	public void onBackPressed() {
		// Back is ignored until dismissScanView sets canFinish.
		if (canFinish) {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		// The view is made unclickable while the handler runs and made clickable again at the end.
		view.setClickable(false);
		int viewId = view.getId();
		if (viewId == R.id.btn_auto || viewId == R.id.btn_filter || viewId == R.id.btn_sun
			|| viewId == R.id.btn_whiten || viewId == R.id.btn_blur
			|| viewId == R.id.btn_slimming || viewId == R.id.btn_enlarger || viewId == R.id.btn_acne) {
	    	showSubPanel(view);
	        lastClickedView = view;
	        scrollToView(view);
		}
		else if (viewId == R.id.iv_arrow) {
			hideSubPanel(true);
		}
		else if (viewId == R.id.btn_breast) {
            lastClickedView = view;
            scrollToView(view);

	        showToastRes(R.string.ga_graph_edit_breast);

	        hideSubPanel(true);

	        // Hands the current bitmap to the editing tool through the FilterManager singleton.
	        // The result comes back through onActivityResult under requestCode.
	        FilterManager.getInstance().setBitmap(currentBitmap());

			ActivityLaunch launch = new ActivityLaunch();

            Bundle extras = new Bundle();

			// Each launch of BeautyCommonActivity passes its own integer type value.
			extras.putInt("type", 2015010900);

			launch.setExtras(extras);

			launch.setRequestCode(requestCode);
			startActivityByClass(launch, BeautyCommonActivity.class);
		}
		else if (viewId == R.id.btn_shoes) {
            lastClickedView = view;
            scrollToView(view);

	        showToastRes(R.string.ga_graph_edit_heighten);

	        hideSubPanel(true);

	        FilterManager.getInstance().setBitmap(currentBitmap());
	        
	        startActivityForResultByClass(HeightenActivity.class, requestCode);
		}
		else if (viewId == R.id.wf_graph_hand) {
			lastClickedView = view;
			scrollToView(view);
			String tag = view.getTag().toString();
			if (tag.equals("Slimming")) {

		        showToastRes(R.string.ga_graph_edit_slimming);


                FilterManager.getInstance().setBitmap(currentBitmap());

				ActivityLaunch launch = new ActivityLaunch();

				Bundle extras = new Bundle();

				extras.putInt("type", 2014120801);

				launch.setExtras(extras);

				launch.setRequestCode(requestCode);
				startActivityByClass(launch, BeautyCommonActivity.class);
			}
			else if (tag.equals("Enlarger")) {

		        showToastRes(R.string.ga_graph_edit_enlarger);

		        FilterManager.getInstance().setBitmap(currentBitmap());

		        // The enlarger tool runs with deal type 1; onActivityResult sets it back to 0 when
		        // any result with this request code returns.
		        beautyJni.setDealType(1);



				ActivityLaunch launch = new ActivityLaunch();

				Bundle extras = new Bundle();

				extras.putInt("type", 2014120800);

				launch.setExtras(extras);

				launch.setRequestCode(requestCode);
				startActivityByClass(launch, BeautyCommonActivity.class);
			}
			else if (tag.equals("Acne")) {

		        showToastRes(R.string.ga_graph_edit_acne);


                FilterManager.getInstance().setBitmap(currentBitmap());

				ActivityLaunch launch = new ActivityLaunch();

				Bundle extras = new Bundle();

				extras.putInt("type", 2014120802);
				launch.setExtras(extras);

				launch.setRequestCode(requestCode);
				startActivityByClass(launch, BeautyCommonActivity.class);
			}
		}
        else if (viewId == R.id.tv_reset) {
            // Resets all four adjustments to 127 with a single preview rebuild, and only while the
            // brightness panel is open.
            if (currentPanelView == btnSun) {
        		lumValue = 127;
        		setSeekBarProgress(0, 127);
        		contrastValue = 127;
        		setSeekBarProgress(1, 127);
        		saturationValue = 127;
        		setSeekBarProgress(2, 127);
        		hueValue = 127;
        		setSeekBarProgress(3, 127);
        		applyAdjustments();
            }
		}
        else if (viewId == R.id.wf_graph_sun_reset) {
            String tag = view.getTag().toString();
            if (tag.equals("Lum")) {
        		lumValue = 127;
        		setSeekBarProgress(0, 127);
            } else if (tag.equals("Con")) {
        		contrastValue = 127;
        		setSeekBarProgress(1, 127);
            } else if (tag.equals("Sat")) {
        		saturationValue = 127;
        		setSeekBarProgress(2, 127);
            } else if (tag.equals("Hue")) {
        		hueValue = 127;
        		setSeekBarProgress(3, 127);
            }
            // setProgress from code does not trigger onStopTrackingTouch, so the preview has to be
            // rebuilt explicitly here.
            applyAdjustments();
        }
		else if (viewId == R.id.wf_graph_auto_level) {
            int level;
            try {
                // A tag that fails to parse becomes -1, which selectAutoLevel treats as the
                // all-zero defaults.
                level = Integer.valueOf(view.getTag().toString());
            }
            catch (Exception e) {
                e.printStackTrace();
                level = -1;
            }
            // Selecting the already active level neither re-renders nor writes preferences.
            if (level != autoLevel) {
                selectAutoLevel(level);
                applyBeautyEffects();
            }
		}
        else if (viewId == R.id.picbot_title_iv_ok || viewId == R.id.picbot_title_tv_ok) {
            saveImage();
        }
        else if (viewId == R.id.picbot_title_iv_back || viewId == R.id.picbot_title_tv_back){
            finish();
        }
		else {
			// Reached by the PicBot slider reset icons, which carry a tag but no id. Whiten and
			// Blur are reset to 0 and re-rendered.
			Object tag = view.getTag();
			SeekBar seekBar;
			if (tag.equals("Whiten")) {
	            seekBar = (SeekBar)subContent.findViewWithTag("Whiten");
	            seekBar.setProgress(0);
	            whitenValue = seekBar.getProgress();
	            whitenProgress.setProgress(whitenValue);
	            applyBeautyEffects();
	        }
			else if (tag.equals("Blur")) {
	            seekBar = (SeekBar)subContent.findViewWithTag("Blur");
	            seekBar.setProgress(0);
	            blurValue = seekBar.getProgress();
	            blurProgress.setProgress(blurValue);
	            applyBeautyEffects();
	        }
		}
		view.setClickable(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

        if (uiStyle.equals("PicBot")) {

    		return super.onCreateOptionsMenu(menu);


        } else {
    		MenuInflater inflater = getMenuInflater();
    		inflater.inflate(R.menu.basic_menu_txt_save, menu);
    		return super.onCreateOptionsMenu(menu);

        }
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
	    if (id == R.id.action_save) {
	    	saveImage();
	    }
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Moves the circles during a drag without rendering. Values are stored and images rebuilt in
	 * onStopTrackingTouch, so the expensive pass runs once per drag.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		String tag = seekBar.getTag().toString();
		if (tag.equals("Whiten")) {
			whitenProgress.setProgress(seekBar.getProgress());
		}
		else if (tag.equals("Blur")) {
			blurProgress.setProgress(seekBar.getProgress());
		}
		else if (tag.equals("Slimming")) {
			slimmingProgress.setProgress(seekBar.getProgress());
		}
		else if (tag.equals("Enlarger")) {
			enlargerProgress.setProgress(seekBar.getProgress());
		}
		else if (tag.equals("Acne")) {
			acneProgress.setProgress(seekBar.getProgress());
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Commits the released slider value. Adjustment tags rebuild the preview only; beauty tags
	 * rerun the full beauty pass, which also rebuilds the preview.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		String tag = seekBar.getTag().toString();
		if (tag.equals("Lum")) {
			lumValue = seekBar.getProgress();
			applyAdjustments();
		} else if (tag.equals("Con")) {
			contrastValue = seekBar.getProgress();
			applyAdjustments();
		} else if (tag.equals("Sat")) {
			saturationValue = seekBar.getProgress();
			applyAdjustments();
		} else if (tag.equals("Hue")) {
			hueValue = seekBar.getProgress();
			applyAdjustments();
		} else if (tag.equals("Whiten")) {
			whitenValue = seekBar.getProgress();
			whitenProgress.setProgress(whitenValue);
			applyBeautyEffects();
		} else if (tag.equals("Blur")) {
			blurValue = seekBar.getProgress();
			applyBeautyEffects();
		} else if (tag.equals("Slimming")) {
			slimmingValue = seekBar.getProgress();
			applyBeautyEffects();
		} else if (tag.equals("Enlarger")) {
			enlargerValue = seekBar.getProgress();
			applyBeautyEffects();
		} else if (tag.equals("Acne")) {
			acneValue = seekBar.getProgress();
			applyBeautyEffects();
		}
	}

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // While the compare control is held, the image to compare is laid over the edited view.
        // Release or cancel removes the overlay, recycles a reloaded copy if one was made, and
        // refreshes the preview.
        if (view.getId() == R.id.picbot_title_compare) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Bitmap bitmap = getCompareBitmap();
                zoomImage.setOverlayBitmap(bitmap);
            } else if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (compareBitmap != null) {
                    compareBitmap.recycle();
                    compareBitmap = null;
                }
                zoomImage.setOverlayBitmap(null);
                updatePreview();
            }

            return true;
        }



        if (view.getId() == R.id.tv_compare) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Bitmap bitmap = getCompareBitmap();
                zoomImage.setOverlayBitmap(bitmap);
            } else if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (compareBitmap != null) {
                    compareBitmap.recycle();
                    compareBitmap = null;
                }
                zoomImage.setOverlayBitmap(null);
                updatePreview();
            }
            
            return true;
        }
        
        // Gives toolbar buttons a pressed highlight, except for the button whose panel is open and
        // already active. Returning false lets the click still reach onClick.
        if (view != currentPanelView) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setToolActive(view, true);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                setToolActive(view, false);
            }
        }
        return false;
    }

	@Override
	protected int getContentViewRes() {
		return R.layout.graph_edit;
	}
	
	/**
	 * Wires the views, sets up the five circles with a max of 100, and covers the screen with the
	 * scan overlay plus a 45 dp dim bar. Back stays blocked until dismissScanView removes both.
	 * The processors, extras and preferences are assigned before the FaceDetectTask thread starts.
	 */
	@Override
    protected void readArguments(Bundle savedInstanceState) {
        imageLoader = new ImageLoader(Bitmap.Config.ARGB_8888);

    	zoomImage = (ZoomImageView) findViewById(R.id.iv_image);
    	compareLabel = (TextView)findViewById(R.id.tv_compare);
    	compareLabel.setOnTouchListener(this);
    	compareLabel.setVisibility(View.GONE);
    	subScroll = (LinearLayout)findViewById(R.id.ll_sub);
        subPanel = (RelativeLayout)findViewById(R.id.rl_sub);
        resetLabel = (TextView)findViewById(R.id.tv_reset);
        resetLabel.setOnClickListener(EditActivity.this);
        arrowButton = (ImageView)findViewById(R.id.iv_arrow);
        arrowButton.setOnClickListener(EditActivity.this);
        subContent = (LinearLayout)findViewById(R.id.ll_sub_content);
        int dialColor = getResources().getColor(R.color.circle_progress_stroke);
        int bgColor = getResources().getColor(R.color.circle_progress_background);
        int rateColor = getResources().getColor(R.color.circle_progress_rate);
    	btnAuto = (RelativeLayout)findViewById(R.id.btn_auto);
    	btnAuto.setOnClickListener(this);
    	btnAuto.setOnTouchListener(this);
    	btnFilter = (RelativeLayout)findViewById(R.id.btn_filter);
    	btnFilter.setOnClickListener(this);
    	btnFilter.setOnTouchListener(this);
    	btnSun = (RelativeLayout)findViewById(R.id.btn_sun);
    	btnSun.setOnClickListener(this);
    	btnSun.setOnTouchListener(this);
    	btnWhiten = (RelativeLayout)findViewById(R.id.btn_whiten);
    	btnWhiten.setOnClickListener(this);
    	btnWhiten.setOnTouchListener(this);
        whitenProgress = (CircleProgressBar)findViewById(R.id.cpb_whiten);
        whitenProgress.setMax(100);
        whitenProgress.setStrokeColor(dialColor);
        whitenProgress.setBackgroundColor(bgColor);
        whitenProgress.setProgressColor(rateColor);
        btnBlur = (RelativeLayout)findViewById(R.id.btn_blur);
        btnBlur.setOnClickListener(this);
        btnBlur.setOnTouchListener(this);
        blurProgress = (CircleProgressBar)findViewById(R.id.cpb_blur);
        blurProgress.setMax(100);
        blurProgress.setStrokeColor(dialColor);
        blurProgress.setBackgroundColor(bgColor);
        blurProgress.setProgressColor(rateColor);
        btnAcne = (RelativeLayout)findViewById(R.id.btn_acne);
        btnAcne.setOnClickListener(this);
        btnAcne.setOnTouchListener(this);
        acneProgress = (CircleProgressBar)findViewById(R.id.cpb_acne);
        acneProgress.setMax(100);
        acneProgress.setStrokeColor(dialColor);
        acneProgress.setBackgroundColor(bgColor);
        acneProgress.setProgressColor(rateColor);
        btnBreast = (RelativeLayout)findViewById(R.id.btn_breast);
        btnBreast.setOnClickListener(this);
        btnBreast.setOnTouchListener(this);
        btnSlimming = (RelativeLayout)findViewById(R.id.btn_slimming);
        btnSlimming.setOnClickListener(this);
        btnSlimming.setOnTouchListener(this);
        slimmingProgress = (CircleProgressBar)findViewById(R.id.cpb_slimming);
        slimmingProgress.setMax(100);
        slimmingProgress.setStrokeColor(dialColor);
        slimmingProgress.setBackgroundColor(bgColor);
        slimmingProgress.setProgressColor(rateColor);
        btnShoes = (RelativeLayout)findViewById(R.id.btn_shoes);
        btnShoes.setOnClickListener(this);
        btnShoes.setOnTouchListener(this);
        btnEnlarger = (RelativeLayout)findViewById(R.id.btn_enlarger);
        btnEnlarger.setOnClickListener(this);
        btnEnlarger.setOnTouchListener(this);
        enlargerProgress = (CircleProgressBar)findViewById(R.id.cpb_enlarger);
        enlargerProgress.setMax(100);
        enlargerProgress.setStrokeColor(dialColor);
        enlargerProgress.setBackgroundColor(bgColor);
        enlargerProgress.setProgressColor(rateColor);

        IgnoreClickListener ignoreListener = new IgnoreClickListener(EditActivity.this);
        FrameLayout content = (FrameLayout)findViewById(android.R.id.content);
        scanView = new ScanView(EditActivity.this);
        scanView.setBottomOffset(JsonUtils.dpToPx(EditActivity.this, 60));
        scanView.setOnClickListener(ignoreListener);
        content.addView(scanView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ViewGroup mainLayout = (ViewGroup)content.getParent();
        ViewGroup mainPanel = (ViewGroup)mainLayout.getChildAt(1);
        View bottomBG = new View(EditActivity.this);
        bottomBG.setBackgroundColor(Color.parseColor("#88000000"));
        bottomBG.setOnClickListener(ignoreListener);
        // The dim bar must be the last child added to the main panel, because dismissScanView
        // removes that panel's last child.
        mainPanel.addView(bottomBG, ViewGroup.LayoutParams.MATCH_PARENT, JsonUtils.dpToPx(EditActivity.this, 45));

        if (uiStyle.equals("PicBot")) {

            if (lastClickedView == null) {

                // PicBot mode starts with the Auto button as the last clicked tool when none is
                // set.
                lastClickedView = btnAuto;
            }


            filterScroll = (MenuHorizontalScrollView) findViewById(R.id.picbot_edit_h_scroll);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            // Half the display width in pixels, for example 540 on a 1080 px wide screen;
            // scrollToView measures offsets from here.
            screenCenter = screenWidth / 2;



            filterScroll.setScrollListener(new ScrollListener(this));

        }
        
        beautyJni = new BeautyJni();
        effectThumbs = new EffectProcessor();

    	extras = getIntent().getExtras();
        prefs = getSharedPreferences("Edit", Context.MODE_PRIVATE);
        // Started last, after beautyJni, effectThumbs, extras and prefs are assigned on this
        // thread.
        new Thread(new FaceDetectTask(this)).start();
	}
	
}
