/*
 * Turns captured photos into saved JPEG files, optionally running a native skin smoothing and
 * whitening pass over a shrunken copy. saveAndProcess and processBitmap handle one task at a time
 * on the caller's thread, writing the original and then the beautified result. enqueue hands file
 * paths to a bounded queue, which a QueueWorker thread drains through the shared decoder and
 * beautify. Every beautify path needs the task's bitmap already set; beautify writes the result to
 * the task's beauty path, sets its EXIF orientation and announces it to the media scanner. The
 * singleton holds the queue, the worker thread reference and the native helper for the whole
 * process.
 */
package com.galnovio.wonderfie.photoprocess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.galnovio.graphlibray.jni.BeautyJni;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.BitmapUtils;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.manager.ActivityStack;
import com.galnovio.wonderfie.photo.PhotoMediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * 拍照照片定制优化处理类
 * 
 */
public class ImageProcessor {

	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static ImageProcessor getInstance() {
		if (null == instance) {
			instance = new ImageProcessor();
		}
		return instance;
	}

	private static ImageProcessor instance;

	/**
	 * Upper bound on the beautify working size, as a multiple of the screen width; processBitmap
	 * and saveAndProcess cap the requested width at screenWidth times this value.
	 */
	private float scaleFactor = 1.8f;
	// 优化处理的工具类
	private BeautyJni beautyJni;

	/**
	 * Pending tasks shared with QueueWorker; its capacity is 100, so enqueue blocks in put once
	 * that many are waiting.
	 */
	ArrayBlockingQueue<PhotoTask> queue;
	/**
	 * Set while a QueueWorker thread is draining the queue; the worker sets it back to null when
	 * it finds the queue empty, which lets the next enqueue start a fresh thread.
	 */
	Thread worker;
	ImageLoader decoder;

	private ImageProcessor() {
        beautyJni = new BeautyJni();
        queue = new ArrayBlockingQueue<PhotoTask>(100);
		decoder =  new ImageLoader(android.graphics.Bitmap.Config.ARGB_8888);
	}

    /**
     * Resizes so the shorter side becomes resizeDimen, keeping the aspect ratio and rounding up; a
     * 4000x3000 bitmap with resizeDimen 1500 gives scale 2.0 and a 2000x1500 result.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int resizeDimen) {
        final int m = bitmap.getWidth() < bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();
        final float scale = m / (float)resizeDimen;
        int newWidth = (int) Math.ceil(bitmap.getWidth() / scale);
        int newHeight = (int) Math.ceil(bitmap.getHeight() / scale);
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    }

    /**
     * Same arithmetic as scaleBitmap, but on bounds read without decoding, so the file is decoded
     * straight at the reduced size rather than loaded in full first.
     */
    private Bitmap decodeScaled(File imageFile, BitmapFactory.Options la, int resizeDimen) throws FileNotFoundException {
        final int m = la.outWidth < la.outHeight ? la.outWidth : la.outHeight;
        final float scale = m / (float)resizeDimen;
        int newWidth = (int) Math.ceil(la.outWidth / scale);
        int newHeight = (int) Math.ceil(la.outHeight / scale);
        return BitmapUtils.decodeSampledBitmap(imageFile, newWidth, newHeight);
    }

	/**
	 * 机器美颜
	 * 
	 * @param task
	 *            待处理的照片任务
	 */
	final void beautify(PhotoTask task) {
		// When both levels are zero there is nothing to do, so no file is written and no beauty
		// path is created.
		final int whiteLevel = task.getWhiteLevel();
		final int blurLevel = task.getBlurLevel();
		if (whiteLevel == 0 && blurLevel == 0) {
			return;
		}
		Bitmap source = task.getBitmap();
		Mat srcMat = new Mat();
		Utils.bitmapToMat(source, srcMat, false);
		Mat dstMat = new Mat();
		// The native call reads srcMat and fills dstMat; blurLevel comes before whiteLevel here,
		// and the output bitmap is sized from dstMat rather than from the source.
		beautyJni.beautySkin(srcMat.nativeObj, dstMat.nativeObj, blurLevel, whiteLevel, 0);
		Bitmap enhanced = Bitmap.createBitmap(dstMat.cols(), dstMat.rows(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(dstMat, enhanced, false);
		// Releasing both Mats frees their native buffers, which the Java heap does not track.
		dstMat.release();
		srcMat.release();
		final String beautyPath = task.getOrCreateBeautyPath();
		try {
			BitmapUtils.saveJpegWithQuality(enhanced, beautyPath,
					task.getJpegQuality());
            // -1 is PhotoTask's unset rotation and 0 needs no tag, so only a real rotation
            // rewrites the EXIF header after the JPEG is written.
            if (task.getRotation() != -1 && task.getRotation() != 0) {
                setExifOrientation(beautyPath, task.getRotation());
            }
			JsonUtils.scanMedia(WFApp.getInstance(),
					new String[]{ beautyPath }, true);
            PhotoMediaUtils.notifyPhotoChanged();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Maps degrees to EXIF orientation codes: 90 to 6, 180 to 3 and 270 to 8. Any other value
     * leaves the tag unchanged but still saves the attributes; errors are only logged.
     */
    private void setExifOrientation(String filepath, int rotation) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(filepath);

            if(rotation == 90) {
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(6));
            } else if(rotation == 180) {
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(3));
            } else if(rotation == 270) {
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(8));
            }
            exif.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	/**
	 * The task reads the preferences when it is created, so a settings change affects only photos
	 * enqueued afterwards.
	 */
	public void enqueue(String path, int width, int height) {
		PhotoTask task = new PhotoTask(path, width, height);
		try {
			queue.put(task);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Checked after put, so a task is already waiting when the new thread starts polling.
		if (null == worker) {
			worker = new Thread(new QueueWorker(this));
			worker.start();
		}
	}

	/**
	 * Works on a bitmap already set on the task: writes it as the original at getQuality when
	 * asked, then shrinks it for beautify if its shorter side exceeds the target.
	 */
	public void processBitmap(PhotoTask task) {
		if (task.isSaveOriginal()) {
			// 保存原图
			final Bitmap bitmap = task.getBitmap();
			final String sourcePath = task.getOrCreateSourcePath();
			try {
				BitmapUtils.saveJpegWithQuality(bitmap, sourcePath,
						task.getQuality());
				JsonUtils.scanMedia(WFApp.getInstance(),
						new String[] { sourcePath }, true);
                PhotoMediaUtils.notifyPhotoChanged();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
 		if (task.isBeautifyEnabled()) {
			// 针对美颜需要对图像进行缩放处理
			// 当前activity
			BaseActivity activity = ActivityStack.getInstance()
					.getCurrentActivity();
			if (null != activity) {
                Bitmap data = task.getBitmap();
				// 屏幕宽度
				final int screenWidth = ScreenUtils.getScreenWidth(activity);
				try {
					int targetSize = task.getWidth();
					final float screenSize = screenWidth;
					// With a 1000-pixel-wide screen, a larger requested width is capped at 1800,
					// and a 3600x2700 bitmap then becomes 2400x1800.
					if (targetSize > scaleFactor * screenSize) {
						targetSize = (int) (screenSize * scaleFactor);
					}
					// The shorter side decides, and scaling happens only when it exceeds the
					// target, so smaller images go to beautify unchanged.
					if ((data.getWidth() < data.getHeight() && data.getWidth() > targetSize)
							|| (data.getWidth() > data.getHeight() && data
									.getHeight() > targetSize)) {
						// 宽度小于高度且宽度大于目标尺寸
						// 或者宽度大于高度且高度大于目标尺寸
						task.setBitmap(scaleBitmap(data, targetSize));
						// The old bitmap is recycled only after the scaled copy is stored on the
						// task, so the task never points at a recycled bitmap.
						data.recycle();
						System.gc();
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					try {
						// The retry after running out of memory uses the plain screen width, a
						// smaller target, so the copy is more likely to fit.
						task.setBitmap(scaleBitmap(data, screenWidth));
						data.recycle();
						System.gc();
					} catch (OutOfMemoryError retryError) {
						retryError.printStackTrace();
					}
				}
 			}

			// 机器美颜
			try {
				// Failures here are only logged; the original, if it was saved, remains the
				// result.
				beautify(task);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 保存图像，并对图像进行压缩
	 * 
	 * @param task
	 *            待处理的照片任务
	 * @param data
	 *            待保存的图像数据
	 */
	public void saveAndProcess(PhotoTask task, byte[] data) {
		// Writes the camera's JPEG bytes to the source path first, so the file exists before its
		// bounds are read and before any decode.
		try {
			File file = new File(task.getOrCreateSourcePath());
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(data, 0, data.length);
				fos.flush();
			} finally {
				fos.close();
			}
			// With saveOriginal, the written bytes are the kept original: its orientation tag is
			// set and the file is scanned into the media store.
			if (task.isSaveOriginal()) {
                if (task.getRotation() != -1 && task.getRotation() != 0) {
                    setExifOrientation(task.getSourcePath(), task.getRotation());
                }
				JsonUtils.scanMedia(WFApp.getInstance(),
						new String[]{task.getSourcePath() }, true);
                PhotoMediaUtils.notifyPhotoChanged();
			}
			if (task.isBeautifyEnabled()) {
				// 针对美颜需要对图像进行缩放处理
				// 当前activity
				BaseActivity activity = ActivityStack.getInstance()
						.getCurrentActivity();
				if (null != activity) {
 					// 屏幕宽度
					final int screenWidth = ScreenUtils
							.getScreenWidth(activity);
					try {
						BitmapFactory.Options opts = BitmapUtils.readImageBounds(file);
						int targetSize = task.getWidth();
						final float screenSize = screenWidth;
						if (targetSize > scaleFactor * screenSize) {
							targetSize = (int) (screenSize * scaleFactor);
						}
						// Lowers the target to the image's shorter side when that side is already
						// smaller, so decodeScaled gets scale 1 instead of asking for an enlarged
						// size.
						if (opts.outWidth < opts.outHeight && opts.outWidth < targetSize) {
							// 宽度小于高度且宽度小于目标尺寸
							targetSize = opts.outWidth;
							
						} else if (opts.outWidth > opts.outHeight && opts.outHeight < targetSize){
							targetSize = opts.outHeight;
						}
						task.setBitmap(decodeScaled(file, opts, targetSize));
						System.gc();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						try {
							BitmapFactory.Options opts = BitmapUtils.readImageBounds(file);
							task.setBitmap(decodeScaled(file, opts, screenWidth));
							System.gc();
						} catch (OutOfMemoryError retryError) {
							retryError.printStackTrace();
						} catch (Exception retryError){
							retryError.printStackTrace();
						}
					} catch (Exception e){
						e.printStackTrace();
						try {
							BitmapFactory.Options opts = BitmapUtils.readImageBounds(file);
							task.setBitmap(decodeScaled(file, opts, screenWidth));
							System.gc();
						} catch (OutOfMemoryError retryError) {
							retryError.printStackTrace();
						} catch (Exception retryError){
							retryError.printStackTrace();
						}
					}
	
				} else {
					// Without a current activity there is no screen width to size against, so the
					// whole file is decoded.
					try {
						task.setBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
				// 机器美颜
				boolean failed = false;
				try {
					beautify(task);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					failed = true;
				} catch (Exception e) {
					e.printStackTrace();
					failed = true;
				}
				if (!task.isSaveOriginal() && !failed) {
					// The raw source is removed once beauty processing is done; a failed one
					// keeps it.
					file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
