package com.galnovio.graphlibray.host;

import java.io.File;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Test host helper: the pixel work of the edit engine's stand-ins, over OpenCV on the RGBA Mats
 * (CV_8UC4) that the app's Bitmap conversion makes. Colour filters by FilterType ordinal, colour
 * adjustments, skin smoothing, whitening, sharpening, local warps (bulge, push), blemish removal and
 * the body stretch between two rows.
 */
final class BeautyOps {
    private BeautyOps() {
    }

    /** A Mat over a native address the caller owns: its wrapper never frees it. */
    static Mat borrow(long address) {
        return new Mat(address) {
            @Override
            protected void finalize() {
            }
        };
    }

    // ---- colour: 3x4 affine matrices on RGB (rows r, g, b; columns r, g, b, offset) ----

    static double[][] identity() {
        return new double[][]{{1, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 1, 0}};
    }

    /** a after b (a * b) for affine colour matrices. */
    static double[][] then(double[][] a, double[][] b) {
        double[][] m = new double[3][4];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                double v = j == 3 ? a[i][3] : 0;
                for (int k = 0; k < 3; k++) {
                    v += a[i][k] * b[k][j];
                }
                m[i][j] = v;
            }
        }
        return m;
    }

    static double[][] scale(double r, double g, double b, double or, double og, double ob) {
        return new double[][]{{r, 0, 0, or}, {0, g, 0, og}, {0, 0, b, ob}};
    }

    static double[][] brightness(double offset) {
        return scale(1, 1, 1, offset, offset, offset);
    }

    static double[][] contrast(double c) {
        double o = 128 * (1 - c);
        return scale(c, c, c, o, o, o);
    }

    static double[][] saturation(double s) {
        double lr = 0.299 * (1 - s), lg = 0.587 * (1 - s), lb = 0.114 * (1 - s);
        return new double[][]{{lr + s, lg, lb, 0}, {lr, lg + s, lb, 0}, {lr, lg, lb + s, 0}};
    }

    /** Rotates hues by the given degrees about the grey axis. */
    static double[][] hue(double degrees) {
        double c = Math.cos(Math.toRadians(degrees)), s = Math.sin(Math.toRadians(degrees));
        return new double[][]{
                {0.213 + c * 0.787 - s * 0.213, 0.715 - c * 0.715 - s * 0.715, 0.072 - c * 0.072 + s * 0.928, 0},
                {0.213 - c * 0.213 + s * 0.143, 0.715 + c * 0.285 + s * 0.140, 0.072 - c * 0.072 - s * 0.283, 0},
                {0.213 - c * 0.213 - s * 0.787, 0.715 - c * 0.715 + s * 0.715, 0.072 + c * 0.928 + s * 0.072, 0}};
    }

    static double[][] sepia() {
        return new double[][]{{0.393, 0.769, 0.189, 0}, {0.349, 0.686, 0.168, 0}, {0.272, 0.534, 0.131, 0}};
    }

    static double[][] mix(double[][] a, double[][] b, double t) {
        double[][] m = new double[3][4];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                m[i][j] = a[i][j] * (1 - t) + b[i][j] * t;
            }
        }
        return m;
    }

    /** Applies a colour matrix to the RGB channels; alpha stays. */
    static Mat apply(Mat rgba, double[][] m) {
        Mat t = new Mat(4, 5, CvType.CV_32F);
        float[] v = new float[20];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                v[i * 5 + j] = (float) m[i][j];
            }
            v[i * 5 + 4] = (float) m[i][3];
        }
        v[18] = 1;
        t.put(0, 0, v);
        Mat out = new Mat();
        Core.transform(rgba, out, t);
        t.release();
        return out;
    }

    /** Colour adjustments as the edit screen's sliders give them, each 0..255 with 127 neutral. */
    static double[][] adjustments(int lum, int contrast, int saturation, int hue) {
        double[][] m = brightness(lum - 127);
        m = then(contrast(contrast / 127.0), m);
        m = then(saturation(saturation / 127.0), m);
        return then(hue((hue - 127) / 127.0 * 180), m);
    }

    /** The colour filter of the FilterType with this ordinal (Original and unknown ones copy). */
    static Mat colourFilter(Mat src, int ordinal, String filterDir) {
        switch (ordinal) {
            case 1: // Skin
                return withMatrix(smooth(src, 40), brightness(10), true);
            case 2: // Whiten
                return whiten(src, 40);
            case 3: // Sepia
                return apply(src, sepia());
            case 4: // BlackWhite
                return apply(src, saturation(0));
            case 5: // Sofina
                return withMatrix(smooth(src, 30), then(brightness(8), saturation(0.9)), true);
            case 6: // Natural
                return apply(src, saturation(1.2));
            case 7: // Vintage
                return apply(src, then(then(brightness(15), contrast(0.85)), mix(identity(), sepia(), 0.5)));
            case 8: // Film
                return apply(src, then(scale(1, 1, 1, -5, 0, 10), contrast(1.2)));
            case 9: // Sketch
                return sketch(src);
            case 10: // Highlight
                return gamma(src, 0.75);
            case 11: // LOMO
                return masked(apply(src, then(contrast(1.2), saturation(1.3))), filterDir, "LomoMask");
            case 12: // GradientLomo
                return masked(apply(src, saturation(1.1)), filterDir, "sharedvignette");
            case 13: // 1977
                return apply(src, then(scale(1.1, 1, 1, 20, 0, 5), then(contrast(0.9), saturation(1.1))));
            case 14: // Hudson
                return apply(src, scale(0.95, 1, 1.15, 0, 0, 10));
            case 15: // Walden
                return apply(src, scale(1, 1, 0.9, 25, 25, -5));
            case 16: // Earlybird
                return apply(src, then(scale(1.1, 1, 0.85, 10, 0, 0), mix(identity(), sepia(), 0.3)));
            case 17: // Amaro
                return apply(src, then(scale(1, 1, 1, 15, 15, 25), contrast(1.1)));
            case 18: // Inkwell
                return apply(src, then(contrast(1.3), saturation(0)));
            case 19: // LordKelvin
                return apply(src, scale(1.2, 1.05, 0.75, 20, 5, 0));
            case 20: // Lightleaks
                return screen(src, filterDir, "LightleaksMask");
            default:
                return src.clone();
        }
    }

    private static Mat withMatrix(Mat img, double[][] m, boolean release) {
        Mat out = apply(img, m);
        if (release) {
            img.release();
        }
        return out;
    }

    private static Mat readMask(String dir, String name, Size size, int flags) {
        File file = new File(dir, name);
        Mat mask = file.exists() ? Imgcodecs.imread(file.getPath(), flags) : new Mat();
        if (mask.empty()) {
            return null;
        }
        Imgproc.resize(mask, mask, size);
        Mat rgba = new Mat();
        Imgproc.cvtColor(mask, rgba, flags == Imgcodecs.IMREAD_GRAYSCALE ? Imgproc.COLOR_GRAY2RGBA : Imgproc.COLOR_BGR2RGBA);
        mask.release();
        return rgba;
    }

    /** Multiplies by a grey mask (a vignette) read from the filter folder. */
    static Mat masked(Mat img, String dir, String name) {
        Mat mask = readMask(dir, name, img.size(), Imgcodecs.IMREAD_GRAYSCALE);
        if (mask == null) {
            return img;
        }
        Mat out = new Mat();
        Core.multiply(img, mask, out, 1 / 255.0);
        img.release();
        mask.release();
        return out;
    }

    /** Screen blend with a colour image (light leaks) read from the filter folder. */
    static Mat screen(Mat src, String dir, String name) {
        Mat light = readMask(dir, name, src.size(), Imgcodecs.IMREAD_COLOR);
        if (light == null) {
            return src.clone();
        }
        Mat a = new Mat();
        Mat out = new Mat();
        Core.bitwise_not(src, a);
        Core.bitwise_not(light, light);
        Core.multiply(a, light, out, 1 / 255.0);
        Core.bitwise_not(out, out);
        a.release();
        light.release();
        return out;
    }

    static Mat sketch(Mat src) {
        Mat gray = new Mat();
        Imgproc.cvtColor(src, gray, Imgproc.COLOR_RGBA2GRAY);
        Mat inverted = new Mat();
        Core.bitwise_not(gray, inverted);
        Imgproc.GaussianBlur(inverted, inverted, new Size(21, 21), 0);
        Core.bitwise_not(inverted, inverted);
        Mat dodge = new Mat();
        Core.divide(gray, inverted, dodge, 256);
        Mat out = new Mat();
        Imgproc.cvtColor(dodge, out, Imgproc.COLOR_GRAY2RGBA);
        gray.release();
        inverted.release();
        dodge.release();
        return out;
    }

    private static Mat lut(Mat src, int[] table) {
        Mat lut = new Mat(1, 256, CvType.CV_8UC4);
        byte[] v = new byte[256 * 4];
        for (int i = 0; i < 256; i++) {
            v[i * 4] = v[i * 4 + 1] = v[i * 4 + 2] = (byte) Math.max(0, Math.min(255, table[i]));
            v[i * 4 + 3] = (byte) i;
        }
        lut.put(0, 0, v);
        Mat out = new Mat();
        Core.LUT(src, lut, out);
        lut.release();
        return out;
    }

    static Mat gamma(Mat src, double g) {
        int[] t = new int[256];
        for (int i = 0; i < 256; i++) {
            t[i] = (int) Math.round(255 * Math.pow(i / 255.0, g));
        }
        return lut(src, t);
    }

    /** Whitening, level 0..100: a logarithmic lift of every channel (0 leaves the image as is). */
    static Mat whiten(Mat src, int level) {
        if (level <= 0) {
            return src.clone();
        }
        double beta = 1 + level / 10.0;
        int[] t = new int[256];
        for (int i = 0; i < 256; i++) {
            t[i] = (int) Math.round(255 * Math.log(i / 255.0 * (beta - 1) + 1) / Math.log(beta));
        }
        return lut(src, t);
    }

    /** Skin smoothing, level 0..100: an edge-keeping (bilateral) blur blended in by the level. */
    static Mat smooth(Mat src, int level) {
        if (level <= 0) {
            return src.clone();
        }
        Mat rgb = new Mat();
        Imgproc.cvtColor(src, rgb, Imgproc.COLOR_RGBA2RGB);
        Mat blurred = new Mat();
        Imgproc.bilateralFilter(rgb, blurred, 9, 30 + level, 9);
        Mat blurredRgba = new Mat();
        Imgproc.cvtColor(blurred, blurredRgba, Imgproc.COLOR_RGB2RGBA);
        Mat out = new Mat();
        double t = Math.min(100, level) / 100.0;
        Core.addWeighted(src, 1 - t, blurredRgba, t, 0, out);
        rgb.release();
        blurred.release();
        blurredRgba.release();
        return out;
    }

    /** Unsharp masking, level 0..100. */
    static Mat sharpen(Mat src, int level) {
        if (level <= 0) {
            return src.clone();
        }
        Mat blurred = new Mat();
        Imgproc.GaussianBlur(src, blurred, new Size(0, 0), 3);
        Mat out = new Mat();
        double a = level / 100.0;
        Core.addWeighted(src, 1 + a, blurred, -a, 0, out);
        blurred.release();
        return out;
    }

    // ---- local warps: each remaps the square around a circle from the whole image ----

    private interface Warp {
        /** Writes the source position of (x, y) into xy, or returns false to keep the pixel. */
        boolean source(double x, double y, double[] xy);
    }

    private static void warp(Mat img, int cx, int cy, int r, Warp warp) {
        Rect roi = new Rect(cx - r, cy - r, 2 * r + 1, 2 * r + 1);
        int x0 = Math.max(0, roi.x), y0 = Math.max(0, roi.y);
        int x1 = Math.min(img.cols(), roi.x + roi.width), y1 = Math.min(img.rows(), roi.y + roi.height);
        if (r <= 0 || x1 <= x0 || y1 <= y0) {
            return;
        }
        int w = x1 - x0, h = y1 - y0;
        float[] mx = new float[w * h];
        float[] my = new float[w * h];
        double[] xy = new double[2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (warp.source(x0 + x, y0 + y, xy)) {
                    mx[i] = (float) xy[0];
                    my[i] = (float) xy[1];
                } else {
                    mx[i] = x0 + x;
                    my[i] = y0 + y;
                }
            }
        }
        Mat mapX = new Mat(h, w, CvType.CV_32F);
        Mat mapY = new Mat(h, w, CvType.CV_32F);
        mapX.put(0, 0, mx);
        mapY.put(0, 0, my);
        Mat patch = new Mat();
        Imgproc.remap(img, patch, mapX, mapY, Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE);
        patch.copyTo(img.submat(new Rect(x0, y0, w, h)));
        patch.release();
        mapX.release();
        mapY.release();
    }

    /** Magnifies the disc at (cx, cy): strength 0..1 is how far the centre is pulled in. */
    static void bulge(Mat img, int cx, int cy, int r, double strength) {
        double r2 = (double) r * r;
        warp(img, cx, cy, r, (x, y, xy) -> {
            double dx = x - cx, dy = y - cy, d2 = dx * dx + dy * dy;
            if (d2 >= r2) {
                return false;
            }
            double k = 1 - strength * (1 - d2 / r2);
            xy[0] = cx + dx * k;
            xy[1] = cy + dy * k;
            return true;
        });
    }

    /** Pushes the pixels around (sx, sy) towards (ex, ey) within radius r (a liquify stroke). */
    static void push(Mat img, int sx, int sy, int ex, int ey, int r) {
        double r2 = (double) r * r;
        double mx = ex - sx, my = ey - sy, m2 = mx * mx + my * my;
        warp(img, sx, sy, r, (x, y, xy) -> {
            double dx = x - sx, dy = y - sy, d2 = dx * dx + dy * dy;
            if (d2 >= r2) {
                return false;
            }
            double w = (r2 - d2) / (r2 - d2 + m2);
            w *= w;
            xy[0] = x - w * mx;
            xy[1] = y - w * my;
            return true;
        });
    }

    /** Blemish removal: the disc at (x, y) takes the median of its neighbourhood. */
    static void acne(Mat img, int x, int y, int r) {
        Rect box = new Rect(x - 2 * r, y - 2 * r, 4 * r + 1, 4 * r + 1);
        Rect clipped = intersect(box, img);
        if (r <= 0 || clipped.width <= 0 || clipped.height <= 0) {
            return;
        }
        Mat region = img.submat(clipped);
        Mat rgb = new Mat();
        Imgproc.cvtColor(region, rgb, Imgproc.COLOR_RGBA2RGB);
        Imgproc.medianBlur(rgb, rgb, Math.max(3, r | 1));
        Mat blurred = new Mat();
        Imgproc.cvtColor(rgb, blurred, Imgproc.COLOR_RGB2RGBA);
        Mat mask = Mat.zeros(clipped.height, clipped.width, CvType.CV_8UC1);
        Imgproc.circle(mask, new Point(x - clipped.x, y - clipped.y), r, new Scalar(255), -1);
        blurred.copyTo(region, mask);
        rgb.release();
        blurred.release();
        mask.release();
    }

    /** Blemish removal over a whole face box, level 0..100. */
    static void smoothRegion(Mat img, Rect face, int level) {
        Rect clipped = intersect(face, img);
        if (level <= 0 || clipped.width <= 0 || clipped.height <= 0) {
            return;
        }
        Mat region = img.submat(clipped);
        Mat rgb = new Mat();
        Imgproc.cvtColor(region, rgb, Imgproc.COLOR_RGBA2RGB);
        Imgproc.medianBlur(rgb, rgb, 5);
        Mat blurred = new Mat();
        Imgproc.cvtColor(rgb, blurred, Imgproc.COLOR_RGB2RGBA);
        Core.addWeighted(region, 1 - level / 200.0, blurred, level / 200.0, 0, region);
        rgb.release();
        blurred.release();
    }

    static Rect intersect(Rect a, Mat img) {
        int x0 = Math.max(0, a.x), y0 = Math.max(0, a.y);
        int x1 = Math.min(img.cols(), a.x + a.width), y1 = Math.min(img.rows(), a.y + a.height);
        return new Rect(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
    }

    /**
     * Body lengthening: rows [top, bottom) are stretched by offset rows (a negative offset
     * shortens), the rows above and below stay as they are.
     */
    static Mat heighten(Mat src, int top, int bottom, int offset) {
        int h = src.rows();
        top = Math.max(0, Math.min(h, top));
        bottom = Math.max(top, Math.min(h, bottom));
        int band = bottom - top;
        if (band == 0 || band + offset <= 0) {
            return src.clone();
        }
        Mat out = new Mat(h + offset, src.cols(), src.type());
        src.rowRange(0, top).copyTo(out.rowRange(0, top));
        Mat stretched = new Mat();
        Imgproc.resize(src.rowRange(top, bottom), stretched, new Size(src.cols(), band + offset), 0, 0, Imgproc.INTER_LINEAR);
        stretched.copyTo(out.rowRange(top, bottom + offset));
        src.rowRange(bottom, h).copyTo(out.rowRange(bottom + offset, h + offset));
        stretched.release();
        return out;
    }
}
