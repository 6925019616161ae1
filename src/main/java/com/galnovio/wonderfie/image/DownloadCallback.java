/*
 * Receives the progress and result of one file download started by ImageDownloader, for the tag
 * the task is registered under. On either result it first removes the task from its owner's map.
 * It then passes the tag as Message.obj to the matching callback and sends a speed event to
 * Analytics. onStart and onLoading only record the start time and byte count that onSuccess turns
 * into that speed.
 */
package com.galnovio.wonderfie.image;

import android.os.Message;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.manager.Analytics;
import com.galnovio.wonderfiebasic.R;

import java.io.File;

class DownloadCallback extends RequestCallBack<File> {

	final ImageDownloader.DownloadTask task;
	final Object tag;
	final String filePath;
	String networkLabel = WFApp.getInstance().getString(R.string.ga_network);
	String downloadLabel = WFApp.getInstance().getString(R.string.ga_download);

	private long bytesLoaded;
	private long startTime;
	private int progress;

	DownloadCallback(ImageDownloader.DownloadTask task, Object tag, String filePath) {
		this.task = task;
		this.tag = tag;
		this.filePath = filePath;
	}

	@Override
	public void onFailure(HttpException error, String errMsg) {
		ImageDownloader.removeTask(task.owner, tag);

		if (task.errorCallback != null) {
			Message msg = new Message();
			msg.obj = tag;
			task.errorCallback.handle(null, msg);
		}
		// Failures are reported with the fixed speed label "-1k/s".
		Analytics.getInstance().sendEvent(networkLabel, downloadLabel, "-1k/s", null);
	}

	@Override
	public void onLoading(long bytesLoaded, long bytesTotal, boolean isUploading) {
		this.bytesLoaded = bytesLoaded;
	}

	@Override
	public void onStart() {
		startTime = System.currentTimeMillis();
	}

	@Override
	public void onSuccess(com.lidroid.xutils.http.ResponseInfo<File> response) {
		ImageDownloader.removeTask(task.owner, tag);

		File detFile = new File(filePath + ".det");
		// The temporary ".det" file is moved to the final path before the success callback runs,
		// so listeners find the file at filePath.
		detFile.renameTo(new File(filePath));

		if (task.successCallback != null) {
			Message msg = new Message();
			msg.obj = tag;
			task.successCallback.handle(null, msg);
		}

		long currentTime = System.currentTimeMillis();
		// Speed in KB per second: 512000 bytes in 2000 ms gives 500 / 2 = 250. If no onLoading
		// call came, bytesLoaded is 0 and the speed is 0.
		progress = (int) (bytesLoaded / 1024f / ((currentTime - startTime) / 1000f));
		Analytics.getInstance().sendEvent(networkLabel, downloadLabel, "" + progress + "k/s", null);
	}
}
