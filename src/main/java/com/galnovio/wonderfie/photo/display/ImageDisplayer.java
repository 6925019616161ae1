/*
 * Shows media thumbnails in image views inside a container, taking bitmaps from the image loader's
 * memory cache when present and otherwise showing a grey placeholder and queuing an ImageLoadTask
 * on a three-thread pool. The view's tag carries the pending item: display sets it on a miss and
 * clears it on a hit, the task checks it before loading, and showCachedBitmap finds the view by it
 * to fill it in. The paused flag, lock and resume form a gate that tasks wait on during a fling;
 * shutdown opens the gate before stopping the pool.
 */
package com.galnovio.wonderfie.photo.display;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.photo.object.MediaItem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDisplayer {
	/**
	 * Target size; it is part of every memory cache key, so lookups and loads must share it.
	 */
	ImageSize imageLoader;
	DisplayImageOptions displayOptions;

	private Drawable placeholder;
	private ViewGroup container;

	Handler handler = new Handler();
	boolean paused = false;
	final Object lock = new Object();

	private ExecutorService executor;

	public ImageDisplayer(ViewGroup container, ImageSize imageLoader) {
		this.imageLoader = imageLoader;
		this.container = container;

		// The same drawable serves as the loading image and as the fallback for views with no
		// cached bitmap.
		this.placeholder = new ColorDrawable(Color.parseColor("#f0f0f0"));
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.considerExifParams(true);
		// Only memory caching is on; disk thumbnails are written by ImageLoadTask and
		// ThumbnailPreloader instead.
		builder.cacheOnDisk(false);
		builder.imageScaleType(ImageScaleType.EXACTLY);
		builder.showImageOnLoading(this.placeholder);
		builder.cacheInMemory(true);
		builder.bitmapConfig(Bitmap.Config.ARGB_8888);
		this.displayOptions = builder.build();
	}

	/**
	 * Must build the same key as getCachedBitmap for the same path, or a bitmap put by a task
	 * would never be found.
	 */
	static String buildCacheKey(ImageDisplayer owner, String path) {
		return MemoryCacheUtils.generateKey(FileStorage.toFileUri(path), owner.imageLoader);
	}

	static void showCachedBitmap(ImageDisplayer owner, MediaItem item) {
		if (null == owner.container) {
			return;
		}
		// findViewWithTag matches with equals, so a recycled view already retagged for another
		// item is not touched.
		View target = owner.container.findViewWithTag(item);
		if (null != target && target instanceof ImageView) {
			Bitmap cachedBitmap = owner.getCachedBitmap(item);
			// The placeholder covers a cache entry evicted between the task's load and this UI
			// step.
			if (null != cachedBitmap) {
				((ImageView) target).setImageBitmap(cachedBitmap);
				target.setTag(item);
			} else {
				((ImageView) target).setImageDrawable(owner.placeholder);
			}

		}
	}

	public void display(ImageView imageView, MediaItem item) {
		// 获取缓存Bitmap
		Bitmap cachedBitmap = this.getCachedBitmap(item);
		if (null != cachedBitmap) {
			imageView.setImageBitmap(cachedBitmap);
			// Clearing the tag makes any task still queued for this view give up at its tag check.
			imageView.setTag(null);
		} else {
			imageView.setImageDrawable(this.placeholder);
			// The tag is set before the task is queued so the task sees it.
			imageView.setTag(item);

			if (null == this.executor) {
				// Created lazily, and created again after shutdown has nulled it.
				this.executor = Executors.newFixedThreadPool(3);
			}
			this.executor.execute(new ImageLoadTask(this, imageView, item));
		}
	}

	/**
	 * 获取内存缓存的bitmap
	 */
	public Bitmap getCachedBitmap(MediaItem item) {
		// Prefers the thumbnail path and falls back to the original path; when both are empty
		// there is no key, so the result is null.
		String boosterPath = item.getThumbnail();
		if (TextUtils.isEmpty(boosterPath)) {
			boosterPath = item.getPath();
		}
		if (!TextUtils.isEmpty(boosterPath)) {
			String cacheKey = MemoryCacheUtils.generateKey(FileStorage.toFileUri(boosterPath), this.imageLoader);
			return ImageLoader.getInstance().getMemoryCache().get(cacheKey);
		} else {
			return null;
		}
	}

	public void shutdown() {
		if (null != this.executor) {// void shutdown() 方法来关闭 ExecuteService。
			// Resuming first wakes tasks blocked on the lock so they can finish; without it the
			// pool threads would stay in wait.
			this.resume();
			this.executor.shutdown();
			this.executor = null;
		}
	}

	/**
	 * A fling pauses loading; idle and touch scrolling release it.
	 */
	public void onScrollStateChanged(int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			this.resume();
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			this.resume();
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			this.paused = true;
			break;
		}
	}

	public void resume() {
		this.paused = false;
		synchronized (this.lock) {
			this.lock.notifyAll();
		}
	}
}
