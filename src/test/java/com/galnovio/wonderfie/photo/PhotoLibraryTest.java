package com.galnovio.wonderfie.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.media.host.ContentTypeResolver;
import app.media.host.FolderMediaStore;

import com.galnovio.wonderfie.gui.HomeActivity;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;
import com.galnovio.wonderfie.photo.gui.PhotoGalleryActivity;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.photo.gui.PhotoSelectActivity;
import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.member.gui.MemberLoginDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The camera screens' gallery buttons reach the suite's home; its photo library lists the
 * albums of the media store with their counts, a picture opens in the gallery viewer and is deleted
 * there; a picture shared by another app opens in the preview hub, without the home button, and is
 * deleted there; the picker hands back the picture picked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContentTypeResolver.class)
public class PhotoLibraryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File camera;
    private File trip1;
    private File trip2;

    @Before
    public void library() throws Exception {
        // an earlier test's album scans (the refresh after a delete) end before this test's library is in
        long end = System.currentTimeMillis() + 60_000;
        while (scanning() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        camera = picture("Camera/IMG_1.jpg", 3000);
        trip1 = picture("Trips/sea.jpg", 2000);
        trip2 = picture("Trips/sand.jpg", 1000);
        FolderMediaStore.install(folder.getRoot());
        com.galnovio.wonderfie.photo.object.AlbumLoader.clearCache(); // the albums an earlier test's app kept
    }

    private File picture(String name, long age) throws IOException {
        File f = new File(folder.getRoot(), name);
        f.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/camera/face_frame.jpg"); FileOutputStream out = new FileOutputStream(f)) {
            in.transferTo(out);
        }
        // ages before today's noon, so the pictures share one day header at any time of the run
        long noon = java.time.LocalDate.now().atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        f.setLastModified(noon - age * 1000);
        return f;
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30); // the loaders' threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Settles until the condition holds, for up to 60 s of real time (the loaders' threads may be slow). */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** Whether a thread (other than this one) still runs an album scan or a loader's load. */
    private static boolean scanning() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : t.getKey() == Thread.currentThread() ? new StackTraceElement[0] : t.getValue()) {
                if (f.getClassName().startsWith("com.galnovio.wonderfie.photo.object.AlbumLoader")
                        || f.getClassName().startsWith("com.galnovio.wonderfie.loader.LoadTask")) {
                    return true;
                }
            }
        }
        return false;
    }

    static View findText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends Activity> T follow(Activity from, Class<T> expected) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor("a screen started", () -> started[0] != null || (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        Intent next = started[0];
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void cameraGalleryOpensTheLibraryWhoseAlbumsOpenInTheGalleryAndDelete() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // integration.Main's and stick.Main's gallery intents
        for (Intent gallery : new Intent[] {new Intent(Intent.ACTION_VIEW).setType("image/*"),
                new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)}) {
            assertEquals(HomeActivity.class.getName(),
                    ctx.getPackageManager().resolveActivity(gallery, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        }
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        findText(home.getWindow().getDecorView(), "Photos").performClick();
        PhotoActivity library = follow(home, PhotoActivity.class);
        ListView albums = library.findViewById(R.id.lv_directory);
        RecyclerView grid = library.findViewById(R.id.rv_worklist);
        // the library loads its albums on a thread of its own
        waitFor("albums loaded", () -> albums.getAdapter() != null && albums.getAdapter().getCount() == 3
                && grid.getAdapter() != null && grid.getAdapter().getItemCount() == 4);
        settle();

        // the album list: all pictures first, then one album per folder, newest first
        library.findViewById(R.id.title_iv_back).performClick();
        waitFor("album list shown", () -> findText(albums, "Trips (2)") != null);
        assertEquals(3, albums.getAdapter().getCount());
        assertNotNull(findText(albums, "All photos (3)"));
        assertNotNull(findText(albums, "Camera (1)"));
        View trips = findText(albums, "Trips (2)");
        albums.performItemClick(trips, 1, albums.getItemIdAtPosition(1));
        // the album's pictures load on a thread; the grid then lays out its three cells (it had four)
        waitFor("album shown", () -> grid.getAdapter().getItemCount() == 3 && grid.getChildCount() == 3
                && !grid.hasPendingAdapterUpdates() && !grid.isLayoutRequested());

        // the Trips album's grid: a day header, then its pictures, newest first; the first opens in the gallery
        assertEquals(3, grid.getAdapter().getItemCount());
        grid.getChildAt(1).performClick();
        PhotoGalleryActivity gallery = follow(library, PhotoGalleryActivity.class);
        // the viewer loads the album's pictures on a thread before its menu acts on the one shown
        ViewPager pager = gallery.findViewById(R.id.vp_photo);
        waitFor("gallery loaded", () -> pager.getAdapter() != null);
        settle();
        assertEquals(trip2.getPath(), gallery.getIntent().getStringExtra("filepath"));

        gallery.findViewById(R.id.title_iv_menu).performClick();
        waitFor("menu shown", () -> findInWindows("Delete") != null);
        View delete = findInWindows("Delete"); // the menu's entry
        ((android.widget.AdapterView<?>) delete.getParent().getParent()).performItemClick((View) delete.getParent(), 0, 0);
        // the delete runs on a loader's thread
        waitFor("deleted", () -> !trip2.exists());
        assertFalse(trip2.exists());
        assertTrue(trip1.exists() && camera.exists());
    }

    /** The text shown in any window (screens, dialogs, menus). */
    private static View findInWindows(String text) {
        android.view.WindowManagerGlobal wm = android.view.WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View found = findText(wm.getRootView(name), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void pictureSharedByAnotherAppOpensInThePreviewWithoutHomeAndDeletes() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Uri picture;
        try (android.database.Cursor c = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[] {camera.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            picture = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0));
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture);
        assertEquals(PhotoPreviewActivity.class.getName(),
                ctx.getPackageManager().resolveActivity(share, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, share).setup().get();
        settle();
        assertEquals(View.GONE, preview.findViewById(R.id.iv_home).getVisibility());

        preview.findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        assertFalse(camera.exists());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void pickerReturnsThePickedPicture() throws Exception {
        PhotoSelectActivity picker = Robolectric.buildActivity(PhotoSelectActivity.class).setup().get();
        RecyclerView grid = picker.findViewById(R.id.rv_worklist);
        // the pictures load on a thread; the grid then lays out the day header and the pictures
        waitFor("pictures shown", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 4
                && grid.getChildCount() == 4 && !grid.hasPendingAdapterUpdates() && !grid.isLayoutRequested());
        grid.getChildAt(1).performClick(); // the newest picture of all, under its day header
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(trip2.getPath(), shadowOf(picker).getResultIntent().getStringExtra("filepath"));
    }

    @Test
    public void homeOffersTheSignInBeforeTheProfileWhenSignedOut() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        findText(home.getWindow().getDecorView(), "Me").performClick(); // signed out: the sign-in comes first
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(MemberLoginDialog.class, home.getSupportFragmentManager().findFragmentByTag("memberlogin").getClass());
    }
}
