/*
 * Holds one photo's processing settings, file names and working bitmap as it passes through
 * ImageProcessor and QueueWorker. The beauty settings are read from the shared preferences when
 * the task is built, so later changes don't affect it. Each of the two output paths is fixed the
 * first time it is requested.
 */
package com.galnovio.wonderfie.photoprocess;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.image.BitmapUtils;
import com.galnovio.wonderfie.image.FileStorage;

public class PhotoTask {

	private String beautyPath;
	private String sourcePath;
	/**
	 * Starts every generated file name; queued tasks use a different prefix from tasks built with
	 * no arguments.
	 */
	private String filePrefix = "IMG_";

	private Bitmap bitmap;

	// 是否保存原图
	private boolean saveOriginal;
	// 是否开启美颜
	private boolean beautifyEnabled;
	// 美颜：美白
	private int whiteLevel = 0;
	// 美颜：磨皮
	private int blurLevel = 0;
	// Bitmap保存为jpeg图片时的画质
	private int quality = 100;
	/**
	 * Quality for the beautified JPEG; the original is written at quality instead.
	 */
	private int jpegQuality = 98;
	// 旋转角度
	private int rotation = -1;
	// 请求保存的图像宽度
	private int width;
	// 请求保存的图像高度
	private int height;

	public PhotoTask() {
		loadPreferences();
	}

	public PhotoTask(String sourcePath, int width, int height) {
		this.sourcePath = sourcePath;
		this.filePrefix = "fiebot_";
		this.width = width;
		this.height = height;
		loadPreferences();
	}

	/**
	 * Each effect that is on in the preferences gets a fixed level: whitening 3 and smoothing 10.
	 * If both are off, beautify is disabled, and whenever beautify is off saveOriginal is forced
	 * on, so the task keeps at least one output file.
	 */
	private void loadPreferences() {
		// 获取当前是否开启美颜功能
		beautifyEnabled = NetworkClient.isLateBeautyGraphEnabled();
		// 美白
		boolean beautyWhite = NetworkClient.getSettingsPrefs().getBoolean(
				"graph_late_beauty_white", true);
		// 磨皮
		boolean beautyBlur = NetworkClient.getSettingsPrefs().getBoolean(
				"graph_late_beauty_blur", true);
		if (beautyWhite) {
			whiteLevel = 3;
		}
		if (beautyBlur) {
			blurLevel = 10;
		}
		if (!beautyWhite && !beautyBlur) {
			beautifyEnabled = false;
		}
		saveOriginal = NetworkClient.getSettingsPrefs().getBoolean(
				"graph_save_original", false);
		if (!beautifyEnabled) {
			saveOriginal = true;
		}
	}

	public int getJpegQuality() {
		return jpegQuality;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getBlurLevel() {
		return blurLevel;
	}

	public String getBeautyPath() {
		return beautyPath;
	}

	/**
	 * Built once from the image directory, the prefix and the current time, ending in _1.jpg;
	 * later calls reuse it, so every write for the task goes to the same file.
	 */
	public String getOrCreateBeautyPath() {
		if (TextUtils.isEmpty(beautyPath)) {
			beautyPath = FileStorage.imageDir()
					+ filePrefix
					+ System.currentTimeMillis() + "_1.jpg";
		}
		return beautyPath;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	/**
	 * Same scheme, ending in _0.jpg; a path passed to the constructor is kept as it is.
	 */
	public String getOrCreateSourcePath() {
		if (TextUtils.isEmpty(sourcePath)) {
			sourcePath = FileStorage.imageDir()
					+ filePrefix
					+ System.currentTimeMillis() + "_0.jpg";
		}
		return sourcePath;
	}

	public int getQuality() {
		return quality;
	}

	public int getRotation() {
		return rotation;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public int getWhiteLevel() {
		return whiteLevel;
	}

	public boolean isBeautifyEnabled() {
		return beautifyEnabled;
	}

	public boolean isSaveOriginal() {
		return saveOriginal;
	}

	public void recycleBitmap() {
		BitmapUtils.recycleBitmap(bitmap);
	}

	public void setJpegQuality(int jpegQuality) {
		this.jpegQuality = jpegQuality;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}
