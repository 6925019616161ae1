package com.torrodor.camera.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's legacy camera, whose pictures are empty, with a picture: takePicture hands the JPEG
 * callback a real 640x480 JPEG (the camera test frame) so that what the app saves is a picture; and
 * with a flash (auto, on, off, torch).
 */
@Implements(Camera.class)
public class FakeCameraShadow extends ShadowCamera {
    @RealObject
    private Camera camera;

    /** For runs: a back and a front camera, as on a phone. */
    public static void installCameras() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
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
}
