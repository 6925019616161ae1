/*
 * Finds the largest face in a bitmap with the lbpcascade_frontalface.xml OpenCV cascade. The
 * cascade file is copied from assets into the app's files directory when missing, loaded, and run
 * on a colour-converted copy of the image. Hits become Android Rects, and the one with the biggest
 * area is returned, or null when none is found or detection throws.
 */
package com.galnovio.graphlibray.jni;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrodor.ui.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class FaceDetector extends NativeBase {

    public static Rect detectLargestFace(Context context, Bitmap decodedBitmap) {
        // The smallest face searched for is 10% of the shorter side, e.g. 108 px for a 1080x1920
        // bitmap.
        int minSize = (int) (Math.min(decodedBitmap.getWidth(), decodedBitmap.getHeight()) * 0.1);
        List<Rect> faceRectList = new ArrayList<>();
        CascadeClassifier faceClassifier;
        String mCascadeName = "lbpcascade_frontalface.xml";
        String targetPath = context.getFilesDir() + "/FaceDetect/";
        File cascadeFile = new File(targetPath, mCascadeName);
        // Copies only when the file is absent, so later calls reuse the copy already on disk.
        if (!cascadeFile.exists()) {
            PermissionUtils.copyAssetFile(context, mCascadeName, targetPath, mCascadeName);
        }
        try {
            faceClassifier = new CascadeClassifier(cascadeFile.getAbsolutePath());
            // An empty classifier means the cascade did not load; detection is skipped and the
            // method returns null.
            if (!faceClassifier.empty()) {
                Mat source = new Mat();
                Mat dst = new Mat();
                MatOfRect faces = new MatOfRect();
                Utils.bitmapToMat(decodedBitmap, source, false);
                Imgproc.cvtColor(source, dst, 11);
                // Scale step 1.1 and two required neighbours; a 0x0 maximum size puts no upper
                // limit on face size.
                faceClassifier.detectMultiScale(dst, faces, 1.1, 2, 2,
                        new Size(minSize, minSize), new Size(0.0, 0.0));

                for (org.opencv.core.Rect f : faces.toArray()) {
                    // OpenCV gives x, y, width and height, while an Android Rect takes left, top,
                    // right and bottom.
                    faceRectList.add(new Rect(f.x,
                            f.y,
                            f.x + f.width,
                            f.y + f.height));
                }
                source.release();
                dst.release();
                faces.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Rect largestFace = null;
        if (faceRectList.size() != 0) {
            largestFace = faceRectList.get(0);
            int maxX = largestFace.width();
            int maxY = largestFace.height();
            int maxArea = maxX * maxY;

            int faceCount = faceRectList.size();
            for (int index = 1; index < faceCount; index++) {
                Rect nextFace = faceRectList.get(index);
                int newMaxX = nextFace.width();
                int newMaxY = nextFace.height();
                int newArea = newMaxX * newMaxY;
                // The strict comparison keeps the earlier face on ties; e.g. 100x100 (area 10000)
                // loses to 120x90 (area 10800).
                if (newArea > maxArea) {
                    largestFace = nextFace;
                    maxArea = newArea;
                }
            }
        }

        return largestFace;
    }

}
