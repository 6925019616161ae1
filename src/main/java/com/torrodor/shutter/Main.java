package com.torrodor.shutter;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import app.device2.DirectoryConfig;

import com.torrodor.camera.CameraView;
import com.torrodor.hohemstudiox.R;
import com.torrodor.lib.AppSettings;
import com.torrodor.ui.PermissionUtils;
import com.galnovio.wonderfie.image.FileStorage;

import java.io.File;
import java.util.List;

/**
 * Camera screen of the Bluetooth shutter (DockManager starts it by name for the "Shutter" model):
 * photo and video on one capture button, the last shot's thumbnail opening the album, the
 * shutter-sound switch and a zoom bar.
 */
public class Main extends Activity {
	CameraView cameraView;
	/**
	 * 1 photo, 2 video.
	 */
	int captureMode = 1;
	private ImageView captureButton;
	private ImageView photoButton;
	private ImageView videoButton;
	private ImageView photoThumb;
	private ImageView soundButton;
	private SeekBar zoomBar;
	private Toast zoomToast;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable zoomToastTask = new TaskRunnable(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.shutter_main);
		// The camera screens' folders, as the plug-in camera sets them (root: the default).
		DirectoryConfig.initDirectories(this, "", FileStorage.cameraVideoDir(), FileStorage.videoDir(false), FileStorage.cameraDir(), FileStorage.internalFilesDir() + "ImageIcon", FileStorage.internalFilesDir() + "Capture", FileStorage.cameraDir());

		cameraView = (CameraView) findViewById(R.id.cameraView);
		captureButton = (ImageView) findViewById(R.id.iv_camera_capture);
		photoThumb = (ImageView) findViewById(R.id.iv_photo_thumb);
		photoButton = (ImageView) findViewById(R.id.iv_photo);
		videoButton = (ImageView) findViewById(R.id.iv_video);
		soundButton = (ImageView) findViewById(R.id.iv_sound);
		zoomBar = (SeekBar) findViewById(R.id.sb_zoom);

		CameraControlClickListener controls = new CameraControlClickListener(this);
		captureButton.setOnClickListener(controls);
		photoThumb.setOnClickListener(controls);
		photoButton.setOnClickListener(controls);
		videoButton.setOnClickListener(controls);
		soundButton.setOnClickListener(new MainClickListener(this));
		zoomBar.setOnSeekBarChangeListener(new ZoomSeekBarListener(this));
		showSoundState();

		cameraView.setCaptureListener(new CameraView.CaptureListener() {
			@Override
			public void onPictureData(final byte[] data) {
				// Written off the UI thread; the thumbnail follows once the file is there.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String path = FileStorage.cameraDir() + File.separator + "fiebot_" + System.currentTimeMillis() + ".jpg";
						cameraView.savePicture(data, path, -1, false, true);
						showThumbnail(path);
					}
				}).start();
			}

			@Override
			public void onCameraReady(Camera camera) {
				// The bar spans the camera's zoom steps; without zoom it stays hidden.
				if (cameraView.zoomSupported) {
					zoomBar.setMax(cameraView.getMaxZoom());
					zoomBar.setProgress(cameraView.getZoomIndex());
					zoomBar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onJpegPreview(byte[] jpegData) {
			}

			@Override
			public void onVideoSaved(String videoPath, String iconPath) {
				showThumbnail(iconPath);
			}
		});
		cameraView.setZoomListener(new CameraView.ZoomListener() {
			@Override
			public void onZoomChanged(int zoomIndex) {
				// Pinch zoom moves the bar along.
				zoomBar.setProgress(zoomIndex);
			}
		});
		if (!PermissionUtils.hasPermission(this, Manifest.permission.CAMERA)) {
			PermissionUtils.requestPermission(this, Manifest.permission.CAMERA, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		cameraView.openCameraIfPermitted();
	}

	@Override
	protected void onResume() {
		super.onResume();
		cameraView.openCameraIfPermitted();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (cameraView.recorderRunning) {
			resetRecordingUi();
		}
		handler.removeCallbacks(zoomToastTask);
		cameraView.releaseCamera();
	}

	/**
	 * Ends the recording and puts the capture button back to the current mode.
	 */
	void resetRecordingUi() {
		cameraView.pauseRecording();
		showCaptureMode();
	}

	private void showCaptureMode() {
		captureButton.setImageResource(captureMode == 1 ? R.drawable.shutter_ic_photo : R.drawable.shutter_ic_video);
		photoButton.setAlpha(captureMode == 1 ? 1f : 0.4f);
		videoButton.setAlpha(captureMode == 2 ? 1f : 0.4f);
	}

	private void showSoundState() {
		// The stored flag mutes the camera's shutter sound.
		soundButton.setImageResource(AppSettings.isShutterSound(this) ? R.drawable.shutter_ic_sound_off : R.drawable.shutter_ic_sound_on);
	}

	/**
	 * Loads a small copy of the saved picture (or of the video's icon) into the thumbnail button.
	 */
	private void showThumbnail(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;
		final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bitmap != null) {
					photoThumb.setImageBitmap(bitmap);
					photoThumb.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	static void takePhoto(Main main) {
		main.cameraView.takePictureWithLocation();
	}

	static void startRecording(Main main) {
		main.cameraView.startVideoRecording(1);
		if (main.cameraView.recorderRunning) {
			main.captureButton.setImageResource(R.drawable.shutter_ic_stop);
		}
	}

	static void openGallery(Main main) {
		main.startActivity(com.blankj.utilcode.util.DeviceHelper.getPhotoAlbumIntent(main));
	}

	static void toggleCaptureMode(Main main) {
		main.captureMode = main.captureMode == 1 ? 2 : 1;
		main.showCaptureMode();
	}

	static void toggleSound(Main main) {
		AppSettings.setShutterSound(main, !AppSettings.isShutterSound(main));
		main.showSoundState();
	}

	/**
	 * Keeps the bar shown and has the new zoom ratio shown once the bar's changes are posted.
	 */
	static void showZoomBar(Main main) {
		main.zoomBar.setVisibility(View.VISIBLE);
		main.handler.removeCallbacks(main.zoomToastTask);
		main.handler.post(main.zoomToastTask);
	}

	/**
	 * The camera's zoom ratio (hundredths) of the current step, as "1.5x".
	 */
	static void showZoomToast(Main main) {
		List<Integer> ratios = main.cameraView.getZoomRatios();
		int index = main.cameraView.getZoomIndex();
		if (ratios == null || index >= ratios.size()) {
			return;
		}
		String text = main.getString(R.string.shutter_zoom, ratios.get(index) / 100f);
		if (main.zoomToast == null) {
			main.zoomToast = Toast.makeText(main, text, Toast.LENGTH_SHORT);
		} else {
			main.zoomToast.setText(text);
		}
		main.zoomToast.show();
	}
}
