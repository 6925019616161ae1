/*
 * Keeps the on-disk history of a cut-out session, where each step n writes bitmap_n.png,
 * mask_n.png and dash_n.png into the session directory, with filename.txt and landmarks_n beside
 * them. index is the current step and lastSaved the newest written step. undo and redo move index
 * between 0 and lastSaved without deleting files, and the next saveStep writes the step after
 * index and makes it the newest. The loaders and getMaskPath read the files of the current index.
 * The static helpers find sessions under the app's files dir at grubcut/<base name>/ and remove
 * sessions whose portrait PNG is gone.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.torrodor.ui.PermissionUtils;
import com.galnovio.graphlibray.jni.NativeBase;
import com.galnovio.wonderfie.image.BitmapUtils;
import com.galnovio.wonderfie.image.FileStorage;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * 抠图会话文件
 */
public class CutSessionFiles extends NativeBase {
	private int index = 0;// 当前的索引，也是当前的步数，可以有下一步
	private OnSaveListener listener;

	private int lastSaved = 0;// 已经保存过最后一次的索引

	private String directory;

	private String bitmapPattern;
	private String maskPattern;
	private String dashPattern;

	public CutSessionFiles(String directory) {
		this.directory = directory;

		File file = new File(directory);
		if (!file.exists()) {
			file.mkdirs();
		}

		// directory is concatenated with no separator, so it must end with a slash; String.format
		// later fills %d with the step, e.g. step 3 gives bitmap_3.png.
		bitmapPattern = directory + "bitmap_%d.png";
		maskPattern = directory + "mask_%d.png";
		dashPattern = directory + "dash_%d.png";
	}

	/**
	 * A session counts as cached only if filename.txt exists, is non-empty, and names a file that
	 * still exists; any other case returns false.
	 */
	public static boolean isCached(Context context, String url) {
		String baseName = getBaseName(url);
		String filePath = context.getFilesDir() + "/grubcut/" + baseName + "/";
		String filenameFile = filePath + "filename.txt";
		File file = new File(filenameFile);
		if(file.exists()){
			String cacheFile = FileStorage.readFile(filenameFile, true);
			if(!TextUtils.isEmpty(cacheFile)){
				file = new File(cacheFile);
				return file.exists();
			}
		}

		return false;
	}

	/** 删除没有对应头像文件的会话目录 */
	public static void cleanOrphanSessions(Context context) {
		File cacheFile = new File(context.getFilesDir() + "/grubcut/");
		File[] files = cacheFile.listFiles();
		String headDir = FileStorage.portraitDir();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Each session directory is named after a base name and is kept only while the
					// portrait folder holds <name>.png; otherwise it is handed to deleteFiles.
					String headFile = headDir + file.getName() + ".png";
					if (!new File(headFile).exists()) {
						PermissionUtils.deleteFiles(file, true);
					}
				}
			}
		}
	}

	/**
	 * Drops the directory and the last extension, e.g. /a/b/head.png gives head; null or empty
	 * input gives an empty string, and a name with no dot makes substring throw because
	 * lastIndexOf returns -1.
	 */
	public static String getBaseName(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return "";
		} else {
			String filename = new File(filePath).getName();
			return filename.substring(0, filename.lastIndexOf("."));
		}
	}

	/** 是否存在脏数据 */
	public boolean isDirty() {
		// Differs only after undo or redo leaves index behind lastSaved; saveStep and setIndex
		// make the two equal again.
		return index != lastSaved;
	}

	/** 有没有抠图步骤 */
	public boolean hasHistory() {
		return index != 0;
	}

	/** 只保留前index步的文件，删除其余文件 */
	public void pruneFiles(int index) {
		// Keeps step files 1..index plus filename.txt and org.png, and deletes every other direct
		// child, including landmarks files and steps above index; with index 0 only the two fixed
		// names survive.
		List<String> ignoreFiles = new ArrayList<>();
		for (int i = 1; i <= index; i++) {
			ignoreFiles.add(String.format("bitmap_%d.png", i));
			ignoreFiles.add(String.format("mask_%d.png", i));
			ignoreFiles.add(String.format("dash_%d.png", i));
		}
		ignoreFiles.add("filename.txt");
		ignoreFiles.add("org.png");

		File file = new File(directory);
		File[] files = file.listFiles();
		if (files == null) {
			return;
		}

		for (File child : files) {
			if (!ignoreFiles.contains(child.getName())) {
				child.delete();
			}
		}
	}

	public int getIndex() {
		return index;
	}

	public String getDirectory() {
		return directory;
	}

	public Bitmap loadBitmap() {
		try {
			// Decodes the current step and returns a mutable ARGB_8888 copy, recycling the decoded
			// bitmap; an OutOfMemoryError gives null.
			Bitmap bitmap = BitmapFactory.decodeFile(String.format(bitmapPattern, index));
			Bitmap bitmapNew = bitmap.copy(Bitmap.Config.ARGB_8888, true);// copy出来才能修改
			PermissionUtils.recycle(bitmap);
			return bitmapNew;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}

	/** 统计会话目录中文件名含bitmap的文件数 */
	public int countBitmaps() {
		File file = new File(directory);
		String[] files = file.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Any name containing bitmap is counted, so the count equals the number of saved
				// steps only while no other file name contains it.
				return filename.contains("bitmap");
			}
		});
		if (files == null) {
			return 0;
		} else {
			return files.length;
		}
	}

	public Bitmap loadDashBitmap() {
		try {
			return BitmapFactory.decodeFile(String.format(dashPattern, index));
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}

	public String readFileName() {
		String file = directory + "filename.txt";
		if(!new File(file).exists()){
			return "";
		}

		return FileStorage.readFile(file, true);
	}

	/** 读人脸标志点 */
	public float[] readLandmarks() {
		// Reads the comma list written by saveLandmarks for the current step; Float.valueOf trims
		// the space that follows each comma.
		String file = directory + "landmarks_" + index;
		String result = FileStorage.readFile(file, false);
		String[] results = result.split(",");
		float[] floats = new float[results.length];
		for (int i = 0; i < results.length; i++) {
			floats[i] = Float.valueOf(results[i]);
		}
		return floats;
	}

	public String getMaskPath() {
		return String.format(maskPattern, index);
	}

	/** 重做，使得数据和有效数据一致 */
	public void redo() {
		// Redo stops at lastSaved, the newest step written.
		if (index == lastSaved) {
			return;
		}

		index++;
	}

	/** 删除当前会话文件 */
	public void deleteSession() {
		PermissionUtils.deleteFiles(new File(directory), false);
	}

	public void saveStep(Bitmap maskBitmap, Mat mask, Bitmap dashBitmap) {
		// After an undo this overwrites step index+1 and discards the redo range, e.g. index 3 and
		// lastSaved 5 become 4 and 4.
		index++;
		// 存在无效数据时，新存储的数据必须是最后一个
		lastSaved = index;

		// 保存bitmap
		try {
			BitmapUtils.savePng(maskBitmap, String.format(bitmapPattern, index));
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 保存mask
		if (mask != null) {
			Imgcodecs.imwrite(String.format(maskPattern, index), mask);
		} else {
			File file = new File(String.format(maskPattern, index));
			if (file.exists()) {
				file.delete();
			}
		}

		// 保存dash
		if (dashBitmap != null) {
			try {
				BitmapUtils.savePng(dashBitmap, String.format(dashPattern, index));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			File file = new File(String.format(dashPattern, index));
			if (file.exists()) {
				file.delete();
			}
		}

		// The listener fires after the write attempts, even when a PNG failed to save and the
		// failure was only printed.
		if (listener != null) {
			listener.onSaved();
		}
	}

	/** 不需要改进bitmap，只修改mask和矢量数据并保存 */
	public void saveMaskAndDash(Mat mask, Bitmap dashBitmap) {
		// 保存mask
		if (mask != null) {
			Imgcodecs.imwrite(String.format(maskPattern, index), mask);
		} else {
			File file = new File(String.format(maskPattern, index));
			if (file.exists()) {
				file.delete();
			}
		}

		// 保存dash
		if (dashBitmap != null) {
			try {
				BitmapUtils.savePng(dashBitmap, String.format(dashPattern, index));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			File file = new File(String.format(dashPattern, index));
			if (file.exists()) {
				file.delete();
			}
		}
	}

	public void saveFileName(String filename) {
		String file = directory + "filename.txt";
		FileStorage.writeFile(file, filename);
	}

	/** 保存人脸标志点信息 */
	public void saveLandmarks(float[] landmarks) {
		String file = directory + "landmarks_" + index;
		// Arrays.toString yields e.g. [1.0, 2.5]; cutting the brackets stores 1.0, 2.5, the form
		// readLandmarks splits.
		String result = Arrays.toString(landmarks);
		result = result.substring(0, result.length() - 1).substring(1);
		FileStorage.writeFile(file, result);
	}

	public void setIndex(int index) {
		// Setting lastSaved too leaves the session clean, with nothing for redo to replay.
		this.index = index;
		this.lastSaved = index;
	}

	public void setListener(OnSaveListener listener) {
		this.listener = listener;
	}

	/** 撤消，这里没有清理掉下一步骤的无效数据 */
	public void undo() {
		// Stops at 0, the state before any step; files of later steps stay on disk until
		// overwritten or pruned.
		if (index == 0) {
			return;
		}

		index--;
	}

	public interface OnSaveListener {
		void onSaved();
	}
}
