/*
 * Resizes the face overlay surface and the camera view to a new preview size and centres each on
 * the screen, so any overflow spills equally past both edges. The work is posted to the UI thread
 * because Android view layout must be changed there. The two views use different layout parameter
 * types, so the same centring is written once as margins and once as absolute x and y.
 */
package com.torrodor.stick;

import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.torrodor.camera.CameraView;

class MainPreviewResizer implements CameraView.PreviewSizeListener {
    final Main main;

    MainPreviewResizer(Main main) {
        this.main = main;
    }

    @Override // com.torrodor.camera.CameraView.PreviewSizeListener
    public void onPreviewSizeChanged(final int width, final int height) {
        main.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                RelativeLayout.LayoutParams faceParams = (RelativeLayout.LayoutParams) main.stickFaceSurface.getLayoutParams();
                faceParams.width = width;
                faceParams.height = height;
                // A negative offset of half the overflow centres the view; for example, a
                // 1920-wide preview on a 1080-wide screen gives -(1920-1080)/2 = -420, clipping
                // 420 px on each side, while a smaller preview gets a positive offset.
                faceParams.leftMargin = -(faceParams.width - main.displayMetrics.widthPixels) / 2;
                faceParams.topMargin = -(faceParams.height - main.displayMetrics.heightPixels) / 2;
                main.stickFaceSurface.setLayoutParams(faceParams);
                AbsoluteLayout.LayoutParams cameraParams = (AbsoluteLayout.LayoutParams) main.cameraView.getLayoutParams();
                cameraParams.width = width;
                cameraParams.height = height;
                cameraParams.x = -(cameraParams.width - main.displayMetrics.widthPixels) / 2;
                cameraParams.y = -(cameraParams.height - main.displayMetrics.heightPixels) / 2;
                main.cameraView.setLayoutParams(cameraParams);
            }
        });
    }
}
