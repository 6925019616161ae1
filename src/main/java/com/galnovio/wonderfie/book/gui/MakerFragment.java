/*
 * Runs the page editor for one template on a canvas fitted to 640:960. The canvas stacks a
 * background image, user photo slots over placeholder views, template text and article labels, and
 * free text widgets in a MultiTouchView. onCreate reads the "fillInPic" and "template" arguments
 * and builds the ImageLoader, and onActivityCreated binds the views, sizes the canvas and calls
 * loadContent(0). loadTemplate and setTemplate clear the canvas with resetContent and then reload
 * it. Photo slots share one index across the addFrameArea placeholders, the myPicArea containers
 * tagged with that index, imagePositions and bitmapCache. Child activities return their results
 * through onActivityResult, keyed by request code.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.graphlibray.effect.EffectProcessor;
import com.galnovio.graphlibray.jni.FaceDetector;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.adapter.FilterAdapter;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.download.DownloadManager;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.image.BitmapUtils;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.photo.gui.PhotoSelectActivity;
import com.galnovio.wonderfie.source.font.ColorPickerAdapter;
import com.galnovio.wonderfie.source.font.FontAdapter;
import com.galnovio.wonderfie.source.font.FontDataProvider;
import com.galnovio.wonderfie.source.font.FontHelper;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.source.mag.MagDetailText;
import com.galnovio.wonderfie.view.HvScrollView;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfie.view.TouchImageView;
import com.galnovio.wonderfie.view.autofittextview.AutofitTextView;
import com.galnovio.wonderfie.view.horizontallist.HListView;
import com.galnovio.wonderfie.view.multiview.MultiTouchView;
import com.galnovio.wonderfie.view.multiview.PinchTextWidget;
import com.galnovio.wonderfie.view.multiview.PinchWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MakerFragment extends BaseFragment{

	/**
	 * Alignment names. applyArticleAlign compares them case-insensitively and treats any other
	 * value as left.
	 */
	static final String[] ALIGN_STYLES = {"left", "center", "right"};
	/**
	 * Article sizes in template units, before scaling by adjust. updateSizeIcon shows the small
	 * icon for 11 and the large icon for 16, and 13 falls through to the normal icon.
	 */
	static final int[] ARTICLE_SIZES = {11, 13, 16};

	private RelativeLayout contentArea;
	RelativeLayout addFrameArea; 
	private RelativeLayout defArticleArea;
	private RelativeLayout defArticleAnimArea;
	private RelativeLayout defTextArea;
	private RelativeLayout defTextAnimArea;
	private RelativeLayout myPicArea;
	private MyImageView bgImage;
	private MyImageView fgImage;
	MultiTouchView multiTouchView;
	/**
	 * Set back to true by every resetContent call.
	 */
	boolean needsReset = true;
	/**
	 * Set by text edits, photo changes and setTemplate, and cleared by loadTemplate and
	 * resetPicState. hasChanges also checks each TouchImageView's own changed flag.
	 */
	boolean changed = false;
	/**
	 * Set only at the end of loadContent. Until then hasChanges reports false whatever the other
	 * flags say.
	 */
	private boolean loaded = false;
	private int pendingIndex = -1;		// 从PhotoSelectActivity返回时，用此变量标识更换哪张图片。
	
	private LinearLayout filterArea;
	private HListView filterList;
	FilterAdapter filterAdapter;
	
	private List<MagDetailText> textList;
	private List<MagDetailLayer> layerList;
	/**
	 * Background drawable for the placeholder ImageViews that loadContent creates, one per
	 * template position.
	 */
	private int addPicResId = R.drawable.mag_edit_addpic;
	/**
	 * One slot per placeholder, rebuilt by initSelectedPic. A slot stays null when fillInPicture
	 * had no entry for it. The 14102 result creates a missing slot, but handleImageResult,
	 * openImageEditor and showFilterPanel read the slot directly, so it must already exist for
	 * them.
	 */
	private FillInPicture.ImagePos[] imagePositions;
	/**
	 * Saved fill state, which may be null. It supplies the texts, layers, image positions and
	 * widgets to restore, and getEditorData writes the live edits back into it.
	 */
	FillInPicture fillInPicture;
	MagDetailItem templateItem;
	/**
	 * Read only in onCreate, when the ImageLoader is built, so setSaveDir has to be called before
	 * onCreate for the value to be used.
	 */
	private String saveDir;

	// 文本编辑
	private EditText editText;
	// 字体
	HListView fontList;
	FontAdapter fontAdapter;
	// 字体颜色切换显示
	private HListView colorList;
	ColorPickerAdapter colorAdapter;
	
	// 文章编辑
	private HListView articleColorList;
	private ColorPickerAdapter articleColorAdapter;
	/**
	 * Article layer waiting for a 16322 result. A cancelled result clears it together with
	 * currentLabel.
	 */
	MagDetailLayer currentLayer;
	/**
	 * Label that receives the text of a 16322 or 10001 result, paired with currentLayer or
	 * currentText.
	 */
	TextView currentLabel;
	private ImageView alignIcon;
	private ImageView sizeIcon;
	
	// 回调
	private MessagePairCallback onShowCallback;
	MessagePairCallback onHideCallback;
	// 其他
	ImageLoader imageLoader;
	/**
	 * When null, a 10002 result adds a new text widget. When set, the result replaces the text of
	 * this widget instead.
	 */
	private PinchTextWidget editingWidget;
	
	/**
	 * 异步加载字体列表
	 */
	private AsyncLoader fontLoader;

	private LinearLayout articleEditor;

	private HvScrollView scrollView;
	private View textEditorPanel;

	/**
	 * Maps a slot index to the bitmap loaded into that slot. showFilterPanel takes its filter
	 * source from here and reloads the bitmap if it has been recycled.
	 */
	SparseArray bitmapCache=new SparseArray();

	/**
	 * One processor shared by all slots. showFilterPanel sets its source again every time it
	 * opens.
	 */
	EffectProcessor imageEffect=new EffectProcessor();		// 目前编辑中的图片加特效
	private MagDetailText currentText;
	private ImageView fontSwitchIcon;
	/**
	 * One-shot flag set by setTemplate. The next loadPicInto with a non-empty path keeps the
	 * bitmap already on screen instead of clearing it, then resets the flag.
	 */
	private boolean keepBitmaps=false;
	
	/**
	 * View whose text the EditText mirrors, either a TextView or the MultiTouchView. It is null
	 * while the text panel is hidden or being bound to a new view.
	 */
	private View activeView;

	/**
	 * Rebuilds the article labels. The layer list comes from fillInPicture, or from the template
	 * when fillInPicture has none. Each "article" layer gets a scaled TextView in defArticleArea
	 * and a selection overlay at the same position in defArticleAnimArea. Nothing is built when
	 * fillInPicture is null, even if the template has layers.
	 */
	static void addArticleLayers(MakerFragment maker,
			final float adjust) {
		if(maker.fillInPicture!=null){
			// The list is reused and cleared, so calling this again replaces the old layers
			// instead of appending to them.
			if(maker.layerList==null) maker.layerList=new ArrayList<MagDetailLayer>();
			else maker.layerList.clear();
			List<MagDetailLayer> layerList=maker.fillInPicture.getLayers();
			if(layerList==null||layerList.size()==0){
				layerList=maker.templateItem.getLayers();
			}
			if(layerList!=null&&layerList.size()>0){
				maker.layerList.addAll(layerList);
			}
			int size = maker.layerList.size();
			Log.logDebug(MakerFragment.class, "def layer size:" + size);
			for (int i = 0; i < size; i++) {
				MagDetailLayer child = maker.layerList.get(i);
				String type = child.getType();
				// Only layers of type "article" get views. Any other type stays in layerList, so
				// getEditorData still saves it, but it has no label.
				if ("article".equals(type)) {
					RelativeLayout.LayoutParams layoutParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					RelativeLayout.LayoutParams layoutParamsSelect= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);

					// Template units are multiplied by adjust. For example, width 300, left 20 and
					// top 40 with adjust 1.5 give a 450px wide label at margins 30,60. The label
					// wraps its content in height, while the overlay takes the full scaled layer
					// height.
					layoutParams.width = (int) (child.getWidth()*adjust);
					layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
					layoutParams.leftMargin = (int) (child.getLeft()*adjust);
					layoutParams.topMargin = (int) (child.getTop()*adjust);

					layoutParamsSelect.width = layoutParams.width;
					layoutParamsSelect.height = (int) (child.getHeight()*adjust);
					layoutParamsSelect.leftMargin = layoutParams.leftMargin;
					layoutParamsSelect.topMargin = layoutParams.topMargin;

					Animation animation= AnimationUtils.loadAnimation(
							maker.getActivity(),
							R.anim.deftext_anim);
					final LayerExtraArticle extra= LayerExtraArticle.fromJson(child.getExtra());
					TextView view = new TextView(maker.getActivity());
					view.setBackgroundResource(R.drawable.mag_edit_defarticle_bg);
					view.setTypeface(Typeface.MONOSPACE);
					final View selectView = new View(maker.getActivity());
					selectView.setBackgroundResource(R.drawable.mag_edit_defarticle_bg_select);
					// The highlight animation runs on the overlay, and the end listener receives
					// the overlay so it can act on it when the animation finishes.
					selectView.setAnimation(animation);
					animation.setAnimationListener(new AnimationEndHideListener(
							maker,selectView));
					view.setText(extra.getText());
					view.setEllipsize(TextUtils.TruncateAt.END);
					// Color.parseColor throws IllegalArgumentException for a color string it
					// cannot parse, so the layer extra must hold a valid color.
					view.setTextColor(Color.parseColor(extra.getColor()));
					maker.applyArticleAlign(view, extra);
					view.setIncludeFontPadding(false);
					maker.applyArticleTextStyle(adjust, view, child.getHeight(), extra);


					// The label and its overlay are added in parallel at matching positions, so
					// the two containers keep the same child order.
					maker.defArticleArea.addView(view, layoutParams);
					maker.defArticleAnimArea.addView(selectView, layoutParamsSelect);
					view.setOnClickListener(new MakerLayerClickListener(maker,child,view,adjust));
				}
			}
		}
	}

	/**
	 * Sets the text size to extra.getSize() times adjust in pixels, then fits as many whole lines
	 * as the scaled layer height allows, counting the 2dp spacing in each line. For example,
	 * height 200 and size 16 with adjust 1.5 and 4px spacing give (300+4)/(24+4) = 10 lines,
	 * because the int cast drops the fraction.
	 */
	final void applyArticleTextStyle(float adjust, TextView view, int layerHeight,
			LayerExtraArticle extra) {
		int spacingPadding = JsonUtils.dpToPx(getActivity(), 2);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, extra.getSize() * adjust);
		view.setLineSpacing(2, 1);
		view.setLines((int) (((int) (layerHeight * adjust) + spacingPadding) / (view.getTextSize() + spacingPadding)));
	}

	final void applyArticleAlign(TextView view, LayerExtraArticle extra) {
		// extra.getAlign() must not be null, because equalsIgnoreCase is called on it.
		String alignStyle = extra.getAlign();
		if (alignStyle.equalsIgnoreCase("center")) {
			view.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		} else if (alignStyle.equalsIgnoreCase("right")) {
			view.setGravity(Gravity.TOP | Gravity.RIGHT);
		} else {
			view.setGravity(Gravity.TOP | Gravity.LEFT);
		}
	}

	/**
	 * Rebuilds the single-line template texts. The text list comes from fillInPicture, or from the
	 * template when fillInPicture has none. Each entry gets an AutofitTextView in defTextArea and
	 * a rotated selection overlay in defTextAnimArea. Nothing is built when fillInPicture is null.
	 */
	static void addDefTexts(MakerFragment maker,
			final float adjust) {
		if (maker.fillInPicture != null) {
			if(maker.textList==null) maker.textList=new ArrayList<MagDetailText>();
			else maker.textList.clear();
			List<MagDetailText> textList=maker.fillInPicture.getTexts();
			
			if(textList==null||textList.size()==0){
				textList=maker.templateItem.getTexts();
			}
			if(textList!=null&&textList.size()>0){
				maker.textList.addAll(textList);
			}
			int size = maker.textList.size();
			Log.logDebug(MakerFragment.class, "def text size:" + size);
			for (int i = 0; i < size; i++) {
				Animation animation = AnimationUtils.loadAnimation(
						maker.getActivity(),
						R.anim.deftext_anim);
				RelativeLayout.LayoutParams layoutParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				MagDetailText child = maker.textList.get(i);
				AutofitTextView view = new AutofitTextView(maker.getActivity());
				view.setTypeface(FontHelper.loadTypeface(child.getFontName()));
				view.setBackgroundResource(R.drawable.mag_edit_deftext_bg);

				final View selectView = new View(maker.getActivity());
				selectView.setBackgroundResource(R.drawable.mag_edit_deftext_bg_select);
				// The overlay gets the same rotation as the text, so the highlight covers the
				// rotated label.
				selectView.setRotation(child.getRotation());
				selectView.setAnimation(animation);
				animation.setAnimationListener(new HideViewAnimationListener(
						maker,selectView));

				// The row height is child.getY() scaled by adjust. It sets the starting font size
				// and the layout height, and it is passed to the click listener.
				int layerHeight= (int) (child.getY() * adjust);
				view.setMaxLines(1);
				view.setLines(1);
				view.setSingleLine();
				view.setText(child.getText());
				// The font is first sized to fill the row height. That size becomes the autofit
				// maximum and 10 the minimum, so long text shrinks to fit the width but never
				// grows past the row.
				float textSize = com.galnovio.wonderfie.view.autofittextview.AutofitHelper.fitSizeToHeight(
						view.getPaint(), layerHeight);
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						textSize);
				view.setMaxTextSize(0, textSize);
				view.setMinTextSize(10);
				view.setPadding(0, 0, 0, 0);
				// The text color is parsed from getFontUrl(), which must hold a color string
				// Color.parseColor accepts.
				view.setTextColor(Color.parseColor(child.getFontUrl()));
				view.setRotation(child.getRotation());
			    view.setAutofitEnabled(true);

                // The alignment name comes from getFontFile(). "center" centers on both axes,
                // "right" and anything else keep vertical centering and align right or left.
                String alignStyle=child.getFontFile();
				if (alignStyle.equalsIgnoreCase("center")) {
					view.setGravity(Gravity.CENTER);
				} else if (alignStyle.equalsIgnoreCase("right")) {
					view.setGravity(Gravity.CENTER_VERTICAL
							| Gravity.RIGHT);
				} else {
					view.setGravity(Gravity.CENTER_VERTICAL
							| Gravity.LEFT);
				}
                // The position uses getX() for the width, getHeight() for leftMargin and
                // getWidth() for topMargin, each scaled by adjust. For example, x=400, height=30,
                // width=50 with adjust 2 give width 800 at margins 60,100.
                layoutParams.width=(int) (child.getX() * adjust);
				layoutParams.height= layerHeight;
				layoutParams.leftMargin = (int) (child.getHeight() * adjust);
				layoutParams.topMargin = (int) (child.getWidth() * adjust);

				Log.logDebug(MakerFragment.class, "text height:" + layoutParams.height);
				maker.defTextArea.addView(view, layoutParams);
				// The overlay reuses the same LayoutParams object, so it sits exactly over its
				// text view.
				maker.defTextAnimArea.addView(selectView, layoutParams);
				view.setOnClickListener(new MagTextClickListener(
						maker,view, child, layerHeight));
			}

		}
	}

	/**
	 * Returns true if any label was selected, letting the caller tell whether a tap only cleared a
	 * selection.
	 */
	final boolean clearArticleSelection() {
		int childSize = defArticleArea.getChildCount();
		boolean hadSelected = false;
		for (int i = 0; i < childSize; i++) {
			View child = defArticleArea.getChildAt(i);
			if (child.isSelected()) {
				child.setSelected(false);
				hadSelected = true;
			}
		}
		return hadSelected;
	}

	/**
	 * Same as clearArticleSelection, but for the template text views.
	 */
	final boolean clearTextSelection() {
		int childSize = defTextArea.getChildCount();
		boolean hadSelected = false;
		for (int i = 0; i < childSize; i++) {
			View child = defTextArea.getChildAt(i);
			if (child.isSelected()) {
				child.setSelected(false);
				hadSelected = true;
			}
		}
		return hadSelected;
	}

	/**
	 * Shows the font and color lists together and switches the toggle icon to the keyboard, so the
	 * next tap brings the keyboard back.
	 */
	static void showFontTab(MakerFragment maker) {
		maker.fontList.setVisibility(View.VISIBLE);
		maker.colorList.setVisibility(View.VISIBLE);
		maker.fontSwitchIcon.setImageResource(R.drawable.mag_ic_edit_switch_kb);
	}
	/**
	 * Hides both lists and switches the toggle icon back to the font icon.
	 */
	static void hideFontList(MakerFragment maker) {
		maker.fontList.setVisibility(View.GONE);
		maker.colorList.setVisibility(View.GONE);
		maker.fontSwitchIcon.setImageResource(R.drawable.mag_ic_edit_switch_font);
	}

	/**
	 * Refits the font to availableHeight and caps autofit at that size, for the case where a text
	 * view's row height changes.
	 */
	static void fitTextSize(MakerFragment maker, AutofitTextView view,
			int availableHeight) {
		float textSize = com.galnovio.wonderfie.view.autofittextview.AutofitHelper.fitSizeToHeight(view.getPaint(),
				availableHeight);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		view.setMaxTextSize(0, textSize);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        Log.logDebug(MakerFragment.class,"onActivityCreated");
		// These lookups need the view from onCreateView. imageLoader is also used below, so
		// onCreate must have found a template, or it stays null.
		scrollView = (HvScrollView) getView().findViewById(R.id.scrollview);
		contentArea = (RelativeLayout) getView().findViewById(R.id.rl_image_area);
		addFrameArea = (RelativeLayout) getView().findViewById(
				R.id.rl_addFrame);
		defArticleArea = (RelativeLayout) getView().findViewById(
				R.id.rl_defArticle);
		defArticleAnimArea = (RelativeLayout) getView().findViewById(
				R.id.rl_defArticle_anim);
		defTextArea = (RelativeLayout) getView().findViewById(R.id.rl_defText);
		defTextAnimArea = (RelativeLayout) getView().findViewById(R.id.rl_defText_anim);
		
		myPicArea = (RelativeLayout) getView().findViewById(R.id.rl_mypic);
		bgImage = (MyImageView) getView().findViewById(R.id.iv_bg);
		fgImage = (MyImageView) getView().findViewById(R.id.iv_fg);
		// The touch listeners on the background and foreground images are removed, so touches
		// reach the click listener set below and the photo views instead.
		bgImage.setOnTouchListener(null);
		fgImage.setOnTouchListener(null);
		multiTouchView = (MultiTouchView) getView().findViewById(R.id.cv_text);

		// The close and zoom icons are loaded at 25dp square for the widget borders.
		final int iconSize=JsonUtils.dpToPx(getActivity(), 25);
		com.nostra13.universalimageloader.core.assist.ImageSize imageSize=new com.nostra13.universalimageloader.core.assist.ImageSize(iconSize,iconSize);
		Bitmap closeIcon=imageLoader.loadBitmapFromSource(R.drawable.basic_ic_border_close,imageSize);
		Bitmap zoomIcon=imageLoader.loadBitmapFromSource(R.drawable.basic_ic_border_zoom,imageSize);
		multiTouchView.setDefaultBitmap(closeIcon,iconSize,iconSize,1);
		multiTouchView.setFallbackBitmap(zoomIcon, iconSize, iconSize, 4);
		// The MultiTouchView reports back through three message handlers plus a separate delete
		// callback.
		multiTouchView.setCallbacks(new MakerInitHandler(this),
				new NoOpMessageHandler(this),
				new MakerTouchHandler(this));
		multiTouchView.setDeleteCallback(new MakerPinchRemoveCallback(this));

		filterArea = (LinearLayout) getView().findViewById(R.id.ll_filter);
		filterList = (HListView) getView().findViewById(R.id.hl_filter);
		filterArea.setOnClickListener(new MakerFragmentClickListener(this));

		/**
		 * 屏幕可编辑区域宽高
		 */
		int screenWidth= ScreenUtils.getScreenWidth(getActivity());
		// The editable area is the screen minus 50dp across and 105dp down, before fitting to
		// 640:960.
		screenWidth-=JsonUtils.dpToPx(getActivity(), 50);
        int screenHeight= ScreenUtils.getScreenHeight(getActivity());
        screenHeight-=JsonUtils.dpToPx(getActivity(),105);
		/**
		 * 按640:960的比例调整
		 */
		if((float)screenWidth/640f>(float)screenHeight/960f){
			// When the area is relatively wider than 640:960, the width shrinks to match the
			// height; otherwise the height follows the width. For example, 900x1600: 900/640=1.41
			// is less than 1600/960=1.67, so the height becomes 900*960/640 = 1350.
			screenWidth= (int) ((float)screenHeight * 640f / 960f);
		}else{
			screenHeight= (int) ((float)screenWidth * 960f / 640f);
		}
		bgImage.getLayoutParams().width = screenWidth;
		fgImage.getLayoutParams().width = screenWidth;
		bgImage.getLayoutParams().height = screenHeight;
		fgImage.getLayoutParams().height = screenHeight;
		// Tapping the background goes to MakerResetClickListener.
		bgImage.setOnClickListener(new MakerResetClickListener(this));
		// The first load runs without a slide animation.
		loadContent(0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 10002 is the code openTextEditor uses.
		if (requestCode == 10002) {
			if (resultCode == Activity.RESULT_OK) {
				String text = data.getStringExtra("result");
				String loggerText=String.valueOf(editingWidget);
				Log.logError(MakerFragment.class,text+" "+loggerText);
				// Empty text discards the edit and leaves the widgets unchanged.
				if(TextUtils.isEmpty(text)){
					editingWidget=null;
				}else {
					if (editingWidget == null) {
						// The new widget is laid out in the current content area size with 40dp
						// text and takes focus, so the editor opened below edits it.
						int width=contentArea.getWidth();
						int height=contentArea.getHeight();
						PinchTextWidget textWidget = new PinchTextWidget(text);
						textWidget.layoutInView(width, height);
						textWidget.setTextSize(JsonUtils .dpToPx(getActivity(), 40));
						multiTouchView.addTextWidget(textWidget);
						multiTouchView.setFocusedWidget(textWidget);
					} else {
						editingWidget.setText(text);
					}
					multiTouchView.invalidate();
					// After adding or editing, the text panel opens on the MultiTouchView with the
					// keyboard focused.
					showTextEditor(multiTouchView, new FontLoadCallback(this),new MakerFontColorHandler(this),true);
					changed = true;
				}
			}
		}else if(requestCode==14102){
			// 14102 comes from pickImage, which stored the tapped slot in pendingIndex.
			if (resultCode == Activity.RESULT_OK) {
				showToastRes(R.string.ga_freecombmag_changepic);
				Bundle bd = data.getExtras();
				String filepath=bd.getString("filepath");

				if(TextUtils.isEmpty(filepath))return;
				FillInPicture.ImagePos imagePos = imagePositions[pendingIndex];
				if (imagePos == null) {
					imagePos = new FillInPicture.ImagePos();
					imagePositions[pendingIndex] = imagePos;
				}
				// The stored effect name is cleared before the same-path check, so it is reset
				// even when the user picks the photo the slot already had.
				imagePos.setImagePath("");
				String originAbsolutePath = imagePos.getImageId();
				if (originAbsolutePath != null && originAbsolutePath.equals(filepath))
					return;
				changed = true;
				imagePos.setImageId(filepath);

				// The placeholder and the photo container are found by the same slot index, one by
				// child position and one by tag.
				final ImageView proxy=(ImageView) addFrameArea.getChildAt(pendingIndex);
				ViewGroup.LayoutParams params = proxy.getLayoutParams();
				ViewGroup innerParent=(ViewGroup) myPicArea.findViewWithTag(pendingIndex);
				if(innerParent!=null){
					TouchImageView tiv=(TouchImageView) innerParent.getChildAt(0);
					// The old bitmap and the pan/zoom state are dropped before the new photo
					// loads.
					tiv.setImageBitmap(null);
					tiv.reset();
					tiv.setTag(filepath);
					final FillInPicture.ImagePos detectImagePos=imagePos;
					loadPicInto(tiv, filepath, pendingIndex, new MessagePairCallback() {
						@Override
						public void handle(Message m1, final Message m2) {
							// m2.obj holds the loaded bitmap; it is cached under the slot for the
							// filter panel.
							bitmapCache.put(pendingIndex, m2.obj);
							// Face detection runs off the UI thread; the face rect and image width
							// are written into the ImagePos captured above on the UI thread.
							final Activity activity = getActivity();
							new Thread(new Runnable() {
								@Override
								public void run() {
									Bitmap bitmap = (Bitmap) m2.obj;
									if (bitmap != null && activity != null) {
										final Rect face=FaceDetector.detectLargestFace(activity, bitmap);
										final int width=bitmap.getWidth();
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												detectImagePos.setBounds(face);
												detectImagePos.setIndex(width);
											}
										});
									}
								}
							}).start();
						}
					});
                    if(!TextUtils.isEmpty(filepath)){
						proxy.setVisibility(View.GONE);
					}else{
						proxy.setVisibility(View.VISIBLE);
					}

				}
			}
		}else if(requestCode==15426){
			// Request codes 15426, 14101 and 15427 all go through handleImageResult; only the
			// toast differs.
			if (resultCode == Activity.RESULT_OK) {
				showToastRes(R.string.ga_bookbasic_synthesis);
				handleImageResult(data);
			}
		}else if(requestCode==14101){
			if (resultCode == Activity.RESULT_OK) {
				showToastRes(R.string.ga_portrit);
				handleImageResult(data);
			}
		}else if(requestCode==15427){
			if (resultCode == Activity.RESULT_OK) {
				showToastRes(R.string.ga_filter);
				handleImageResult(data);
			}
		}else if(requestCode == 16322){
			if (resultCode == Activity.RESULT_OK) {
				String text = data.getStringExtra("result");
				if(currentLayer!=null&&currentLabel!=null){
					// The extra is parsed from the layer's JSON, given the new text and serialized
					// back, so getEditorData saves the edit along with the layer.
					LayerExtraArticle extra=LayerExtraArticle.fromJson(currentLayer.getExtra());
					extra.setText(text);

					currentLayer.setExtra(extra.toJson().toString());
					currentLabel.setText(text);
					changed=true;
				}
			}else{
				// A cancelled edit drops the pending target, so a later result cannot write into
				// it.
				currentLayer=null;
				currentLabel=null;
			}
		}else if(requestCode==10001){
			if (resultCode == Activity.RESULT_OK) {
				String text = data.getStringExtra("result");
				if(currentText!=null&&currentLabel!=null){
					currentText.setText(text);
					currentLabel.setText(text);
					changed=true;
				}
			}else{
				currentText=null;
				currentLabel=null;
			}
		}
	}

	/**
	 * Reads the slot "index" and "filepath" from the result extras. The slot in imagePositions
	 * must already exist. It records the new path and clears the effect name, then reloads that
	 * slot's TouchImageView.
	 */
	private void handleImageResult(Intent data) {
		changed=true;
		Bundle bd = data.getExtras();
		int index=bd.getInt("index");
		String filepath=bd.getString("filepath");
		imagePositions[index].setImageId(filepath);
		imagePositions[index].setImagePath("");

		ViewGroup innerParent=(ViewGroup) myPicArea.findViewWithTag(index);
		if(innerParent!=null){
			TouchImageView tiv=(TouchImageView) innerParent.getChildAt(0);
			tiv.setImageBitmap(null);
			tiv.reset();
			if(!TextUtils.isEmpty(filepath)){
				tiv.setGestureDetector(new GestureDetector(getActivity(), new ImageGestureListener(tiv, index)));

				// The bitmap loads at once at the view's current size, and is cached and shown
				// immediately instead of going through a layout listener.
				Bitmap bitmap=imageLoader.loadBitmapFromSource(filepath, new com.nostra13.universalimageloader.core.assist.ImageSize(tiv.getWidth(), tiv.getHeight()));
				bitmapCache.put(index, bitmap);
				tiv.setImageBitmap(bitmap);
				tiv.setTag(filepath);
			}
		}
	}
	
	/**
	 * Gives the view a gesture detector for its slot. An empty path just clears the image;
	 * otherwise the load is handed to a global layout listener on the view's tree observer, which
	 * receives the callback.
	 */
	private void loadPicInto(TouchImageView customTiv,String filepath,int index,MessagePairCallback callback){
		customTiv.setGestureDetector(new GestureDetector(getActivity(),
				new ImageGestureListener(customTiv, index)));
		if(TextUtils.isEmpty(filepath)){
			customTiv.setImageBitmap(null);
		}else{
			// Without keepBitmaps the old image is cleared first. With it the old image stays on
			// screen and the flag is used up.
			if (!keepBitmaps) {
				customTiv.setImageBitmap(null);
			} else {
				keepBitmaps = false;
			}
			ViewTreeObserver vto = customTiv.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new MakerLayoutListener(this, customTiv, filepath, callback));
		}
	}

	/**
	 * 按占位图重建用户图片区域，并复制fillInPicture中的图片信息
	 */
	static void initSelectedPic(MakerFragment maker) {
		// Runs once the placeholders exist, because their count and layout params define the
		// slots.
		Log.logDebug(MakerFragment.class, "initSelectedPic");
		int size = maker.addFrameArea.getChildCount();
		// The array has one entry per placeholder. The loop copies at most that many entries from
		// fillInPicture into fresh ImagePos objects and stops when either side runs out, so slots
		// past the saved count stay null.
		maker.imagePositions = new FillInPicture.ImagePos[size];
		if (maker.fillInPicture != null) {
			int posCount = maker.fillInPicture.getImagePosCount();
			for (int i = 0; i < posCount && size != i; i++) {
				FillInPicture.ImagePos source = maker.fillInPicture.getImagePosAt(i);
				FillInPicture.ImagePos imagePos = new FillInPicture.ImagePos();
				if (source != null) {
					imagePos.setImageId(source.getImageId());
					imagePos.setIndex(source.getIndex());
					imagePos.setBounds(source.getBounds());
					imagePos.setImagePath(source.getImagePath());
				}
				maker.imagePositions[i] = imagePos;
			}
		}
		maker.myPicArea.setVisibility(View.VISIBLE);
		int picCount = maker.myPicArea.getChildCount();
		// Extra containers are removed from index size onward. For example, with picCount 5 and
		// size 3, removeViewAt(3) runs twice and leaves 3 containers.
		if (picCount > size) {
			for (int i = size; i < picCount; i++) {
				maker.myPicArea.removeViewAt(size);
			}
		}
		Log.logDebug(MakerFragment.class, picCount + "," + size);
		for (int i = 0; i < size; i++) {
			ImageView proxy = (ImageView) maker.addFrameArea.getChildAt(i);
			FillInPicture.ImagePos imagePos = maker.imagePositions[i];
			String filepath;
			if (imagePos != null) {
				filepath = imagePos.getImageId();
			} else {
				filepath = "";
			}
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) proxy.getLayoutParams();
			// Existing containers are reused and given new bounds; new ones are created only for
			// the slots past the current child count.
			if (picCount > i) {
				Log.logDebug(MakerFragment.class, "update");
				RelativeLayout innerParent = (RelativeLayout) maker.myPicArea.getChildAt(i);
				if (innerParent != null) {
					// The Integer tag is how the rest of the class finds a slot's container with
					// findViewWithTag.
					innerParent.setTag(Integer.valueOf(i));
					innerParent.setLayoutParams(layoutParams);
					TouchImageView tiv = (TouchImageView) innerParent.getChildAt(0);
					tiv.clearChanged();
					tiv.getLayoutParams().width = layoutParams.width;
					tiv.getLayoutParams().height = layoutParams.height;
					tiv.setTag(filepath);
					maker.loadPicInto(tiv, filepath, i, new MakerImageLoadCallback(maker, i, tiv));
				}
			} else {
				Log.logDebug(MakerFragment.class, "add");
				try {
					RelativeLayout innerParent = new RelativeLayout(maker.getActivity());
					innerParent.setTag(Integer.valueOf(i));
					innerParent.setLayoutParams(layoutParams);
					maker.myPicArea.addView(innerParent);
					TouchImageView tiv = new TouchImageView(maker.getActivity());
					innerParent.addView(tiv, layoutParams.width, layoutParams.height);
					tiv.setTag(filepath);
					maker.loadPicInto(tiv, filepath, i, new MakerImageLoadCallback(maker, i, tiv));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A placeholder is hidden only when its slot has a photo; otherwise its visibility is
			// left as it was.
			if (!TextUtils.isEmpty(filepath)) {
				proxy.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bd = getArguments();
		// Without arguments, fillInPicture, templateItem and imageLoader all stay null.
		if(bd == null){
			return;
		}

		fillInPicture = (FillInPicture) bd.getParcelable("fillInPic");
		templateItem = (MagDetailItem) bd.getParcelable("template");
		if(templateItem == null){
			// A missing template shows an error dialog whose OK button is bound to
			// FinishActivityClickListener, and no ImageLoader is created.
			CommonDialog dialog = new CommonDialog(getActivity());
			dialog.setMessage(R.string.wf_book_shelf_edit_temp_error);
			dialog.setPositiveButton(android.R.string.ok, new FinishActivityClickListener(this));
			dialog.show();
		}else{
			imageLoader=new ImageLoader(saveDir,Bitmap.Config.ARGB_8888);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mag_maker_item, container, false);
	}

	
	@Override
	public void onDestroy() {
		// The view and template references are dropped here; the editor lists and panels are left
		// as they are.
		super.onDestroy();
		Log.logDebug(MakerFragment.class,"onDestroy");
		contentArea = null;
		myPicArea = null;
		addFrameArea = null;
		bgImage = null;
		fgImage = null;
		templateItem = null;
		imagePositions = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Downloads are paused only after the font list has been loaded at least once.
		if(fontAdapter != null){
			DownloadManager.getInstance().pauseAll();
		}
	}

	/**
	 * Empties the canvas and panels and swaps in the new template, but leaves the photo containers
	 * and imagePositions for initSelectedPic to rebuild. The animated views are cleared before
	 * their containers are emptied, so no highlight animation is left running on a removed view.
	 */
	private void resetContent(MagDetailItem newTemplate) {
		needsReset = true;
		addFrameArea.removeAllViews();
		clearDefTextViews();
		clearDefArticleViews();
		defArticleArea.removeAllViews();
		defTextArea.removeAllViews();
		hideTextEditor();
		hideArticleEditor();
		resetFilter();

		templateItem = newTemplate;

		// Hosts get onHide so any toolbar that tracks the editor panels closes.
		if(onHideCallback != null){
			onHideCallback.handle(null, null);
		}
	}

	/**
	 * Android's Animation.cancel calls onAnimationEnd on the current listener, so the listener is
	 * removed first. Then cancelling does not trigger it for views about to be removed.
	 */
	private void clearDefArticleViews() {
		final int animLayoutSize = defArticleAnimArea
				.getChildCount();
		for (int i = 0; i < animLayoutSize; i++) {
			View view = defArticleAnimArea.getChildAt(i);
			Animation animation = view.getAnimation();
			if (animation != null) {
				animation.setAnimationListener(null);
				animation.cancel();
				view.clearAnimation();
			}
		}
		defArticleAnimArea.removeAllViews();
	}

	private void clearDefTextViews() {
		final int animLayoutSize = defTextAnimArea
				.getChildCount();
		for (int i = 0; i < animLayoutSize; i++) {
			View view = defTextAnimArea.getChildAt(i);
			Animation animation = view.getAnimation();
			if (animation != null) {
				animation.setAnimationListener(null);
				animation.cancel();
				view.clearAnimation();
			}
		}
		defTextAnimArea.removeAllViews();
	}
	
	/**
	 * dir 0 loads with no transition; 1 and 2 also capture a snapshot and slide between the old
	 * and new pages. It adds a placeholder per template position and displays the background and
	 * foreground. The free text widgets are restored from fillInPicture.
	 */
	private void loadContent(final int dir) {
		// 在执行屏幕动作时，截取当前屏幕中的内容
		// 将截取得到的View覆盖在底层，与调整后的ContentArea进行动画切换，实现屏幕切换效果
		final ImageView mimeView = (ImageView) getView().findViewById(R.id.rl_cache);
		// The snapshot view is sized to the content area so it covers it exactly.
		mimeView.getLayoutParams().width = contentArea.getWidth();
		mimeView.getLayoutParams().height = contentArea.getHeight();

		if(dir == 1 || dir == 2){
			// 切换屏幕时，置空bgImage和fgImage的SizeListener
			bgImage.setSizeListener(null);
			fgImage.setSizeListener(null);
			// 获取当前屏幕截图
			Bitmap bmp=BitmapUtils.captureView(contentArea);
			Log.logDebug(MakerFragment.class,"bmp:"+bmp);
			mimeView.setImageBitmap(bmp);
			mimeView.setVisibility(View.VISIBLE);
		}
		
		Object bg=templateItem.getLeftImage();
		Object fg=templateItem.getRightImage();
		List<ImagePosition> list = templateItem.getPositions();
		int size = 0;
		if (list != null) {
			size = list.size();
		}
		// A template without positions hides the photo area.
		if (size == 0) {
			myPicArea.setVisibility(View.INVISIBLE);
		}

		for (int i = 0; i < size; i++) {
			// Placeholders start hidden, and each one opens the photo picker for its own index.
			ImageView addImg = new ImageView(getActivity());
			addImg.setBackgroundResource(addPicResId);
			addImg.setVisibility(View.GONE);
			final int index=i;
			addImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickImage(MakerFragment.this, getActivity(), index);
				}
			});
			addFrameArea.addView(addImg);
		}

		MagDetailItem templateReq=templateItem;
		// One listener is shared by both images and carries the template in effect when this load
		// started.
		final MakerImageSizeListener imageSizeListener=new MakerImageSizeListener(this,templateReq);
		// 添加加载动画回调
		MessagePairCallback callback=new MessagePairCallback() {
			@Override
			public void handle(Message msg1, Message msg2) {
				// dir 1 slides the snapshot out to the right and the new page in from the left;
				// dir 2 goes the other way.
				if(dir==1||dir==2) {
					int animOut=R.anim.slide_left_out;
					int animIn=R.anim.slide_right_in;
					if(dir==1) {
						animOut = R.anim.slide_right_out;
						animIn = R.anim.slide_left_in;
					}
					Animation animation = AnimationUtils.loadAnimation(getActivity(), animOut);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// When the slide ends, the snapshot is hidden and its bitmap released.
							mimeView.setVisibility(View.GONE);
							mimeView.setImageBitmap(null);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});
					mimeView.startAnimation(animation);
					Animation contentAnimation = AnimationUtils.loadAnimation(getActivity(), animIn);
					contentArea.startAnimation(contentAnimation);
				}
			}
		};
		if (bg != null) {
			bgImage.setSizeListener(imageSizeListener);
			// An Integer 0 clears the image instead of loading it.
			if(bg.equals(0)){
				bgImage.setImageBitmap(null);
			}else{
				imageLoader.displayImage(bg, bgImage,callback);
			}
		}

		if (fg != null) {
			fgImage.setSizeListener(imageSizeListener);
			if(fg.equals(0)){
				fgImage.setImageBitmap(null);
			}else{
				imageLoader.displayImage(fg, fgImage,callback);
			}
		}

		// The widgets are cleared and then restored from fillInPicture, and each one must be a
		// PinchTextWidget.
		multiTouchView.clearWidgets();
		if(fillInPicture != null){
			List<PinchWidget> widgets = fillInPicture.getWidgets();
			if(widgets != null){
				int len = widgets.size();
				for(int i = 0; i < len; i++){
					multiTouchView.addTextWidget((PinchTextWidget) widgets.get(i));
				}
				multiTouchView.invalidate();
			}
		}
		loaded=true;
	}
	
	
	/**
	 * 重置图片的修改状态
	 */
	public void resetPicState() {
		// Clears both the fragment's flag and each slot's TouchImageView flag, so hasChanges reads
		// false afterwards.
		changed = false;
		int size = addFrameArea.getChildCount();
		for (int index = 0; index < size; index++) {
			ViewGroup m = (ViewGroup) myPicArea
					.findViewWithTag(index);
			if(m!=null){
				TouchImageView tiv=(TouchImageView) m.getChildAt(0);
				if (tiv != null) {
					tiv.clearChanged();
				}
			}
		}
	}


	/**
	 * Slot views are reached by tag, so the result depends on initSelectedPic having tagged the
	 * containers.
	 */
	public boolean hasChanges() {
		Log.logDebug(MakerFragment.class,"isChange"+changed);
		if(!loaded){
			return false;
		}
		if(changed){
			return true;
		}
		int size = addFrameArea.getChildCount();
		for (int index = 0; index < size; index++) {
			ViewGroup m = (ViewGroup) myPicArea
					.findViewWithTag(index);
			if(m!=null){
				TouchImageView tiv=(TouchImageView) m.getChildAt(0);
				if (tiv != null) {
					if (tiv.isChanged()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public boolean isLoaded(){
		return loaded;
	}

	/**
	 * onShow runs when a text or article editor opens; onHide runs when an editor or the filter
	 * panel is dismissed through this class.
	 */
	public void setCallbacks(MessagePairCallback onShow,MessagePairCallback onHide){
		onShowCallback = onShow;
		onHideCallback = onHide;
	}

	public void setSaveDir(String saveDir) {
		this.saveDir = saveDir;
	}

	/**
	 * @param newTemplate
	 * @param fillInPicture
	 * @param dir 	0：无切换动画，1、2：切换动画方向
	 */
	public void loadTemplate(MagDetailItem newTemplate,FillInPicture fillInPicture,int dir){
		// The new fillInPicture is assigned after resetContent and before loadContent, so the
		// reload restores the new fill state.
		changed = false;
		resetContent(newTemplate);
		this.fillInPicture = fillInPicture;
		loadContent(dir);
	}
	
	/**
	 * 截取当前编辑区域的图片
	 * @return 返回图片路径，失败时返回空串
	 */
	public String captureCanvas(){
		// The file name is the storage path plus the current time in milliseconds, so each capture
		// gets a new name.
		String fileName = BookDatabase.getStoragePath(0)
				+ System.currentTimeMillis()
				+ ".jpg";
		View saveView =contentArea;
		boolean result=false;
		// Memory is collected before building a full-size drawing cache, since the catch below
		// allows for OutOfMemoryError.
		System.gc();
		System.runFinalization();
		try{
			saveView.clearFocus();
			saveView.setPressed(false);
			// Drawing caching is forced on, and the background set to 0 so the cache renders over
			// transparent. A cache already built with another background color is destroyed first.
			boolean willNotCache = saveView.willNotCacheDrawing();
			saveView.setWillNotCacheDrawing(false);
			int color = saveView.getDrawingCacheBackgroundColor();
			saveView.setDrawingCacheBackgroundColor(0);
			if (color != 0) {
				saveView.destroyDrawingCache();
			}
			saveView.buildDrawingCache(true);
			Bitmap bmp = saveView.getDrawingCache(true);
			if (bmp != null) {
				int w=bmp.getWidth();
				int h=bmp.getHeight();
				Log.logDebug(BitmapUtils.class,w+","+h);
				try{
					BitmapUtils.saveJpeg(bmp, fileName);
					result=true;
				}finally{
					saveView.destroyDrawingCache();
					saveView.setWillNotCacheDrawing(willNotCache);
					saveView.setDrawingCacheBackgroundColor(color);
				}
			}
		} catch (OutOfMemoryError | java.io.IOException o) {
			o.printStackTrace();
		}
		Log.logError(MakerFragment.class,"viewshot:"+ result);
		return result ? fileName : "";
	}

	public void setTemplate(MagDetailItem item) {
		// keepBitmaps keeps the current photos visible while the new template loads, and changed
		// marks the switch as unsaved.
		keepBitmaps=true;
		changed=true;
		resetContent(item);
		int size = addFrameArea.getChildCount();
		if(fillInPicture==null){
			fillInPicture=new FillInPicture(size);
		}
		// Clearing texts and layers makes addDefTexts and addArticleLayers take them from the new
		// template.
		fillInPicture.setTexts(null);
		fillInPicture.setLayers(null);

		int fillSize=fillInPicture.getImagePosCount();
		// Slots beyond the existing count are appended; the rest overwrite the entry at the same
		// index.
		for(int i=0;i<size;i++){
			FillInPicture.ImagePos imagePos=imagePositions[i];
			if(fillSize<=i){
				fillInPicture.addImagePos(imagePos);
			}else{
				fillInPicture.setImagePos(i, imagePos);
			}
		}
		loadContent(0);
	}

	public MagDetailItem getTemplate() {
		return templateItem;
	}

	/**
	 * Copies the live widgets, texts and layers into fillInPicture as new lists, then returns it
	 * with the template, the slot array and the photo container view under fixed keys.
	 */
	public Map<String,Object> getEditorData(){
		if(fillInPicture!=null) {
			if (multiTouchView != null) {
				List<PinchWidget> widgets = multiTouchView.getWidgets();
				if (widgets != null) {
					ArrayList<PinchWidget> texts = new ArrayList<PinchWidget>();
					texts.addAll(widgets);
					fillInPicture.setPinchWidgets(texts);
				}
			}
		}
		if(fillInPicture!=null&&textList!=null&&textList.size()>0){
			ArrayList<MagDetailText> texts=new ArrayList<MagDetailText>();
			texts.addAll(textList);

			fillInPicture.setTexts(texts);
		}
		if(fillInPicture!=null&&layerList!=null&&layerList.size()>0){
			ArrayList<MagDetailLayer> layers=new ArrayList<MagDetailLayer>();
			layers.addAll(layerList);

			fillInPicture.setLayers(layers);
		}
		Map<String,Object> dataMap=new HashMap<String,Object>();

		dataMap.put("fill_picture", fillInPicture);
		dataMap.put("detailTemp", templateItem);
		dataMap.put("finalPaths", imagePositions);
		dataMap.put("mypicView", myPicArea);

		return dataMap;
	}

	/**
	 * Scrolls by the gap between the bottom of the edited target and the top of the text panel.
	 * For the MultiTouchView that bottom is the focused widget's; for other views, the view's own.
	 * For example, panel top 1200 and target bottom 300+1000 scroll down by 100; a negative gap
	 * scrolls up.
	 */
	private void scrollToEditor() {
		if (activeView != null) {
			int[] textTabLoc = new int[2];
			int[] viewLoc = new int[2];
			textEditorPanel.getLocationOnScreen(textTabLoc);
			activeView.getLocationOnScreen(viewLoc);
			int panelTop = textTabLoc[1];
			int targetBottom;
			if (activeView instanceof MultiTouchView) {
				MultiTouchView multiTouchView = (MultiTouchView) activeView;
				// A focused widget must exist when the MultiTouchView is the target.
				PinchWidget selectedWidget = (PinchTextWidget) multiTouchView.getFocusedWidget();
				targetBottom = viewLoc[1] + (int) selectedWidget.getBottom() ;
			} else {
				targetBottom = viewLoc[1] + activeView.getHeight();
			}
			int offset= targetBottom - panelTop;
			if(offset!=0){
				scrollView.smoothScrollBy(0,offset);
			}
		}
	}

	/**
	 * Opens the article panel for one label. Any text panel is closed first, so only one editor is
	 * open at a time. Scrolling is locked while the panel is up.
	 */
	static void showArticleEditor(final MakerFragment maker,
			final float adjust, final TextView view, final MagDetailLayer child,
			LayerExtraArticle extra) {
		maker.hideTextEditor();
		maker.scrollView.setScrollEnabled(false);

		// The panel's views are found and its color list built only on the first call; later calls
		// just reselect the color.
		if (maker.articleEditor == null) {
			maker.articleEditor = (LinearLayout) ((BaseFragment) maker).getView().findViewById(R.id.ll_edit_article);
			maker.articleColorList = (HListView) maker.articleEditor.findViewById(R.id.hlv_color);
			maker.articleColorList.setBackgroundColor(Color.parseColor("#f0f0f0"));
			maker.articleColorList.setSelector(android.R.color.transparent);

			maker.articleColorAdapter = new ColorPickerAdapter(((BaseFragment) maker).getActivity());
			maker.articleColorAdapter.selectByName(extra.getColor());
			maker.articleColorList.setAdapter(maker.articleColorAdapter);

			maker.alignIcon = (ImageView) maker.articleEditor.findViewById(R.id.iv_align);
			maker.sizeIcon = (ImageView) maker.articleEditor.findViewById(R.id.iv_size);
		} else {
			maker.articleColorAdapter.selectByName(extra.getColor());
			maker.articleColorAdapter.notifyDataSetChanged();
		}
		maker.articleEditor.setVisibility(View.VISIBLE);
		maker.updateAlignIcon(extra.getAlign());
		maker.updateSizeIcon(extra.getSize());

		// The align and size rows and the color callback are rebound on every call, so they act on
		// the current layer and label.
		maker.articleEditor.findViewById(R.id.ll_align).setOnClickListener(new FontCycleClickListener(maker,child,view));
		maker.articleEditor.findViewById(R.id.ll_size).setOnClickListener(new ColorCycleClickListener(maker,child,adjust,view));
		
		maker.articleColorAdapter.setListener(new TextColorPickCallback(maker,child,view));
		// The color list scrolls so the current color is the first visible item.
		maker.articleColorList.setSelectionFromLeft(maker.articleColorAdapter.getSelected(), 0);

		Animation slideUp = AnimationUtils.loadAnimation(
				((BaseFragment) maker).getActivity(), R.anim.slide_bottom_in);
		slideUp.setDuration(300);
		maker.articleEditor.startAnimation(slideUp);

		if(maker.onShowCallback != null){
			maker.onShowCallback.handle(null, null);
		}
	}

	/**
	 * Returns true only if the panel was visible, so a tap can tell whether it just closed the
	 * panel.
	 */
	final boolean hideArticleEditor() {
		scrollView.setScrollEnabled(true);
		if (articleEditor != null && articleEditor.getVisibility()==View.VISIBLE) {
			articleEditor.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	/**
	 * Also clears activeView and hides the keyboard. It returns true only if the panel was
	 * showing.
	 */
	final boolean hideTextEditor() {
		activeView=null;
		scrollView.setScrollEnabled(true);
		if (textEditorPanel != null && textEditorPanel.getVisibility() != View.GONE) {
			textEditorPanel.setVisibility(View.GONE);
			editText.clearFocus();
			ScreenUtils.hideKeyboard(editText);
			return true;
		}
		return false;
	}
	
	/**
	 * Binds the text panel to view. Its text is copied into the EditText, and later typing writes
	 * back to it through activeView. The panel and its listeners are built on the first call. The
	 * font list loads once, and onShow runs after it is ready.
	 */
	final void showTextEditor(final View view,
			MessagePairCallback onShow,MessagePairCallback onSizeChanged,
			boolean focusTextEdit) {
		View previousView=activeView;
		// activeView is cleared before the EditText is filled, so the afterTextChanged caused by
		// setText cannot write the new text into the previous view.
		activeView=null;
		hideArticleEditor();
		scrollView.setScrollEnabled(false);
		if(textEditorPanel ==null){
			textEditorPanel=((BaseFragment) this).getView().findViewById(R.id.mag_edit_txt_tab);
			// Any relayout of the panel, such as the keyboard appearing, scrolls the edited target
			// above the panel again.
			textEditorPanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					scrollToEditor();
				}
			});

			editText=(EditText) textEditorPanel.findViewById(R.id.et_txt);
			editText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// Touching the text field closes the font and color lists; returning false
					// keeps the normal cursor handling.
					if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
						hideFontList(MakerFragment.this);
					}
					return false;
				}
			});
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					if(activeView!=null) {
						String text = editText.getText().toString();
						if (activeView instanceof TextView) {
							((TextView) activeView).setText(text);
							changed = true;
						} else if (activeView instanceof MultiTouchView) {
							MultiTouchView multiTouchView = (MultiTouchView) activeView;
							PinchTextWidget textWidget = (PinchTextWidget) multiTouchView.getFocusedWidget();

							if (textWidget != null) {
								textWidget.setText(text);
							}
							MakerFragment.this.multiTouchView.invalidate();
							changed = true;
						}
					}
				}
			});
			fontSwitchIcon=(ImageView) textEditorPanel.findViewById(R.id.iv_txt_tab_font);
			fontSwitchIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The toggle swaps between the font/color lists and the keyboard, moving focus
					// to match.
					if (fontList.getVisibility() == View.VISIBLE) {
						hideFontList(MakerFragment.this);
						editText.requestFocus();
						ScreenUtils.showKeyboard();
					} else {
						showFontTab(MakerFragment.this);
						ScreenUtils.hideKeyboard(editText);
						editText.clearFocus();
					}
				}
			});
			// Done scrolls once more, closes the keyboard and panel, and notifies the host.
			textEditorPanel.findViewById(R.id.iv_txt_tab_done).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scrollToEditor();
					ScreenUtils.hideKeyboard(editText);
					editText.clearFocus();
					hideTextEditor();

					if(onHideCallback!=null){
						onHideCallback.handle(null, null);
					}
				}
			});
		}
		
		CharSequence etString="";
		
		if(view instanceof TextView){
			etString = ((TextView) view).getText();
		} else if(view instanceof MultiTouchView){
			MultiTouchView multiTouchView = (MultiTouchView) view;
			// A focused widget must exist when the MultiTouchView is passed in.
			PinchTextWidget textWidget = (PinchTextWidget) multiTouchView.getFocusedWidget();
			etString = textWidget.getText();
		}
		editText.setText(etString);
		editText.setSelection(etString.length());
		
		// If the field already has focus, the keyboard is hidden and then shown again, so it
		// reopens even if the user had closed it.
		if(focusTextEdit){
			if(!editText.isFocused()){
				editText.requestFocus();
			} else{
				ScreenUtils.hideKeyboard(editText);
			}
			ScreenUtils.showKeyboard();
		} else{
			editText.clearFocus();
			ScreenUtils.hideKeyboard(editText);
		}
		activeView=view;

		boolean loadFontOnline = true;
		if (fontList == null) {
			fontList = (HListView) textEditorPanel.findViewById(R.id.gv_font);
			fontList.setBackgroundColor(Color.parseColor("#f0f0f0"));
			fontList.setSelector(android.R.color.transparent);
		}
		// Once an adapter exists, it is refreshed and onShow runs at once. Otherwise the font list
		// is requested and onShow is passed to its load callback.
		FontAdapter oldAdapter = fontAdapter;
		if(oldAdapter != null){
			oldAdapter.notifyDataSetChanged();
			loadFontOnline = false;
			if(onShow != null){
				onShow.handle(null, null);
			}
		}
		if(loadFontOnline){
			LoadOptions loadOptions = new LoadOptions();

			if (fontLoader == null) {
				fontLoader = new FontDataProvider(getActivity());
			}
			fontLoader.load(201504020, loadOptions, new FontListLoadCallback(this,onShow));
		}


		if(colorList == null){
			colorList = (HListView) textEditorPanel.findViewById(R.id.hlv_color);
			colorList.setBackgroundColor(Color.parseColor("#f0f0f0"));
			colorList.setSelector(android.R.color.transparent);
			colorAdapter = new ColorPickerAdapter(getActivity());
			colorList.setAdapter(colorAdapter);
		}
		if(onSizeChanged !=null){
			onSizeChanged.handle(null, null);
		}

		// The font and color lists always start hidden, with the keyboard-first icon.
		fontList.setVisibility(View.GONE);
		colorList.setVisibility(View.GONE);

		fontSwitchIcon.setImageResource(R.drawable.mag_ic_edit_switch_font);


		// If the panel is already showing, it only rescrolls; otherwise it is shown and its layout
		// change triggers the scroll.
		if(textEditorPanel.getVisibility() == View.VISIBLE){
			scrollToEditor();
		} else{
			textEditorPanel.setVisibility(View.VISIBLE);
		}

		// The slide-in plays only when the target changed, so refreshing the same target does not
		// animate again.
		if(view != previousView){
			Animation slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_bottom_in);
			slideUp.setDuration(300);
			textEditorPanel.startAnimation(slideUp);
		}

		if(onShowCallback != null){
			onShowCallback.handle(null, null);
		}
	}

	final void updateAlignIcon(String alignStyle) {
		// Unlike applyArticleAlign, these comparisons are case-sensitive.
		if("right".equals(alignStyle)){
			alignIcon.setImageResource(R.drawable.article_align_right);
		}else if("center".equals(alignStyle)){
			alignIcon.setImageResource(R.drawable.article_align_center);
		}else{
			alignIcon.setImageResource(R.drawable.article_align_left);
		}
	}

	final void updateSizeIcon(int size){
		// 20 has its own icon here even though ARTICLE_SIZES stops at 16.
		if(size==11){
			sizeIcon.setImageResource(R.drawable.article_size_small);
		}else if(size==16){
			sizeIcon.setImageResource(R.drawable.article_size_large);
		}else if(size==20){
			sizeIcon.setImageResource(R.drawable.article_size_larger_2);
		}else{
			sizeIcon.setImageResource(R.drawable.article_size_normal);
		}
	}
	
	/**
	 * Does nothing until the font adapter exists. Otherwise it selects fontPath and scrolls the
	 * list so the selection is the first visible item.
	 */
	final void updateFontSelection(String fontPath){
		FontAdapter adapter = fontAdapter;
		if(adapter==null){
			return;
		}
		adapter.setSelectedFile(fontPath);
		adapter.notifyDataSetChanged();
		fontList.setSelectionFromLeft(adapter.getSelectedPosition(), 0);
	}

	/**
	 * Syncs the font list with the focused widget; it does nothing when no widget is focused.
	 */
	static void syncFontWithWidget(MakerFragment maker) {
		if(maker.multiTouchView!=null) {
			PinchTextWidget selectedWidget = (PinchTextWidget) maker.multiTouchView.getFocusedWidget();
			if (selectedWidget != null) {
				String fontPath = selectedWidget.getFontPath();
				maker.updateFontSelection(fontPath);
			}
		}
	}

	static void syncColorByName(MakerFragment maker,String colorName){
		ColorPickerAdapter colorPickerAdapter = maker.colorAdapter;
		if(colorPickerAdapter != null){
			colorPickerAdapter.selectByName(colorName);
			colorPickerAdapter.notifyDataSetChanged();
			maker.colorList.setSelectionFromLeft(colorPickerAdapter.getSelected(), 0);
		}
	}

	/**
	 * Selects the focused widget's color in the text color list by int value, while
	 * syncColorByName selects it by name.
	 */
	static void syncColorList(MakerFragment maker) {
		if(maker.multiTouchView!=null) {
			PinchTextWidget selectedWidget = (PinchTextWidget) maker.multiTouchView.getFocusedWidget();
			if (selectedWidget != null) {
				int colorInt = selectedWidget.getTextColor();
				ColorPickerAdapter colorPickerAdapter = maker.colorAdapter;
				if (colorPickerAdapter != null) {
					colorPickerAdapter.selectByColor(colorInt);
					colorPickerAdapter.notifyDataSetChanged();
					maker.colorList.setSelectionFromLeft(colorPickerAdapter.getSelected(), 0);
				}
			}
		}
	}

	/**
	 * Hides the filter panel and drops its adapter; the next showFilterPanel builds a new one.
	 */
	final void resetFilter() {
		filterArea.setVisibility(View.GONE);
		filterList.setAdapter(null);
		filterAdapter = null;
	}

	/**
	 * Opens the filter strip for one slot, placed near that slot within the foreground width. It
	 * does nothing if the view has no tag or no cached bitmap. The shared effect processor gets
	 * the slot's bitmap, and a 60dp thumbnail of the tagged path drives the filter previews.
	 */
	static void showFilterPanel(final MakerFragment maker,
			final int index, final View v) {
		final Object tag= v.getTag();
		if(tag==null){
			return;
		}

		final Bitmap bitmap = (Bitmap) maker.bitmapCache.get(index);
		if(bitmap == null){
			return;
		}

		// The 210dp value is used as the strip's horizontal extent and the 45dp value as its
		// vertical offset.
		final int height = JsonUtils.dpToPx(maker.getActivity(), 210);
		final int width = JsonUtils.dpToPx(maker.getActivity(), 45);
		Log.logDebug(MakerFragment.class,"height:" + width + ",width:" + height);

		int fgHeight= maker.fgImage.getHeight();
		int fgWidth= maker.fgImage.getWidth();
		Log.logDebug(MakerFragment.class,"fg height:" + fgHeight + ",width:" + fgWidth);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) maker.filterList
				.getLayoutParams();

		int left = ((ViewGroup) v.getParent()).getLeft();
		Log.logDebug(MakerFragment.class,"bef left:" + left);
		// The strip is pulled left to stay inside the foreground. For example, left 800 with a
		// 630px strip in a 900px wide foreground becomes 270.
		if(left + height > maker.fgImage.getWidth()){
			left = maker.fgImage.getWidth() - height;
		}

		params.leftMargin = left;
		Log.logDebug(MakerFragment.class,"result left:" + left);
		int top = ((ViewGroup) v.getParent()).getTop();
		Log.logDebug(MakerFragment.class,"bef top:" + v.getTop());
		int imgHeight= v.getHeight();
		Log.logDebug(MakerFragment.class,"image height:" + imgHeight);
		// The strip goes above the slot if there is room. If not, it goes just below a slot no
		// taller than half the foreground, or at 20dp. For example, top 100 with a 135px offset
		// and a 300px slot in a 1350px foreground gives 400.
		top = top >= width ? top - width : (v.getHeight() <= maker.fgImage.getHeight() / 2 ? top + v.getHeight() : JsonUtils.dpToPx(maker.getActivity(), 20));
		params.topMargin = top;
		maker.filterArea.setVisibility(View.VISIBLE);

		final FillInPicture.ImagePos imagePos = maker.imagePositions[index];
		// 缓存的图片已回收时重新加载
		Bitmap mimeBitmap=bitmap;
		if(bitmap.isRecycled()) {
			com.nostra13.universalimageloader.core.assist.ImageSize imageSize=new com.nostra13.universalimageloader.core.assist.ImageSize(bitmap.getWidth(),bitmap.getHeight());
			mimeBitmap = maker.imageLoader.loadBitmapFromSource(imagePos.getImageId(),imageSize);
			maker.bitmapCache.put(index, mimeBitmap);
		}
		EffectProcessor imageEffect = maker.imageEffect;
		imageEffect.setSource(mimeBitmap);

		// The slot's image path field holds the selected effect name, which the adapter
		// highlights.
		String effect = imagePos.getImagePath();
		FilterAdapter filterAdapter;
		int equalSize= JsonUtils.dpToPx(maker.getActivity(), 60);
		Bitmap filterBm=maker.imageLoader.loadBitmapFromSource(tag,new com.nostra13.universalimageloader.core.assist.ImageSize(equalSize,equalSize));
		filterAdapter = new FilterAdapter(filterBm);
		filterAdapter.selectByName(effect);
		maker.filterAdapter=filterAdapter;
		maker.filterList.setAdapter(filterAdapter);
		maker.filterList.setOnItemClickListener(new EffectItemSelectListener(maker,v,imagePos));
	}

	/**
	 * Clears editingWidget so the 10002 result adds a new widget; the widget argument is not read.
	 */
	static void openTextEditor(MakerFragment maker,PinchTextWidget widget){
		ActivityLaunch launchPlan = new ActivityLaunch();
		launchPlan.setExtras(BookTextEditActivity.createArguments(""));
		launchPlan.setRequestCode(10002);
		maker.editingWidget=null;
		((BaseActivity) maker.getActivity()).startActivityByClass(launchPlan, BookTextEditActivity.class);
	}

	/**
	 * 记录被点击的占位图index，并打开PhotoSelectActivity选择图片
	 */
	static void pickImage(MakerFragment maker,Activity fromActivity, int index) {
		maker.pendingIndex = index;
		((BaseActivity) fromActivity).startActivityForResultByClass(PhotoSelectActivity.class, 14102);
	}

	/**
	 * Starts the named action for a result with the slot index, "forResult" and the slot's current
	 * path; flag becomes the request code.
	 */
	static void openImageEditor(MakerFragment maker,int index, int flag, String action) {
		Bundle bundle = new Bundle();
		bundle.putInt("index", index);
		bundle.putBoolean("forResult", true);
		bundle.putString("filepath", maker.imagePositions[index].getImageId());
		ActivityLaunch launchPlan = new ActivityLaunch();
		launchPlan.setExtras(bundle);
		launchPlan.setRequestCode(flag);
		((BaseActivity) maker.getActivity()).startActivityByName(launchPlan, action);
	}

	/**
	 * Handles gestures on one photo slot. Down clears selections and closes editors, long press
	 * opens the filter strip, and a single tap shows the slot menu unless it only closed an
	 * editor.
	 */
	class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {

		private View v;
		int index;
		/**
		 * Gives code that only holds the listener, such as the popup click listener, a way back to
		 * the fragment.
		 */
		final MakerFragment fragment = MakerFragment.this;

		public ImageGestureListener(View v, int index) {
			this.v = v;
			this.index = index;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);

			// Editors are closed and the host notified before the filter strip opens, so they do
			// not overlap.
			hideTextEditor();
			hideArticleEditor();
			if(onHideCallback != null){
				onHideCallback.handle(null, null);
			}
			showFilterPanel(MakerFragment.this, index, v);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Runs first in every gesture, so any selection and any open editor are gone before a
			// tap or long press is handled.
			clearArticleSelection();
			clearTextSelection();
			hideTextEditor();
			hideArticleEditor();
			return super.onDown(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.logDebug(ImageGestureListener.class,"single tap");
			// Both hide calls run before either result is checked, so both editors end up closed.
			boolean hadShown=hideTextEditor();
			boolean hadShownArticle=hideArticleEditor();

			/**
			 * 编辑面板已显示时，点击只收起面板
			 */
			if(hadShown||hadShownArticle){
				if(onHideCallback != null){
					onHideCallback.handle(null, null);
				}
				return super.onSingleTapConfirmed(e);
			}



			Activity activity=getActivity();
			final ListPopupWindow pw=new ListPopupWindow(activity);
			pw.setListSelector(getResources()
					.getDrawable(R.drawable.basic_list_selector));
			pw.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.basic_pop_menu_light_bg));
			
			pw.setOnItemClickListener(new MakerPopupItemClickListener(this,pw));

			pw.setModal(true);
			Context context = WFApp.getInstance();
			List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();

			// The menu has five entries in this order: replace, portrait, filter, synthesis photo
			// and add text.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("img", R.drawable.mag_ic_edit_menu_replace);
			map.put("name", getString(R.string.wf_book_make_img_replace));
			listItem.add(map);

			map = new HashMap<String, Object>();
			map.put("img", R.drawable.mag_ic_edit_menu_people);
			map.put("name", getString(R.string.wf_graph_portriat));
			listItem.add(map);

			map = new HashMap<String, Object>();
			map.put("img", R.drawable.mag_ic_edit_menu_filter);
			map.put("name", getString(R.string.wf_graph_filter));
			listItem.add(map);

			map = new HashMap<String, Object>();
			map.put("img", R.drawable.mag_ic_edit_menu_change);
			map.put("name", getString(R.string.wf_graph_synthesis_photo));
			listItem.add(map);

			map = new HashMap<String, Object>();
			map.put("img", R.drawable.mag_ic_edit_menu_text);
			map.put("name", getString(R.string.wf_book_make_text_add));
			listItem.add(map);

			SimpleAdapter mapAdapter = new SimpleAdapter(context, listItem,
					R.layout.popwindow_item, new String[] { "img", "name" }, new int[] {
					R.id.iv_image, R.id.tv_name });
			pw.setAdapter(mapAdapter);
			// The popup is 120dp wide, so moving it 60dp left of the slot's center centers it; the
			// vertical offset is based on the slot's middle.
			int left=v.getLeft();
			left+=(v.getWidth()/2);
						left-=JsonUtils.dpToPx(
					WFApp.getInstance(), 60);
			int top = v.getTop();
			top+=(v.getHeight()/2);
			pw.setHorizontalOffset(left);			// 确定弹窗水平偏移
			pw.setVerticalOffset(-top);					// 确定弹窗垂直偏移
			if(v!=null){
				pw.setAnchorView(v);
			}
			pw.setWidth(JsonUtils.dpToPx(getActivity(), 120));
			pw.show();
			return super.onSingleTapConfirmed(e);
		}
		
	}

	/**
	 * Stops the highlight animations and clears every selection, editor and the filter strip, then
	 * notifies the host with onHide.
	 */
	public void clearAll() {
		clearDefTextViews();
		clearDefArticleViews();
		clearTextSelection();
		clearArticleSelection();
		if(multiTouchView!=null){
			multiTouchView.clearSelection();
			multiTouchView.invalidate();
		}
		hideTextEditor();
		hideArticleEditor();
		if(onHideCallback != null){
			onHideCallback.handle(null, null);
		}
		resetFilter();
	}

}
