package com.torrodor.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.AbsoluteLayout;

import app.bluetooth.host.FakeGattShadow;
import app.device2.DirectoryConfig;

import com.torrodor.camera.host.FakeCameraShadow;
import com.torrodor.camera.host.ShadowFaceDetect;
import com.torrodor.camera.host.ShadowMediaEncoder;
import com.torrodor.camera.host.ShadowStitcher;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

/** CameraView on Robolectric's camera: pictures, encoder recordings and the capture countdown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeCameraShadow.class, ShadowFaceDetect.class, ShadowMediaEncoder.class,
        ShadowStitcher.class, FakeGattShadow.class})
public class CameraCoreTest {
    private CameraView cameraView;
    private final List<byte[]> pictures = new ArrayList<>();
    private final List<String> videos = new ArrayList<>();

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DirectoryConfig.initialized = false;
        DirectoryConfig.initDirectories(activity, "", "", "", "", "", "", "");
        cameraView = new CameraView(activity, null);
        // The preview is laid out in an AbsoluteLayout, as on the camera screens
        AbsoluteLayout root = new AbsoluteLayout(activity);
        root.addView(cameraView, new AbsoluteLayout.LayoutParams(640, 480, 0, 0));
        activity.setContentView(root);
        cameraView.setCaptureListener(new CameraView.CaptureListener() {
            public void onPictureData(byte[] data) {
                pictures.add(data);
            }

            public void onCameraReady(Camera camera) {
            }

            public void onJpegPreview(byte[] jpegData) {
            }

            public void onVideoSaved(String videoPath, String iconPath) {
                videos.add(videoPath);
            }
        });
        cameraView.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        assertNotNull(cameraView.camera);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void pictureIsSavedAsJpegInThePhotoFolder() throws Exception {
        cameraView.takePictureWithLocation();
        assertEquals(1, pictures.size());
        File photo = new File(DirectoryConfig.imageDir, "photo.jpg");
        cameraView.savePicture(pictures.get(0), photo.getPath(), -1, false, true);
        byte[] saved = Files.readAllBytes(photo.toPath());
        assertArrayEquals(FakeCameraShadow.jpeg(), saved);
        assertEquals(0, cameraView.getBusyState());
    }

    @Test
    public void encoderRecordingWritesThePreviewFramesToTheVideoFile() throws Exception {
        cameraView.startVideoRecording(1);
        assertTrue(cameraView.recorderRunning);
        idle(600);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < 3; i++) {
            shadowOf(cameraView.camera).invokePreviewCallback(frame);
        }
        cameraView.pauseRecording();
        assertEquals(1, videos.size());
        File video = new File(videos.get(0));
        assertTrue(video.getParent().startsWith(new File(DirectoryConfig.videoDir).getPath()));
        // 12-byte header, then 3 video records of 13 + frame bytes (audio records may come between)
        assertTrue(video.length() >= 12 + 3 * (13 + frame.length));
    }

    @Test
    public void countdownCaptureShootsWhenTheCountEnds() {
        CaptureController controller = new CaptureController(null, cameraView, null, null);
        controller.setCountdownSetting(3);
        final List<Integer> counts = new ArrayList<>();
        controller.startCountdown(new CaptureController.ActionCallback() {
            public void onCountdownStarted() {
                counts.add(-1);
            }

            public void onCountdownCancelled() {
            }

            public void onCountdownUpdate(int value) {
                counts.add(value);
            }
        });
        idle(2000);
        assertTrue(pictures.isEmpty());
        idle(1300);
        assertEquals(1, pictures.size());
        assertEquals(Integer.valueOf(-1), counts.get(0));
        assertEquals(Integer.valueOf(0), counts.get(counts.size() - 1));
    }
}
