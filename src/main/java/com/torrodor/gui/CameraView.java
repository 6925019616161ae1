/*
 * A TextureView that shows a live preview from the legacy android.hardware.Camera API and acts as
 * its own SurfaceTextureListener. When the texture becomes available it is stored, and startCamera
 * opens a camera, picks a preview size, sets the display orientation and starts the preview. When
 * the texture is destroyed, stopCamera releases the camera. The camera field is the shared state:
 * startCamera does nothing while it is set, so stopCamera must run before another camera can be
 * opened. Owners can also call startCamera and stopCamera directly, for example on resume and
 * pause.
 */
package com.torrodor.gui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.torrodor.ui.PermissionUtils;

import java.io.IOException;
import java.util.List;

public class CameraView extends TextureView implements TextureView.SurfaceTextureListener{
    
    /**
     * Chooses camera id 1 when true and 0 otherwise. It is read only when startCamera opens a
     * camera, so a later change takes effect after the next stop and start.
     */
    private boolean useFrontCamera;
    /**
     * The first texture handed to the view, kept across destroy callbacks so that the same texture
     * can be reattached.
     */
    private SurfaceTexture surfaceTexture;
    private Camera camera;
    /**
     * Id of the opened camera, reused by computeDisplayOrientation when the surface size changes.
     */
    private int cameraId;
    
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }
    
    public CameraView(Context context, boolean useFrontCamera) {
        super(context);
        setSurfaceTextureListener(this);
        this.useFrontCamera = useFrontCamera;
    }
    
    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
    }
    
    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }
    
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
            int height) {
        // The first time, the texture is remembered. On later calls the stored texture is set back
        // on the view, so the camera keeps drawing into the texture it was given. This works
        // because onSurfaceTextureDestroyed returns false and the texture is not released.
        if (surfaceTexture == null) {
            surfaceTexture = surface;
        } else {
            setSurfaceTexture(surfaceTexture);
        }
        startCamera();
    }
    
    /**
     * Returns the supported preview size whose long-to-short side ratio is closest to that of w by
     * h, ignoring orientation. With 16 and 9 the target is about 1.778: 1920x1080 scores 0 and
     * beats 640x480, which scores about 0.444. On a tie the earlier size in the list wins, and an
     * empty list gives null.
     */
    private Camera.Size chooseBestPreviewSize(int w, int h) {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        float targetRatio = (float)Math.max(w, h) / Math.min(w, h);
        float minDiff = -1;
        Camera.Size bestRatioSize = null;
        for (Camera.Size size : supportedPreviewSizes) {
            int width = Math.max(size.width, size.height);
            int height = Math.min(size.width, size.height);
            float ratio = (float)width / height;
            float diffRatio = Math.abs(ratio - targetRatio);
            
            // A negative minDiff marks that no size has been scored yet.
            if (minDiff < 0) {
                minDiff = diffRatio;
                bestRatioSize = size;
            } else if (diffRatio < minDiff) {
                minDiff = diffRatio;
                bestRatioSize = size;
            }
        }
        return bestRatioSize;
    }
    
    /**
     * Combines the sensor orientation with the display rotation to get the value for
     * setDisplayOrientation. A back camera with sensor 90 on display 90 gives (90 - 90 + 360) %
     * 360 = 0. A front camera is mirrored, so its sum is inverted: sensor 270 on display 90 gives
     * 0, then (360 - 0) % 360 = 0. This needs the view's context to be an Activity.
     */
    private int computeDisplayOrientation(int cameraId){  
        int result;  
        Camera.CameraInfo info = new Camera.CameraInfo();  
        Camera.getCameraInfo(cameraId, info);  
        Activity activity = (Activity) getContext();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();  
        int degrees = 0;  
        switch (rotation) {  
        case Surface.ROTATION_0: degrees = 0; break;  
        case Surface.ROTATION_90: degrees = 90; break;  
        case Surface.ROTATION_180: degrees = 180; break;  
        case Surface.ROTATION_270: degrees = 270; break;  
        }  
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {  
            result = (info.orientation + degrees) % 360;  
            result = (360 - result) % 360;  
        } else {  
            result = (info.orientation - degrees + 360) % 360;  
        }  
        return result;  
    }
    
    public void startCamera() {
        // Only one camera is open at a time, and it needs a texture to draw into.
        if (camera != null || surfaceTexture == null) {
            return;
        }
        if (!PermissionUtils.hasPermission(getContext(), Manifest.permission.CAMERA)) {
            return;
        }
        try {
            if (camera == null) {
                if (useFrontCamera) {
                    cameraId = 1;
                } else {
                    cameraId = 0;
                }
                camera = Camera.open(cameraId);
                Camera.Parameters params = camera.getParameters();
                // Asks for the size closest to 16:9 rather than the view's own size;
                // onSurfaceTextureSizeChanged later picks one from the real width and height.
                Camera.Size previewSize = chooseBestPreviewSize(16, 9);
                params.setPreviewSize(previewSize.width, previewSize.height);
                camera.setParameters(params);
                camera.setDisplayOrientation(computeDisplayOrientation(cameraId));
                camera.setPreviewTexture(surfaceTexture);
                camera.startPreview();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stopCamera();
        }
    }
    
    public void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Clearing the field lets startCamera open a camera again.
            camera = null;
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopCamera();
        // Returning false keeps the SurfaceTexture alive instead of letting the view release it,
        // so onSurfaceTextureAvailable can reattach it.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
            int height) {
        // The preview is stopped before its orientation, texture and size change, then restarted
        // with a size matched to the new width and height. Errors in either step are swallowed.
        try {
            camera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            camera.setDisplayOrientation(computeDisplayOrientation(cameraId));
            camera.setPreviewTexture(surfaceTexture);
            Camera.Parameters params = camera.getParameters();
            Camera.Size previewSize = chooseBestPreviewSize(width, height);
            params.setPreviewSize(previewSize.width, previewSize.height);
            camera.setParameters(params);
            camera.startPreview();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        
    }

}
