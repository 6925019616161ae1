/*
 * Drains ImageProcessor's queue on a background thread, beautifying each queued file and then
 * deleting or registering the source. Each task's source file is measured from its header only,
 * decoded at a reduced size through the processor's shared decoder, and passed to beautify. When
 * poll finds the queue empty, the loop ends, one change notification goes out and the processor's
 * worker reference is cleared so that enqueue can start a new thread.
 */
package com.galnovio.wonderfie.photoprocess;

import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.photo.PhotoMediaUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 异步方式定制优化图片
 */
class QueueWorker implements Runnable {

	final ImageProcessor processor;

	QueueWorker(ImageProcessor processor) {
		this.processor = processor;
	}

	@Override
	public void run() {
		PhotoTask task;
		// poll returns null instead of waiting, so the thread finishes as soon as the queue is
		// empty, even for a moment.
		while ((task = processor.queue.poll()) != null) {
			if (task.isBeautifyEnabled()) {
				boolean failed = false;
				try {
                    final File imageFile = new File(task.getSourcePath());
                    final BitmapFactory.Options la = new BitmapFactory.Options();
                    // Only the dimensions are filled in; no pixels are decoded.
                    la.inJustDecodeBounds = true;
                    final FileInputStream in = new FileInputStream(imageFile);
                    try {
                        BitmapFactory.decodeStream(in, null, la);
                    } finally {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }

                    // 获取美颜最优尺寸，压缩加载，节省内存
                    int reqW, reqH;
                    // The image's shorter side is sized to 1.8 times the smaller of the task's
                    // width and height, and the other side keeps the ratio; a 3600x2700 file with
                    // task size 1000x2000 gives reqH 1800, scale 1.5 and reqW 2400.
                    if(la.outWidth > la.outHeight) {
                        if (task.getWidth() < task.getHeight()) {
                            reqH = (int) Math.ceil(task.getWidth() * 1.8);
                            final float scale = la.outHeight / (float) reqH;
                            reqW = (int) Math.ceil(la.outWidth / scale);
                        } else {
                            reqH = (int) Math.ceil(task.getHeight() * 1.8);
                            final float scale = la.outHeight / (float)reqH;
                            reqW = (int) Math.ceil(la.outWidth / scale);
                        }
                    } else {
                        if (task.getWidth() < task.getHeight()) {
                            reqW = (int) Math.ceil(task.getWidth() * 1.8);
                            final float scale = la.outWidth / (float)reqW;
                            reqH = (int) Math.ceil(la.outHeight / scale);
                        } else {
                            reqW = (int) Math.ceil(task.getHeight() * 1.8);
                            final float scale = la.outWidth / (float)reqW;
                            reqH = (int) Math.ceil(la.outHeight / scale);
                        }
                    }
                    task.setBitmap(processor.decoder.loadBitmapFromSource(imageFile, new ImageSize(reqW, reqH)));
					processor.beautify(task);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					failed = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					failed = true;
				}
				// The source is deleted only when the original isn't wanted and beautify ran
				// without a caught error; otherwise it is scanned so it appears in the media
				// store.
				if (!task.isSaveOriginal() && !failed) {
					FileStorage.deleteFile(task.getSourcePath());
				} else {
					JsonUtils.scanMedia(WFApp.getInstance(),
							new String[] { task.getSourcePath() }, true);
				}
			} else {
				JsonUtils.scanMedia(WFApp.getInstance(),
						new String[] { task.getSourcePath() }, true);
			}
		}
        PhotoMediaUtils.notifyPhotoChanged();
		processor.worker = null;
	}
}
