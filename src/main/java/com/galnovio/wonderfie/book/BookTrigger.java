/*
 * Reacts to three kinds of app event: incoming push messages, member login and logout, and
 * successful payment. A push message becomes a notification, is stored as an alert, and is then
 * announced by broadcast. Login resets the local book share flag, member tags and sync markers on
 * a background thread before starting the book, like and tag syncs again. Logout stops book sync
 * and cancels uploads, and payment starts upload syncing. The class keeps no fields, so each
 * callback works only through shared singletons, preferences and the database.
 */
package com.galnovio.wonderfie.book;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.book.store.BookTagStore;
import com.galnovio.wonderfie.book.sync.BookLikeSync;
import com.galnovio.wonderfie.book.sync.BookSync;
import com.galnovio.wonderfie.book.sync.BookTagSync;
import com.galnovio.wonderfie.book.sync.BookUploadManager;
import com.galnovio.wonderfie.book.sync.BookUploader;
import com.galnovio.wonderfie.book.gui.BookMsgListActivity;
import com.galnovio.wonderfie.apn.MessageReceiver;
import com.galnovio.wonderfie.push.message.MessageStore;
import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.IMemberTrigger;
import com.galnovio.wonderfie.payment.IPaymentTrigger;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfiebook.R;

import org.json.JSONObject;

public class BookTrigger implements MessageReceiver, IMemberTrigger, IPaymentTrigger {

	@Override
	public void receiveMessage(JSONObject msg) {
		// The three steps run in order inside one try, so an exception while building the
		// notification also skips storing the alert and sending the broadcast; errors are printed,
		// never rethrown.
		try {
			showNewsNotification(msg);// 通知推送消息
			new MessageStore().saveOrUpdateAlert(msg);
			WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.book.msg", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 显示新闻推送消息通知 */
	private void showNewsNotification(JSONObject data) {
		// These alerts can be switched off in settings; a missing key counts as enabled.
		boolean enabled = NetworkClient.getSettingsPrefs().getBoolean("nofi_newsAlert", true);
		if (!enabled)
			return;
		String alert = JsonUtils.getString(data, "alert", "");
		NotificationManager manager = (NotificationManager) WFApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		String tickerText = WFApp.getInstance().getString(R.string.wf_book_msg_new);
		Intent intent = new Intent(WFApp.getInstance(), BookMsgListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pintent = PendingIntent.getActivity(WFApp.getInstance(), 0, intent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(WFApp.getInstance());
		// A drawable named ic_push is used when getDrawableId finds one; a result of 0 falls back
		// to the launcher icon.
		int resId = WFApp.getInstance().getDrawableId("ic_push");
		if (resId == 0)
			resId = R.drawable.ic_launcher;
		builder.setSmallIcon(resId);
		Bitmap icon = BitmapFactory.decodeResource(WFApp.getInstance().getResources(), R.drawable.ic_launcher);
		builder.setLargeIcon(icon);
		builder.setTicker(tickerText);
		builder.setContentTitle(tickerText);
		builder.setContentText(alert);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		builder.setContentIntent(pintent);
		if (NetworkClient.isSystemBeepEnabled())
			builder.setDefaults(Notification.DEFAULT_SOUND);
		Notification notification = builder.build();
		// The notification id is fixed, so each new message replaces the previous notification
		// instead of adding another.
		manager.notify(R.drawable.ic_launcher, notification);

	}

	@Override
	public void loginSuccess() {
		// The work runs on a new thread because it writes to the database and starts syncs;
		// callers get no signal when it finishes.
		new Thread() {
			public void run() {
				BaseDao dao = new BookDatabase();
				int share_allowed = MemberSession.getInstance().isPublic() ? 1 : 0;
				ContentValues values = new ContentValues();
				values.put("book_share_public_allowed", share_allowed);
				// Only rows whose book_mem_seq and book_nbr are both empty get the share flag: 1
				// when the member is public, 0 otherwise.
				dao.updateRow("book_mstr", values, "book_mem_seq='' and book_nbr=''", null);

				new BookTagStore().clearMemberTags();

				SharedPreferences sp = WFApp.getInstance().getDataPreferences();
				SharedPreferences.Editor edit = sp.edit();
				// The tag-sync marker and the book and like sync flags are cleared before any sync
				// below starts, so each start sees the reset state.
				edit.putInt("booktag_syncFinished", 0);
				edit.commit();
				BookSync.resetSyncFlag();
				BookLikeSync.resetSyncFinished();
				BookSync.getInstance().syncAll();
				BookLikeSync.getInstance().sync();
				NetworkClient.startBookSync();
				BookTagSync.getInstance().startAlbumTimer();
			}
		}.start();
	}

	@Override
	public void logoutSuccess() {
		NetworkClient.stopBookSync();
		BookUploadManager.getInstance().cancelAll();
	}

	@Override
	public void paymentSuccess() {
		BookUploader.getInstance().startUploadSync();
	}
}
