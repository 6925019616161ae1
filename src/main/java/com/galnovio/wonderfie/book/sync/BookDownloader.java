/*
 * Downloads the page images of books into local storage, either in the background for every book
 * the database lists as pending, or on demand for one book with a progress callback. Two
 * WorkerThread queues feed CallBack_book_download: downloadJob, built by startDownload, and
 * notificationJob, a looping queue built by downloadBook whose finish listener restarts the
 * background queue. Each dequeued book not yet marked downloaded gets a DownloadTask, held in
 * currentTask while downloadAll runs; this lets downloadBook, cancelBookTask and stopBookDownload
 * reach it. Pages resume from a .det temporary file and count toward completion even when already
 * cached or blank. The book is marked downloaded when the count reaches the page total.
 */
package com.galnovio.wonderfie.book.sync;

import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Message;
import android.text.TextUtils;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.image.WorkerThread;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.manager.ActivityStack;
import com.galnovio.wonderfie.manager.Analytics;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfiebook.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class BookDownloader {

	private static BookDownloader instance;
	private WorkerThread downloadJob;
	/**
	 * The task CallBack_book_download is running. It is set just before downloadAll and cleared
	 * after it, so it is null between books.
	 */
	private DownloadTask currentTask;
	/**
	 * Guards startDownload only; the other methods read and replace the jobs and currentTask
	 * without it.
	 */
	private Object lock = new Object();
	private WorkerThread notificationJob;

	private BookDownloader() {

	}

	public static BookDownloader getInstance() {
		if (instance == null) {
			instance = new BookDownloader();
		}
		return instance;
	}

	/**
	 * Both worker queues call this with their enqueued map as initial. The map holds the book and,
	 * for notificationJob entries, a callback.
	 */
	public void CallBack_book_download(Map<String, Object> data1,
			Map<String, Object> initial) {
		if (initial == null)
			return;
		MyBook book = (MyBook) initial.get("book");
		if (book != null) {
			BookDatabase db = new BookDatabase();
			if (db.hasBook(book.getBookId())) {
				boolean isDownloaded = false;
				// The downloaded flag is read fresh from the database by book number, so a book
				// queued twice is skipped once it has been marked downloaded.
				Cursor cursor = db.query("book_mstr",
						"book_isDownloaded",
						"book_nbr=" + DatabaseUtils.sqlEscapeString(String.valueOf(book.getNbr())), null);
				if (cursor != null) {
					if (cursor.moveToFirst()
							&& cursor.getInt(cursor
									.getColumnIndex("book_isDownloaded")) == 1)
						isDownloaded = true;
					cursor.close();
				}
				if (!isDownloaded) {
					MessagePairCallback callback = (MessagePairCallback) initial
							.get("callback");
					currentTask = new DownloadTask(book, callback);
					// downloadAll runs on the calling worker thread and returns when every page
					// has been tried, the task is cancelled or the network drops.
					currentTask.downloadAll();
					// A dropped network is checked after downloadAll returns. An on-demand
					// download only shows a toast, while a background download re-queues the book
					// on downloadJob to be tried again.
					if (!ScreenUtils.isNetworkAvailable()) {
						if (notificationJob != null) {
							WFApp.getInstance().showToast(
									WFApp.getInstance().getString(
											R.string.wf_basic_network_error));
						} else {
							if (downloadJob != null) {
								downloadJob.cancel();
								if (downloadJob != null) {
									HashMap<String, Object> data = new HashMap<String, Object>();
									data.put("book", book);
									downloadJob.enqueue(data);
								}

							}
						}

					}
					currentTask = null;
				}
			}
		}
	}

	/**
	 * Detaches the callback only; the download itself continues and can still mark the book
	 * downloaded.
	 */
	public void cancelBookTask(MyBook book) {
		if (currentTask != null
				&& currentTask.getBook().getBookId() == book.getBookId()) {
			currentTask.setCallback(null);
		}
	}

	/**
	 * Resets every job through cancelAll first, so calling it again restarts from the database
	 * list. Nothing is queued when sync is disabled or no member is logged in.
	 */
	public void startDownload() {
		Log.logDebug(BookDownloader.class, "startDownload");
		synchronized (lock) {
			cancelAll();
			if (!NetworkClient.isSyncEnabled()
					|| !MemberSession.getInstance().isLogin())
				return;
			downloadJob = WorkerThread.getWorker("book_download");
			downloadJob.setCallback(this, "CallBack_book_download");
			downloadJob.setWaitMinutes(60 * 60);
			downloadJob.setNeedNetwork(true);
			downloadJob.setNeedSdcard(true);
			// With Wi-Fi-only sync, the worker is told to require Wi-Fi in addition to a network.
			if (NetworkClient.isWifiSyncEnabled())
				downloadJob.setNeedWifi(true);
			downloadJob.startWorker();
			BookDatabase db = new BookDatabase();
			final List<MyBook> bookList = db.listBooksToDownload();
			if (bookList == null || bookList.size() == 0)
				return;
			int count = bookList.size();
			Log.logDebug(getClass(), "bookList size:" + bookList.size());
			for (int i = 0; i < count; i++) {
				MyBook book = bookList.get(i);
				if (downloadJob != null) {
					// Background entries carry no callback, so their progress only feeds the
					// downloaded mark in notifyProgress.
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("book", book);
					downloadJob.enqueue(data);
				}
			}
		}
	}

	/**
	 * If this book is already downloading, only the task's callback is replaced, so the caller
	 * receives progress from the running task.
	 */
	public void downloadBook(final MyBook book,
			final MessagePairCallback callback) {
		DownloadTask task = currentTask;
		if (task != null
				&& task.getBook().getBookId() == book.getBookId()) {
			task.setCallback(callback);
			return;
		}
		// The notification queue is created once and reused for later requests until its finish
		// listener tears it down.
		if (notificationJob == null) {
			notificationJob = WorkerThread
					.getWorker("book_notificationdownload");
			notificationJob.setCallback(this, "CallBack_book_download");
			notificationJob.setWaitMinutes(60 * 60);
			notificationJob.setNeedNetwork(true);
			notificationJob.setNeedSdcard(true);
			notificationJob.setLooping(true);
			notificationJob.setFinishListener(new MessagePairCallback() {

				public void handle(Message msg1, Message msg2) {
					// When the looping queue finishes, it is destroyed and startDownload rebuilds
					// the background queue for any books still pending.
					notificationJob.destroy(true);
					notificationJob = null;
					startDownload();

				}
			});
			notificationJob.startWorker();
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("book", book);
		data.put("callback", callback);
		notificationJob.enqueue(data);

		// The background queue is stopped and any running task cancelled so the requested book
		// does not wait behind others; the finish listener restores background work through
		// startDownload.
		if (downloadJob != null) {
			downloadJob.destroy(true);
			downloadJob = null;
		}
		if (currentTask != null) {
			currentTask.cancel();
			currentTask = null;
		}
	}

	public class DownloadTask {

		/**
		 * Pages counted so far, including already-cached pages and blank URLs. It is compared with
		 * the page total to mark the book downloaded.
		 */
		private int downloadedCount = 0;
		/** Failed attempts at the page being fetched: a page is tried three times at most. */
		private int failedAttempts = 0;
		private JSONArray imageUrls;
		private MessagePairCallback callback;
		/**
		 * Set by cancel and checked between steps and after each buffer write; once set, no
		 * further progress is counted.
		 */
		private boolean cancelled = false;
		private MyBook book;

		public DownloadTask(MyBook book, MessagePairCallback callback) {
			this.imageUrls = book.getPageList();
			this.callback = callback;
			this.book = book;
		}

		/**
		 * Returns early when cancelled or offline without counting the page, so a book interrupted
		 * this way does not reach its total.
		 */
		private void downloadImage(String url) {
			if (cancelled || !ScreenUtils.isNetworkAvailable()) {
				Log.logInfo(DownloadTask.class, "download is cacelled 2");
				return;
			}
			Log.logDebug(DownloadTask.class, "downloadImage:" + url);
			boolean errorFree = true;
			if (!TextUtils.isEmpty(url)) {
				String printPathTmp = "";
				String storagePath = BookDatabase.getStoragePath(book
						.getType());
				// The final path, derived from the URL, in the storage folder for the book's type;
				// a file already at this path means the page is cached.
				printPathTmp = FileStorage.getUrlCachePath(storagePath, url);

				File p_file = new File(printPathTmp);
				if (p_file.exists()) {
					notifyProgress();
					return;
				}

				if (cancelled) {
					Log.logInfo(DownloadTask.class, "download is cacelled 3");
					return;
				}
				long startTime = System.currentTimeMillis();
				String networkStr = WFApp.getInstance().getString(
						R.string.ga_network);
				String downloadStr = WFApp.getInstance().getString(
						R.string.ga_download);
				File fileData;
				long startLength = 0;
				// Bytes already in the temporary file. They serve as the baseline for the speed
				// figure, and the same length becomes the resume offset below.
				File p_file_temp = new File(printPathTmp + ".det");
				if (p_file_temp.exists())
					startLength = p_file_temp.length();

				HttpURLConnection currConnect = null;
				BufferedInputStream in = null;
				RandomAccessFile fos = null;
				try {
					long download_start_pos = 0;
					fileData = new File(printPathTmp + ".det");
					if (fileData.exists())
						download_start_pos = fileData.length();
					URL downloadUrl = new URL(url);
					currConnect = (HttpURLConnection) downloadUrl
							.openConnection();
					currConnect.setConnectTimeout(15000);
					currConnect.setReadTimeout(15000);
					byte[] buffer = new byte[1024];
					int ch = 0;
					// resume from the bytes already in the temporary file
					currConnect.setRequestProperty("Range", "bytes="
							+ download_start_pos + "-");
					currConnect.setAllowUserInteraction(true);
					in = new BufferedInputStream(currConnect
							.getInputStream());

					if (cancelled)
						throw new InterruptedException();
					fos = new RandomAccessFile(printPathTmp
							+ ".det", "rw");
					// A server that honours the Range header answers with 206; any other code
					// means the body is the whole file.
					if (download_start_pos > 0 && currConnect.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
						// The server sent the whole file, so the temp file starts over.
						fos.setLength(0);
						download_start_pos = 0;
					}
					while ((ch = in.read(buffer)) > 0) {
						synchronized (fos) {
							// Writes at the running offset, so appending works whether the file
							// was resumed or truncated.
							fos.seek(download_start_pos);
							fos.write(buffer, 0, ch);
						}
						download_start_pos += ch;
						if (cancelled) {
							fos.close();
							throw new InterruptedException();
						}
					}
					fos.close();
					currConnect.disconnect();

					// Renames only when no final file exists; if one appeared meanwhile, it is
					// kept and the temporary file stays.
					if (!(new File(printPathTmp).exists())) {
						boolean flag_rename = p_file_temp.renameTo(new File(
								printPathTmp));
						Log.logDebug(BookDownloader.class, "end save file:"
								+ url + ",p_filepath:" + printPathTmp);
						if (!flag_rename) {
							Log.logInfo(JsonUtils.class, "rename failed");
							errorFree = false;
						}
					}
				} catch (java.io.IOException e) {
					e.printStackTrace();
					// HttpURLConnection throws FileNotFoundException for a missing resource; the
					// temporary file is then deleted, so the next try starts at byte 0.
					if (e instanceof java.io.FileNotFoundException)
						p_file_temp.delete();
					errorFree = false;
				} catch (Exception e) {
					e.printStackTrace();
					errorFree = false;
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (java.io.IOException e) {
						}
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (java.io.IOException e) {
						}
					}
					if (currConnect != null)
						currConnect.disconnect();
				}
				if (cancelled) {
					Log.logInfo(DownloadTask.class, "download is cacelled 4");
				} else if (!errorFree) {
					// downloadAll resets failedAttempts for each page. Failures 1 and 2 retry
					// recursively and the third stops, so a page gets three tries and is then left
					// uncounted. Each failed try sends a -1k/s event.
					if (++failedAttempts < 3) {
						downloadImage(url);
					}
					Analytics.getInstance().sendEvent(networkStr, downloadStr,
							"-1k/s", null);
				} else {
					notifyProgress();
					long totallenth = new File(printPathTmp).length();
					// Speed in KB/s over the newly fetched bytes only, e.g. 512000 bytes added in
					// 2000 ms gives 500 / 2 = 250.
					int speed = (int) ((totallenth - startLength) / (float) 1024 / ((System
							.currentTimeMillis() - startTime) / (float) 1000));
					Analytics.getInstance().sendEvent(networkStr, downloadStr,
							speed + "k/s", null);
				}
			}
			// A blank URL has nothing to fetch but still counts, so books with empty pages can
			// still complete.
			if (TextUtils.isEmpty(url)) {
				notifyProgress();
			}

		}

		/**
		 * The count rises at once, but the mark and callback run on the UI thread of the current
		 * activity, and only if one exists. With no activity, the page is counted but the book is
		 * not marked.
		 */
		public void notifyProgress() {
			if (cancelled)
				return;
			downloadedCount++;
			Activity activity = ActivityStack.getInstance()
					.getCurrentActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Marks the book only when the count equals the page total exactly. The
						// callback's arg1 is the count as read when the runnable runs.
						if (downloadedCount == imageUrls.length()) {
							new BookDatabase().markBookDownloaded(book);
						}
						if (callback != null) {
							Message message = new Message();
							message.arg1 = downloadedCount;
							callback.handle(null, message);
						}
					}
				});
			}
		}

		public void cancel() {
			cancelled = true;
		}

		/**
		 * Fetches the pages in order; an exception from the array ends the loop for the remaining
		 * pages.
		 */
		public void downloadAll() {

			try {
				int length = imageUrls.length();
				for (int i = 0; i < length; i++) {
					if (cancelled || !ScreenUtils.isNetworkAvailable()) {
						Log
								.logInfo(getClass(),
										"download is cacelled 1");
						return;
					}
					failedAttempts = 0;
					downloadImage(imageUrls.getString(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public MyBook getBook() {
			return book;
		}

		public void setCallback(MessagePairCallback callback) {
			this.callback = callback;
		}
	}

	/**
	 * Unlike cancelBookTask, this stops the transfer; the running downloadImage sees the flag at
	 * its next check.
	 */
	public void stopBookDownload(MyBook book) {
		if (currentTask != null
				&& currentTask.getBook().getBookId() == book.getBookId()) {
			currentTask.cancel();
			currentTask = null;
		}
	}

	/**
	 * Stops both queues and the running task; startDownload calls this first so that it begins
	 * from empty queues.
	 */
	public void cancelAll() {
		if (downloadJob != null) {
			downloadJob.destroy(true);
			downloadJob = null;
		}
		if (currentTask != null) {
			currentTask.cancel();
			currentTask = null;
		}
		if (notificationJob != null) {
			notificationJob.destroy(true);
			notificationJob = null;
		}
	}
}
