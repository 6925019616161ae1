/*
 * Runs the Connect activity from a chosen product to the start of its camera activity, against a
 * FakeBleDevice. ProductConfig sets the model, Connect scans, and nextStarted advances the looper
 * while the fake advertises, until a supplier yields an intent. connectWith wraps the common path:
 * it checks the connection and the packet written, then closes the connections so that the next
 * test finds no dock still connected. Other tests cover a firmware update offer, the location
 * permission and setting, a dock of another model left alone, and the user's brightness restored
 * on back. setUp pauses the choreographer, turns GPS on and marks the guide as seen.
 */
package com.torrodor.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import app.analytics.AppConfig;
import app.bluetooth.host.FakeBleDevice;
import app.bluetooth.host.FakeGattShadow;
import app.device2.ProductConfig;

import java.time.Duration;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** From a picked model, Connect finds the fake device, connects and opens the product's camera screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGattShadow.class)
public class ConnectFlowTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Connect pulses its device icons with endless view animations, which Robolectric would
        // run frame after frame: frames wait, the looper's tasks run.
        ShadowChoreographer.setPaused(true);
        // GPS starts enabled so that Connect goes straight to scanning; the location test turns it
        // off again.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Without this flag, Connect opens the Guide first, as the guide test in ScanListGuideTest
        // shows.
        app.getSharedPreferences("TorroDor", 0).edit().putBoolean("FirstSkip", true).apply(); // the guide was seen
    }

    /** Runs the main looper (the fake advertising meanwhile) until the app starts an activity. */
    private Intent nextStarted(FakeBleDevice fake, Supplier<Intent> started) throws InterruptedException {
        // A 30 s wall-clock deadline for the whole wait.
        long end = System.currentTimeMillis() + 30000;
        Intent intent = null;
        while (intent == null && System.currentTimeMillis() < end) {
            // The fake advertises on every pass, so a scan that starts at any point still sees it.
            fake.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Real time for Bluetooth work on other threads between looper runs.
            Thread.sleep(5);
            intent = started.get();
        }
        assertNotNull(intent);
        return intent;
    }

    private Intent connectWith(String product, String deviceName, String mac) throws InterruptedException {
        FakeBleDevice fake = FakeBleDevice.install(deviceName, mac);
        ProductConfig.setChoiceProduct(app, product);
        Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
        AppConfig.getInstance().applyConfig(connect);
        Intent intent = nextStarted(fake, () -> shadowOf(connect).getNextStartedActivity());
        // The connection must be up, and the connect sequence must have written this packet before
        // the camera activity starts.
        assertTrue(connect.dockConnection.connected);
        assertTrue(fake.wrote(0x05, 0xAF, 0x02, 0, 0, 0));
        // Connect finishes itself once it hands over to the camera screen.
        assertTrue(connect.isFinishing());
        // as the app's back path does, so the next test's Connect finds no dock still connected
        connect.closeConnections();
        return intent;
    }

    @Test
    public void gimbalModelConnectsTheGimbalDockAndOpensTheStickCamera() throws Exception {
        Intent intent = connectWith("Gimbal", "GIMBAL_22", "F0:0D:00:00:06:01");
        assertEquals(com.torrodor.stick.Main.class.getName(), intent.getComponent().getClassName());
        // The connected device's address is kept in the app's preferences under
        // Select_Dock_Address.
        assertEquals("F0:0D:00:00:06:01", app.getSharedPreferences("TorroDor", 0).getString("Select_Dock_Address", null));
    }

    @Test
    public void selfieStickModelOpensTheIntegrationCamera() throws Exception {
        Intent intent = connectWith("Selfie-Stick", "Selfie_Stick_BLE", "F0:0D:00:00:06:02");
        assertEquals(com.torrodor.integration.Main.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void aDockAskingForAnUpdateIsUpdatedBeforeTheCameraOpens() throws Exception {
        // This property sets the fake to the behaviour this test needs; the finally block clears
        // it so that later tests get the default fake.
        System.setProperty("fake.ble.isp", "true");
        try {
            FakeBleDevice fake = FakeBleDevice.install("Stick-Robot", "F0:0D:00:00:06:04");
            ProductConfig.setChoiceProduct(app, "Selfie-Stick");
            Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
            // the offer follows the dock's version reply; the user takes it
            nextStarted(fake, () -> ShadowAlertDialog.getLatestAlertDialog() != null ? new Intent() : null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent intent = nextStarted(fake, () -> shadowOf(connect).getNextStartedActivity());
            assertEquals(com.torrodor.integration.Main.class.getName(), intent.getComponent().getClassName());
            assertTrue(fake.wrote(0x05, 0xAF, 0x9F, 0, 0xFD, 0)); // the closing command names the dock's firmware
            // Picks the progress dialog out of all the dialogs shown during the update.
            ProgressDialog bar = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                    .filter(d -> d instanceof ProgressDialog).findFirst().get();
            // Progress equal to the maximum means every unit of the image was sent.
            assertEquals(45, bar.getProgress()); // the whole image
            assertEquals(45, bar.getMax());
            connect.closeConnections();
        } finally {
            System.clearProperty("fake.ble.isp");
        }
    }

    @Test
    public void afterAllowingLocationAndTurningItOnInTheSettingsConnectScans() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        FakeBleDevice.install("GIMBAL_22", "F0:0D:00:00:06:05");
        ProductConfig.setChoiceProduct(app, "Gimbal");
        org.robolectric.android.controller.ActivityController<Connect> screen = Robolectric.buildActivity(Connect.class).setup();
        // the system's permission dialog over the screen: the user allows
        screen.pause();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Result 0 is PackageManager.PERMISSION_GRANTED, and the request code is the one Connect
        // uses for its request.
        screen.get().onRequestPermissionsResult(1000, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        screen.resume();
        // location is off: the dialog's Settings, location on there, back
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Stopping and then restarting the screen follows the user leaving for Settings and coming
        // back.
        screen.pause().stop();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        screen.restart().resume();
        // the scanner waits up to 5 s after its last stop
        for (int i = 0; i < 50 && shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // A registered LE scan callback shows that scanning has started.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        screen.get().closeConnections();
    }

    @Test
    public void aDockOfAnotherModelIsIgnoredAndConnectKeepsScanning() throws Exception {
        // The chosen product is Gimbal, but this device advertises under another model's name.
        FakeBleDevice other = FakeBleDevice.install("FieBot-Dock", "F0:0D:00:00:06:03");
        ProductConfig.setChoiceProduct(app, "Gimbal");
        Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
        // 40 passes of 250 ms give 10 s of looper time for Connect to react to the advertisements.
        for (int i = 0; i < 40; i++) {
            other.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(25);
        }
        assertNull(shadowOf(connect).getNextStartedActivity());
        assertNull(connect.dockDevice);
        // The connect state is still 1 after the device is passed over.
        assertEquals(1, connect.connectState);
        // Nothing was written to the fake, so no connection was made.
        assertTrue(other.written.isEmpty());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        connect.closeConnections();
    }

    /** Connect runs at full brightness with automatic brightness off; back puts the user's back. */
    @Test
    public void backFromConnectPutsTheUsersBrightnessBack() throws Exception {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 90);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        ProductConfig.setChoiceProduct(app, "Gimbal");
        ActivityController<Connect> controller = Robolectric.buildActivity(Connect.class).setup();
        // Connect raised the brightness to 255, the maximum, as soon as it was set up.
        assertEquals(255, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        controller.get().onBackPressed();
        long end = System.currentTimeMillis() + 30000;
        // Back does not finish the activity within the call, so the looper runs until it is
        // finishing.
        while (!controller.get().isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(controller.get().isFinishing());
        // The settings are checked only after destroy, once the activity's whole lifecycle has
        // run.
        controller.pause().stop().destroy();
        assertEquals(90, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
    }
}
