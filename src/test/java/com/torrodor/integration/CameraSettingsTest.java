/*
 * Drives the camera settings screens under Robolectric. The dock's settings page starts Setting
 * for a result; Setting stores each toggle through AppSettings and opens SettingDetail for video
 * quality. The result code then travels back up through the page. A second test points the version
 * row's check at a local gateway stub and waits for the update offer. It restores the process-wide
 * ConfigManager sections it changes.
 */
package com.torrodor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import app.bluetooth.host.FakeGattShadow;
import app.gateway.host.GatewayStub;

import com.torrodor.camera.CameraParams;
import com.torrodor.device.Guide;
import com.torrodor.hohemstudiox.R;
import com.torrodor.lib.AppSettings;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.image.ConfigManager;
import com.velronor.home.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Properties;

/** The camera settings, opened from the camera row of the dock's settings page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGattShadow.class)
public class CameraSettingsTest {

    @Test
    public void settingsFromTheDockPageStoreSoundFaceFrameAndVideoQualityAndReturnToTheCaller() {
        // The back camera's tiers as the camera screen hands them on; the fourth encoder tier is missing
        CameraParams params = new CameraParams.CameraParamsBuilder(false).setPhotoSizes(1280, 960)
                .setBurstSizes(1920, 1080).setBurstPreviewSizes(1280, 720).setSceneSizes(640, 480).build();
        Intent start = new Intent().putExtra(CameraParams.class.getCanonicalName(), params);
        SettingActivity page = Robolectric.buildActivity(SettingActivity.class, start).setup().get();
        page.findViewById(R.id.velronor_camera_setting).performClick();
        // The camera row starts Setting for a result, so the intent comes from the shadow's
        // for-result queue, along with its request code.
        ShadowActivity.IntentForResult opened = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Setting.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(100, opened.requestCode);

        // Built from the exact intent the page sent, so Setting receives the same camera
        // parameters.
        Setting setting = Robolectric.buildActivity(Setting.class, opened.intent).setup().get();
        // The sound setting's starting value depends on what earlier tests stored, so only the
        // flip is checked.
        boolean muted = AppSettings.isShutterSound(setting);
        setting.findViewById(R.id.iv_sound).performClick();
        assertEquals(!muted, AppSettings.isShutterSound(setting));
        // Face frame, unlike sound, is expected on at the start.
        assertTrue(AppSettings.isFaceFrame(setting));
        setting.findViewById(R.id.iv_face_frame).performClick();
        assertFalse(AppSettings.isFaceFrame(setting));
        setting.findViewById(R.id.llGuide).performClick();
        assertEquals(Guide.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        // Video quality: Highest, High, Medium and a Low the camera lacks
        setting.findViewById(R.id.llVideoQuality).performClick();
        // Started intents come out in order; the Guide intent was taken above, so this is the
        // detail screen's.
        Intent detailIntent = shadowOf(setting).getNextStartedActivity();
        assertEquals(1, detailIntent.getIntExtra("Type", -1));
        SettingDetail detail = Robolectric.buildActivity(SettingDetail.class, detailIntent).setup().get();
        ListView list = (ListView) detail.findViewById(R.id.listV);
        // Four rows although only three encoder tiers were given: the missing tier is still
        // listed.
        assertEquals(4, list.getCount());
        // Positions map to stored values in reverse: position 3 stores 0, position 2 stores 1.
        shadowOf(list).performItemClick(3);
        assertEquals(0, AppSettings.getVideoQuality(detail));
        shadowOf(list).performItemClick(2);
        assertEquals(1, AppSettings.getVideoQuality(detail));
        // Only the back camera's value changes; the front camera's stored quality stays 0.
        assertEquals(0, AppSettings.getVideoQualityFront(detail));

        // Done returns 100, and the dock's page passes it up to the camera screen and closes
        setting.findViewById(R.id.btn_done).performClick();
        assertTrue(setting.isFinishing());
        assertEquals(100, shadowOf(setting).getResultCode());
        // The two activities were built separately, so the test hands Setting's result to the page
        // itself. The page then finishes with the same 100.
        shadowOf(page).receiveResult(opened.intent, shadowOf(setting).getResultCode(), null);
        assertTrue(page.isFinishing());
        assertEquals(100, shadowOf(page).getResultCode());
    }

    @Test
    public void theVersionRowAsksTheGatewayAndOffersTheNewerBuild() throws Exception {
        // The settings are process-wide: those changed here are put back for the other tests
        Properties[] sections = {ConfigManager.getInstance().getSection("Domain"),
                ConfigManager.getInstance().getSection("BugReport"), ConfigManager.getInstance().getSection("Version")};
        Properties[] saved = new Properties[sections.length];
        for (int i = 0; i < sections.length; i++) {
            // Cloned before the test so their contents can be copied back afterwards.
            saved[i] = (Properties) sections[i].clone();
        }
        try {
            checkVersionFromTheRow();
        } finally {
            for (int i = 0; i < sections.length; i++) {
                // Cleared and refilled in place rather than replaced, because ConfigManager keeps
                // these same objects. A key the test added, such as open under Version, goes with
                // the clear.
                sections[i].clear();
                sections[i].putAll(saved[i]);
            }
        }
    }

    private void checkVersionFromTheRow() throws Exception {
        GatewayStub server = GatewayStub.start(0).pointApp();
        // One above the installed version code, so the stub reports a newer build and the offer
        // appears.
        server.latestVersion = WFApp.getInstance().getVersionCode() + 1;
        // Turns the version check on for this test.
        ConfigManager.getInstance().getSection("Version").setProperty("open", "true");
        Intent start = new Intent().putExtra(CameraParams.class.getCanonicalName(),
                new CameraParams.CameraParamsBuilder(false).build());
        Setting setting = Robolectric.buildActivity(Setting.class, start).setup().get();
        setting.findViewById(R.id.versionLinLay).performClick();
        // The row's check runs off the UI thread behind a progress dialog; the offer follows it
        // (60 s of real time at most: CI is slower)
        for (long end = System.currentTimeMillis() + 60000;
                !(ShadowDialog.getLatestDialog() instanceof CommonDialog) && System.currentTimeMillis() < end; ) {
            // Each pass runs 50 ms of looper time and sleeps 20 ms for the background check. The
            // loop ends once the newest dialog is a CommonDialog rather than the progress dialog.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // If no dialog was shown by the deadline, getLatestDialog is null and the test fails here.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The last request the stub received has to be the version query.
        assertEquals("version", server.requests.get(server.requests.size() - 1).get("op"));
        assertEquals("1", server.requests.get(server.requests.size() - 1).get("ver")); // the manifest's versionCode
    }
}
