package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import app.filter.FilterManager;

import com.torrodor.hohemstudiox.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The crop screen as the compose screen opens it (its picture handed over in FilterManager)
 * crops at 4:3 and at 3:4, and saves pictures of those ratios; given a file, it turns the picture a
 * quarter right and mirrors it top to bottom.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Saves, waits (up to 60 s) for the screen to hand back its result, and reads the picture. */
    private static Bitmap save(CropActivity crop) throws InterruptedException {
        shadowOf(crop).clickMenuItem(R.id.action_save);
        long end = System.currentTimeMillis() + 60_000;
        while (!crop.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        return BitmapFactory.decodeFile(shadowOf(crop).getResultIntent().getStringExtra("filePath"));
    }

    private static Bitmap picture() {
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        picture.setPixel(0, 0, Color.RED);
        return picture;
    }

    @Test
    public void cropsAtTheRatiosPicked() throws Exception {
        for (int[] ratio : new int[][] {{4, 3}, {3, 4}}) {
            FilterManager.getInstance().setBitmap(picture());
            CropActivity crop = Robolectric.buildActivity(CropActivity.class, new Intent()).setup().get();
            crop.findViewById(ratio[0] == 4 ? R.id.btn_cut43 : R.id.btn_cut34).performClick();
            Bitmap cropped = save(crop);
            // the largest window of the ratio: 267 x 200 and 150 x 200 pixels
            assertEquals(200, cropped.getHeight());
            assertEquals(200f * ratio[0] / ratio[1], cropped.getWidth(), 1);
        }
    }

    @Test
    public void rotatesAndFlipsAPictureFile() throws Exception {
        File file = folder.newFile("picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, new Intent().putExtra("filepath", file.getPath())).setup().get();
        long end = System.currentTimeMillis() + 60_000;
        // the picture loads on a thread, which then hands it to the crop view on the main looper and closes the progress
        while ((crop.currentBitmap == null || ShadowDialog.getLatestDialog().isShowing()) && System.currentTimeMillis() < end) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        crop.findViewById(R.id.btn_rotate).performClick();
        crop.findViewById(R.id.btn_rr).performClick();
        crop.findViewById(R.id.btn_fv).performClick();
        Bitmap turned = save(crop);
        assertEquals(200, turned.getWidth());
        assertEquals(300, turned.getHeight());
        // the top left corner: a quarter right puts it top right, the mirror bottom right
        assertEquals(Color.RED, turned.getPixel(199, 299));
        assertEquals(Color.BLUE, turned.getPixel(0, 0));
    }
}
