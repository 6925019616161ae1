/*
 * Drives CameraView on Robolectric's camera, with shadows in place of face detection, the media
 * encoder, stitching, native library loading, canvas surfaces and the GATT layer. setUp registers
 * a back camera, grants the camera permission, sets up the directories for the activity, and
 * places the view in an AbsoluteLayout. It then calls the texture callback so that the camera
 * opens, and the capture listener collects picture bytes and saved video paths for the assertions.
 * The dock tests first connect a FakeBleDevice through connectDock, then count or match the
 * packets it recorded. idle and waitFor advance the main looper, which must run for posted
 * callbacks to arrive.
 */
package com.torrodor.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.AbsoluteLayout;

import app.bluetooth.host.FakeGattShadow;
import app.device2.DirectoryConfig;

import app.bluetooth.DeviceEntry;
import app.bluetooth.DockController;
import app.bluetooth.host.FakeBleDevice;

import com.galnovio.media.record.MediaEncoder;
import com.torrodor.camera.face.FaceBounds;
import com.torrodor.camera.host.CanvasSurfaceShadow;
import com.torrodor.camera.host.FakeCameraShadow;
import com.torrodor.camera.host.OpenCvNatives;
import com.torrodor.camera.host.ShadowFaceDetect;
import com.torrodor.camera.host.ShadowMediaEncoder;
import com.torrodor.camera.host.ShadowNativeLibraryLoader;
import com.torrodor.camera.host.ShadowStitcher;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.opencv.core.Mat;
import org.robolectric.shadows.ShadowCamera;

/** CameraView on Robolectric's camera: pictures, encoder recordings and the capture countdown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeCameraShadow.class, ShadowFaceDetect.class, ShadowMediaEncoder.class,
        ShadowStitcher.class, ShadowNativeLibraryLoader.class, CanvasSurfaceShadow.class, FakeGattShadow.class})
public class CameraCoreTest {
    private Activity activity;
    private AbsoluteLayout root;
    private CameraView cameraView;
    // Filled by onPictureData, one entry per picture delivered; the picture and countdown tests
    // read it.
    private final List<byte[]> pictures = new ArrayList<>();
    // Video paths in the order onVideoSaved reports them.
    private final List<String> videos = new ArrayList<>();

    @Before
    public void setUp() {
        // Robolectric lists no cameras unless one is added, so camera index 0 is registered as
        // back-facing before the view opens a camera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The flag is cleared before initDirectories so that imageDir and videoDir, which the
        // picture and video tests use, are set for this test's activity.
        DirectoryConfig.initialized = false;
        DirectoryConfig.initDirectories(activity, "", "", "", "", "", "", "");
        cameraView = new CameraView(activity, null);
        // The preview is laid out in an AbsoluteLayout, as on the camera screens
        root = new AbsoluteLayout(activity);
        // A fixed 640x480 size at the origin, the same size passed to the surface callback below.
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
        // Every test uses cameraView.camera, so the camera must be open after this call; the
        // assertion fails setUp otherwise.
        cameraView.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        assertNotNull(cameraView.camera);
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (60 s of real time at most: CI is slower). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline. Each pass gives the looper 50 ms and sleeps 5 ms of real time, so
        // work on other threads can post back; the final assertion fails the test if the deadline
        // passes first.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }


    // Installs a fake BLE device under the given name and address, initialises Bluetooth, and
    // records every packet event. It returns only after event 260 has reached the listener, so
    // each test starts from that point in the connection.
    private FakeBleDevice connectDock(DockController dock, String mac) throws InterruptedException {
        FakeBleDevice fake = FakeBleDevice.install("FieBot-Dock", mac);
        assertTrue(dock.initBluetooth());
        // The listener adds to this list while the waitFor loop reads it, so a concurrent list is
        // used.
        final List<Integer> events = new CopyOnWriteArrayList<>();
        dock.setDockPacketListener(new DockController.PacketListener() {
            public boolean isPacketHandled(byte[] data) {
                return false;
            }

            public void onPacket(int event, byte[] data) {
                events.add(event);
            }
        });
        DeviceEntry entry = new DeviceEntry();
        entry.setAddress(fake.address);
        entry.setType("1");
        dock.connectDock(entry, null);
        waitFor(() -> events.contains(260));
        return fake;
    }

    // Counts the written packets that begin with the given bytes; a packet shorter than the prefix
    // never matches. Each byte is masked with 0xFF because Java bytes are signed: 0xAF is stored
    // as -81 and would otherwise never equal 175. For example, a packet 05 AF 21 0A 00 05 7F
    // matches the prefix 0x05, 0xAF, 0x21, 0x0A, 0x00, 5.
    private static int count(FakeBleDevice fake, int... bytes) {
        int n = 0;
        // The whole scan holds the list's lock, so the count covers a single view of the list.
        synchronized (fake.written) {
            for (byte[] b : fake.written) {
                boolean same = b.length >= bytes.length;
                for (int i = 0; same && i < bytes.length; i++) {
                    same = (b[i] & 0xFF) == bytes[i];
                }
                n += same ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void panoramaStepsTheDockBetweenShotsAndStitchesTheFrames() throws Exception {
        DockController dock = new DockController(activity);
        final FakeBleDevice fake = connectDock(dock, "00:11:22:33:44:0A");
        com.torrodor.panorama.PanoramaController panorama = new com.torrodor.panorama.PanoramaController(activity, cameraView, dock);
        // 180 degrees in landscape on a dock that takes step values: 7 shots, 5 per step
        panorama.setRotationMode(10);
        // Filled by onStitched; index 0 is the column count and index 1 the row count.
        final int[] stitched = new int[2];
        final Thread[] stitcher = new Thread[1];
        panorama.startPanorama(new com.torrodor.panorama.Stitcher.StitchListener() {
            public void onResult(android.graphics.Bitmap bitmap) {
            }

            public void onFailed(boolean completed) {
            }

            public void onStitched(Mat mat) {
                // The stitching thread is kept so that the test can join it before its checks.
                stitcher[0] = Thread.currentThread();
                stitched[0] = mat.cols();
                stitched[1] = mat.rows();
            }

            public void onStart() {
            }
        });
        // The dock reports each step done; the screen then lets the controller take the next shot
        for (int step = 1; step <= 6; step++) {
            // Before each onFrameReady, the test waits until exactly step packets of this command
            // exist, which keeps the test in step with the controller: 7 shots need 6 moves
            // between them, so the loop runs six times.
            final int steps = step;
            waitFor(() -> count(fake, 0x05, 0xAF, 0x21, 0x0A, 0x00, 5) == steps);
            panorama.onFrameReady();
        }
        waitFor(() -> stitched[0] > 0);
        // The stitcher's thread sets the height after the width, and restores the camera last,
        // which must not outlive the test's camera: it ends before the checks
        stitcher[0].join(60000);
        assertEquals(6, count(fake, 0x05, 0xAF, 0x21, 0x0A, 0x00, 5));
        // Seven 640-pixel frames side by side give 4480 columns, at one frame's 480 rows.
        assertEquals(7 * 640, stitched[0]);
        assertEquals(480, stitched[1]);
    }

    @Test
    public void faceRightOfCentreInThePreviewMakesTrackingMoveTheDock() throws Exception {
        DockController dock = new DockController(activity);
        FakeBleDevice fake = connectDock(dock, "00:11:22:33:44:09");

        // The screen's part: the software face detector's faces go to the face-tracking overlay
        final FaceSurfaceView faceView = trackingFaceView(dock);
        final List<Rect> seen = new ArrayList<>();
        cameraView.setDetectionListener(new CameraView.DetectionListener() {
            public void onPreviewSizeChanged(int width, int height) {
            }

            public void onFacesDetected(FaceBounds[] faces, Camera camera) {
                Rect[] bounds = new Rect[faces.length];
                for (int i = 0; i < faces.length; i++) {
                    bounds[i] = faces[i].bounds;
                    seen.add(faces[i].bounds);
                }
                // The second argument is true only when the camera facing value is 1.
                faceView.drawDetections(bounds, cameraView.getCameraFacing() == 1, true);
            }
        });
        // Lets the setup tasks run before the packets from connecting are cleared, so only the
        // packets from tracking are counted.
        idle(100);
        fake.written.clear();
        cameraView.startFaceDetectionPreview();
        // One preview frame that contains a face, delivered through the preview callback, gives
        // exactly one detection pass.
        shadowOf(cameraView.camera).invokePreviewCallback(com.torrodor.camera.host.OpenCvNatives.nv21Frame());
        assertEquals(1, seen.size());
        // The face in the test frame is about 95 px wide around (500, 238): right of centre
        assertTrue(seen.get(0).centerX() > 450 && Math.abs(seen.get(0).centerY() - 238) < 20);
        // Off the guide frame sideways only: one pan step, no tilt step, in the direction code of
        // the face's quadrant (38, right of the frame, turned over to 40 for the back camera)
        waitFor(() -> fake.wrote(0x05, 0xAF, 40, 1, 0, 1));
        // The single packet is the pan step; anything else written would raise the count.
        assertEquals(1, fake.written.size());
    }

    /** The face-tracking overlay over the whole 640x480 preview, steering the dock in face mode 1. */
    private FaceSurfaceView trackingFaceView(DockController dock) {
        // Sized and scaled to the preview's 640x480, uses the camera view for its facing, and uses
        // the dock as its engine.
        FaceSurfaceView faceView = new FaceSurfaceView(activity, null);
        root.addView(faceView, new AbsoluteLayout.LayoutParams(640, 480, 0, 0));
        faceView.setCameraView(cameraView);
        faceView.setEngine(dock);
        faceView.setCountText(new android.widget.TextView(activity));
        faceView.setPreviewScale(640, 480);
        faceView.setFaceMode(1);
        return faceView;
    }

    @Test
    public void aFaceLostForOneFrameDoesNotStopTheDockOnceItIsBack() throws Exception {
        DockController dock = new DockController(activity);
        FakeBleDevice fake = connectDock(dock, "00:11:22:33:44:0A");
        FaceSurfaceView faceView = trackingFaceView(dock);
        // A second of looper time lets the traffic from connecting finish before the packet list
        // is cleared.
        idle(1000);
        fake.written.clear();
        // A 96-pixel box centred at (500, 238), the same spot as the face in the test frame, right
        // of centre.
        Rect[] face = {new Rect(452, 190, 548, 286)};
        faceView.drawDetections(face, false, true);
        waitFor(() -> fake.wrote(0x05, 0xAF, 40, 1, 0, 1));
        // One empty frame queues the dock stop; the face is back in the next frames, before it is due
        faceView.drawDetections(new Rect[0], false, true);
        // Ten frames 100 ms apart cover one second of looper time, so a stop that the empty frame
        // queued would have gone out if the returning face did not keep it back.
        for (int i = 0; i < 10; i++) {
            faceView.drawDetections(face, false, true);
            idle(100);
        }
        assertFalse(fake.wrote(0x05, 0xAF, 0x02, 0, 0, 0));
    }

    @Test
    public void pictureIsSavedAsJpegInThePhotoFolder() throws Exception {
        // The picture is taken from a running preview.
        assertTrue(shadowOf(cameraView.camera).isPreviewing());
        cameraView.takePictureWithLocation();
        // The shadow camera delivers the picture data within the call, so no idling is needed
        // before the check.
        assertEquals(1, pictures.size());
        File photo = new File(DirectoryConfig.imageDir, "photo.jpg");
        cameraView.savePicture(pictures.get(0), photo.getPath(), -1, false, true);
        byte[] saved = Files.readAllBytes(photo.toPath());
        // The file must equal the shadow's JPEG byte for byte, so savePicture with these arguments
        // writes the data unchanged.
        assertArrayEquals(FakeCameraShadow.jpeg(), saved);
        // A busy state of 0 after saving shows that the capture has fully ended.
        assertEquals(0, cameraView.getBusyState());
    }

    @Test
    public void encoderRecordingWritesThePreviewFramesToTheVideoFile() throws Exception {
        cameraView.startVideoRecording(1);
        assertTrue(cameraView.recorderRunning);
        // Gives the encoder's start-up work time on the looper before frames arrive.
        idle(600);
        // One NV21 frame: 640*480 = 307200 luma bytes plus half that in chroma, 460800 bytes in
        // all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < 3; i++) {
            shadowOf(cameraView.camera).invokePreviewCallback(frame);
        }
        // Pausing ends the file and reports it through onVideoSaved, which gives the one path
        // checked below.
        cameraView.pauseRecording();
        assertEquals(1, videos.size());
        File video = new File(videos.get(0));
        assertTrue(video.getParent().startsWith(new File(DirectoryConfig.videoDir).getPath()));
        // 12-byte header, then 3 video records of 13 + frame bytes (audio records may come between)
        assertTrue(video.length() >= 12 + 3 * (13 + frame.length));
    }

    @Test
    public void liveStreamErrorLeavesTheEarlierVideo() throws Exception {
        // A normal recording comes first, so that a finished video file exists before the live
        // stream fails.
        cameraView.startVideoRecording(1);
        idle(600);
        final byte[] frame = new byte[640 * 480 * 3 / 2];
        shadowOf(cameraView.camera).invokePreviewCallback(frame);
        cameraView.pauseRecording();
        File video = new File(videos.get(0));
        assertTrue(video.exists());
        // A live to a server that hangs up: the encoder reports a write error
        final List<String> errors = new CopyOnWriteArrayList<>();
        cameraView.setRecordingListener(new CameraView.RecordingListener() {
            public void onStorageFull() {
            }

            public void onError(MediaEncoder.ErrorCode code, String filePath) {
                errors.add(code.name());
            }
        });
        cameraView.setRecordSessionListener(new RecordSessionListener() {
            public void onStart() {
            }

            public void onRestart() {
            }

            public void onStopped() {
            }

            public void onFailed(String message) {
            }

            public void onNetworkPoor(String message) {
            }
        });
        // A loopback server on a free port with a backlog of 1; accepting and closing the
        // connection at once makes the stream's writes fail.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            cameraView.startLiveStreaming("rtmp://127.0.0.1:" + server.getLocalPort() + "/live/key");
            server.accept().close();
            // Each poll feeds a frame, so the encoder keeps writing until it reports the error.
            waitFor(() -> {
                shadowOf(cameraView.camera).invokePreviewCallback(frame);
                return !errors.isEmpty();
            });
        }
        cameraView.pauseRecording();
        // The stream error must not remove the video file recorded before it.
        assertTrue(video.exists());
    }

    @Test
    public void aTapToFocusLeavesTheFlashAsTheUserSetIt() {
        Camera.Parameters lens = cameraView.camera.getParameters();
        lens.set("max-num-focus-areas", 1); // a lens that focuses where it is tapped
        cameraView.camera.setParameters(lens);
        // With flash mode 3 the flash is off once focusing ends; with mode 2 it is on again after
        // focusing.
        cameraView.setFlashMode(3);
        cameraView.focusAt(320, 240);
        // Lets the focus sequence run on the looper, including the step that sets the flash back.
        idle(100);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cameraView.camera.getParameters().getFlashMode());
        // An "on" flash is off while the lens focuses, then on again.
        cameraView.setFlashMode(2);
        cameraView.focusAt(320, 240);
        idle(100);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, cameraView.camera.getParameters().getFlashMode());
    }

    @Test
    public void countdownCaptureShootsWhenTheCountEnds() {
        // Only the camera view is given; the other collaborators are null for this test.
        CaptureController controller = new CaptureController(null, cameraView, null, null);
        controller.setCountdownSetting(3);
        // Start and count callbacks share one list, with -1 marking the start, so the order of
        // events can be checked.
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
        // At setting 3, nothing has been shot after 2 s, and one picture exists by 3.3 s.
        idle(2000);
        assertTrue(pictures.isEmpty());
        idle(1300);
        assertEquals(1, pictures.size());
        assertEquals(Integer.valueOf(-1), counts.get(0));
        // The last update reported is 0, the end of the count.
        assertEquals(Integer.valueOf(0), counts.get(counts.size() - 1));
    }
}
