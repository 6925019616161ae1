/*
 * Writes thumbnail cache files for the album with id 0 on a background thread, so they exist
 * before the grid first asks for them. startPreload sizes thumbnails to a quarter of the screen
 * width, builds a preloader and runs preloadFirstAlbum on a new thread. For each image with
 * neither a cache file nor a usable thumbnail file, it loads the original at that size and saves
 * it as JPEG to the path from AlbumLoader.buildCacheKey, the path ImageLoadTask checks first.
 */
package com.galnovio.wonderfie.photo.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import com.galnovio.wonderfie.image.BitmapUtils;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.photo.object.AlbumItem;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.photo.object.MediaItem;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 首次进入相册预加载缩略图
 */
public class ThumbnailPreloader {
	/**
	 * Square target size given to the loader; the options match ImageDisplayer's.
	 */
	private ImageSize imageLoader;
	private DisplayImageOptions displayOptions;
	private Drawable placeholder;

	public ThumbnailPreloader(ImageSize imageLoader) {
		this.imageLoader = imageLoader;
		this.placeholder = new ColorDrawable(Color.parseColor("#f0f0f0"));
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.considerExifParams(true);
		builder.cacheOnDisk(false);
		builder.imageScaleType(ImageScaleType.EXACTLY);
		builder.showImageOnLoading(this.placeholder);
		builder.cacheInMemory(true);
		builder.bitmapConfig(Bitmap.Config.ARGB_8888);
		this.displayOptions = builder.build();
	}

	public static void startPreload(Context context) {
		// Integer division, so a 1080-pixel-wide screen gives 270 by 270.
		final int width = ScreenUtils.getScreenWidth(context) / 4;
		// 在线程中生成缩略图
		new Thread(new Runnable() {

			@Override
			public void run() {
				new ThumbnailPreloader(new ImageSize(width, width)).preloadFirstAlbum();
			}
		}).start();
	}

	public void preloadFirstAlbum() {
		List<AlbumItem> albums = AlbumLoader.getAlbums(true);
		if (albums.size() > 0) {
			AlbumItem firstAlbum = null;
			for (AlbumItem ai : albums) {
				// Only the album with id 0 is preloaded; if none exists, nothing is written.
				if (ai.getId() == 0) {
					firstAlbum = ai;
					break;
				}
			}
			if (null != firstAlbum) {
				List<ImageItem> images = firstAlbum.getImages();
				if (null != images) {
					for (ImageItem item : images) {
						MediaItem mediaItem = new MediaItem();
						mediaItem.setPath(item.getPath());
						mediaItem.setThumbnail(item.getThumbnail());

						// 是否存在缓存
						String thumbnailPath = AlbumLoader.buildCacheKey(mediaItem.getPath());

						// A thumbnail path that is empty or not a regular file counts as missing,
						// so, for example, a thumbnail pointing to a deleted file leads to a new
						// cache file.
						File cache = new File(thumbnailPath);
						// 既没有缓存也没有可用的缩略图文件时才生成
						if (!cache.exists() && (TextUtils.isEmpty(mediaItem.getThumbnail()) || !new File(mediaItem.getThumbnail()).isFile())) {
							// 开始加载图片
							Bitmap source = ImageLoader.getInstance().loadImageSync(FileStorage.toFileUri(mediaItem.getPath()), this.imageLoader, this.displayOptions);
							// A failed load skips the image; a failed save is only logged, and the
							// loop moves on.
							if (null != source) {
								try {
									// 保存缩略图
									BitmapUtils.saveJpeg(source, thumbnailPath);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}
}
