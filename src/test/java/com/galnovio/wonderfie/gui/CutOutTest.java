/*
 * Tests the portrait cut-out end to end: the preview screen's portrait button yields the intent
 * that builds the cut screen, finger strokes are sent as touch events placed inside the view's
 * image rectangle, and the saved PNG is read back with OpenCV to check its alpha channel. Cut
 * steps show a progress dialog while they work, so settle and waitFor run the main looper in real
 * time and busy watches the latest dialog. Each wait gives up after 60 s of wall time and then
 * fails on its assertion.
 */
package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.media.host.FolderMediaStore;

import com.galnovio.graphlibray.host.ShadowFilterManager;
import com.galnovio.graphlibray.host.ShadowGrabCut;
import com.galnovio.graphlibray.view.GrabCutView;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.torrodor.camera.host.OpenCvNatives;
import com.torrodor.hohemstudiox.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The preview hub's Portrait button opens the cut-out; a stroke over the person selects it, a
 * stroke over the background leaves that out, and Next saves a PNG whose background is transparent
 * and whose person is opaque, which opens in the preview hub.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ShadowGrabCut.class, ShadowFilterManager.class})
public class CutOutTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Each of the ten rounds sleeps 30 ms of real time, so background threads can post their
    // results, then runs 100 ms of looper time; one call costs about 300 ms of wall time.
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Settles until the condition holds, for up to 60 s of real time. */
    private static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            settle();
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** Whether the blocking progress a cut step shows is still up (the step runs on a thread of its own). */
    private static boolean busy() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /** A finger stroke from (x0, y) to (x1, y) on the view. */
    private static void stroke(GrabCutView view, float x0, float x1, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Moves go 6 pixels apart and stop at or before x1, so a stroke 40 view pixels long gets 7
        // moves (x0 to x0+36), and the final UP lands exactly on x1.
        for (float x = x0; x <= x1; x += 6) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y, 0));
    }

    @Test
    public void aStrokeCutsThePersonOutAsATransparentPng() throws Exception {
        FolderMediaStore.install(null); // the library the saved cut-out joins
        // a light square (the person) on a dark background
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(Color.rgb(20, 30, 90));
        // The person fills pixels 60 to 139 on both axes, so the checks at (100,100) fall inside
        // it, and those at (10,10) and (190,190) fall in the dark background.
        for (int y = 60; y < 140; y++) {
            for (int x = 60; x < 140; x++) {
                picture.setPixel(x, y, Color.rgb(240, 200, 160));
            }
        }
        File file = folder.newFile("person.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent open = new Intent().putExtra("filepath", file.getPath());
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, open).setup().get();
        preview.findViewById(R.id.btn_portriat).performClick();
        Intent toCut = shadowOf(preview).getNextStartedActivity();
        assertEquals(GrabCutActivity.class.getName(), toCut.getComponent().getClassName());

        GrabCutActivity cut = Robolectric.buildActivity(GrabCutActivity.class, toCut).setup().get();
        settle();
        GrabCutView view = cut.findViewById(R.id.gcv_grab);
        waitFor("picture laid out", () -> view.getImageRect().width() > 0);
        android.graphics.Rect r = view.getImageRect();
        // Picture pixels are turned into view pixels by this factor: a rectangle 360 wide gives
        // 1.8, so picture x 80 becomes r.left + 144.
        float scale = r.width() / 200f;
        stroke(view, r.left + 80 * scale, r.left + 120 * scale, r.top + 100 * scale); // over the person
        waitFor("person selected", () -> view.isFinished() && !busy());
        cut.findViewById(R.id.btn_clear).performClick(); // the background pen
        stroke(view, r.left + 10 * scale, r.left + 50 * scale, r.top + 20 * scale);
        // Settling first gives the background step time to show its dialog; checking busy()
        // straight away could pass before that dialog appears.
        settle();
        waitFor("background left out", () -> !busy());

        cut.findViewById(R.id.tv_next).performClick();
        Intent[] started = new Intent[1];
        // The intent is kept in a one-element array because getNextStartedActivity removes it from
        // the queue, so a second call would return null.
        waitFor("saved", () -> started[0] != null || (started[0] = shadowOf(cut).getNextStartedActivity()) != null);
        Intent result = started[0];
        assertEquals(PhotoPreviewActivity.class.getName(), result.getComponent().getClassName());
        String saved = result.getStringExtra("filepath");
        assertTrue(saved, saved.endsWith(".png") && new File(saved).isFile());
        OpenCvNatives.load();
        // IMREAD_UNCHANGED keeps the alpha channel; with a plain read the image would have 3
        // channels.
        Mat png = Imgcodecs.imread(saved, Imgcodecs.IMREAD_UNCHANGED);
        assertEquals(4, png.channels());
        // Mat.get takes the row first, and index 3 is alpha in OpenCV's BGRA order; 255 means
        // opaque, and 0 means transparent.
        assertEquals(255, (int) png.get(100, 100)[3]); // the person
        assertEquals(0, (int) png.get(10, 10)[3]); // the background
        assertEquals(0, (int) png.get(190, 190)[3]);
    }

    @Test
    public void aPortraitWhoseOriginalIsGoneClosesTheCutOutOnCancel() throws Exception {
        FolderMediaStore.install(null);
        // A saved portrait with no cut session: its original picture is gone.
        File portrait = new File(FileStorage.portraitDir(), "IMG_1500000000000.png");
        try (FileOutputStream out = new FileOutputStream(portrait)) {
            Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent open = new Intent().putExtra("filepath", portrait.getPath());
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, open).setup().get();
        preview.findViewById(R.id.btn_portriat).performClick();
        GrabCutActivity cut = Robolectric.buildActivity(GrabCutActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().get();
        // The cut screen shows its dialog during setup, and the test presses that dialog's
        // negative button as the cancel.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        assertTrue(cut.isFinishing());
    }
}
