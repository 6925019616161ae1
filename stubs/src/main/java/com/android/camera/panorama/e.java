package com.android.camera.panorama;

/**
 * Stand-in for the mosaic preview renderer behind MosaicRendererSurfaceView. The real one draws the
 * camera's texture and the growing mosaic with GL; here the surface being ready is all it reports:
 * its listener gets the preview texture's id (N) and then that the surface can show the preview (M).
 */
public class e {
    /** The screen that owns the preview texture and the camera. */
    public interface a {
        void M();

        void N(int textureId);
    }

    private a listener;
    private int textureId;

    public void a(a listener) {
        this.listener = listener;
    }

    void surfaceReady() {
        if (listener != null) {
            listener.N(++textureId);
            listener.M();
        }
    }
}
