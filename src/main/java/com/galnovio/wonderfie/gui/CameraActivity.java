/*
 * Runs a full-brightness camera screen: readArguments binds the views, sizes a 4:3 preview frame
 * from the screen width, and registers a CameraView listener, while onResume and onPause open and
 * release the camera and switch the orientation listener on and off. Tapping OK shows blocking
 * progress and calls takePhoto. Captured JPEG bytes are processed on a worker thread, being
 * rotated or mirrored depending on camera and manufacturer. Back on the UI thread, the output path
 * goes into a bundle, and the screen chosen by the "UseFor" extra is started. The orientation
 * listener writes the rotation field, and the capture thread reads it.
 */
package com.galnovio.wonderfie.gui;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.torrodor.ui.PermissionUtils;
import com.galnovio.graphlibray.view.CameraView;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gwbrand.GwBrandChooser;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.photoprocess.ImageProcessor;
import com.galnovio.wonderfie.photoprocess.PhotoTask;
import com.galnovio.wonderfie.view.horizontallist.AdapterView;
import com.galnovio.wonderfie.view.rotateimageview.RotateImageView;
import com.galnovio.wonderfiedock.model.DockManager;

public class CameraActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	
	private CameraView cameraView;
	private LinearLayout loadingLayout;
	private MyImageView okButton;
	private RotateImageView closeButton;
	private RotateImageView switchButton;
	private RotateImageView dockButton;
	private TextView captureText;
	/**
	 * Set from ScreenUtils.isNaturalLandscape(); when true, every rotation passed to the buttons,
	 * countdown text and CameraView is shifted by -90.
	 */
	private boolean rotateWithDevice;
	private OrientationEventListener orientationListener;
	private boolean supportsFlash;
	/**
	 * Last snapped device orientation, one of 0, 90, 180 or 270; it starts at 90 when
	 * rotateWithDevice is set.
	 */
	private int rotation = 0;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Height of the 4:3 preview frame, derived from screenWidth in readArguments; for example, a
	 * width of 1080 gives 1440.
	 */
	private int previewHeight;
	/**
	 * Selects the screen opened after capture: "Normal", "Edit" or "ChangeBackground". Any other
	 * value opens no screen.
	 */
	private String useFor = "Edit";
	private ImageLoader tracker;

	@Override
	protected int getContentViewRes() {
		return R.layout.graph_camera;
	}

	@Override
	protected String getPageName() {
		return getString(R.string.ga_graph_camera);
	}

	@Override
	protected void registerFilters(IntentFilter filter) {
		addFilterAction("com.galnovio.wonderfie.action.history.refresh", filter);
	}

	@Override
	public void onClick(View v) {
		// The view is unclickable only while the first switch runs. OK is handled after
		// re-enabling because it disables okButton itself until the capture thread finishes.
		v.setClickable(false);
		switch (v.getId()) {
		case R.id.iv_ok:
			break;
		case R.id.iv_close:
			this.finish();
			break;
		case R.id.iv_switch:
			cameraView.switchCamera();
			// Reapplies the current rotation to the newly selected camera, with the same -90
			// offset the orientation listener uses.
			cameraView.setDisplayRotation(rotateWithDevice ? rotation - 90 : rotation);
			break;
		case R.id.iv_dock:
			showToastRes(R.string.ga_graph_camera_dock);
			if (DockManager.getInstance().isConnectAvailable()) {
				DockManager.getInstance().openDockList(this);
			} else {
				GwBrandChooser.getInstance().showChooser(this);
			}
			break;
		default:
			break;
		}
		v.setClickable(true);
		
		switch (v.getId()) {
		case R.id.iv_ok:
			String cameraType = cameraView.isFrontCamera() ? "frontCamera" : "backCamera";
			showToastResWith(R.string.ga_graph_camera_ok, cameraType);
			// This progress is dismissed, and OK made clickable again, only by the capture
			// thread's UI callbacks, on both success and OutOfMemoryError.
			WFApp.getInstance().showBlockingProgress(this, "", "", true);
			okButton.setClickable(false);
			cameraView.takePhoto();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera is released on every pause and reopened in onResume; the null checks cover
		// calls made before readArguments has assigned these fields.
		if (cameraView != null) {
			cameraView.releaseCamera();
		}
		if (orientationListener != null) {
			orientationListener.disable();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (cameraView != null) {
			cameraView.openCamera();
		}
		if (orientationListener != null) {
			orientationListener.enable();
		}
	}
	
	@Override
	protected void readArguments(Bundle savedInstanceState) {
		// Keeps the screen on and raises window brightness to full while the camera is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().getAttributes().screenBrightness = 1f;
		tracker = new ImageLoader();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getString yields null when the key is absent, which the following check turns back
			// into "Edit".
			useFor = extras.getString("UseFor");
		}
		if (TextUtils.isEmpty(useFor)) {
			useFor = "Edit";
		}
		rotateWithDevice = ScreenUtils.isNaturalLandscape();
		if (rotateWithDevice) {
			rotation = 90;
		}
		cameraView = (CameraView) findViewById(R.id.cv_camera);
		loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
		okButton = (MyImageView) findViewById(R.id.iv_ok);
		okButton.setOnClickListener(this);
		closeButton = (RotateImageView) findViewById(R.id.iv_close);
		closeButton.setOnClickListener(this);
		dockButton = (RotateImageView) findViewById(R.id.iv_dock);
		dockButton.setOnClickListener(this);
		switchButton = (RotateImageView) findViewById(R.id.iv_switch);
		switchButton.setOnClickListener(this);
		captureText = (TextView) findViewById(R.id.tv_capture);
		// The countdown text's size and alpha vary by manufacturer, and Oppo devices also draw it
		// in a software layer.
		if(android.os.Build.MANUFACTURER.equalsIgnoreCase("Lenovo")){
			captureText.setAlpha(0.9f);
			captureText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 250);
		}else if(android.os.Build.MANUFACTURER.equalsIgnoreCase("Oppo")){
			captureText.setAlpha(0.7f);
			captureText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 150);
			captureText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}else{
			captureText.setAlpha(0.7f);
			captureText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 200);
		}
		captureText.getPaint().setFakeBoldText(true);
		
		orientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				boolean isChanged = false;
				// Snaps the raw angle to a quarter turn. Readings in the gaps (31-59, 121-149,
				// 211-239, 301-329) and the unknown value -1 match no branch and keep the previous
				// rotation; for example, 45 keeps whatever was set last.
				if( (orientation >= 0 && orientation <= 30) || (orientation >= 330 && orientation <= 360) ){
					if (rotation != 0) {
						rotation = 0;
						isChanged = true;
					}
				}else if (orientation >= 60 && orientation <= 120) {
					if (rotation != 90) {
						rotation = 90;
						isChanged = true;
					}
				} else if (orientation >= 150 && orientation <= 210) {
					if (rotation != 180) {
						rotation = 180;
						isChanged = true;
					}
				} else if (orientation >= 240 && orientation <= 300) {
					if (rotation != 270) {
						rotation = 270;
						isChanged = true;
					}
				}
				
				// Views are rotated only when the snapped value actually changes, not on every
				// sensor event.
				if (isChanged) {
					if (rotateWithDevice) {
						// On a naturally landscape device, rotation 0 becomes -90 and rotation 90
						// becomes 0.
						int landscapeRotation = rotation - 90;
						closeButton.rotateTo(landscapeRotation, true);
						switchButton.rotateTo(landscapeRotation, true);
						dockButton.rotateTo(landscapeRotation, true);
						captureText.setRotation(landscapeRotation);
						cameraView.setDisplayRotation(landscapeRotation);
					} else {
						closeButton.rotateTo(rotation, true);
						switchButton.rotateTo(rotation, true);
						dockButton.rotateTo(rotation, true);
						// The text turns opposite to the buttons; rotation 90 sets the text to
						// 270.
						captureText.setRotation(360 - rotation);
						cameraView.setDisplayRotation(rotation);
					}
				}
			}
		};
		orientationListener.enable();
		screenWidth = ScreenUtils.getScreenWidth(this);
		screenHeight = PermissionUtils.getScreenHeight(this);
		previewHeight = (int) (screenWidth * 4 / 3f);
		// Space for the tool bar below the preview. For example, with width 1080 and height 2160,
		// it is 2160 - 1440 minus 45dp in pixels.
		int h = screenHeight - previewHeight - JsonUtils.dpToPx(this, 45f);
		View v = findViewById(R.id.view_tools);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
		params.height = h;
		v.setLayoutParams(params);
		
		// The result is kept as supportsFlash and used at the end of this method to hide the
		// switch button.
		supportsFlash = cameraView.checkCameras();
		if (NetworkClient.isSystemBeepEnabled()) {
			cameraView.setShutterSound(R.raw.camera_sound);
		}
		cameraView.setCenterImage(R.drawable.graph_camera_focus);
		if (NetworkClient.isLateBeautyGraphEnabled()) {
			cameraView.setNinePatchResource(R.drawable.basic_bg_face_beauty);
		}
		cameraView.setScreenHeight(ScreenUtils.getScreenHeight(this), ScreenUtils.getScreenWidth(this));
		cameraView.setCameraType(2015071400);
		cameraView.setDisplayRotation(rotation);
		cameraView.setCountdownView(captureText);
		cameraView.setTickSound(R.raw.camera_countdown);
		// Unless a new PhotoTask reports that originals are saved, the camera is told to use a
		// fixed size.
		if (!new PhotoTask().isSaveOriginal()) {
			cameraView.setUseFixedSize(true);
		}

		cameraView.setListener(new CameraView.Listener() {
			@Override
			public void onPreviewStopped() {
				// Preview callbacks hand view changes to the UI thread through runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingLayout.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onPreviewStarted() {
				cameraView.startFaceDetection();
			}

			@Override
			public void onPictureCaptured(final byte[] data, Size previewSize,
					Size pictureSize) {
				// Decoding and processing run off the UI thread; all view updates and navigation
				// are posted back with runOnUiThread.
				final Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						final PhotoTask task = new PhotoTask();
						Size defaultSize = cameraView.getDefaultSize();
						// Width and height are swapped relative to the camera's default size,
						// giving portrait output dimensions.
						task.setWidth(defaultSize.height);
						task.setHeight(defaultSize.width);
						if (!cameraView.isFrontCamera()) {
							// Both camera branches set the same JPEG quality.
							task.setJpegQuality(98);
						} else {
							task.setJpegQuality(98);
						}
						try {
							// On Samsung, Sony and Asus, the back-camera task gets rotation+90
							// before saveAndProcess. The front-camera bitmap is decoded, flipped
							// vertically and then rotated by rotation+270, because preScale
							// applies before postRotate; at rotation 0, that means a vertical flip
							// followed by 270 degrees.
							if (android.os.Build.MANUFACTURER
									.equalsIgnoreCase("samsung")
									|| android.os.Build.MANUFACTURER
											.equalsIgnoreCase("Sony")
									|| android.os.Build.MANUFACTURER
											.equalsIgnoreCase("Asus")) {
								// At rotation 270 these devices take the same path as others: the
								// back camera gets no task rotation, and the front camera is only
								// mirrored horizontally.
								if (rotation != 270) {
									if (!cameraView.isFrontCamera()) {
										task.setRotation(rotation + 90);
										ImageProcessor.getInstance().saveAndProcess(task, data);
									} else {
										Bitmap photoBitmap = BitmapFactory
												.decodeByteArray(data, 0,
														data.length);
										Matrix m = new Matrix();
										m.postRotate(rotation + 270);
										m.preScale(1.0f, -1.0f);
										task.setBitmap(Bitmap
												.createBitmap(photoBitmap, 0,
														0, photoBitmap
																.getWidth(),
														photoBitmap.getHeight(),
														m, true));
										// The decoded bitmap is recycled once its transformed copy
										// is stored in the task.
										photoBitmap.recycle();
										ImageProcessor.getInstance().processBitmap(task);
									}
								} else {
									if (!cameraView.isFrontCamera()) {
										ImageProcessor.getInstance().saveAndProcess(task, data);
									} else {
										Bitmap photoBitmap = BitmapFactory
												.decodeByteArray(data, 0,
														data.length);
										Matrix m = new Matrix();
										// A horizontal mirror of the front-camera frame; no
										// rotation is applied on this path.
										m.preScale(-1.0F, 1.0F);
										task.setBitmap(Bitmap
												.createBitmap(photoBitmap, 0,
														0, photoBitmap
																.getWidth(),
														photoBitmap.getHeight(),
														m, true));
										photoBitmap.recycle();
										ImageProcessor.getInstance().processBitmap(task);
									}
								}
							} else {
								if (!cameraView.isFrontCamera()) {
									ImageProcessor.getInstance().saveAndProcess(task, data);
								} else {
									Bitmap photoBitmap = BitmapFactory
											.decodeByteArray(data, 0,
													data.length);
									Matrix m = new Matrix();
									m.preScale(-1.0F, 1.0F);
									task.setBitmap(Bitmap.createBitmap(
											photoBitmap, 0, 0,
											photoBitmap.getWidth(),
											photoBitmap.getHeight(), m, true));
									photoBitmap.recycle();
									ImageProcessor.getInstance().processBitmap(task);
								}
							}
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							task.recycleBitmap();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									WFApp.getInstance().dismissProgress();
									okButton.setClickable(true);
								}
							});
							return;
						}

						// The bitmap is released before navigation; only the task's file paths are
						// used after this.
						task.recycleBitmap();
						System.gc();

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								WFApp.getInstance().dismissProgress();
								okButton.setClickable(true);
								
								Bundle bundle = new Bundle();
								// With beautify on, "filepath" is the beautified image, and
								// "originalpath" is added only when originals are saved. Otherwise
								// "filepath" is the source image.
								if (task.isBeautifyEnabled()) {
									bundle.putString("filepath", task.getBeautyPath());
									if (task.isSaveOriginal()) {
										bundle.putString("originalpath", task.getSourcePath());
									}
								} else {
									bundle.putString("filepath", task.getSourcePath());
								}
								
								ActivityLaunch launch = new ActivityLaunch();
								launch.setExtras(bundle);
								if (useFor.equals("Normal")) {
									bundle.putBoolean("ChooseUse", true);
									bundle.putBoolean("ShowHome", true);
									bundle.putString("Title", getString(R.string.wf_basic_camera));
									startActivityByClass(launch, PhotoPreviewActivity.class);
								} else if (useFor.equals("Edit")) {
									bundle.putBoolean("fromCamera", true);
									startActivityByClass(launch, EditActivity.class);
								} else if (useFor.equals("ChangeBackground")) {
									bundle.putString("UseFor", "ChangeBackground");
									startActivityByClass(launch, GrabCutActivity.class);
								}

							}
						});
					}
				});
				thread.start();
			}

			@Override
			public void onFocusStarted() {
				// The blocking progress shown when focusing starts is dismissed only by the
				// capture thread's callbacks.
				WFApp.getInstance().showBlockingProgress(CameraActivity.this, "", "", true);
			}

			@Override
			public void onSizesChosen(final Size previewSize,
					final Size pictureSize) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The smaller ratio lets the view cover the whole frame in both
						// directions. For example, a 1920x1080 preview with previewHeight 1440 and
						// screenWidth 1080 gives min(1.333, 1) = 1, so the view is 1080x1920.
						float scale = Math.min(previewSize.width
								/ (float) previewHeight, previewSize.height
								/ (float) screenWidth);
						int width = (int) (previewSize.height / scale);
						int height = (int) (previewSize.width / scale);
						AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) cameraView
								.getLayoutParams();
						params.width = width;
						params.height = height;
						// Negative offsets center the oversized view and crop it evenly. In the
						// example, x = 0 and y = -(1920 - 1440) / 2 = -240.
						params.x = -(width - screenWidth) / 2;
						params.y = -(height - previewHeight) / 2;
						cameraView.setLayoutParams(params);
					}
				});
			}

		});
		// The switch button is hidden whenever checkCameras returned false.
		if (!supportsFlash) {
			switchButton.setVisibility(View.GONE);
		}

		// When no dock connection is available, the brand chooser's URLs are refreshed on a
		// background thread, since the dock button then opens that chooser.
		if (!DockManager.getInstance().isConnectAvailable()) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					GwBrandChooser.getInstance().refreshUrls();
				}
			});
			thread.start();
		}
	}

}
