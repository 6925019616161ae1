package com.torrodor.camera.host;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Robolectric's legacy camera, whose pictures are empty, with a picture: takePicture hands the JPEG
 * callback a real 640x480 JPEG (the camera test frame) so that what the app saves is a picture; it has a
 * flash (auto, on, off, torch). A preview
 * shown on a texture with a buffer callback (the panorama screen's) gets the test frame, at the preview
 * size, every FRAME_MS of the clock: into the callback's buffer, then as a new frame of the texture.
 */
@Implements(Camera.class)
public class FakeCameraShadow extends ShadowCamera {
    static final long FRAME_MS = 200;

    @RealObject
    private Camera camera;
    private SurfaceTexture previewTexture;
    private boolean bufferCallback;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable nextFrame = this::deliverFrame;

    /** For runs: a back and a front camera, as on a phone, with its recording profiles (480p to 2160p). */
    public static void installCameras() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            for (int[] p : new int[][] {{0, 640, 480}, {4, 720, 480}, {5, 1280, 720}, {6, 1920, 1080}, {8, 3840, 2160}}) {
                ShadowCamcorderProfile.addProfile(id, p[0], ShadowCamcorderProfile.createProfile(
                        0, p[0], 2, 2, 8000000, 30, p[1], p[2], 3, 96000, 44100, 1));
            }
        }
    }

    /** The JPEG every picture is made of. */
    public static byte[] jpeg() {
        try (InputStream in = FakeCameraShadow.class.getResourceAsStream("/camera/face_frame.jpg")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Focusing completes at once, as on a fixed-focus lens: the callback comes on the main looper. */
    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        new Handler(Looper.getMainLooper()).post(() -> callback.onAutoFocus(true, camera));
    }

    /** A phone camera with a flash: Robolectric's parameters offer no flash modes. */
    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("flash-mode-values") == null) {
            parameters.set("flash-mode-values", "auto,on,off,torch");
        }
        if (parameters.get("horizontal-view-angle") == null) { // the lens's view angles
            parameters.set("horizontal-view-angle", "60");
            parameters.set("vertical-view-angle", "47");
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(null, camera);
        }
        if (jpegCallback != null) {
            jpegCallback.onPictureTaken(jpeg(), camera);
        }
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        previewTexture = texture;
    }

    @Implementation
    @Override
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        bufferCallback = callback != null;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        main.removeCallbacks(nextFrame);
        main.postDelayed(nextFrame, FRAME_MS);
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        main.removeCallbacks(nextFrame);
    }

    @Implementation
    @Override
    protected void release() {
        main.removeCallbacks(nextFrame);
        super.release();
    }

    private void deliverFrame() {
        if (!isPreviewing() || previewTexture == null || !bufferCallback) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        invokePreviewCallback(nv21(size.width, size.height));
        try { // what the texture's native side does when a frame arrives
            Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
            post.setAccessible(true);
            post.invoke(null, new WeakReference<>(previewTexture));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        main.postDelayed(nextFrame, FRAME_MS);
    }

    private static byte[] frame;

    /** The test frame as NV21 preview data of the given size. */
    private static synchronized byte[] nv21(int width, int height) {
        if (frame == null || frame.length != width * height * 3 / 2) {
            OpenCvNatives.load();
            Mat bgr = org.opencv.imgcodecs.Imgcodecs.imread(OpenCvNatives.resourceFile("face_frame.jpg").getPath());
            Imgproc.resize(bgr, bgr, new Size(width, height));
            Mat yuv = new Mat();
            Imgproc.cvtColor(bgr, yuv, Imgproc.COLOR_BGR2YUV_I420);
            byte[] i420 = new byte[(int) yuv.total()];
            yuv.get(0, 0, i420);
            frame = OpenCvNatives.i420ToNv21(i420, width * height);
        }
        return frame;
    }
}
