/*
 * Runs template downloads, keeping one DownloadTask per key in a shared map. startDownload creates
 * a task when the key is new, and only swaps the listener on an existing one. The task's
 * doInBackground gets the file list and total size from the listener's owner, counts the bytes
 * already on disk, and queues one DownloadRunnable per missing file on a shared three-thread
 * executor. Each runnable calls the static download method, which resumes a ".temp" file with an
 * HTTP Range request and renames it when done. Progress is summed across files under one lock and
 * published as a whole percentage. At 100 the task is dropped from the map and a notification is
 * posted. The paused flag and pauseLock are shared with the runnables.
 */
package com.galnovio.wonderfie.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfiesource.R;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {
    /**
     * Created on the first getInstance call; every caller then shares the same tasks map and
     * executor.
     */
    private static DownloadManager instance;
    /**
     * Keyed by download key. Entries are removed by cancelTask, by a failed doInBackground in
     * onPostExecute, and when progress reaches 100.
     */
    private Map<String, DownloadTask> tasks = new HashMap<>();
    /**
     * When true, a running transfer stops after its current chunk, and queued runnables wait on
     * pauseLock before starting.
     */
    boolean paused = false;
    /**
     * Runnables call wait() on this monitor while paused, so whoever clears paused must notify on
     * it to wake them.
     */
    final Object pauseLock = new Object();

    private DownloadManager() {
    }

    /**
     * Used in finally blocks, where a failing close must not replace the original result or
     * exception.
     */
    private static void closeQuietly(Closeable c) {
        if (null != c) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static DownloadManager getInstance() {
        if (null == instance) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * True for any tracked key, whether or not its transfer has started.
     */
    public boolean isTracked(String tag) {
        return tasks.containsKey(tag);
    }

    /**
     * An untracked key reports 0, so cancelTask on such a key stores 0.
     */
    public int getProgress(String tag) {
        DownloadTask task = tasks.get(tag);
        if (null != task) {
            return task.getProgressValue();
        }
        return 0;
    }

    public boolean isRunning(String tag) {
        DownloadTask task = tasks.get(tag);
        return null != task && task.isTaskRunning();
    }

    /**
     * Reads the percentage before the task is removed, so the stored value reflects the live task.
     * The listener is detached before cancel, so no button is updated afterwards. Runnables notice
     * the cancellation after their next chunk.
     */
    public void cancelTask(String tag) {
        int p = getProgress(tag);
        SharedPreferences sp = WFApp.getInstance().getSharedPreferences("template_status", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // commit writes synchronously, so the value is stored before this method returns.
        editor.putInt(tag, p);
        editor.commit();

        DownloadTask task = tasks.get(tag);
        if (null != task) {
            tasks.remove(tag);
            task.setListener(null);
            task.cancel(true);
        }
    }

    /**
     * Removes the stored percentage. startDownload calls this for the key before every start.
     */
    public void clearStatus(String tag) {
        SharedPreferences sp = WFApp.getInstance().getSharedPreferences("template_status", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(tag);
        editor.commit();
    }

    /**
     * Only detaches listeners; it does not set paused, so transfers continue and progress still
     * accumulates without any button being updated.
     */
    public void pauseAll() {
        if (null != tasks && tasks.size() != 0) {
            for (Map.Entry<String, DownloadTask> entry : tasks.entrySet()) {
                DownloadTask v = entry.getValue();
                if (null != v) {
                    v.setListener(null);
                }
            }
        }
    }

    /**
     * Does nothing for an untracked key.
     */
    public void attachListener(String key, DownloadListener2 listener) {
        DownloadTask task = tasks.get(key);
        if (null != task) {
            task.setListener(listener);
        }
    }

    /**
     * tag becomes the notification title and key the map key. A missing network shows a toast and
     * starts nothing.
     */
    public synchronized void startDownload(String tag, String key, DownloadListener2 listener, String filepath, int progress) {
        if (!ScreenUtils.isNetworkAvailable()) {
            Toast.makeText(WFApp.getInstance(), com.galnovio.wonderfiebasic.R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
            return;
        }

        int c = taskCount();
        // running is set true only when other tasks are already tracked. Each runnable sets it
        // false when it starts transferring, so isRunning reports a task still waiting behind
        // others.
        boolean isQueue = c != 0;

        DownloadListener2 realListener = listener;
        clearStatus(key);

        DownloadTask task = tasks.get(key);
        if (null == task) {
            task = new DownloadTask(key, realListener, filepath);
            task.setRunning(isQueue);
            task.setTitle(tag);
            // The seeded percentage suppresses updates until real bytes pass it. For example, with
            // a seed of 40, totalBytes 1000 and 300 bytes on disk, p is 30, which is below 40, so
            // nothing is published. At 410 bytes, 41 is published.
            task.setProgressValue(progress);
            tasks.put(key, task);

            // THREAD_POOL_EXECUTOR lets this task run beside other AsyncTasks instead of queuing
            // on the serial default. The argument is not read by doInBackground.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
        } else {
            // For an existing task the filepath and progress arguments are ignored.
            task.setListener(realListener);
        }
    }

    public int taskCount() {
        return tasks.size();
    }

    /**
     * totalSize is the byte count that percentages divide by; fileNames holds the URLs to fetch.
     */
    public static class DownloadInfo {
        public long totalSize;
        public List<String> fileNames;
    }

    /**
     * Caps concurrent file transfers at three across all tasks. Failed runnables requeue
     * themselves here.
     */
    ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * doInBackground and onProgressUpdate cast any listener to DownloadProgressListener, so any
     * other implementation throws ClassCastException there.
     */
    public interface DownloadListener2 {

    }

    /**
     * An inner class, so it reaches the manager's tasks map, clearStatus and executor directly.
     */
    public class DownloadTask extends AsyncTask<Integer, Integer, Boolean> {
        /**
         * The last published percentage, 0 to 100. It can be seeded above the real byte count.
         */
        private int progress = 0;
        private long totalBytes;
        private long downloadedBytes;
        private List<String> fileUrls;
        String tempSuffix = ".temp";

        public DownloadTask(String key, DownloadListener2 listener, String filepath) {
            this.key = key;
            this.listener = listener;
            downloadedBytes = 0;
            this.savePath = filepath;
        }

        boolean running = true;
        /**
         * Several executor threads call addProgress at once, so the byte sum and percentage are
         * updated under this lock.
         */
        private Object progressLock = new Object();

        /**
         * Example: with totalBytes 2000 and 990 bytes counted, a delta of 20 gives 50.5, truncated
         * to 50, which is published if progress was 49. A negative delta lowers the byte sum but
         * never the shown percentage, because only p >= progress publishes. With totalBytes 0 and
         * bytes counted, the float division gives Infinity, which casts to Integer.MAX_VALUE and
         * is clamped to 100.
         */
        private void addProgress(long delta) {
            synchronized (progressLock) {
                downloadedBytes += delta;
                float f = (float) downloadedBytes / totalBytes * 100;
                int p = (int) f;
                if (progress == 100 || progress == p) {
                    return;
                }

                if (p >= progress) {
                    progress = p;
                    if (progress >= 100) {
                        progress = 100; // ensure 100
                    }
                    // publishProgress hands the value to onProgressUpdate on the main thread.
                    publishProgress(progress);
                }
            }
        }

        /**
         * Resumes from the current length of the temp file. Returns true only after the transfer
         * finishes and the rename step runs, and false on any exception, including the pause or
         * cancel interrupt.
         */
        static boolean download(DownloadTask task, String strurl, String filepath) {
            File f = new File(filepath + task.tempSuffix);
            long pos = 0;
            if (f.exists()) {
                pos = f.length();
            }

            Log.logDebug(DownloadTask.class, "pos:" + pos);
            HttpURLConnection conn = null;
            BufferedInputStream bis = null;
            RandomAccessFile raf = null;
            long pending = 0;
            try {
                URL url = new URL(strurl);
                conn = (HttpURLConnection) url.openConnection();
                // Ten-second connect and read timeouts make a stalled server fail the attempt, so
                // the runnable's retry logic takes over.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                byte[] buffer = new byte[1024];
                int offset = 0;

                // set start point
                conn.setRequestProperty("Range", "bytes=" + pos + "-");

                conn.setAllowUserInteraction(true);

                // getInputStream sends the request, so the Range header must be set before this
                // call.
                bis = new BufferedInputStream(conn.getInputStream());

                raf = new RandomAccessFile(filepath + task.tempSuffix, "rw");
                if (pos > 0 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    // The server sent the whole file, so the temp file starts over.
                    raf.setLength(0);
                    // Removes the pos bytes already counted for this file, either by
                    // doInBackground or by the earlier attempt, so the restart is not counted
                    // twice.
                    task.addProgress(-pos);
                    pos = 0;
                }
                while ((offset = bis.read(buffer)) > 0) {
                    synchronized (raf) {
                        // Writes at the resume offset, after the bytes already in the temp file.
                        raf.seek(pos);
                        raf.write(buffer, 0, offset);
                    }
                    pos += offset;

                    // Counted one chunk behind, so the last chunk counts only after the rename.
                    task.addProgress(pending);
                    // Example: chunks of 1024, 1024 and 500 bytes add 0, 1024 and 1024 inside the
                    // loop, and the final 500 is added after the rename.
                    pending = offset;

                    DownloadManager downloader = task.getOwner();
                    // Checked after every chunk. The thrown exception goes to the catch block,
                    // which counts the pending chunk and returns false, leaving the temp file for
                    // a later resume.
                    if (downloader.paused || task.isCancelled()) {
                        Log.logDebug(task.getClass(), "interrupt stop current download");
                        raf.close();
                        throw new InterruptedException();
                    }
                }
                raf.close();

                // rename temp
                f.renameTo(new File(filepath));
                task.addProgress(pending);

                conn.disconnect();
                Log.logDebug(task.getClass(), "end save file:" + strurl + ",p_filepath:" + filepath);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // The last chunk is on disk, and a retry resumes after it.
                task.addProgress(pending);
            } finally {
                closeQuietly(bis);
                closeQuietly(raf);
                if (null != conn) {
                    conn.disconnect();
                }
            }
            return false;
        }

        /**
         * notify is followed at once by cancel on the same id, so the notification does not stay
         * listed.
         */
        private void showNotification(String title) {
            Intent intent = new Intent();
            // The current time as the action makes each Intent distinct, so
            // PendingIntent.getActivity does not match an earlier one.
            intent.setAction("" + System.currentTimeMillis());
            PendingIntent pi = PendingIntent.getActivity(WFApp.getInstance(), 0, intent, 0);
            NotificationManager notificationManager
                    = (NotificationManager) WFApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(WFApp.getInstance());
            // Falls back to the launcher icon when no "ic_push" drawable resolves, which shows as
            // id 0.
            int pushDr = WFApp.getInstance().getDrawableId("ic_push");
            builder.setSmallIcon(pushDr == 0 ? R.drawable.ic_launcher : pushDr); // small icon
            builder.setLargeIcon(BitmapFactory.decodeResource(WFApp.getInstance().getResources(), R.drawable.ic_launcher)); // large icon
            builder.setTicker(title); // trigger when receiving notification
            builder.setContentTitle(title); // title
            builder.setContentText(""); // text
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            if (pi != null) {
                builder.setContentIntent(pi);
            }
            Notification notification = builder.build();
            notificationManager.notify(R.string.app_name, notification);
            notificationManager.cancel(R.string.app_name);
        }

        /**
         * Lets the static download method and the runnables reach the manager's paused flag,
         * pauseLock and executor.
         */
        DownloadManager getOwner() {
            return DownloadManager.this;
        }

        /**
         * Returns false, which leads to the failure path in onPostExecute, when there is no
         * listener or no DownloadInfo. Otherwise it returns true as soon as the files are queued;
         * completion is reported only through progress reaching 100. A null or empty file list
         * returns true with nothing published, so the task stays in tasks.
         */
        @Override
        protected Boolean doInBackground(Integer... howMany) {
            if (listener != null) {
                DownloadProgressListener progressListener = (DownloadProgressListener) listener;
                DownloadInfo downloadInfo = null;
                if (null != progressListener.owner.listener) {
                    downloadInfo = progressListener.owner.listener.getDownloadManager();
                }
                if (null == downloadInfo) {
                    return false;
                }
                totalBytes = downloadInfo.totalSize;
                fileUrls = downloadInfo.fileNames;

                Log.logDebug(DownloadTask.class, "m_totalSize:" + totalBytes);

                if (null != fileUrls && fileUrls.size() != 0) {
                    int len = fileUrls.size();
                    for (int i = 0; i < len; i++) {
                        String downloadFile = fileUrls.get(i);
                        Log.logDebug(DownloadTask.class, "downloadFile:" + downloadFile);
                        if (!TextUtils.isEmpty(downloadFile)) {
                            String p_filepath = FileStorage.getUrlCachePath(savePath, downloadFile);
                            File f = new File(p_filepath);
                            // Example: with a total of 3000, one finished 1000-byte file and one
                            // 500-byte temp file, 1500 is counted before any transfer, which gives
                            // 50%. If every file already exists, this alone can reach 100 and
                            // complete the task.
                            if (!f.exists()) {
                                File temp = new File(p_filepath + tempSuffix);
                                if (temp.exists()) {
                                    addProgress(temp.length());
                                }
                                // Only missing files are queued; each runnable transfers one file.
                                executor.execute(new DownloadRunnable(DownloadTask.this, p_filepath, downloadFile));
                            } else {
                                Log.logDebug(DownloadTask.class, "compare:" + f.length());
                                addProgress(f.length());
                            }
                        }
                    }

                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Only a false result is handled; success is handled in onProgressUpdate at 100.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                showNotification(title + WFApp.getInstance().getString(R.string.wf_source_download_failed));
                // Removing the failed task lets a later startDownload create a fresh one for the
                // key.
                tasks.remove(key);
                if (null != listener) {
                    ((DownloadProgressListener)listener).owner.showNotDownloaded();
                    listener = null;
                }
            }
        }

        private String key;
        private String title;
        private DownloadListener2 listener;
        private String savePath; // 将要保存的文件的路径

        /**
         * Runs on the main thread with each value from addProgress.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int v = values[0];

            if (isCancelled()) {
                return;
            }

            if (v <= 100) {
                DownloadProgressListener l = (DownloadProgressListener) this.listener;
                // The button is updated only while its tag is still this template object, compared
                // by reference, so a button rebound to another template is left alone.
                if (null != l && l.owner.button.getTag() == l.owner.templateObject) {
                    if (v == 100) {
                        l.owner.showUsed();
                    } else {
                        l.owner.button.setText(v + "%");
                        TemplateDownloadButton.updateProgress(l.owner, v);
                    }
                }
            }

            // Completion clears the stored status and tracking even when no listener is attached,
            // then posts the finish notification.
            if (v == 100) {
                clearStatus(key);
                tasks.remove(key);
                if (null != listener) {
                    DownloadProgressListener l = (DownloadProgressListener) this.listener;
                    if (null != l.owner.listener) {
                        l.owner.listener.onTemplateDownload(l.owner.templateObject);
                    }
                }

                showNotification(title + " " + WFApp.getInstance().getString(R.string.wf_source_download_finish));
            }
        }

        public int getProgressValue() {
            return progress;
        }

        public boolean isTaskRunning() {
            return running;
        }

        public void setListener(DownloadListener2 listener) {
            this.listener = listener;
        }

        public void setProgressValue(int progress) {
            this.progress = progress;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }

}
