/*
 * Drives the portrait hub end to end under Robolectric. It writes small PNGs with set ages into a
 * temporary folder and the portrait directory, puts cut-session marker files beside them, then
 * clicks through from the home screen. Robolectric only records the intents an activity starts, so
 * each next screen is built by hand from the intent that next() pulls, after checking its target
 * class. Background work reaches the views through the main looper, so waitFor alternates real
 * sleeps with looper time until a condition holds. The files on disk and the grid's adapter are
 * the state every step reads back.
 */
package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.media.host.FolderMediaStore;

import com.galnovio.graphlibray.host.ShadowFilterManager;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.photo.gui.PhotoSelectActivity;
import com.galnovio.wonderfie.source.star.StarListActivity;
import com.galnovio.wonderfie.view.GraphGridView;
import com.torrodor.hohemstudiox.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The portrait hub: the home's Portrait entry opens it; it lists the saved portraits newest first
 * (dropping cut sessions whose portrait is gone), its gallery picks a picture for the cut-out, its camera
 * and star entries open their screens, a portrait opens in the preview hub, and a long press then
 * Delete removes a portrait with its cut session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFilterManager.class)
public class PortraitHubTest {

    /**
     * A fresh root for each test, deleted afterwards; the gallery picture is written under it and
     * the media store is backed by it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Ten rounds of a 30 ms real sleep and 100 ms of looper time. About 300 ms of wall time lets
     * other threads progress, and 1 s of looper clock runs anything they posted, delayed messages
     * included.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Settles until the condition holds, for up to 60 s. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The deadline only ends the loop; waitFor asserts nothing, so callers check the condition
        // again themselves, and in next() a timeout leaves the intent null.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle();
        }
    }

    /**
     * Writes a blank 40 x 40 PNG, creating its folders, and dates it age seconds back: IMG_1 at
     * 200 s and IMG_2 at 100 s makes IMG_2 the newest, which the grid must list first.
     */
    private static File png(String path, long age) throws IOException {
        File f = new File(path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        f.setLastModified(System.currentTimeMillis() - age * 1000);
        return f;
    }

    /**
     * Depth-first search, in child order, for a shown TextView with exactly this text; returns
     * null when none matches. contentEquals compares the characters whatever CharSequence type
     * getText returns, and isShown skips hidden copies of a label.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // A view that is not a group runs no rounds, so the cast is only reached for a ViewGroup.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Intent next(Activity from, Class<?> expected) throws InterruptedException {
        // A one-element array lets the lambda keep the intent. getNextStartedActivity removes the
        // intent it returns, so the short-circuit stops calling it once one is held; a second call
        // would take the next one.
        Intent[] started = new Intent[1];
        waitFor(() -> started[0] != null || (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        Intent next = started[0];
        // Compares fully qualified class names, so a wrong screen fails here rather than when it
        // is built.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void hubListsPortraitsPicksFromTheGalleryAndDeletes() throws Exception {
        // The only gallery picture, written before the media store is installed over the same
        // root; the picker must hand its path to the cut-out.
        File picture = png(folder.getRoot() + "/Trips/sea.png", 10);
        FolderMediaStore.install(folder.getRoot());
        File older = png(FileStorage.portraitDir() + "IMG_1.png", 200);
        File newer = png(FileStorage.portraitDir() + "IMG_2.png", 100);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        File sessions = new File(home.getFilesDir(), "grubcut");
        // Sessions are folders named after a portrait's base name: IMG_2 matches IMG_2.png, while
        // IMG_9 has no portrait and must be removed by the hub.
        File session = new File(sessions, "IMG_2/filename.txt");
        File orphan = new File(sessions, "IMG_9/filename.txt");
        for (File f : new File[] {session, orphan}) {
            f.getParentFile().mkdirs();
            f.createNewFile();
        }

        findText(home.getWindow().getDecorView(), "Portrait").performClick();
        // The hub is built from the very intent the home started, so any extras the home put on it
        // reach the hub.
        PhotoCutActivity hub = Robolectric.buildActivity(PhotoCutActivity.class, next(home, PhotoCutActivity.class)).setup().get();
        GraphGridView grid = hub.findViewById(R.id.gv_history);
        // the orphan cleanup runs on a thread of its own
        waitFor(() -> !orphan.getParentFile().exists() && grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertFalse(orphan.getParentFile().exists()); // its portrait is gone
        assertTrue(session.exists());
        // Two entries, one per portrait file; the orphan session adds none.
        assertEquals(2, grid.getAdapter().getCount());

        // the gallery: the picked picture goes to the cut-out
        hub.findViewById(R.id.btn_gallery).performClick();
        PhotoSelectActivity picker = Robolectric.buildActivity(PhotoSelectActivity.class, next(hub, PhotoSelectActivity.class)).setup().get();
        RecyclerView pictures = picker.findViewById(R.id.rv_worklist);
        // Index 1 is the entry tapped. The wait makes sure at least two rows exist and are laid
        // out with their data bound, or the tap could hit a stale row.
        waitFor(() -> pictures.getChildCount() > 1 && !pictures.hasPendingAdapterUpdates() && !pictures.isLayoutRequested());
        pictures.getChildAt(1).performClick();
        Intent cut = next(picker, GrabCutActivity.class);
        // The tapped entry is the sea.png written above, handed over by path.
        assertEquals(picture.getPath(), cut.getStringExtra("filepath"));
        assertEquals("ChangeBackground", cut.getStringExtra("UseFor"));

        hub.findViewById(R.id.btn_camera).performClick();
        // The camera gets the same UseFor value as the gallery's cut-out.
        assertEquals("ChangeBackground", next(hub, CameraActivity.class).getStringExtra("UseFor"));
        hub.findViewById(R.id.btn_networkpic).performClick();
        next(hub, StarListActivity.class);

        // the newest portrait opens in the preview hub
        grid.performItemClick(null, 0, 0);
        // Position 0 is IMG_2 (100 s old against 200 s), which confirms the newest-first order.
        assertEquals(newer.getPath(), next(hub, PhotoPreviewActivity.class).getStringExtra("filepath"));

        // long press, Delete, OK: the portrait and its cut session go
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        findText(hub.getWindow().getDecorView(), "Delete").performClick();
        // The confirmation dialog; its positive button performs the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        // The delete may finish after the click returns, so the count is awaited before the files
        // are checked.
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertFalse(newer.exists());
        // The IMG_2 session marker goes with its portrait; IMG_1, which had no session, stays.
        assertFalse(session.exists());
        assertTrue(older.exists());
        assertEquals(1, grid.getAdapter().getCount());
    }
}
