/*
 * Turns one camera preview frame into a preset entry for the capture item it was built with. When
 * main.deviceListView exists and the preview format is one YuvImage accepts, the frame is encoded
 * as JPEG, saved to a temp file in the external cache, and the file path is stored in owner.name.
 * The item is then passed to Main.addPresetItem, the add-item footer is removed or re-enabled
 * depending on the queue size, and the progress indicator is dismissed.
 */
package com.torrodor.integration;

import android.graphics.YuvImage;
import android.hardware.Camera;

import app.analytics.AppConfig;

import com.galnovio.wonderfie.WFApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

class PreviewFrameCallback
        implements android.hardware.Camera.PreviewCallback {
    PreviewFrameCallback(Main main, Main.CaptureItem captureitem) {
        super();
        this.main = main;
        owner = captureitem;
    }

    @Override
    public void onPreviewFrame(byte data[], Camera camera) {
        if (main.deviceListView != null) {
            android.hardware.Camera.Parameters parameters = camera.getParameters();
            int format = parameters.getPreviewFormat();
            // NV21, YUY2 and NV16 can be converted to JPEG by YuvImage
            if (format == 17 || format == 20 || format == 16) {
                int width = parameters.getPreviewSize().width;
                int height = parameters.getPreviewSize().height;
                YuvImage yuvimage = new YuvImage(data, format, width, height, null);
                android.graphics.Rect rect = new android.graphics.Rect(0, 0, width, height);
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                // This compresses the whole frame at JPEG quality 100, and data is replaced by the
                // JPEG bytes, so savePicture receives JPEG rather than raw YUV.
                yuvimage.compressToJpeg(rect, 100, bytearrayoutputstream);
                data = bytearrayoutputstream.toByteArray();
                try {
                    File file = File.createTempFile("345", "", main.getExternalCacheDir());
                    String path = file.getAbsolutePath();
                    main.cameraView.savePicture(data, path, -1, false, false);
                    // If the temp file cannot be created, the IOException is ignored and
                    // owner.name keeps its earlier value, but the item is still added below.
                    owner.name = path;
                } catch (IOException ioexception) {
                }
            }
        }
        Main.addPresetItem(main, owner);
        if (main.captureQueue.size() >= AppConfig.getInstance().getVideoMoveFastPointMax())
            main.deviceListView.removeFooterView(main.addItemView);
        else
            main.addItemView.setEnabled(true);
        WFApp.getInstance().dismissProgress();
    }

    final Main main;
    final Main.CaptureItem owner;
}
