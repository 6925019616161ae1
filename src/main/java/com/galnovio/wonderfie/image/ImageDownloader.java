/*
 * Downloads files by URL and keeps at most one request per URL in a map guarded by its own lock.
 * download answers at once when the target file already exists. Otherwise it either swaps in new
 * callbacks on the running task or starts an xUtils download into filePath + ".det", handled by
 * DownloadCallback. That callback removes the task through removeTask when the request ends.
 * cancelAll ends the downloader's life, since it leaves the map null.
 */
package com.galnovio.wonderfie.image;

import android.os.Message;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class ImageDownloader {

	static void removeTask(ImageDownloader hookDownloader, Object tag) {
		synchronized (hookDownloader.tasks) {
			hookDownloader.tasks.remove(tag);
		}
	}

	private String keyPrefix;
	/**
	 * Keyed by the URL passed to download, which is also the tag DownloadCallback uses to remove
	 * the entry.
	 */
	private Map<Object, DownloadTask> tasks = new HashMap<>();

	class DownloadTask {
		final ImageDownloader owner = ImageDownloader.this;
		com.lidroid.xutils.http.HttpHandler request;
		MessagePairCallback successCallback;
		MessagePairCallback errorCallback;
	}

	public ImageDownloader(String keyPrefix) {
		this.keyPrefix = keyPrefix;
	}

	public String buildCacheKey(String string) {
		// The key is the prefix followed by 32 lowercase hex digits of the MD5 of the string's
		// bytes.
		return keyPrefix + JsonUtils.md5Hex(string.getBytes());
	}

	public void cancelAll() {

		if (tasks != null) {

			synchronized (tasks) {

				for (Map.Entry<Object, DownloadTask> task : tasks.entrySet()) {

					com.lidroid.xutils.http.HttpHandler request = task.getValue().request;

					if (request != null) {
						request.cancel();
					}

				}

			}

		}

		// After this, download and removeTask must not be called on this instance, because both
		// synchronize on the now-null map.
		tasks = null;
	}

	public void download(String url, String filePath, MessagePairCallback successCallback, MessagePairCallback errorCallback) {

		File file = new File(filePath);

		if (!file.exists()) {

			boolean containsTag;
			DownloadTask task;
			// Lookup and insertion share one lock, so two concurrent calls for the same URL start
			// only one request.
			synchronized (this.tasks) {
				task = this.tasks.get(url);
				containsTag = task != null;
				if (!containsTag) {
					task = new DownloadTask();
					task.successCallback = successCallback;
					task.errorCallback = errorCallback;
					this.tasks.put(url, task);
				}
			}
			if (containsTag) {
				// 已在下载中，替换回调
				task.successCallback = successCallback;
				task.errorCallback = errorCallback;
			}
			else {

				com.lidroid.xutils.HttpUtils httpExecutor = new com.lidroid.xutils.HttpUtils();
				// Writing to a ".det" file means the existence check above sees only files that
				// DownloadCallback has already renamed on success.
				task.request = httpExecutor.download(url.toString(), filePath + ".det", true, false, new DownloadCallback(task, url, filePath));

			}
		}
		else if (successCallback != null) {
			// An existing file is reported synchronously with the URL as Message.obj, and no task
			// is created.
			Message message = new Message();
			message.obj = url;
			successCallback.handle(null, message);
		}

	}

}
