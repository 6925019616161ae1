/*
 * Uploads local books to the member's album service using two workers that both run
 * CallBack_book_upload. A user request made through uploadBook goes onto a looping notify worker,
 * which also carries a progress callback. While that worker exists the background worker is
 * destroyed; when it finishes, startUploadSync rebuilds the background worker and queues every
 * unsynced book. Each book is sent by an UploadTask that runs synchronously on the worker. The
 * task registers the page and attachment lists with addAlbum or updateAlbum, uploads each file the
 * server asks for, then reads the album status.
 */
package com.galnovio.wonderfie.book.sync;

import android.os.Message;
import android.text.TextUtils;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.album.AlbumUploader;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.AttachCache;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.image.WorkerThread;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.source.mag.LayerExtraImage;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookUploader {

    private static BookUploader instance;
    /**
     * The task currently running inside CallBack_book_upload, or null between books. That callback
     * sets and clears it; uploadBook and the cancel methods act on it.
     */
    private UploadTask currentUpload;
    /**
     * Background worker for unsynced books. enqueueBook drops books while this is null.
     */
    private WorkerThread uploadTimer;
    /**
     * Worker for user-requested uploads. It is non-null from uploadBook until its finish listener
     * or cancelAllUploads runs.
     */
    private WorkerThread notifyTimer;
    /**
     * Serializes startUploadSync, so two calls cannot interleave while tearing down and rebuilding
     * workers.
     */
    private Object lock = new Object();

    private BookUploader() {
    }

    public static BookUploader getInstance() {
        if (null == instance)
            instance = new BookUploader();
        return instance;
    }

    @SuppressWarnings("static-access")
    public void CallBack_book_upload(Map<String, Object> params, Map<String, Object> settings) {
        Log.logError(BookUploader.class, "start upload book");
        if (null != currentUpload) {
            currentUpload.cancel();
            currentUpload = null;
        }

        if (null == settings)
            return;
        MyBook book = (MyBook) settings.get("book");
        if (null == book)
            return;

        BookDatabase bookStore = new BookDatabase();
        // A book that is no longer in the database, or is already synced, is skipped without any
        // report.
        if (bookStore.hasBook(book.getBookId()) && !bookStore.isBookSynced(book.getBookId())) {
            MessagePairCallback callback = (MessagePairCallback) settings
                    .get("callback");
            currentUpload = new UploadTask(book, callback);
            // start blocks until the book is done, has failed or was cancelled. That is why
            // currentUpload is cleared only after start returns.
            currentUpload.start();
            // no network: cancel the upload timer and queue the book again
            if (!ScreenUtils.isNetworkAvailable()) {
                if (uploadTimer != null) {
                    uploadTimer.cancel();
                    enqueueBook(book);
                }
            }
            currentUpload = null;
        }
    }

    /**
     * Queues the book only on the background worker, in the map shape that CallBack_book_upload
     * reads. With no background worker the call does nothing.
     */
    public void enqueueBook(MyBook book) {
        if (null == uploadTimer)
            return;
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("book", book);
        uploadTimer.enqueue(hashMap);
    }

    /**
     * Pauses the background worker. The running task is cancelled and queued again only when no
     * notify worker exists, so a user-requested upload keeps running.
     */
    public void cancelCurrentUpload() {
        if (null != uploadTimer)
            uploadTimer.pause();

        if (null == notifyTimer && null != currentUpload) {
            MyBook book = currentUpload.getBook();
            currentUpload.cancel();
            currentUpload = null;

            enqueueBook(book);
        }
    }

    public void resumeUpload() {
        if (null != uploadTimer)
            uploadTimer.resume();
    }

    /**
     * If this book is already the current task, only its callback is replaced, and the running
     * upload reports to the new listener from then on.
     */
    public void uploadBook(MyBook book, MessagePairCallback callback) {
        if (null != currentUpload
                && currentUpload.getBook().getBookId() == book.getBookId()) {
            currentUpload.setCallback(callback);
        } else {
            if (null == notifyTimer) {
                // Created lazily with a finish listener that destroys it, nulls the field and
                // restarts background sync. A later request then creates a fresh notify worker.
                notifyTimer = WorkerThread
                        .getWorker("book_notificationupload");
                notifyTimer.setCallback(this, "CallBack_book_upload");
                notifyTimer.setWaitMinutes(60 * 60);
                notifyTimer.setNeedNetwork(true);
                notifyTimer.setNeedSdcard(true);
                notifyTimer.setLooping(true);
                notifyTimer.setFinishListener(new MessagePairCallback() {

                    @Override
                    public void handle(Message codeMsg, Message dataMsg) {
                        notifyTimer.destroy(true);
                        notifyTimer = null;
                        startUploadSync();
                    }
                });
            }
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("book", book);
            hashMap.put("callback", callback);
            notifyTimer.enqueue(hashMap);
            // started once the book is queued: a pass over an empty queue would finish it first
            notifyTimer.startWorker();

            // The background worker is destroyed while a user upload is pending. The finish
            // listener above rebuilds it through startUploadSync.
            if (null != uploadTimer) {
                uploadTimer.destroy(true);
                uploadTimer = null;
            }
        }
    }

    @SuppressWarnings("static-access")
    public void startUploadSync() {
        synchronized (lock) {
            // Clearing first means repeated calls replace the workers rather than adding more. It
            // also destroys the notify worker and cancels the current task.
            cancelAllUploads();
            // When sync is off or no member is logged in, the method returns with nothing left
            // running.
            if (!NetworkClient.isSyncEnabled()
                    || !MemberSession.getInstance().isLogin()) {
                return;
            }

            WorkerThread worker = WorkerThread.getWorker("book_upload");
            // uploadTimer is assigned before any book is queued, because enqueueBook ignores books
            // while it is null.
            uploadTimer = worker;
            worker.setCallback(this, "CallBack_book_upload");
            worker.setWaitMinutes(60 * 60);
            worker.setNeedNetwork(true);
            worker.setNeedSdcard(true);
            // When Wi-Fi-only sync is on, the worker also requires Wi-Fi.
            if (NetworkClient.isWifiSyncEnabled()) {
                worker.setNeedWifi(true);
            }

            List<MyBook> bookList = new BookDatabase().listUnsyncedBooks();
            // A null list counts as no books, and the worker still starts.
            int bookSize = null == bookList ? 0 : bookList.size();
            Log.logDebug(getClass(), "bookList size:" + bookSize);
            for (int i = 0; i < bookSize; i++) {
                MyBook book = bookList.get(i);

                enqueueBook(book);
            }
            // started once the books are queued: a book queued during its first pass gets no signal
            worker.startWorker();
        }

    }

    /**
     * Called by a task on result codes 998 or 997, so background uploading stays stopped until
     * startUploadSync runs again.
     */
    public void stopUploadTimer() {
        if (null != uploadTimer) {
            uploadTimer.destroy(true);
            uploadTimer = null;
        }
    }

    /**
     * After this runs, uploadTimer, notifyTimer and currentUpload are all null.
     */
    public void cancelAllUploads() {
        if (null != uploadTimer) {
            uploadTimer.destroy(true);
            uploadTimer = null;
        }
        if (null != notifyTimer) {
            notifyTimer.destroy(true);
            notifyTimer = null;
        }
        if (null != currentUpload) {
            currentUpload.cancel();
            currentUpload = null;
        }
    }

    /**
     * Cancels only when the given book is the current one; copies of it still queued on a worker
     * stay there.
     */
    public void cancelUpload(MyBook book) {
        if (null != currentUpload) {
            if (currentUpload.getBook().getBookId() == book.getBookId()) {
                currentUpload.cancel();
                currentUpload = null;
            }
        }
    }

    /**
     * One upload of one book, created and run on a worker thread by CallBack_book_upload. Other
     * threads stop it through the cancelled flag and the uploader's cancelRequest.
     */
    class UploadTask {

        public UploadTask(MyBook book, MessagePairCallback callback) {
            this.book = book;
            this.callback = callback;
        }

        private MessagePairCallback callback;
        private MyBook book;
        private boolean cancelled = false;
        /**
         * Parent directory of each page, with a trailing slash, in page order. handleResult joins
         * entry i with the i-th name in the server's files array.
         */
        List<String> pageList_directory = new ArrayList<>();
        AlbumUploader api = new AlbumUploader();
        /**
         * Upload progress in percent, from 0 to 100. It is sent truncated to an int in
         * Message.arg1.
         */
        private float prog_upload = 0;

        /**
         * After cancel, nothing is reported. Codes 998 and 997 stop the background worker whether
         * or not a callback is set. Without a callback, those two codes show the space-full or
         * space-expire toast, and every other result is dropped.
         */
        private void notifyCallback(LoadResult lr) {
            if (cancelled)
                return;

            if (null != lr
                    && (lr.getCode() == 998 || lr
                    .getCode() == 997)) {
                stopUploadTimer();
            }

            if (null != callback) {
                Message msg = new Message();
                msg.arg1 = (int) prog_upload;
                // The callback's first Message argument is null; progress travels in arg1 and the
                // LoadResult in obj.
                msg.obj = lr;
                callback.handle(null, msg);
            } else {
                if (null != lr) {
                    if (lr.getCode() == 998) {
                        String message = WFApp.getInstance().getString(
                                R.string.wf_book_space_full);
                        WFApp.getInstance().showToast(message);
                    } else if (lr.getCode() == 997) {
                        String message = WFApp.getInstance().getString(
                                R.string.wf_book_space_expire);
                        WFApp.getInstance().showToast(message);
                    }
                }
            }
        }

        /**
         * Handles the addAlbum or updateAlbum reply. A null or failed result is reported, and the
         * task ends there.
         */
        private void handleResult(LoadResult lr) {
            try {
                if (null == lr || lr.hasError()) {
                    notifyCallback(lr);
                    return;
                }

                JSONObject jsonResp = (JSONObject) lr.getData();
                Log.logWarning(getClass(), jsonResp.toString());
                String book_nbr = JsonUtils
                        .getString(jsonResp, "nbr", "");
                BookDatabase store = new BookDatabase();
                // The nbr from the reply, or "" when it is absent, is saved before anything else,
                // so any later start for this book goes through updateAlbum.
                store.updateBookNbr(book, book_nbr);
                api.uploadCoverAsync(book);
                // With stat 1, no files are uploaded: progress jumps to 100 and the reply goes to
                // handleUploadResult. Any stat other than 0 or 1 ends the task with no report.
                int stat = JsonUtils.getInt(jsonResp, "stat", 0);
                if (stat == 1) {
                    prog_upload = 100;
                    notifyCallback(lr);

                    api.handleUploadResult(book,
                            (JSONObject) lr.getData());
                    return;
                } else if (stat != 0)
                    return;

                JSONArray images = null;
                if (jsonResp.has("files"))
                    images = jsonResp.getJSONArray("files");
                JSONArray attachments = null;
                if (jsonResp.has("attach"))
                    attachments = jsonResp.getJSONArray("attach");

                // Images come first and attachments follow, on one shared index. With 3 images and
                // 2 attachments, size is 5, avg is 20, and i = 3 reads attachments[0].
                int imageSize = images == null ? 0 : images.length();
                int size = imageSize;
                size += (attachments == null) ? 0 : attachments.length();
                // An empty file list ends the task with no report, leaving progress at 0.
                if (size <= 0)
                    return;

                float avg = (float) 100 / size;
                for (int i = 0; i < size; i++) {
                    if (cancelled)
                        return;
                    LoadResult lrFile = null;
                    int nRetry = 0;
                    // Each file gets up to three attempts, because ++nRetry stops the loop at 3.
                    // An attachment whose cached file is missing leaves lrFile null, which counts
                    // as a failure.
                    do {
                        if (cancelled)
                            return;
                        if (i < imageSize) {
                            if (null != images)
                                lrFile = api.upload(pageList_directory.get(i)
                                        + images.getString(i), book_nbr);
                        } else {
                            if (null != attachments) {
                                String local = AttachCache.getInstance().getCachedFile(attachments.getString(i - imageSize));
                                Log.logWarning(getClass(), local);
                                File attFile = new File(local);
                                if (attFile.isFile()) {
                                    lrFile = api.uploadAttachment(local, book_nbr);
                                }
                            }
                        }
                    } while ((lrFile == null || lrFile.hasError())
                            && ++nRetry != 3);

                    // A file that fails all its attempts is reported, and the remaining files are
                    // not sent.
                    if (null == lrFile || lrFile.hasError()) {
                        notifyCallback(lrFile);
                        return;
                    }

                    // The last file sets exactly 100 instead of adding avg, because a float sum
                    // such as three additions of 100/3 can miss 100 by a rounding error, and the
                    // check below tests for == 100.
                    if (i == size - 1) {
                        prog_upload = 100;
                    } else
                        prog_upload += avg;

                    // Once every file is up, the album status is polled up to three times. The
                    // first non-empty reply is applied and reported, and the break leaves nRetry
                    // below 3, so the network-error branch is skipped.
                    if (prog_upload == 100) {
                        nRetry = 0;
                        do {
                            String strResp = api.getAlbumStat(book_nbr);

                            if (!TextUtils.isEmpty(strResp)) {
                                api.handleUploadResult(book,
                                        new JSONObject(strResp));
                                notifyCallback(lrFile);
                                break;
                            }
                        } while (++nRetry != 3);
                        if (nRetry == 3) {
                            String tip = WFApp.getInstance().getString(
                                    R.string.wf_basic_network_error);
                            notifyCallback(NetworkClient.errorResult(tip));
                        }
                    } else
                        notifyCallback(lrFile);
                }
            } catch (Exception e) {
                // Any exception here, including a failed JSON read of the reply, is reported to
                // the caller as a network error.
                e.printStackTrace();
                String tip = WFApp.getInstance().getString(
                        R.string.wf_basic_network_error);
                notifyCallback(NetworkClient.errorResult(tip));
            }
        }

        public MyBook getBook() {
            return book;
        }

        public void setCallback(MessagePairCallback callback) {
            this.callback = callback;
        }

        /**
         * Sets the flag that is checked between attempts and between files, and asks the uploader
         * to abort its current request.
         */
        public void cancel() {
            cancelled = true;
            api.cancelRequest();
        }

        /**
         * Builds the request lists and sends them. It runs on the calling thread, so the caller
         * blocks for the whole upload.
         */
        public void start() {
            LoadResult lr = null;
            JSONArray jImgReq;
            JSONArray jAttachReq;
            String coverJson;
            try {
                // Builds one entry per page, holding its file name and its size in bytes;
                // File.length gives 0 for a missing file. Any exception here, such as a page path
                // with no parent directory, ends the task with no report.
                JSONArray pageList = book.getPageList();
                jImgReq = new JSONArray();
                for (int i = 0, len = pageList.length(); i < len; i++) {
                    String local = pageList.getString(i);
                    File imgFile = new File(local);
                    pageList_directory.add(imgFile.getParentFile().getPath()
                            + "/");
                    JSONObject jImg = new JSONObject();
                    jImg.put("fname", imgFile.getName());
                    jImg.put("fsize", imgFile.length());
                    jImgReq.put(jImg);
                }
                Log.logDebug(getClass(), "img_req:" + jImgReq);

                jAttachReq = new JSONArray();
                coverJson = book.getLayers();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            try {
                // The cover layers form an object keyed by image uri, and each key holds a layer
                // array. Every image layer adds its attach name and the size of its cached file.
                // Entries added before a parse error stay in the list.
                JSONObject coverAttachments = new JSONObject(coverJson);
                for (Iterator<String> it = coverAttachments.keys(); it.hasNext(); ) {
                    String imgUri = it.next();
                    List<MagDetailLayer> layerList = MagDetailLayer
                            .listFromJson(coverAttachments.getJSONArray(imgUri));
                    for (MagDetailLayer mdl : layerList) {
                        if ("image".equals(mdl.getType())) {
                            LayerExtraImage extra = LayerExtraImage
                                    .fromJson(mdl.getExtra());
                            String local = AttachCache.getInstance().getCachedFile(extra.getAttach());
                            File attFile = new File(local);
                            JSONObject jAttach = new JSONObject();
                            jAttach.put("fname", extra.getAttach());
                            jAttach.put("fsize", attFile.length());
                            jAttachReq.put(jAttach);
                        }
                    }
                }
            } catch (Exception e) {
                // a cover that cannot be parsed does not stop the upload
            }

            try {
                Log.logDebug(getClass(), "attach_req:" + jAttachReq);

                // A cancel that arrived while the lists were being built ends the task before any
                // request is sent.
                if (cancelled)
                    return;

                BookDatabase store = new BookDatabase();

                // Up to three attempts are made. The last LoadResult, failed or not, goes to
                // handleResult, which reports a failure.
                int nRetry = 0;
                do {
                    if (cancelled)
                        return;
                    // The book is reloaded on each attempt. An empty nbr selects addAlbum;
                    // otherwise updateAlbum gets the nbr.
                    book = store.getBookBySeq(book.getBookId());
                    if (TextUtils.isEmpty(book.getNbr()))
                        lr = api.addAlbum(book.getTitle(),
                                book.getShareCode(), book.getConfigJson(),
                                coverJson, book.isPublicAllowed(), jImgReq, jAttachReq);
                    else {
                        lr = api
                                .updateAlbum(book.getTitle(),
                                        book.getShareCode(),
                                        coverJson, jImgReq,
                                        jAttachReq,
                                        book.getNbr(), book.isPublicAllowed());
                    }
                } while ((lr == null || lr.hasError()) && ++nRetry != 3);

                handleResult(lr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
