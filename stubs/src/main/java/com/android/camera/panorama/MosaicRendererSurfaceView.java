package com.android.camera.panorama;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Stand-in for the legacy camera library's GL view of the panorama preview and mosaic. There is no
 * GL here: the view is a plain SurfaceView whose renderer (getRenderer()) reports the surface ready on each
 * resume, events run in place, and the drawing calls (setReady, setTextureTransform, showPreviewFrame, setWarping, awaitPreviewFrame, drawMosaic, requestRender) draw nothing;
 * the frames themselves reach the mosaic processor (MosaicFrameProcessor) from the camera.
 */
public class MosaicRendererSurfaceView extends SurfaceView {
    private final MosaicRenderer renderer = new MosaicRenderer();
    private boolean warp;

    public MosaicRendererSurfaceView(Context context) {
        super(context);
    }

    public MosaicRendererSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MosaicRenderer getRenderer() {
        return renderer;
    }

    /** Marks the preview frame ready for the mosaic pass. */
    public void setReady() {
    }

    /** The camera texture's transform. */
    public void setTextureTransform(float[] matrix) {
    }

    /** Shows the plain preview frame. */
    public void showPreviewFrame() {
    }

    /** Warped (mosaic) drawing on or off. */
    public void setWarping(boolean warp) {
        this.warp = warp;
    }

    /** Waits for the preview frame to be drawn. */
    public void awaitPreviewFrame() {
    }

    /** Draws the mosaic pass. */
    public void drawMosaic() {
    }

    public void queueEvent(Runnable event) {
        event.run();
    }

    public void requestRender() {
        invalidate();
    }

    public void onPause() {
    }

    public void onResume() {
        post(renderer::surfaceReady);
    }
}
