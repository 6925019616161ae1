/*
 * Checks the storage purchase flow from the member profile to the payment screen, with the gateway
 * server started by GatewayStub and the test's billing answer set through GoogleWalletHelper.
 * Setup registers and signs in a member, and the one test then makes three purchase attempts on
 * the first plan. The first has no billing answer, the second has "canceled" and the third has
 * "purchased". After each attempt the test checks the server's request log through sent(), the
 * member's storage through MemberOps, and a broadcast caught by a receiver. Teardown clears the
 * billing answer and the saved login so later tests start signed out.
 */
package com.galnovio.wonderfie.payment.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.gateway.host.GatewayStub;
import app.gateway.host.MemberOps;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.AssetReader;
import com.galnovio.wonderfie.image.DbDictManager;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.gui.MemberProfileActivity;
import com.galnovio.wonderfie.payment.channel.google.GoogleWalletHelper;
import com.torrodor.hohemstudiox.R;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The profile's storage entry opens the purchase screen with the stand-in's plans; without
 * billing nothing is bought, a cancelled purchase is refused as unpaid, and only the test's own
 * billing answer "purchased" gets the order paid and the space added.
 */
@RunWith(RobolectricTestRunner.class)
public class StoragePurchaseTest {

    private GatewayStub server;

    @Before
    public void signedInAtTheStandIn() throws Exception {
        server = GatewayStub.start(0).pointApp();
        // Empties the server's request log so that sent() counts only the requests this test
        // makes.
        server.requests.clear();
        DbDictManager.getInstance().syncTables(AssetReader.readAsset("db.json"));
        // Registration must succeed before the session is marked signed in, otherwise the profile
        // would have no member behind it.
        assertFalse(MemberApi.registerWithPassword("gus@example.com", "Gus", "pw").hasError());
        MemberSession.getInstance().markLoggedIn();
    }

    @After
    public void forget() {
        // Without this, a billing answer could carry into the next test, whose first purchase
        // click depends on there being no answer at all.
        GoogleWalletHelper.setAnswerForTest(null);
        MemberSession.getInstance().markLoggedOut();
        // Overwrites the stored login with empty fields so the next setup starts from no saved
        // member.
        MemberSession.getInstance().saveLoginData("", "{\"logininfo\":\"\",\"meminfo\":\"\"}");
    }

    /** Runs the main looper until the condition holds (60 s of real time at most: CI is slower). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline uses nanoTime, so wall-clock changes cannot shorten or stretch the wait.
        long end = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(60);
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(25);
            // Idling after each sleep runs whatever background threads posted to the main looper,
            // which is how results reach the screen.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the deadline passed with the condition still false.
        assertTrue(done.getAsBoolean());
    }

    private int sent(String op) {
        int n = 0;
        // Holds the request list's monitor for the whole count.
        synchronized (server.requests) {
            for (Map<String, String> p : server.requests) {
                // A request without an "op" parameter counts 0, because equals(null) is false.
                n += op.equals(p.get("op")) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void aPlanIsPaidOnlyWhenTheTestsBillingAnswerSaysSo() throws Exception {
        MemberOps members = MemberOps.of(server);
        // One-element array, so the receiver can set the intent it receives.
        Intent[] purchased = {null};
        // Registered before any click, so the purchase broadcast cannot be missed.
        WFApp.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                purchased[0] = intent;
            }
        }, new IntentFilter("com.galnovio.wonderfie.action.space.purchased"));

        MemberProfileActivity profile = Robolectric.buildActivity(MemberProfileActivity.class).setup().get();
        profile.findViewById(R.id.ll_space).performClick();
        Intent open = shadowOf(profile).getNextStartedActivity();
        assertEquals(WFPaymentActivity.class.getName(), open.getComponent().getClassName());
        WFPaymentActivity buy = Robolectric.buildActivity(WFPaymentActivity.class, open).setup().get();
        // Plans load asynchronously, and planAdapter stays null until they arrive.
        waitFor(() -> buy.planAdapter != null);
        ListView list = buy.findViewById(R.id.lv_item);
        assertEquals(2, list.getAdapter().getCount());
        TextView first = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_space);
        assertEquals("50 GB", first.getText().toString());
        // Selects the 50 GB plan that the later purchases use.
        list.performItemClick(null, 0, 0);

        shadowOf(buy).clickMenuItem(R.id.action_purchase); // no billing here: nothing is ordered
        shadowOf(Looper.getMainLooper()).idle();
        // No billing answer is set, so no StoragePayment request was made.
        assertEquals(0, sent("StoragePayment"));

        GoogleWalletHelper.setAnswerForTest("canceled");
        shadowOf(buy).clickMenuItem(R.id.action_purchase); // the order, then a cancelled purchase reported
        // Two StoragePayment requests are expected: the order, then the report of the
        // cancellation.
        waitFor(() -> sent("StoragePayment") == 2 && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_message) != null
                && "The order is not paid".contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText()));
        assertNull(purchased[0]);
        assertFalse(buy.isFinishing());
        // The member still has the 1 GB they started with.
        assertEquals(1, members.storage("gus@example.com").getInt("StorageGb"));

        GoogleWalletHelper.setAnswerForTest("purchased");
        shadowOf(buy).clickMenuItem(R.id.action_purchase);
        waitFor(buy::isFinishing);
        // 1 GB plus the 50 GB plan gives 51.
        assertEquals(51, members.storage("gus@example.com").getInt("StorageGb"));
        // Lets the broadcast's delivery run before purchased[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(51, new JSONObject(purchased[0].getStringExtra("purchase_result")).getInt("StorageGb"));
    }
}
