/*
 * Covers ScanList, which is reached from Connect's more link, and the Guide pages shown on first
 * run. The first test installs a matching dock and a dock of another model, and opens ScanList
 * with the intent Connect started for a result. It waits until only the matching dock is listed,
 * taps it, waits for the connection and its packet, and confirms. The result then goes back to
 * Connect, which opens the camera activity. The guide tests check that the Guide appears only
 * while FirstSkip is unset, and that skipping sets the flag and returns to Connect.
 */
package com.torrodor.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import app.bluetooth.host.FakeBleDevice;
import app.bluetooth.host.FakeGattShadow;
import app.device2.ProductConfig;

import com.torrodor.hohemstudiox.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/** The hand-picked device list and the first-run guide pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGattShadow.class)
public class ScanListGuideTest {
    @Before
    public void setUp() {
        // endless progress spinners would otherwise be run frame after frame
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Like the camera test's wait, but the given fake advertises again on every pass, so a scan
     * started at any time sees it.
     */
    private static void waitFor(FakeBleDevice fake, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            fake.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void scanListFromConnectListsTheModelsDockAndConnectsThePickedOne() throws Exception {
        FakeBleDevice fake = FakeBleDevice.install("GIMBAL_22", "F0:0D:00:00:07:01");
        // The other model's dock advertises only once, and it must not appear in the list.
        FakeBleDevice.install("FieBot-Dock", "F0:0D:00:00:07:02").advertise();
        ProductConfig.setChoiceProduct(RuntimeEnvironment.getApplication(), "Gimbal");
        ActivityController<Connect> connectScreen = Robolectric.buildActivity(Connect.class).setup();
        Connect connect = connectScreen.get();
        connect.findViewById(R.id.moreTxt).performClick();
        // Connect starts ScanList for a result; the same intent builds ScanList and later carries
        // the result back.
        Intent more = shadowOf(connect).getNextStartedActivityForResult().intent;
        // Connect is paused and stopped, as it is while ScanList covers it.
        connectScreen.pause().stop();
        ScanList scanList = Robolectric.buildActivity(ScanList.class, more).setup().get();

        ListView docks = scanList.findViewById(R.id.dockListV);
        waitFor(fake, () -> docks.getAdapter() != null && docks.getAdapter().getCount() > 0);
        // Only one row: the dock of the other model was left out.
        assertEquals(1, docks.getAdapter().getCount());
        assertEquals("GIMBAL_22", scanList.dockDevices.get(0).getName());
        Thread.sleep(1100); // the list ignores taps in its first second (wall clock)
        docks.performItemClick(null, 0, 0);
        waitFor(fake, () -> scanList.bleManager.isDockConnected() && fake.wrote(0x05, 0xAF, 0x02, 0, 0, 0));
        scanList.findViewById(R.id.enterTxt).performClick();
        assertTrue(scanList.isFinishing());

        // the list's OK comes back to Connect, which opens the camera screen
        shadowOf(connect).receiveResult(more, shadowOf(scanList).getResultCode(), null);
        connectScreen.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(connect).getNextStartedActivity();
        assertEquals(com.torrodor.stick.Main.class.getName(), next.getComponent().getClassName());
        connect.closeConnections();
    }

    @Test
    public void onlyTheFirstConnectShowsTheGuide() {
        // FirstSkip is not set here, so the first Connect opens the Guide.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Connect first = Robolectric.buildActivity(Connect.class).setup().get();
        assertEquals(Guide.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        Guide guide = Robolectric.buildActivity(Guide.class).setup().get();
        // Skipping stores FirstSkip, as the next test checks, so the second Connect starts
        // nothing.
        Guide.skipToConnect(guide);
        assertEquals(Connect.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        Connect next = Robolectric.buildActivity(Connect.class).setup().get();
        assertNull(shadowOf(next).getNextStartedActivity());
        first.closeConnections();
    }

    @Test
    public void guidePagesSkipToConnect() {
        Guide guide = Robolectric.buildActivity(Guide.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.container);
        // Three pages; the skip is pressed from the last one, at index 2.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        guide.findViewById(R.id.skipTxt).performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(Connect.class.getName(), next.getComponent().getClassName());
        // The flag read with a default of false must now be true, which is what keeps later
        // Connect screens from opening the Guide.
        assertTrue(guide.getSharedPreferences("TorroDor", 0).getBoolean("FirstSkip", false));
        assertTrue(guide.isFinishing());
    }
}
