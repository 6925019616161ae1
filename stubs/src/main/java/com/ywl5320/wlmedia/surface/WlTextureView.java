package com.ywl5320.wlmedia.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ywl5320.wlmedia.WlMedia;
import com.ywl5320.wlmedia.listener.WlOnVideoViewListener;

/**
 * Stand-in for the WlMedia player's video view. A plain view that shows the frames its player hands it
 * (so a screenshot shows them) and gives the newest one back (getBitmap, as a TextureView does);
 * its listener hears that it can show frames once it is attached, and that it went once detached.
 */
public class WlTextureView extends ImageView {
    private WlOnVideoViewListener listener;
    private volatile Bitmap frame;

    public WlTextureView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    public WlTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
    }

    public void setWlMedia(WlMedia media) {
        media.setSurfaceView(this);
    }

    public void setOnVideoViewListener(WlOnVideoViewListener listener) {
        this.listener = listener;
        if (isAttachedToWindow()) {
            post(listener::onSurfaceCreated);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null) {
            post(listener::onSurfaceCreated);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (listener != null) {
            listener.onSurfaceDestroy();
        }
    }

    /** Shows a frame the player decoded. */
    public void showFrame(Bitmap frame) {
        this.frame = frame;
        setImageBitmap(frame);
    }

    /** A copy of the frame shown, or null before the first. */
    public Bitmap getBitmap() {
        Bitmap shown = frame;
        return shown == null ? null : shown.copy(Bitmap.Config.ARGB_8888, false);
    }
}
