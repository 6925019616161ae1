package com.android.camera.panorama;

import android.hardware.Camera;

/**
 * Stand-in for the legacy camera library's process-wide camera holder: e() is the holder, d() the
 * back camera's id, f(id) opens a camera (CameraOpenException when it can't), g() releases the one it opened.
 * The mosaic processor (d_2) takes its preview frames from the camera held here.
 */
public class c_2 {
    private static final c_2 INSTANCE = new c_2();

    Camera camera;

    public static c_2 e() {
        return INSTANCE;
    }

    public int d() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return id;
            }
        }
        return 0;
    }

    public synchronized Camera f(int cameraId) throws CameraOpenException {
        if (camera != null) {
            return camera;
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new CameraOpenException(e);
        }
        if (camera == null) {
            throw new CameraOpenException(null);
        }
        return camera;
    }

    public synchronized void g() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
