/*
 * Stitches a list of saved JPEG frames into one panorama Bitmap using native code loaded in the
 * constructor. startStitch() reports onStart and lets stitchRecursive() build the Mat, which
 * splits long unaligned runs into overlapping groups whose partial results are stitched again. It
 * passes the raw Mat to onStitched, then crops it, reads it back through a temporary JPEG and
 * reports onResult or onFailed. The work blocks until done, so PanoramaController runs it on a
 * separate thread.
 */
package com.torrodor.panorama;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnovio.common.nativeloader.NativeLibraryLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class Stitcher{
    private Activity activity;
    private StitchListener listener;
    private int width, height;
    private File workDir;
    /**
     * Set to true by each startStitch(), cleared when the split path runs, and passed to
     * onFailed().
     */
    private boolean completed = true;

    public interface StitchListener {
        void onResult(Bitmap bitmap);

        void onFailed(boolean completed);

        void onStitched(Mat mat);

        void onStart();
    }

    private static native void crop(long dst_mat_addr);

    /**
     * Fills the Mat at dst_mat_addr from the listed files; stitchGroup() treats a return of 1 as
     * success.
     */
    private static native int stitch(long dst_mat_addr, String[] fileList, int align);

    public Stitcher(Activity activity, int w, int h) {
        this.activity = activity;
        width = w;
        height = h;
        workDir = new File(activity.getExternalCacheDir() + File.separator + "stitch");

        try {
            NativeLibraryLoader.loadNativeLibrary("opencv_java3");
            NativeLibraryLoader.loadNativeLibrary("panorama_stitcher_v1.8");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    private Mat stitchGroup(List<File> listFile, int align) {
        // Allocated here and handed to native code by address; released on failure, owned by the
        // caller on success.
        Mat mat = new Mat(width, height, org.opencv.core.CvType.CV_8UC3);
        String[] fileList = new String[listFile.size()];
        for (int i = 0, len = listFile.size(); i < len; i++) {
            fileList[i] = listFile.get(i).getAbsolutePath();
        }

        int stitchResult = stitch(mat.nativeObj, fileList, align);
        if (stitchResult == 1) return mat;

        mat.release();
        return null;
    }

    private Mat stitchRecursive(List<File> frames, boolean align) {
        Mat result;
        int total = frames.size();

        if (!align && total > 12) {
            // Too many frames for one pass: stitch overlapping halves first, then stitch the partial results
            completed = false;
            // The % 1 term is always 0, so perTask is total/2 + 1: 15 frames give groups of
            // indices 0 to 7 and 7 to 14, sharing frame 7.
            int mod = total / 2 % 1;
            int perTask = total / 2 + mod + 1;

            int offset = 0;
            int end;
            List<File> stitchResultIma = new ArrayList<>();

            do {
                List<File> partialFileList = new ArrayList<>();
                end = offset + perTask;
                // The last group is taken back from the end so it keeps perTask frames.
                if (end > total) {
                    partialFileList.addAll(frames.subList(total - perTask, total));
                } else {
                    partialFileList.addAll(frames.subList(offset, end));
                }
                Mat mat = stitchGroup(partialFileList, 1);

                if (mat != null) {
                    String stitchFileName = "smart" + stitchResultIma.size();
                    if (!workDir.exists()) workDir.mkdir();
                    String filename = workDir.getAbsolutePath() + File.separator + stitchFileName + ".jpg";
                    File outFile = new File(filename);
                    stitchResultIma.add(outFile);

                    Imgcodecs.imwrite(filename, mat);
                    mat.release();
                    offset = end;
                } else {
                    // A failed group shifts the next window by one frame; the loop ends once a
                    // window reaches the last frame.
                    offset++;
                }
            } while (end < total);

            // Partial panoramas go through the same rule, then the temporary smart<N>.jpg files
            // are deleted.
            result = stitchRecursive(stitchResultIma, false);
            for (File file : stitchResultIma) file.delete();
        } else {
            // Two frames get one retry when the first native call fails.
            if (total == 2) {
                result = stitchGroup(frames, 1);
                if (result == null) result = stitchGroup(frames, 1);
            } else {
                result = stitchGroup(frames, 1);
            }
        }
        return result;
    }

    public void setListener(StitchListener listener) {
        this.listener = listener;
    }

    public void startStitch(List<File> frames, boolean align) {
        if (frames.isEmpty()) return;

        completed = true;
        // The listener is called without a null check, so setListener() must come first; an empty
        // list returns before any callback.
        listener.onStart();
        int count = frames.size();
        Mat panorama = stitchRecursive(frames, align);
        // The Mat, possibly null, is passed before crop and release, so a listener must use it
        // within this call.
        listener.onStitched(panorama);
        Bitmap bitmap = null;

        if (panorama != null) {
            Stitcher.crop(panorama.nativeObj);

            Date now = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.TRADITIONAL_CHINESE);
            if (!workDir.exists()) workDir.mkdir();
            // The file name carries a yyyyMMdd_HHmmss timestamp; the file is deleted after
            // decoding.
            String filePath = workDir.getPath() + File.separator + "pano" + sdf.format(now) + ".jpg";

            Imgcodecs.imwrite(filePath, panorama);
            panorama.release();
            File resultFile = new File(filePath);
            // A Bitmap is read only if the file exists and its partition reports free space;
            // otherwise onFailed is sent.
            if (resultFile.isFile() && resultFile.getFreeSpace() > 0) bitmap = BitmapFactory.decodeFile(filePath);
            resultFile.delete();
        }

        if (bitmap != null) {
            listener.onResult(bitmap);
        } else {
            listener.onFailed(this.completed);
        }
    }
}
