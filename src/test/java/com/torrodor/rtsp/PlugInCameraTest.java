package com.torrodor.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import app.bluetooth.host.FakeBleDevice;
import app.bluetooth.host.FakeGattShadow;
import app.device2.ProductConfig;
import app.gateway.host.GatewayStub;
import app.media.host.FolderMediaStore;

import com.torrodor.camera.host.ShadowMediaEncoder;
import com.torrodor.camera.host.ShadowNativeLibraryLoader;
import com.torrodor.device.Connect;
import com.torrodor.gui.CreateYtLiveActivity;
import com.torrodor.hohemstudiox.R;
import com.torrodor.live.host.StreamSink;
import com.torrodor.live.host.YouTubeStub;
import com.torrodor.rtsp.host.FrameSource;
import com.ywl5320.wlmedia.surface.WlTextureView;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;

/**
 * The plug-in camera: Connect opens it for the PlugInCamera model; it plays the camera's
 * stream (the frame source stand-in) and a live from its YouTube button records the stream's frames
 * as NV21 into the encoder, which pushes them to the stream sink.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeGattShadow.class, ShadowMediaEncoder.class, ShadowNativeLibraryLoader.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlugInCameraTest {
    private ActivityController<RtspActivity> controller;

    @After
    public void tearDown() throws InterruptedException {
        // The frame encoder's thread ends its pass once the live has stopped; the screen's end
        // would take the recorder from under it.
        long end = System.currentTimeMillis() + 30000;
        while (frameEncoderRunning() && System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(20);
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        FrameSource.stop();
        System.clearProperty("stub.signin.account");
    }

    private static boolean frameEncoderRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement f : t.getValue()) {
                if (f.getClassName().startsWith(RtspActivity.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(FakeBleDevice dock, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            dock.advertise();
            idle(100);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** An error or Stop in the live's first 2 s, counted from its last connection (each stream's start reports one), is ignored. */
    private static void waitPastLiveStart(FakeBleDevice dock, RtspActivity rtsp) throws Exception {
        java.lang.reflect.Field started = RtspActivity.class.getDeclaredField("startTime");
        started.setAccessible(true);
        waitFor(dock, () -> {
            try {
                return System.currentTimeMillis() - started.getLong(rtsp) > 2000;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void connectOpensTheCameraWhichShowsTheStreamAndRecordsItsFramesIntoALive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.GET_ACCOUNTS);
        app.getSharedPreferences("TorroDor", 0).edit().putBoolean("FirstSkip", true).apply();
        FolderMediaStore.install(null); // the phone's photo library (empty), which the gallery thumbnail reads
        FrameSource source = FrameSource.start(0).pointApp();
        StreamSink sink = StreamSink.start(0);
        YouTubeStub.start(GatewayStub.start(0).pointApp(), sink).pointApp();

        // The PlugInCamera model: Connect finds the dock and opens the plug-in camera
        FakeBleDevice dock = FakeBleDevice.install("FieBot-Dock", "F0:0D:00:00:13:01");
        ProductConfig.setChoiceProduct(app, "PlugInCamera");
        Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
        waitFor(dock, () -> shadowOf(connect).peekNextStartedActivity() != null);
        Intent intent = shadowOf(connect).getNextStartedActivity();
        assertEquals(RtspActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(RtspActivity.class, intent).setup();
        RtspActivity rtsp = controller.get();

        // The player shows the camera's frame
        WlTextureView player = rtsp.findViewById(R.id.wlsurfaceview);
        waitFor(dock, () -> player.getBitmap() != null);
        Bitmap expected = BitmapFactory.decodeByteArray(source.frame, 0, source.frame.length);
        Bitmap shown = player.getBitmap();
        assertEquals(expected.getWidth(), shown.getWidth());
        assertEquals(expected.getPixel(320, 240), shown.getPixel(320, 240));

        // The YouTube button: sign-in, a title, the live created
        System.setProperty("stub.signin.account", "cam.live");
        shadowOf(android.accounts.AccountManager.get(app)).addAccount(new android.accounts.Account("cam.live@localhost", "com.google"));
        rtsp.findViewById(R.id.ivBroadcastLive).performClick();
        Intent open = shadowOf(rtsp).getNextStartedActivityForResult().intent;
        assertEquals(CreateYtLiveActivity.class.getName(), open.getComponent().getClassName());
        CreateYtLiveActivity yt = Robolectric.buildActivity(CreateYtLiveActivity.class, open).setup().get();
        yt.findViewById(android.R.id.button1).performClick();
        Intent signIn = shadowOf(yt).getNextStartedActivityForResult().intent;
        shadowOf(yt).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        waitFor(dock, () -> yt.findViewById(R.id.privateGroup) != null && yt.findViewById(R.id.privateGroup).isShown());
        View input = (View) yt.findViewById(R.id.privateGroup).getParent().getParent();
        ((EditText) input.findViewById(android.R.id.edit)).setText("Plug-in ride");
        input.findViewById(android.R.id.button1).performClick();
        waitFor(dock, yt::isFinishing);

        // The live starts: the dock is told, the stream's frames go as 800x600 NV21 to the ingest
        int before = sink.streams.size();
        shadowOf(rtsp).receiveResult(open, shadowOf(yt).getResultCode(), shadowOf(yt).getResultIntent());
        waitFor(dock, () -> sink.streams.size() == before + 1 && sink.streams.get(before).videoFrames.size() >= 3);
        StreamSink.Stream stream = sink.streams.get(before);
        assertEquals(800, stream.width);
        assertEquals(600, stream.height);
        byte[] nv21 = stream.videoFrames.get(2);
        assertEquals(800 * 600 * 3 / 2, nv21.length);
        int pixel = expected.getPixel(496, 240); // a skin tone, at (620, 300) of the scaled frame
        int luma = ((66 * Color.red(pixel) + 129 * Color.green(pixel) + 25 * Color.blue(pixel) + 128) >> 8) + 16;
        assertEquals(luma, nv21[300 * 800 + 620] & 0xff, 10);
        // NV21: V before U, one pair per 2x2 block after the luma plane
        int v = ((112 * Color.red(pixel) - 94 * Color.green(pixel) - 18 * Color.blue(pixel) + 128) >> 8) + 128;
        int u = ((-38 * Color.red(pixel) - 74 * Color.green(pixel) + 112 * Color.blue(pixel) + 128) >> 8) + 128;
        assertEquals(v, nv21[800 * 600 + 150 * 800 + 620] & 0xff, 10);
        assertEquals(u, nv21[800 * 600 + 150 * 800 + 621] & 0xff, 10);
        assertTrue(dock.wrote(0x05, 0xAF, 0x17, 0, 0, 0)); // the live's start
        assertTrue(dock.wrote(0x05, 0xAF, 0x12, 1, 1, 0)); // started on the biaxial dock

        // A 408 ends the stream into the video area's prepare state; its Start streams again, its Stop ends that
        waitPastLiveStart(dock, rtsp);
        RtspActivity.retryStreamError(rtsp, 408);
        waitFor(dock, () -> stream.ended && rtsp.findViewById(R.id.iv_videoStart).isShown());
        rtsp.findViewById(R.id.iv_videoStart).performClick();
        waitFor(dock, () -> sink.streams.size() == before + 2 && sink.streams.get(before + 1).videoFrames.size() >= 3);
        waitPastLiveStart(dock, rtsp);
        rtsp.findViewById(R.id.iv_videoStop).performClick();
        waitFor(dock, () -> sink.streams.get(before + 1).ended && rtsp.findViewById(R.id.iv_videoStart).isShown());

        // Stop ends the live: the encoder closes the stream, the dock is told, the end screen shows
        rtsp.findViewById(R.id.iv_videoStart).performClick();
        waitFor(dock, () -> sink.streams.size() == before + 3);
        rtsp.findViewById(R.id.ivVideoStop).performClick();
        waitFor(dock, () -> sink.streams.get(before + 2).ended);
        assertTrue(dock.wrote(0x05, 0xAF, 0x18, 0, 0, 0));
        assertTrue(rtsp.findViewById(R.id.rlytBroadcastEnd).isShown());
    }
}
