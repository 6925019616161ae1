/*
 * Loads one item's bitmap on a pool thread for ImageDisplayer and hands the display step to the
 * owner's handler. It first waits while the owner is paused, then drops the work if the view's tag
 * no longer equals its item. The source is chosen in order: the cache file from
 * AlbumLoader.buildCacheKey, then the item's thumbnail, then the original. A thumbnail that is not
 * a cache file is rotated by the original's EXIF angle, and an original is saved as JPEG to the
 * cache path.
 */
package com.galnovio.wonderfie.photo.display;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.galnovio.wonderfie.image.BitmapUtils;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.photo.object.MediaItem;

import java.io.File;
import java.io.IOException;

/**
 * 任务：读取缩略图<br>
 * (先判断缓存是否存在 > 文件是否存在 > 原图是否存在 > 生成缩略图(做自动旋正)
 */
class ImageLoadTask implements Runnable {
	final MediaItem item;
	final ImageDisplayer owner;
	final ImageView imageView;

	ImageLoadTask(ImageDisplayer owner, ImageView imageView, MediaItem item) {
		this.owner = owner;
		this.imageView = imageView;
		this.item = item;
	}

	@Override
	public void run() {
		// 等待
		sync();
		// view为null，则放弃
		if (null == imageView) {
			return;
		}
		// tag为null或者tag不等于item，则放弃
		Object tag = imageView.getTag();
		// A null tag means the view got a cache hit, and a different item means it was reused;
		// either way this load is no longer wanted.
		if (null == tag || (!(tag instanceof MediaItem) || !((MediaItem) tag).equals(item))) {
			return;
		}

		// 是否为缩略图
		boolean isThumb = false;
		// 存在缓存
		boolean hasCache = false;
		// 缩略图地址
		String thumbPath = item.getThumbnail();
		// 缩略图保存地址
		String cachePath = null;

		// 是否存在缓存
		if (!TextUtils.isEmpty(item.getPath())) {
			cachePath = AlbumLoader.buildCacheKey(item.getPath());
			File cache = new File(cachePath);
			// A cache file becomes the item's thumbnail so later memory-cache lookups use its key;
			// hasCache then skips both rotation and saving below.
			if (cache.exists()) {
				hasCache = true;
				item.setThumbnail(cachePath);
				thumbPath = cachePath;
				isThumb = true;
			}
		}
		// 没有缓存则检查缩略图
		if (TextUtils.isEmpty(thumbPath)) {
			// 如果没有缩略图地址，则用原图代替
			thumbPath = item.getPath();
			isThumb = false;
		} else {
			isThumb = true;
		}

		if (!TextUtils.isEmpty(thumbPath)) {
			// 开始加载图片
			Bitmap source = ImageLoader.getInstance().loadImageSync(FileStorage.toFileUri(thumbPath), owner.imageLoader, owner.displayOptions);

			if (null != source) {
				if (isThumb) {
					// 缩略图需要根据exif旋转
					if (!hasCache) {
						// The angle is read from the original file; 0 leaves the bitmap as loaded.
						int exifOrientation = BitmapUtils.readExifRotation(item.getPath());
						if (exifOrientation != 0) {
							Bitmap temp;
							try {
								// 旋正
								final Matrix matrix = new Matrix();
								matrix.setRotate(exifOrientation);
								temp = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
							} catch (OutOfMemoryError e) {
								System.gc();
								System.runFinalization();
								// On out-of-memory, the unrotated bitmap is kept.
								temp = source;
							}

							// 覆盖原缓存
							ImageLoader.getInstance().getMemoryCache().put(ImageDisplayer.buildCacheKey(owner, thumbPath), temp);

							// The result is put in the memory cache under thumbPath's key first;
							// the source is recycled only when a new bitmap was made, since after
							// out-of-memory temp is the source itself.
							if (temp != source) {
								source.recycle();
							}
							source = temp;
						}
					}
				} else {
					// 用原图生成缩略图
					if (!hasCache) {
						// cachePath is set here because thumbPath came from a non-empty original
						// path; a failed save is only logged.
						try {
							// 保存缩略图
							BitmapUtils.saveJpeg(source, cachePath);
							item.setThumbnail(thumbPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// UI展示
			if (null != source) {
				// The view is updated on the handler's thread, by key lookup through
				// showCachedBitmap rather than with source directly.
				owner.handler.post(new Runnable() {
					@Override
					public void run() {
						// 屏幕不活跃，则丢弃此UI
						if (!ScreenUtils.isScreenOn()) {
							return;
						}
						ImageDisplayer.showCachedBitmap(ImageLoadTask.this.owner, ImageLoadTask.this.item);
					}
				});
			}
		}

	}

	/**
	 * Blocks on the owner's lock while paused until resume notifies; a caught throwable, including
	 * an interrupt, only leads back to the paused check.
	 */
	private void sync() {
		synchronized (owner.lock) {
			while (owner.paused) {
				try {
					owner.lock.wait();
				} catch (Throwable throwable) {
				}
			}
		}
	}
}
