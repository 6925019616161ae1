package com.torrodor.camera.host;

import com.torrodor.panorama.Stitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native panorama stitcher behind Stitcher: puts the frames side by side, each
 * scaled to the first frame's height. A side-by-side stitch has no ragged edges, so crop leaves it.
 */
@Implements(Stitcher.class)
public class ShadowStitcher {

    @Implementation
    protected Mat stitchGroup(List<File> listFile, int align) {
        OpenCvNatives.load();
        List<Mat> frames = new ArrayList<>();
        for (File file : listFile) {
            Mat frame = Imgcodecs.imread(file.getAbsolutePath());
            if (frame.empty()) {
                return null;
            }
            if (!frames.isEmpty() && frame.rows() != frames.get(0).rows()) {
                Mat scaled = new Mat();
                double f = (double) frames.get(0).rows() / frame.rows();
                Imgproc.resize(frame, scaled, new Size(frame.cols() * f, frames.get(0).rows()));
                frame = scaled;
            }
            frames.add(frame);
        }
        if (frames.size() < 2) {
            return null;
        }
        Mat result = new Mat();
        Core.hconcat(frames, result);
        return result;
    }

    @Implementation
    protected static void crop(long dstMatAddr) {
    }
}
