package com.torrodor.camera;

/**
 * Crop of a picture to a picture size mode ("16:9", "4:3", "3:2", "1:1"): the largest centred
 * area of that ratio, turned to the picture's orientation. Other modes keep the whole picture.
 */
public class CameraSize {
    private final int pictureWidth;
    private final int pictureHeight;
    private int x;
    private int y;
    private int width;
    private int height;

    public CameraSize(int width, int height) {
        this.pictureWidth = width;
        this.pictureHeight = height;
        this.width = width;
        this.height = height;
    }

    public void applyMode(String mode) {
        String[] parts = mode == null ? new String[0] : mode.split(":");
        if (parts.length != 2) {
            return;
        }
        int a = Integer.parseInt(parts[0].trim());
        int b = Integer.parseInt(parts[1].trim());
        // The long side of the ratio follows the long side of the picture
        int rw = pictureWidth >= pictureHeight ? Math.max(a, b) : Math.min(a, b);
        int rh = pictureWidth >= pictureHeight ? Math.min(a, b) : Math.max(a, b);
        width = pictureWidth;
        height = pictureWidth * rh / rw;
        if (height > pictureHeight) {
            height = pictureHeight;
            width = pictureHeight * rw / rh;
        }
        x = (pictureWidth - width) / 2;
        y = (pictureHeight - height) / 2;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
