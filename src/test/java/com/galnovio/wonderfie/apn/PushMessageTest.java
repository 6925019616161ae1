package com.galnovio.wonderfie.apn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import app.gateway.host.GatewayStub;
import app.push.host.PushBroker;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.gui.ApnListActivity;
import com.galnovio.wonderfie.apn.rabbitmq.RabbitmqService;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberSession;
import com.torrodor.hohemstudiox.R;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push messages: broker -> RabbitmqService -> gateway fetch -> apn_mstr, notifications, the message centre. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void pushedMessagesAreFetchedStoredNotifiedAndListed() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // the phone's storage
        GatewayStub gateway = GatewayStub.start(0).pointApp();
        PushBroker.start(0);
        PushBroker.pointApp();
        gateway.accounts.put("ann", new String[]{"secret", "Ann", "u7"});
        assertFalse(MemberApi.login("ann", "secret").hasError());
        MemberSession.getInstance().markLoggedIn();
        Context app = WFApp.getInstance();
        AtomicInteger bookMessages = new AtomicInteger();
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                bookMessages.incrementAndGet();
            }
        }, new IntentFilter("com.galnovio.wonderfie.action.book.msg"));

        // The app's start asked for the push service
        Intent started = shadowOf(WFApp.getInstance()).getNextStartedService();
        assertEquals(RabbitmqService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RabbitmqService.class, started).create();
        // The service's create stores its client id in the "apn" preferences; it names the broker
        // queue waited for below.
        String queue = app.getSharedPreferences("apn", 0).getString("rabbitmq_clientID", "");
        waitFor(() -> {
            try {
                // A thrown exception counts as not yet.
                return PushBroker.hasQueue(queue);
            } catch (Exception e) {
                return false;
            }
        });
        waitFor(() -> !gateway.push.registered.isEmpty());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message waits at the gateway; the publish below prompts the fetch that brings it.
        gateway.push.post("u7", new JSONObject().put("T", "Main").put("alert", "First news"));
        PushBroker.publish(queue, "{\"content\":{\"msg\":\"1\"}}");
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        // a fetch stores its tick after it notifies, and the next fetch asks from that tick
        SharedPreferences apn = app.getSharedPreferences("apn", 0);
        // The tick is stored per member, keyed by the member's number.
        String tickKey = "apn_tick_" + MemberSession.getInstance().getUserNbr();
        waitFor(() -> !apn.getString(tickKey, "").isEmpty());
        String firstTick = apn.getString(tickKey, "");
        gateway.push.post("u7", new JSONObject().put("T", "Main").put("alert", "Second news"));
        // A message for another user; the count of 2 after the next fetch shows it is not
        // notified.
        gateway.push.post("u8", new JSONObject().put("T", "Main").put("alert", "Not Ann's"));
        PushBroker.publish(queue, "{\"content\":{\"msg\":\"2\"}}");
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 2);
        // Waits for the tick to move past firstTick, so the second fetch has stored it before the
        // next step.
        waitFor(() -> !firstTick.equals(apn.getString(tickKey, "")));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Index 1 is the second notification, in posting order.
        assertEquals("Second news", shown.get(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Messages", shown.get(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString()); // the message centre's word
        // Its tap opens the message centre
        Intent tap = shadowOf(shown.get(1).contentIntent).getSavedIntent();
        assertEquals(ApnListActivity.class.getName(), tap.getComponent().getClassName());

        // A body that is not the JSON the service reads is dropped: only the next push fetches
        int fetches = msglistRequests(gateway);
        PushBroker.publish(queue, "not json");
        gateway.push.post("u7", new JSONObject().put("T", "wfAlbum").put("alert", "Bob liked your album").put("R", "12"));
        PushBroker.publish(queue, "{\"content\":{\"msg\":\"3\"}}");
        waitFor(() -> bookMessages.get() == 1); // the album message reached the book trigger
        // "not json" led to no request, message 3 to exactly one.
        assertEquals(fetches + 1, msglistRequests(gateway));

        ApnListActivity centre = Robolectric.buildActivity(ApnListActivity.class).setup().get();
        ListView list = centre.findViewById(R.id.lv_apn);
        // Three rows, newest first; the u8 message is not among them.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Bob liked your album", text(list, 0));
        assertEquals("Second news", text(list, 1));
        assertEquals("First news", text(list, 2));
    }

    private static String text(ListView list, int position) {
        // Builds the row view with no recycled view and reads its tv_content text.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_content)).getText().toString();
    }

    /**
     * Counts msglist requests under the list's monitor, in the same way asked does in the gateway
     * test.
     */
    private static int msglistRequests(GatewayStub gateway) {
        int n = 0;
        synchronized (gateway.requests) {
            for (java.util.Map<String, String> p : gateway.requests) {
                n += "msglist".equals(p.get("op")) ? 1 : 0;
            }
        }
        return n;
    }

    /** Runs the main looper until the condition holds (60 s of real time at most: CI is slower). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass moves the main looper 50 ms and sleeps 20 ms; the final assertTrue fails the
        // test if time ran out.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
