/*
 * Tracks in-progress book uploads keyed by book id and hands each one to BookUploader. Results are
 * routed either to a registered screen callback or to status-bar notifications and purchase
 * dialogs. upload creates an UploadTask, or rebinds the callback of an existing one; the task
 * registers itself in uploadTasks and receives BookUploader's result in handleResult. Results that
 * need UI work are posted to the top activity's UI thread through UploadSuccessRunnable or
 * UploadFailureRunnable. The book id also serves as the notification id, so notify and cancel
 * always address the same entry, and all access to uploadTasks synchronizes on the SparseArray
 * itself.
 */
package com.galnovio.wonderfie.book.sync;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.gui.BookActivity;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.manager.ActivityStack;
import com.galnovio.wonderfie.payment.gui.WFPaymentActivity;
import com.galnovio.wonderfiebook.R;

public class BookUploadManager {

    /**
     * Created lazily on the first getInstance call.
     */
    private static BookUploadManager instance;

    /**
     * Keyed by book id (albumSeq); an entry stays from UploadTask.start until a completed success
     * or a handled failure removes it.
     */
    private SparseArray<UploadTask> uploadTasks = new SparseArray<UploadTask>();
    private NotificationManager notificationManager;

    private BookUploadManager() {
        notificationManager = (NotificationManager) WFApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static BookUploadManager getInstance() {
        if (BookUploadManager.instance == null) BookUploadManager.instance = new BookUploadManager();
        return BookUploadManager.instance;
    }

    /**
     * With the callback cleared, a later result takes the notification path in handleResult.
     */
    public void detachCallback(MyBook book) {
        if (book == null) return;
        synchronized (uploadTasks) {
            UploadTask task = uploadTasks.get(book.getBookId());
            if (task != null) {
                task.setCallback(null);
            }
        }
    }

    /**
     * Cancels only the notifications of tracked tasks; the tasks stay registered and their uploads
     * continue.
     */
    public void cancelAll() {
        if (notificationManager != null) {
            synchronized (uploadTasks) {
                int count = uploadTasks.size();
                for (int i = 0; i < count; i++) {
                    notificationManager.cancel(uploadTasks.keyAt(i));
                }
            }
        }
    }

    public void cancelNotification(MyBook book) {
        if (notificationManager != null) notificationManager.cancel(book.getBookId());
    }

    public void removeTask(int albumSeq) {
        synchronized (uploadTasks) {
            uploadTasks.remove(albumSeq);
        }
    }

    /**
     * Without a network, only a toast is shown: no task is created and the callback is never
     * called.
     */
    public void upload(MyBook book, MessagePairCallback callback) {
        if (!ScreenUtils.isNetworkAvailable()) {
            Toast.makeText(WFApp.getInstance(), com.galnovio.wonderfiebasic.R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
            return;
        }
        synchronized (uploadTasks) {
            UploadTask task = uploadTasks.get(book.getBookId());
            Log.logDebug(getClass(), "upload:" + task);
            // One task per book id: a repeat call only swaps the callback and does not start a
            // second upload.
            if (task == null) {
                task = new UploadTask(book);
                task.setCallback(callback);
                task.start();
            } else {
                task.setCallback(callback);
            }
        }
    }

    class UploadTask {

        private MyBook book;
        /**
         * The cached book id, used both as the map key and as the notification id.
         */
        private int albumSeq;
        private MessagePairCallback callback;

        public UploadTask(MyBook book) {
            this.book = book;
            albumSeq = book.getBookId();
        }

        public void start() {
            // The task is registered before uploadBook is called, so an upload call for the same
            // book made meanwhile finds this task instead of starting another.
            synchronized (uploadTasks) {
                uploadTasks.put(albumSeq, this);
            }
            BookUploader.getInstance().uploadBook(book, new MessagePairCallback() {
                @Override
                public void handle(Message msg1, Message message) {
                    handleResult(message);
                }
            });
        }

        private void handleResult(Message message) {
            // An arg1 of 100 marks a finished upload; other values on a successful result are only
            // forwarded to the callback and leave the task registered.
            int result = message.arg1;
            LoadResult loadResult = (LoadResult) message.obj;
            Activity topActivity = ActivityStack.getInstance().getCurrentActivity();
            // A null LoadResult is treated as a failure.
            if (loadResult != null && !loadResult.hasError()) {
                // 成功
                if (callback != null) {
                    if (result == 100) {
                        // 上传已完成
                        getManager().removeTask(albumSeq);
                    }
                    callback.handle(null, message);
                } else if (result == 100 && topActivity != null) {
                    topActivity.runOnUiThread(new UploadSuccessRunnable(this));
                }
            } else {
                // 失败
                if (topActivity != null) {
                    // This is posted only when an activity is current; otherwise handleFailure
                    // does not run and the task stays in uploadTasks.
                    topActivity.runOnUiThread(new UploadFailureRunnable(this, result, loadResult, message));
                }
            }
        }

        /**
         * Runs on the UI thread: it unregisters the task, cancels its notification, and posts a
         * new one under the same id that opens BookActivity with toShare set.
         */
        static void notifySuccess(UploadTask task) {
            task.getManager().removeTask(task.albumSeq);
            task.getManager().notificationManager.cancel(task.albumSeq);
            Intent intent = new Intent(WFApp.getInstance(), BookActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle data = new Bundle();
            data.putInt("album_seq", task.albumSeq);
            Log.logDebug(UploadTask.class, "id:" + task.albumSeq);
            data.putBoolean("toShare", true);
            intent.putExtras(data);
            String message = String.format(WFApp.getInstance().getString(R.string.wf_book_upload_success_withparam), task.book.getTitle());
            task.showNotification(message, intent);
        }

        static void handleFailure(UploadTask task, int result, LoadResult loadResult, Message message) {
            String title = String.format(WFApp.getInstance().getString(R.string.wf_book_upload_failed_withparam), task.book.getTitle());

            // 空间已满或过期时，提示用户购买
            if (loadResult != null && loadResult.hasError()) {
                // Codes 998 and 997 show a purchase dialog and return early, so the task is
                // neither removed nor its notification cancelled.
                if (loadResult.getCode() == 998) {
                    String content = WFApp.getInstance().getString(R.string.wf_book_space_full);
                    task.showPurchaseDialog(R.string.wf_book_space_full_purchase);
                    return;
                } else if (loadResult.getCode() == 997) {
                    String content = WFApp.getInstance().getString(R.string.wf_book_space_expire);
                    task.showPurchaseDialog(R.string.wf_book_space_expire_purchase);
                    return;
                }
            }

            // For every other failure, the task is removed, then the result is either forwarded to
            // the callback or shown as a notification that opens BookActivity with toReupload.
            task.getManager().removeTask(task.albumSeq);
            task.getManager().notificationManager.cancel(task.albumSeq);
            if (task.callback != null) {
                task.callback.handle(null, message);
            } else {
                Intent intent = new Intent(WFApp.getInstance(), BookActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle data = new Bundle();
                data.putInt("album_seq", task.albumSeq);
                data.putBoolean("toReupload", true);
                intent.putExtras(data);
                task.showNotification(title, intent);
            }
        }

        private void showNotification(String message, Intent albumIntent) {
            // A unique action per call stops PendingIntent matching an earlier intent with request
            // code 0 and reusing its extras.
            albumIntent.setAction("" + System.currentTimeMillis());
            String title = WFApp.getInstance().getString(R.string.app_name);
            PendingIntent contentIntent = PendingIntent.getActivity(WFApp.getInstance(), 0, albumIntent, 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(WFApp.getInstance());
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(WFApp.getInstance().getResources(), R.drawable.ic_launcher));
            builder.setTicker(title);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            // Sound is added only when NetworkClient reports the system beep as enabled.
            if (NetworkClient.isSystemBeepEnabled()) {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
            Notification notification = builder.build();
            // Using albumSeq as the id replaces any earlier notification for the same book.
            getManager().notificationManager.notify(albumSeq, notification);
        }

        private void showPurchaseDialog(int stringId) {
            // With no current activity, no dialog is shown; confirming the dialog opens
            // WFPaymentActivity.
            final BaseActivity activity = ActivityStack.getInstance().getCurrentActivity();
            if (activity == null) return;

            CommonDialog dialog = new CommonDialog(activity);
            dialog.setMessage(stringId);
            dialog.setPositiveButton(android.R.string.yes, new CommonDialog.ButtonClickListener() {
                @Override
                public void onClick(View view) {
                    activity.startActivityByClass(null, WFPaymentActivity.class);
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.show();
        }

        public void setCallback(MessagePairCallback callback) {
            this.callback = callback;
        }

        private BookUploadManager getManager() {
            return BookUploadManager.this;
        }

    }
}
