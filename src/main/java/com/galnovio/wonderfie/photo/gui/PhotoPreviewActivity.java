/*
 * Shows a single photo and sends its buttons to editors, sharing, deletion and home navigation.
 * readArguments wires the buttons and resolves photoPath, either from an incoming ACTION_SEND
 * image (a file path, or a lookup of the MediaStore DATA column) or from the "filepath" extra, and
 * then displays it. Most later actions read that path through getPhotoPath. The static uiStyle
 * setting chooses between two layouts: under "PicBot" a custom title bar and an in-page bubble
 * share menu built on shareIntent, otherwise the inherited title bar and a chooser or ShareDialog.
 * onClick dispatches by view id and hides the bubble menu for every click except the share button.
 */
package com.galnovio.wonderfie.photo.gui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.torrodor.hohemstudiox.R;
import com.galnovio.graphlibray.view.CutSessionFiles;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.manager.ActivityStack;
import com.galnovio.wonderfie.member.dialog.ShareDialog;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.thirdpart.api.TwitterLogin;
import com.galnovio.wonderfie.photo.adapter.ShareAdapter;
import com.galnovio.wonderfie.view.BubbleLinearLayout;

import java.io.File;

public class PhotoPreviewActivity extends MemberLoginBaseActivity implements View.OnClickListener {
	/**
	 * Set only from the "history" extra when "ChooseUse" is true; onCreateOptionsMenu reads it to
	 * decide whether to add the history edit menu.
	 */
	private boolean fromHistory = false;
	private Bundle savedState;
	/**
	 * Read once when the class is loaded and compared with "PicBot" throughout, so every instance
	 * in the process uses the same style.
	 */
	private static final String uiStyle = ConfigManager.getInstance().getString("GalleryUi", "ui");
	String photoPath;
	/**
	 * Filled only when the launch extras carry "originalpath".
	 */
	String originalPath;
	protected BubbleLinearLayout shareMenu;//分享菜单
	/**
	 * Rebuilt on each PicBot share tap and reused by shareToPackage and the more button; it stays
	 * null until the first tap.
	 */
	protected Intent shareIntent;//顶部分享按钮传递的intent
	protected ImageView shareButton;//顶部分享按钮
	@Override
	protected String getPageName() {
		return getString(R.string.ga_photo_preview);
	}

	@Override
	protected void initTitleBar() {
		// PicBot replaces the action bar with a custom view stretched to the screen width, and
		// both the icon and the text of back and ok route through onClick.
		if (uiStyle.equals("PicBot")) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View customView = inflater.inflate(R.layout.graph_common_title, null);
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
	protected int getContentViewRes() {
		return R.layout.photopreview;
	}

	/**
	 * Subclasses can override this. Every action here reads the path through it except the change
	 * background button, which reads photoPath directly.
	 */
	protected String getPhotoPath() {
		return photoPath;
	}

	/**
	 * Passes the path as "filepath" and starts the editor by a class name string, so renaming that
	 * activity is not caught at compile time.
	 */
	protected void openFilterEditor() {
		showToastRes(R.string.ga_filter);
		String editpath = getPhotoPath();
		Bundle extras = new Bundle();
		extras.putString("filepath", editpath);
		ActivityLaunch launch = new ActivityLaunch();
		launch.setExtras(extras);
		startActivityByName(launch, "com.galnovio.wonderfie.gui.EditActivity");
	}

	protected void openMakeBook() {
		Bundle extras = new Bundle();
		extras.putString("defPath", getPhotoPath());
		ActivityLaunch launch = new ActivityLaunch();
		launch.setExtras(extras);
		startActivityByName(launch, "com.galnovio.wonderfie.source.mag.MagazineTemplateActivity");
        showToastRes(R.string.ga_make);
	}

	/**
	 * Uses the same "filepath" extra as the filter editor, plus UseFor set to "ChangeBackground".
	 */
	protected void openPortraitEditor() {
		showToastRes(R.string.ga_portrit);
		String editpath = getPhotoPath();
		Bundle extras = new Bundle();
		extras.putString("UseFor", "ChangeBackground");
		extras.putString("filepath", editpath);
		ActivityLaunch launch = new ActivityLaunch();
		launch.setExtras(extras);
		startActivityByName(launch, "com.galnovio.wonderfie.gui.GrabCutActivity");
	}
	/**
	 * In PicBot style this builds shareIntent and toggles the bubble menu, so a second tap on the
	 * share button closes it. Otherwise, when the login is disabled it opens the system chooser
	 * directly; if not, it shows ShareDialog with type 1, the local image and the action name.
	 */
	protected void shareImage(String imagePath) {
		if (uiStyle.equals("PicBot")) {
			// 用系统的分享菜单
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
			// The arrow is repositioned before the visibility toggle so that the bubble points at
			// the top share button.
			shareMenu.alignArrowToView(shareButton);
			if (shareMenu.getVisibility() == View.VISIBLE) {
				shareMenu.setVisibility(View.GONE);
			} else {
				shareMenu.setVisibility(View.VISIBLE);
			}
		} else {
			if (NetworkClient.isPaiDuoLaLoginDisabled()) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
				startActivity(Intent.createChooser(intent, getString(R.string.wf_member_share)));
			} else {
				String action = getShareActionName();
				ShareDialog sd = new ShareDialog();
				Bundle csa = new Bundle();
				csa.putInt("type", 1);
				csa.putString("localImage", imagePath);
				csa.putString("actionName", action);
				sd.setArguments(csa);
				sd.show(getSupportFragmentManager(), "photo_share");
			}
		}
	}

	/**
	 * The null check is needed because shareMenu exists only after setupShareMenu, which runs only
	 * in PicBot style, yet onClick calls this for every non-share click.
	 */
	protected void hideShareMenu() {
		if (shareMenu != null) {
			if (shareMenu.getVisibility() == View.VISIBLE)
				shareMenu.setVisibility(View.GONE);
		}
	}

	/**
	 * Subclasses can override this to label shares differently; it reaches ShareDialog as
	 * "actionName".
	 */
	protected String getShareActionName() {
		return getString(R.string.ga_photo_preview);
	}
	/**
	 * Needs the PicBot layout views; it is called at the end of readArguments only in that style.
	 */
	protected void setupShareMenu() {
		shareMenu = (BubbleLinearLayout) findViewById(R.id.picbot_bllyt_preview_menu_share);
		GridView shareGrid = (GridView) shareMenu.findViewById(R.id.picbot_grdv_share);
		RelativeLayout moreBtn = (RelativeLayout) shareMenu.findViewById(R.id.picbot_rlyt_share_more);
		shareGrid.setAdapter(new ShareAdapter(this));
		shareGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The menu closes one second (1000 ms) after a tap, not at once.
				shareMenu.postDelayed(new Runnable() {
					@Override
					public void run() {
						shareMenu.setVisibility(View.GONE);
					}
				}, 1000);
				// Grid positions must match ShareAdapter's item order; any position above 5 only
				// schedules the menu to close.
				switch (position) {
					case 0://twitter
						TwitterLogin twitter = new TwitterLogin();
						twitter.login(PhotoPreviewActivity.this, new PhotoPreviewShareCallback(PhotoPreviewActivity.this, twitter));

						break;
					case 1://Google +
						shareToPackage(PhotoPreviewActivity.this, "com.google.android.apps.plus");
						break;
					case 2://pinterest
						shareToPackage(PhotoPreviewActivity.this, "com.pinterest");
						break;
					case 3://instagram
						shareToPackage(PhotoPreviewActivity.this, "com.instagram.android");
						break;
					case 4://facebook
						shareToFacebook(getPhotoPath());
						break;
					case 5://whatsapp
						shareToPackage(PhotoPreviewActivity.this, "com.whatsapp");
						break;
				}//end switch
			}
		});
		moreBtn.setOnClickListener(this);
	}

	/**
	 * Acts only when the target package is installed; otherwise the tap just closes the menu. It
	 * reuses shareIntent from the last share tap, narrowed to that package through setPackage.
	 */
	static void shareToPackage(PhotoPreviewActivity activity, String packageName) {
		if (ScreenUtils.isAppInstalled(activity, packageName)) {
			activity.shareIntent.setPackage(packageName);
			activity.startActivity(activity.shareIntent);
		}
	}

	/**
	 * Posts a PreviewToastTask carrying the message to the UI thread, so callers on other threads
	 * can use it.
	 */
	static void runOnMainThread(PhotoPreviewActivity activity, String message) {
		activity.runOnUiThread(new PreviewToastTask(activity, message));
	}

	/**
	 * Does nothing when facebookDelegate is null; the bitmap is taken from ImageLoader's cache for
	 * this path.
	 */
	protected void shareToFacebook(String localImage) {
		if (facebookDelegate != null) {
			ImageLoader loader = new ImageLoader();
			Bitmap bitmap = loader.getCachedBitmap(localImage);
			facebookDelegate.shareBitmapWithActivity(PhotoPreviewActivity.this, bitmap, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result loginResult) {
				}

				@Override
				public void onCancel() {

				}

				@Override
				public void onError(FacebookException exception) {
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		v.setClickable(false);
		int id = v.getId();

		// The share button is excluded so that its own toggle in shareImage can close the menu;
		// hiding the menu first would make that toggle always reopen it.
		if (id != R.id.btn_share){
			hideShareMenu();
		}

		if (id==R.id.btn_portriat){
			openPortraitEditor();
		} else if (id==R.id.btn_filter) {
			openFilterEditor();
		} else if (id == R.id.iv_delete) {
			CommonDialog dialog = new CommonDialog(this);
			dialog.setMessage(R.string.wf_basic_delete_confirm);
			dialog.setNegativeButton(android.R.string.cancel, null);
			// On confirm, PreviewDeleteListener handles the delete; cancel just closes the dialog.
			dialog.setPositiveButton(android.R.string.ok, new PreviewDeleteListener(this));
			dialog.show();
		} else if (id==R.id.btn_chbg) {
			String mEditFileName = photoPath;
			Bundle extras = new Bundle();
			extras.putString("filepath", mEditFileName);
			ActivityLaunch launcher = new ActivityLaunch();
			launcher.setExtras(extras);
			startActivityByName(launcher, "com.galnovio.wonderfie.gui.ChangeBackgroundActiviy");

			showToastRes(R.string.ga_chbg);
		} else if (id == R.id.btn_share) {
			shareImage(getPhotoPath());
		} else if (id == R.id.btn_makebook) {
			openMakeBook();
		} else if (id == R.id.iv_home) {
			// When the login is disabled, home shows a download dialog instead of finishing the
			// activities above the home activity.
			if (NetworkClient.isPaiDuoLaLoginDisabled()) {
				new com.galnovio.wonderfie.dialog.AppDownloadDialog(this).show();
			} else {
				ActivityStack.getInstance().finishAbove(WFApp.getInstance().getHomeActivityClass());
			}
		}
		// picbot style
		else if (id==R.id.picbot_title_iv_back || id==R.id.picbot_title_tv_back) {
			onBackPressed();
		}else if (id==R.id.picbot_title_iv_ok || id==R.id.picbot_title_tv_ok) {
			openPortraitEditor();
		}
		else if (id == R.id.picbot_rlyt_share_more) {
			// shareIntent is null until the share button has been tapped in PicBot style, so
			// before that the more button does nothing.
			if (shareIntent != null) {
				startActivity(Intent.createChooser(shareIntent, getString(R.string.wf_member_share)));
				hideShareMenu();
			}
		}
		v.setClickable(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (uiStyle.equals("PicBot")) {
			return super.onCreateOptionsMenu(menu);
		}
		// The history menu appears only when the photo was opened from history and either lies
		// outside the portrait directory or has a cached cut session. For example, a portrait file
		// with no cache gets no edit item.
		if (fromHistory && (!photoPath.startsWith(FileStorage.portraitDir()) || CutSessionFiles.isCached(this, photoPath))) {
			getMenuInflater().inflate(R.menu.photo_history, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The path is cleared only when the activity is really finishing, not when it is destroyed
		// for a configuration change.
		if (isFinishing()) {
			photoPath = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// History edit reopens the portrait editor, and the item still passes on to super.
		if (id == R.id.action_history_edit) {
			openPortraitEditor();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void readArguments(Bundle savedState) {
		// The buttons are looked up in the content view, so this must run after the layout is set.
		this.savedState = savedState;
		ImageView imageView = (ImageView) findViewById(R.id.iv_image);
		View chbgbtn = findViewById(R.id.btn_chbg);
		View protbtn = findViewById(R.id.btn_portriat);
		View deletebtn = findViewById(R.id.iv_delete);
		shareButton = (ImageView) findViewById(R.id.btn_share);
		View btn_filter = findViewById(R.id.btn_filter);
		View btn_makebook = findViewById(R.id.btn_makebook);
		View ivHome = findViewById(R.id.iv_home);
		chbgbtn.setOnClickListener(this);
		protbtn.setOnClickListener(this);
		deletebtn.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		btn_filter.setOnClickListener(this);
		btn_makebook.setOnClickListener(this);
		ivHome.setOnClickListener(this);

		Intent intent = getIntent();
		Bundle extras = getIntent().getExtras();

		// check is entry from share
		String action = intent.getAction();
		String type = intent.getType();

		// Only image types are handled. A null or file scheme gives the path directly, a content
		// Uri is looked up in the MediaStore DATA column, and any other scheme leaves the path
		// null.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (imageUri != null) {
					String path = null;
					final String scheme = imageUri.getScheme();
					if(scheme == null){
						path = imageUri.getPath();
					}else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
						path = imageUri.getPath();
					}
					// uri is a content Uri referring to a media store entry
					else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
						Cursor cursor = getContentResolver().query(imageUri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
						if (cursor != null) {
							path = null;
							// The path stays null if the cursor is empty or has no DATA column.
							if (cursor.moveToFirst()) {
								int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
								if (columnIndex > -1) {
									path = cursor.getString(columnIndex);
								}
							}
							cursor.close();
						}
					}
					photoPath = path;
				}
			}
			// Outside PicBot, share entries use the app name as the title; in both styles they
			// hide the home button.
			if (!uiStyle.equals("PicBot")) {
				setTitle3(getString(R.string.app_name));
			}
			findViewById(R.id.iv_home).setVisibility(View.GONE);
		}
		else {
			photoPath = extras.getString("filepath");
			if (extras.containsKey("originalpath")) {
				originalPath = extras.getString("originalpath");
			}
		}

		// photoPath is null here when a shared Uri could not be resolved to a path.
		new ImageLoader().displayImage(photoPath, imageView, null);

		// fromHistory changes only when "ChooseUse" is true and "history" is present; the change
		// background row then replaces the portrait row.
		if (extras != null && extras.containsKey("ChooseUse") && extras.getBoolean("ChooseUse")) {
			if (extras.containsKey("history"))
				fromHistory = extras.getBoolean("history");
			if (fromHistory) {
				findViewById(R.id.ll_chbg).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_portrait).setVisibility(View.GONE);
			}
		}
		
		// Outside PicBot, a "Title" extra overrides the title, including the app name set above
		// for share entries.
		if (extras != null && extras.containsKey("Title") && !uiStyle.equals("PicBot")) {
			setTitle3(extras.getString("Title"));
		}

		if (uiStyle.equals("PicBot")) {
			setupShareMenu();
		}

	}
}//end class
