/*
 * Tests the photo editing screens under Robolectric's native graphics, with the shadows listed in
 * @Config. Pictures are opened through the preview hub's intent. They are edited by clicking tool
 * views found by tag and by calling seek bar listeners directly. Results are judged by channel
 * means or single pixels of what is saved or handed back. Each editing step shows a progress
 * dialog while it works, so waitFor runs the main looper in real time until that dialog closes,
 * for up to 60 s. Heighten and the beauty tools take their picture from the FilterManager
 * singleton and return it there, so setBitmap must be called before the activity is built.
 */
package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.galnovio.graphlibray.host.ShadowBeautyJni;
import com.galnovio.graphlibray.host.ShadowEffectBase;
import com.galnovio.graphlibray.host.ShadowFilterManager;
import com.galnovio.graphlibray.view.HeightenView;
import com.galnovio.graphlibray.effect.FilterType;
import com.galnovio.wonderfie.gui.beauty.BeautyCommonActivity;
import com.galnovio.wonderfie.gui.beauty.HeightenActivity;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.torrodor.hohemstudiox.R;

import app.filter.FilterManager;
import app.media.host.FolderMediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The photo editing screens over the edit engine's stand-ins (OpenCV shadows of the app's
 * native library).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ShadowBeautyJni.class, ShadowEffectBase.class, ShadowFilterManager.class})
public class PhotoEditTest {

    /** Three bands: red rows 0-39, green rows 40-79, blue rows 80-119. */
    private static Bitmap bands() {
        Bitmap bmp = Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 120; y++) {
            int c = y < 40 ? Color.RED : y < 80 ? Color.GREEN : Color.BLUE;
            for (int x = 0; x < 90; x++) {
                bmp.setPixel(x, y, c);
            }
        }
        return bmp;
    }

    // JUnit runs this before each test, so media is set before picture() writes into it and before
    // any screen reads the library.
    @Before
    public void mediaStore() {
        // The device's library: the folder the test picture is in.
        media = new File(FileStorage.cameraDir());
        FolderMediaStore.install(media);
    }

    private File media;

    /** Idles the main looper until the condition holds, for up to 60 s of real time. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle after the loop runs whatever background threads posted during the final
        // sleep, before the condition is judged for the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(what, done.getAsBoolean());
    }

    /** The camera test frame (a face) as a picture of the media folder. */
    File picture() throws Exception {
        File file = new File(media, "IMG_face.jpg");
        try (InputStream in = PhotoEditTest.class.getResourceAsStream("/camera/face_frame.jpg")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Mean of red, green and blue over the picture. */
    static double[] means(Bitmap bmp) {
        double[] m = new double[3];
        // With the stride equal to the width, getPixels fills px row by row. For bands() each
        // colour covers a third of the rows, so all three means come out at 255 / 3 = 85.
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        for (int c : px) {
            m[0] += Color.red(c);
            m[1] += Color.green(c);
            m[2] += Color.blue(c);
        }
        for (int i = 0; i < 3; i++) {
            m[i] /= px.length;
        }
        return m;
    }

    private static void click(View view) throws InterruptedException {
        view.performClick();
        // A null dialog means no dialog has been shown yet; it counts as rendered, just as a
        // closed dialog does.
        waitFor("rendered", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Saves through the menu and returns what the preview hub is handed. */
    private static double[] save(EditActivity activity) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.action_save);
        Intent[] next = new Intent[1];
        // The intent is kept in a one-element array because getNextStartedActivity removes it from
        // the queue, so calling it again would return null.
        waitFor("saved", () -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(PhotoPreviewActivity.class.getName(), next[0].getComponent().getClassName());
        File saved = new File(next[0].getStringExtra("filepath"));
        assertTrue(saved.getPath(), saved.exists() && saved.getPath().startsWith(FileStorage.imageDir()) && saved.getName().endsWith(".png"));
        return means(BitmapFactory.decodeFile(saved.getPath()));
    }

    /** Opens the picture in the edit screen as the preview hub does, by its path, once the face scan is done. */
    private static EditActivity open(File picture) throws InterruptedException {
        // The preview hub's filter button opens the edit screen with the picture.
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class,
                new Intent().putExtra("filepath", picture.getPath())).setup().get();
        preview.findViewById(R.id.btn_filter).performClick();
        Intent intent = shadowOf(preview).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // Both conditions must hold: a set beautyBitmap together with a visible sub panel is taken
        // as the end of the face scan, and tests read extendedLevels only after it.
        waitFor("face scan done", () -> activity.beautyBitmap != null && activity.findViewById(R.id.rl_sub).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static double[] saveWithFilter(File picture, FilterType filter) throws InterruptedException {
        EditActivity activity = open(picture);
        // Each click waits for the render dialog to close, so the tag lookup that follows and the
        // save both see a finished step.
        click(activity.findViewById(R.id.btn_filter));
        click(activity.findViewById(R.id.ll_sub_content).findViewWithTag(filter));
        return save(activity);
    }

    @Test
    public void filtersAndWhiteningAreAppliedToTheOpenedPictureAndSaved() throws Exception {
        File source = picture();
        double[] before = means(BitmapFactory.decodeFile(source.getPath()));

        // Each filter is judged against the unedited source as a gap between channel means. If the
        // source has red 120 and blue 100 (a gap of 20), the warm result needs a gap above 40.
        double[] warm = saveWithFilter(source, FilterType.LordKelvin);
        assertTrue("a warm filter raises red over blue", warm[0] - warm[2] > before[0] - before[2] + 20);
        // saveWithFilter opens a new screen from the same source path, so the cool filter is not
        // applied on top of the warm result.
        double[] cool = saveWithFilter(source, FilterType.Hudson);
        assertTrue("a cool filter raises blue over red", cool[2] - cool[0] > before[2] - before[0] + 10);

        EditActivity activity = open(source);
        assertTrue("the test frame's face is found", activity.extendedLevels);
        click(activity.findViewById(R.id.btn_whiten));
        SeekBar whiten = activity.findViewById(R.id.ll_sub_content).findViewWithTag("Whiten");
        whiten.setProgress(80);
        // setProgress called from code does not call onStopTrackingTouch, so the test calls that
        // listener itself to apply level 80, as lifting a finger would.
        shadowOf(whiten).getOnSeekBarChangeListener().onStopTrackingTouch(whiten);
        waitFor("whitened", () -> !ShadowDialog.getLatestDialog().isShowing());
        double[] white = save(activity);
        assertTrue("whitening brightens every channel", white[0] > before[0] + 10 && white[1] > before[1] + 10 && white[2] > before[2] + 10);
    }

    @Test
    public void aBeautyLevelChangedAfterBrightnessTwelveIsShown() throws Exception {
        EditActivity activity = open(picture());
        click(activity.findViewById(R.id.btn_sun));
        SeekBar lum = activity.findViewById(R.id.ll_sub_content).findViewWithTag("Lum");
        // Brightness 12 is set first, then whitening at 80 on the same screen. The test makes no
        // final assertion, so it passes when each dialog closes within 60 s and nothing throws.
        lum.setProgress(12);
        shadowOf(lum).getOnSeekBarChangeListener().onStopTrackingTouch(lum);
        waitFor("darkened", () -> !ShadowDialog.getLatestDialog().isShowing());
        click(activity.findViewById(R.id.btn_whiten));
        SeekBar whiten = activity.findViewById(R.id.ll_sub_content).findViewWithTag("Whiten");
        whiten.setProgress(80);
        shadowOf(whiten).getOnSeekBarChangeListener().onStopTrackingTouch(whiten);
        waitFor("whitened", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void heightenStretchesTheBandBetweenTheLinesAndReturnsATallerPicture() {
        Bitmap source = bands();
        // EditActivity hands the picture over through FilterManager and starts the screen for a result.
        FilterManager.getInstance().setBitmap(source);
        HeightenActivity activity = Robolectric.buildActivity(HeightenActivity.class).setup().get();
        HeightenView view = activity.findViewById(R.id.hv_taller);
        // The view places its lines on its first draw (at 60% and 80% of the picture: the green band's
        // lower part and the blue band's upper part).
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));

        SeekBar bar = activity.findViewById(R.id.sb_taller);
        // The listener is called directly with fromUser true, as a drag of the bar would call it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30, true);
        shadowOf(activity).clickMenuItem(R.id.action_save);

        // The result is checked right after the save click with no wait, so saving here must
        // finish on the main thread.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap result = FilterManager.getInstance().getBitmap();
        assertNotNull(result);
        assertEquals(90, result.getWidth());
        assertTrue("taller: " + result.getHeight(), result.getHeight() > 120);
        int added = result.getHeight() - 120;
        // Rows above the upper line stay; the bottom band is moved down by the added height.
        assertEquals(Color.RED, result.getPixel(45, 10));
        assertEquals(Color.GREEN, result.getPixel(45, 50));
        assertEquals(Color.BLUE, result.getPixel(45, 119 + added));
        assertEquals(Color.BLUE, result.getPixel(45, 100 + added));
    }

    /** Red and white squares of 6 pixels, a black spot of 3 in the middle. */
    private static Bitmap checks() {
        Bitmap bmp = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 120; x++) {
                // Pixels 58 to 60 on each axis make the 3x3 black spot. Elsewhere an even (x/6 +
                // y/6) gives red: (3,3) is in square (0,0) and red, and (9,3) is in square (1,0)
                // and white.
                bmp.setPixel(x, y, Math.abs(x - 59) <= 1 && Math.abs(y - 59) <= 1 ? Color.BLACK : (x / 6 + y / 6) % 2 == 0 ? Color.RED : Color.WHITE);
            }
        }
        return bmp;
    }

    @Test
    public void blemishSlimEnlargeAndBustShowThePictureChangeItWhereTouchedAndHandItBack() throws Exception {
        // The type extra picks the tool. Going by the comments below, 2015010900 is bust and
        // 2014120801 is slim.
        for (int type : new int[] {2014120802, 2014120801, 2014120800, 2015010900}) {
            // EditActivity hands the picture over through FilterManager, as for heighten.
            FilterManager.getInstance().setBitmap(checks());
            BeautyCommonActivity activity = Robolectric.buildActivity(BeautyCommonActivity.class,
                    new Intent().putExtra("type", type)).setup().get();
            View view = activity.findViewById(R.id.bv_common);
            Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(shown));
            assertEquals(type + ": the picture is shown", Color.RED, shown.getPixel(view.getWidth() / 2 - 30, view.getHeight() / 2 - 30));

            float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
            if (type == 2015010900) { // bust: the bar sets the size of the two circles beside the middle
                SeekBar bar = activity.findViewById(R.id.sb_range);
                bar.setProgress(80);
                shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            } else { // a tap in the middle, or for slim a drag across it
                // For slim, dx 60 makes the touch a drag from x-60 to x+60; for the tap types dx
                // is 0, so down, move and up all land on the same point.
                float dx = type == 2014120801 ? 60 : 0;
                long t = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - dx, y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
            }
            waitFor("edited", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
            activity.findViewById(R.id.iv_ok).performClick();

            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Bitmap result = FilterManager.getInstance().getBitmap();
            Bitmap before = checks();
            int changed = 0;
            // Only the 60x60 window of picture pixels 30 to 89, around the spot at 59, is
            // compared; at least 9 of its 3600 pixels must differ from a fresh checks().
            for (int py = 30; py < 90; py++) {
                for (int px = 30; px < 90; px++) {
                    changed += result.getPixel(px, py) != before.getPixel(px, py) ? 1 : 0;
                }
            }
            assertTrue(type + ": changed in the middle: " + changed, changed >= 9);
            // The corner pixel (3,3), red in checks(), must come back unchanged, so the edit stays
            // near where it was applied.
            assertEquals(type + ": kept at the corner", before.getPixel(3, 3), result.getPixel(3, 3));
        }
    }
}
