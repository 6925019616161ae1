/*
 * Resizes the face overlay and the camera view to the preview size on the UI thread and centres
 * both on the screen with equal negative offsets, so the overlay stays aligned with the camera
 * image.
 */
package com.torrodor.integration;

import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.torrodor.camera.CameraView;

class PreviewLayoutListener implements CameraView.PreviewSizeListener {
    final Main main;

    PreviewLayoutListener(Main main) {
        this.main = main;
    }

    @Override
    public void onPreviewSizeChanged(final int width, final int height) {
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The casts require the overlay's parent to be a RelativeLayout and the camera
                // view's parent to be an AbsoluteLayout.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                        main.faceSurfaceView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;

                // For example, a 1440 px preview on a 1080 px screen gives offset 180 and margin
                // -180, cropping 180 px per side; a smaller preview gives a positive margin.
                int offsetX = (width - main.displayMetrics.widthPixels) / 2;
                layoutParams.leftMargin = -offsetX;
                int offsetY = (height - main.displayMetrics.heightPixels) / 2;
                layoutParams.topMargin = -offsetY;
                main.faceSurfaceView.setLayoutParams(layoutParams);

                AbsoluteLayout.LayoutParams camParams = (AbsoluteLayout.LayoutParams)
                        main.cameraView.getLayoutParams();
                camParams.width = width;
                camParams.height = height;
                camParams.x = -offsetX;
                camParams.y = -offsetY;
                main.cameraView.setLayoutParams(camParams);
            }
        });
    }
}
