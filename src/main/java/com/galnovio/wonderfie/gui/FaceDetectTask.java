/*
 * Prepares the beauty editor. It resolves the image path, loads a scaled bitmap and runs native
 * face detection. It then computes an auto-beautified bitmap from the saved auto level. View
 * changes are posted with runOnUiThread: a preview right after loading, then a final step that
 * dismisses the scan view, shows the auto panel and selects the level.
 */
package com.galnovio.wonderfie.gui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.torrodor.hohemstudiox.R;
import com.torrodor.ui.PermissionUtils;

import java.io.File;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

class FaceDetectTask implements Runnable {
	final EditActivity activity;
	
	FaceDetectTask(EditActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		if (activity.extras != null) {
			activity.imagePath = activity.extras.getString("filepath");
		}
		
		// A null, empty or nonexistent path shows the not-exist toast and backs out before any
		// bitmap is loaded.
		if (TextUtils.isEmpty(activity.imagePath) || !new File(activity.imagePath).exists()) {
        	activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, com.galnovio.wonderfiegraph.R.string.wf_basic_file_not_exist, Toast.LENGTH_LONG).show();
		        	activity.onBackPressed();
				}
			});
			return;
		}
		
		activity.originalBitmap = activity.loadScaledBitmap();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.updatePreview();
			}
		});
		
		// detect the face
		// make dir
		final String path = activity.getFilesDir() + "/stasm/";
		
		File dir = new File(path);
		if (!dir.exists()) {
			// make the dir
			dir.mkdirs();
		}
		
		// copy the cascade classifiers used by the face detection
		File frontalFaceFile = new File(path, "haarcascade_frontalface_alt2.xml");
		// Each cascade file is copied from raw resources only when absent, so later runs reuse the
		// copies in the stasm directory passed to detectFace.
		if (!frontalFaceFile.exists()) {
			PermissionUtils.copyRawResource(activity, R.raw.haarcascade_frontalface_alt2, frontalFaceFile);
		}
		File leftEyeFile = new File(path, "haarcascade_mcs_lefteye.xml");
		if (!leftEyeFile.exists()) {
			PermissionUtils.copyRawResource(activity, R.raw.haarcascade_mcs_lefteye, leftEyeFile);
		}
		File rightEyeFile = new File(path, "haarcascade_mcs_righteye.xml");
		if (!rightEyeFile.exists()) {
			PermissionUtils.copyRawResource(activity, R.raw.haarcascade_mcs_righteye, rightEyeFile);
		}
		
		Mat mat = new Mat();
		Utils.bitmapToMat(activity.originalBitmap, mat, false);
		// The native detector gets the Mat's native address and the directory holding the cascade
		// files; the Mat is released right after, and the result sets extendedLevels.
		boolean detected = activity.beautyJni.detectFace(mat.nativeObj, path);
		mat.release();
		activity.extendedLevels = detected;
		
		// The saved AutoLevel preference, default 0, loads the level values that autoBeautify uses
		// and is selected again on the UI thread.
		final int autoLevel = activity.prefs.getInt("AutoLevel", 0);
		
		activity.loadLevelValues(autoLevel);
		
		activity.beautyBitmap = activity.beautyJni.autoBeautify(EditActivity.getBaseBitmap(activity), activity.whitenValue, activity.blurValue, activity.acneValue, activity.slimmingValue, activity.enlargerValue);
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EditActivity.dismissScanView(activity);
				
				// Only the PicBot style keeps the sub panel hidden.
				if (EditActivity.uiStyle.equals("PicBot")) {
					activity.subPanel.setVisibility(View.GONE);
				} else {
					activity.subPanel.setVisibility(View.VISIBLE);
				}
				
				// bind the panel content
				activity.showSubPanel(activity.btnAuto);
				activity.selectAutoLevel(autoLevel);
				activity.updatePreview();
			}
		});
	}
}
