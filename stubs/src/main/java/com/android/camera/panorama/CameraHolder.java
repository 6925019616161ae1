package com.android.camera.panorama;

import android.hardware.Camera;

/**
 * Stand-in for the legacy camera library's process-wide camera holder: instance() is the holder, getBackCameraId() the
 * back camera's id, open(id) opens a camera (CameraOpenException when it can't), release() releases the one it opened.
 * The mosaic processor (MosaicFrameProcessor) takes its preview frames from the camera held here.
 */
public class CameraHolder {
    private static final CameraHolder INSTANCE = new CameraHolder();

    Camera camera;

    public static CameraHolder instance() {
        return INSTANCE;
    }

    public int getBackCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return id;
            }
        }
        return 0;
    }

    public synchronized Camera open(int cameraId) throws CameraOpenException {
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

    public synchronized void release() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
