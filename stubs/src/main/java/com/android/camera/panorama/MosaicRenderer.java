package com.android.camera.panorama;

/**
 * Stand-in for the mosaic preview renderer behind MosaicRendererSurfaceView. The real one draws the
 * camera's texture and the growing mosaic with GL; here the surface being ready is all it reports:
 * its listener gets the preview texture's id (onTextureCreated) and then that the surface can show the preview (onSurfaceReady).
 */
public class MosaicRenderer {
    /** The screen that owns the preview texture and the camera. */
    public interface Listener {
        void onSurfaceReady();

        void onTextureCreated(int textureId);
    }

    private Listener listener;
    private int textureId;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    void surfaceReady() {
        if (listener != null) {
            listener.onTextureCreated(++textureId);
            listener.onSurfaceReady();
        }
    }
}
