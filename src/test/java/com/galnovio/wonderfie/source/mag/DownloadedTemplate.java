package com.galnovio.wonderfie.source.mag;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.storage.DownloadDao;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A magazine template as its download leaves it (as MagazineDetailSaveCallback stores one): the
 * downloaded_mstr row, one dlmagdetail_mstr row per page and the page images in magTempDir. Page
 * 0 is a cover with one photo slot, page 1 an inside page with two.
 */
public final class DownloadedTemplate {

    private DownloadedTemplate() {
    }

    private static String png(String name, int color, boolean transparentMiddle) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        if (transparentMiddle) {
            bitmap.eraseColor(Color.TRANSPARENT);
            for (int x = 0; x < 64; x++) {
                bitmap.setPixel(x, 0, color);
                bitmap.setPixel(x, 95, color);
            }
        }
        File file = new File(FileStorage.magTempDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** A slot in the 640x960 page, stored in the fields the loaders read (see MagDetailSource). */
    private static ImagePosition slot(int left, int top, int width, int height) {
        ImagePosition p = new ImagePosition();
        p.positionX = width;
        p.positionY = height;
        p.sizeWidth = left;
        p.sizeHeight = top;
        return p;
    }

    private static MagDetailItem page(String name, boolean cover, List<ImagePosition> slots) throws Exception {
        MagDetailItem item = new MagDetailItem();
        item.flipped = cover;
        item.leftImage = png(name + "_bg", Color.WHITE, false);
        item.rightImage = png(name + "_fg", Color.BLACK, true);
        item.cover = png(name + "_thumb", Color.GRAY, false);
        item.positions = slots;
        return item;
    }

    /** Stores the template under seq and returns it as the template screens hand it on. */
    public static Magazine install(int seq) throws Exception {
        Magazine magazine = new Magazine();
        magazine.setSeq(seq);
        magazine.setName("Holiday");
        magazine.setRowData(new HashMap<String, Object>());
        new DownloadDao().save(magazine);
        new MagDetailDao().saveItems(seq, new ArrayList<>(Arrays.asList(
                page("cover", true, Arrays.asList(slot(0, 0, 640, 960))),
                page("inside", false, Arrays.asList(slot(0, 0, 640, 480), slot(0, 480, 640, 480))))));
        return magazine;
    }
}
