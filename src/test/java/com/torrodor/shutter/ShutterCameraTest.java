/*
 * Runs the shutter camera screen through one session on a shadowed back camera. It builds the
 * screen and hands it a 640x480 preview surface, then takes a photo, records a short video and
 * moves the zoom bar. Each step is checked on disk or on the camera: files are counted by suffix
 * in the photo and video folders, and then the zoom step and the toast text are read.
 */
package com.torrodor.shutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import app.device2.DirectoryConfig;

import com.torrodor.camera.host.ShadowFaceDetect;
import com.torrodor.camera.host.ShadowMediaEncoder;
import com.torrodor.camera.host.ShadowNativeLibraryLoader;
import com.torrodor.hohemstudiox.R;
import com.torrodor.shutter.host.ZoomCameraShadow;
import com.galnovio.wonderfie.image.FileStorage;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** The shutter camera: preview, a photo, a video and the zoom bar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ZoomCameraShadow.class, ShadowFaceDetect.class, ShadowMediaEncoder.class, ShadowNativeLibraryLoader.class})
public class ShutterCameraTest {

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (60 s of real time at most: CI is slower). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 60 s of real time. Each pass advances the main looper's clock 50 ms
        // and sleeps 5 ms so that other threads can run. A timeout ends in the failing assertion
        // below.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int count(String dir, String suffix) {
        String[] names = new File(dir).list();
        int n = 0;
        // File.list gives null for a missing folder or a failed read, and the loop then counts 0
        // files.
        for (int i = 0; names != null && i < names.length; i++) {
            n += names[i].endsWith(suffix) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void shutterCameraTakesAPhotoRecordsAVideoAndZooms() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The flag is cleared before the screen is built, so the screen's folder setup runs again
        // for this test.
        DirectoryConfig.initialized = false;
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The host's part: the preview's surface comes up
        main.cameraView.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        assertTrue(shadowOf(main.cameraView.camera).isPreviewing());

        // Photo: saved as a JPEG in the camera folder, its thumbnail shown
        main.findViewById(R.id.iv_camera_capture).performClick();
        waitFor(() -> main.findViewById(R.id.iv_photo_thumb).getVisibility() == View.VISIBLE);
        assertEquals(1, count(FileStorage.cameraDir(), ".jpg"));

        // Video: the video mode, then the capture button starts and stops the recording
        main.findViewById(R.id.iv_video).performClick();
        main.findViewById(R.id.iv_camera_capture).performClick();
        assertTrue(main.cameraView.recorderRunning);
        // Lets 600 ms of looper time pass with the recorder running, before the single frame is
        // fed and the recording is stopped.
        idle(600);
        // One zero-filled NV21 frame: 640*480 = 307200 luma bytes plus 153600 bytes of interleaved
        // chroma, 460800 in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        shadowOf(main.cameraView.camera).invokePreviewCallback(frame);
        main.findViewById(R.id.iv_camera_capture).performClick();
        assertFalse(main.cameraView.recorderRunning);
        assertEquals(1, count(DirectoryConfig.videoDir, ".mp4"));

        // Zoom: the bar sets the camera's zoom step and shows its ratio
        SeekBar bar = (SeekBar) main.findViewById(R.id.sb_zoom);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // With at most 4 steps, progress 2 must give camera zoom step 2 and the toast "2.0x".
        assertEquals(4, bar.getMax());
        bar.setProgress(2);
        idle(100);
        assertEquals(2, main.cameraView.camera.getParameters().getZoom());
        assertEquals("2.0x", ShadowToast.getTextOfLatestToast());
    }
}
