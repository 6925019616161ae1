/*
 * Handles push wake-ups for messages. onReceived starts a background thread that runs
 * CallBack_getMsg. That method asks the gateway for the message list after the stored tick, stores
 * each "Main" entry through MessageStore, and dispatches every entry to receiver classes chosen by
 * its "T" type. It then posts system notifications for new Main notices, broadcasts a refresh
 * action and saves the new tick. register separately fetches a salt for a registration id on a
 * worker thread and records success in the "apn" preferences, so later calls with the same id
 * return early. The single instance holds the notification channel and the type-to-class map.
 */
package com.galnovio.wonderfie.apn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.push.message.MessageStore;
import com.galnovio.wonderfie.push.message.NoticeItem;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.PushRegistry;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfieapn.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApnDelegate {

    private static ApnDelegate instance;
    /**
     * Created on API 26 and later the first time a notification is shown, then reused for every
     * later batch.
     */
    private NotificationChannel channel;
    /**
     * Maps a message "T" type to a comma-separated list of receiver class names, loaded by
     * reflection in CallBack_getMsg. A type absent from the map is not dispatched at all.
     */
    private Map<String, String> triggers = new HashMap<>();
    private Object lock = new Object();

    /**
     * Only class names are stored here; each class is resolved when a message of that type
     * arrives, so a name that cannot be loaded only makes that one dispatch throw, and the
     * per-entry catch absorbs it.
     */
    private ApnDelegate() {
        triggers.put("Main", "com.galnovio.wonderfiemsg.MsgTrigger");
        triggers.put("wfAlbum", "com.galnovio.wonderfie.book.BookTrigger");
        triggers.put("ns", "com.galnovio.wonderfie.ns.NsTrigger");
    }

    /**
     * The key is per user, so each signed-in member keeps their own tick; for example, user number
     * 42 gives "apn_tick_42".
     */
    private String tickKey() {
        return new StringBuilder("apn_tick_").append(MemberSession.getInstance().getUserNbr()).toString();
    }

    /**
     * Posts one system notification per notice, using the notice's seq as the notification id, so
     * a repeated seq replaces the earlier notification instead of stacking. Returns at once when
     * the "nofi_newsAlert" setting is off (it defaults to on), and abandons the rest of the batch
     * at the first null item.
     */
    private void showNotifications(ArrayList<NoticeItem> p_newsItemList) {
        if (!NetworkClient.getSettingsPrefs().getBoolean("nofi_newsAlert", true)) {
            return;
        }

        // Prefers an app-provided "ic_push" drawable; getDrawableId returning 0 means it was not
        // found, so the launcher icon is used.
        int ic = WFApp.getInstance().getDrawableId("ic_push");
        if (ic == 0) {
            ic = R.drawable.ic_launcher;
        }
        String title = WFApp.getInstance().getString(R.string.wf_apn_center);

        // Every notification opens the APN list screen. NEW_TASK is needed when starting from the
        // application context, and CLEAR_TOP brings an existing list to the front rather than
        // stacking another.
        Intent intent = new Intent();
        intent.setClass(WFApp.getInstance(), com.galnovio.wonderfie.apn.gui.ApnListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // d counts notifications posted so far in this batch, and only the one posted at d == 0
        // may get sound or vibration.
        int d = 0;
        for (NoticeItem item : p_newsItemList) {
            if (item == null)
                return;

            // Only the first notification of a batch may beep or vibrate
            boolean sound = false;
            boolean vibrate = false;
            if (d == 0) {
                vibrate = NetworkClient.isSystemBeepEnabled();
                sound = NetworkClient.isSystemBeepEnabled();
            }

            Bitmap bitmap = BitmapFactory.decodeResource(WFApp.getInstance().getResources(), R.drawable.ic_launcher);

            Notification n;
            CharSequence msg = Html.fromHtml(item.getAlert());

            int newsId = item.getSeq();
            // Falls back to the app-center title when the alert text is empty after HTML parsing.
            CharSequence text = TextUtils.isEmpty(msg) ? title : msg;
            NotificationManager notificationManager = (NotificationManager) WFApp.getInstance().getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // All notices share the same request code and intent, so FLAG_UPDATE_CURRENT yields
            // one shared PendingIntent rather than one per notice.
            PendingIntent contentIntent = PendingIntent.getActivity(WFApp.getInstance(), R.string.app_name, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AudioManager audioManager = (AudioManager) WFApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
            // Defaults depend on the ringer mode. Normal mode with sound gets DEFAULT_ALL. Normal
            // or vibrate mode with only vibrate gets DEFAULT_VIBRATE. Silent mode gets none. For
            // example, the second notice of a batch has both flags false, so it gets 0 in every
            // mode.
            int defaults = 0;
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    if (sound) {
                        defaults = Notification.DEFAULT_ALL;
                    } else {
                        if (vibrate) {
                            defaults = Notification.DEFAULT_VIBRATE;
                        } else {
                            defaults = 0;
                        }
                    }
            } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                if (vibrate) {
                    defaults = Notification.DEFAULT_VIBRATE;
                } else {
                    defaults = 0;
                }
            } else {
                defaults = 0;
            }

            // Android O and later require a channel id, so the channel is registered once and
            // reused; older versions use the compat builder without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (channel == null) {
                    channel = new NotificationChannel("channel_main", "Main", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                }

                Notification.Builder builder = new Notification.Builder(WFApp.getInstance(), "channel_main")
                        .setSmallIcon(ic)
                        .setLargeIcon(bitmap)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setTicker(title)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setDefaults(defaults)
                        .setContentIntent(contentIntent);
                n = builder.build();
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(WFApp.getInstance())
                        .setSmallIcon(ic)
                        .setLargeIcon(bitmap)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setTicker(title)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setDefaults(defaults)
                        .setContentIntent(contentIntent);
                n = builder.build();
            }

            notificationManager.notify(newsId, n);
            d++;
        }
    }

    /**
     * These shared "apn" preferences hold both the per-user tick and the registration flags
     * written by register.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("apn", Context.MODE_PRIVATE);
    }

    public static ApnDelegate getInstance() {
        if (instance == null) {
            instance = new ApnDelegate();
        }
        return instance;
    }


    /**
     * Runs on the worker thread started by onReceived, which passes null for both maps; neither
     * map is read. Any failure, such as a gateway error or bad JSON, leaves the stored tick
     * unchanged, so the next call requests the same range again.
     */
    public void CallBack_getMsg(Map<String, Object> param, Map<String, Object> returnMap) {
        try {
            SharedPreferences apnPrefs = getPrefs(WFApp.getInstance());
            GatewayRequest req = new GatewayRequest("msg", "msglist", true, true);
            // Sends the last saved tick, which is empty on the first run.
            req.addParam("tick", apnPrefs.getString(tickKey(), ""));

            if (NetworkClient.parseServerResponse(req).hasError()) {
                return;
            }

            String msgList = req.getResponseBody();
            Log.logDebug(getClass(), "msgList:"+ msgList);

            JSONObject jObject = new JSONObject(msgList);
            int retCode = JsonUtils.getInt(jObject, "RetCode", 0);
            // Only RetCode 1 is processed. Any other code, or a missing one (read as 0), skips
            // storing and leaves the tick as it is.
            if (retCode == 1) {
                JSONArray content = jObject.getJSONArray("Content");
                // hasMain gates both notifications and the refresh broadcast, so batches without
                // Main entries stay silent.
                boolean hasMain = false;
                int l = content.length();
                MessageStore newsTable = new MessageStore();
                ArrayList<NoticeItem> notices = new ArrayList<>();
                NoticeItem lastNotice = null;
                for (int i = 0; i < l; i++) {
                    JSONObject json = content.getJSONObject(i);
                    String t = JsonUtils.getString(json, "T", "");
                    if (t.equals("Main")) {
                        //latest notice
                        newsTable.saveAlert(content.getJSONObject(i));
                        NoticeItem curNotice = newsTable.getLatestMain();
                        if (lastNotice == null || (curNotice.getSeq() != lastNotice.getSeq())) {
                            notices.add(curNotice);
                            lastNotice = curNotice;
                        }
                        hasMain = true;
                    }

                    // Dispatch is isolated per entry: a missing or failing receiver is logged and
                    // the loop continues. Main entries are both stored above and dispatched here.
                    try {
                        String msgReceiverClasses = triggers.get(t);
                        if (TextUtils.isEmpty(msgReceiverClasses)) {
                            continue;
                        }
                        String[] classes = msgReceiverClasses.split(",");
                        for (String className : classes) {
                            className = classes[0];
                            Class<?> msgReceiverClass = Class.forName(className);
                            // A receiver class needs an accessible no-argument constructor and
                            // must implement MessageReceiver; otherwise newInstance or the cast
                            // throws into the catch below.
                            MessageReceiver mReceiver = (MessageReceiver) msgReceiverClass.newInstance();
                            mReceiver.receiveMessage(json);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Notification and broadcast happen once per batch, after every entry has been
                // stored.
                if (hasMain) {
                    showNotifications(notices);
                    WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.apn.notifymsg.refresh", null);
                }
                // The tick is saved even when the batch had no Main entries, moving past
                // everything just fetched. A missing tick stores "".
                String tick = JsonUtils.getString(jObject, "tick", "");
                apnPrefs.edit().putString(tickKey(), tick).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Push entry point. The extras are only logged; any non-null bundle triggers a fetch of the
     * full list from the server.
     */
    public void onReceived(Bundle extras) {
        Log.logWarning(ApnDelegate.class, "ApnDelegate message");

        String val = String.valueOf(extras);
        Log.logWarning(ApnDelegate.class, "extras:" + val);

        // Fetch the pending messages in the background
        if (extras != null) {
            // The lock covers only starting the thread, so each non-null push starts its own fetch
            // thread.
            synchronized (lock) {
                new Thread(new MessageTask(this)).start();
            }
        }
    }

    /**
     * Returns at once when this registration id is already flagged true in the "apn" preferences.
     * Otherwise a worker thread requests a salt and sets the flag only on success, so a failed
     * registration is retried on the next call.
     */
    public void register(final Context context, final String registrationId) {
        Log.logWarning(ApnDelegate.class, "ApnDelegate Register");
        Log.logWarning(ApnDelegate.class, "RegistrationId:" + registrationId);
        SharedPreferences prefs = context.getSharedPreferences("apn", Context.MODE_PRIVATE);
        boolean regStatus = prefs.getBoolean(registrationId, false);

        if (regStatus)
            return;
        new Thread(new Runnable() {

            @Override
            public void run() {
                String salt = "";
                int l = 0;
                // Up to five attempts to obtain a salt for this registration id
                while (TextUtils.isEmpty(salt)) {
                    salt = PushRegistry.getInstance().getSalt(registrationId);
                    l++;
                    if (l >= 5)
                        break;
                }

                // Only whether a salt was obtained is logged, masked as "***".
                Log.logDebug(getClass(), "onRegistered salt:" + (TextUtils.isEmpty(salt) ? "" : "***"));
                if (!TextUtils.isEmpty(salt)) {
                    getPrefs(context).edit().putBoolean(registrationId, true).apply();
                }

            }
        }).start();
    }
}
