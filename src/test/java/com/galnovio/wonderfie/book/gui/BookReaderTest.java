/*
 * Exercises BookActivity, the book reader, against a database reset before each test. The first
 * test opens a book from the shelf grid, turns to its last page, renames it, exports its pages and
 * adds it to the home backgrounds. The second signs in against GatewayStub, shares a book, which
 * uploads it, then makes it public from the title dialog. The third stores an image layer whose
 * attachment is absent and checks that a tap on it neither starts anything nor closes the reader.
 * The menu helper picks popup rows by label, and findText locates views by exact text.
 */
package com.galnovio.wonderfie.book.gui;

import static com.galnovio.wonderfie.book.gui.ShelfHelper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.gateway.host.BookOps;
import app.gateway.host.GatewayStub;
import app.media.host.FolderMediaStore;

import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.book.store.HomeBookDao;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.WorkerThread;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberSession;
import com.torrodor.hohemstudiox.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A book opened from the shelf turns to its last page, is renamed (an unchanged name sends
 * nothing), exports its pages to the image folder and is shown on the home screen; signed in, it is shared (uploaded first) and
 * made public from the title dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BookReaderTest {

    @Before
    public void freshInstall() throws Exception {
        // Each test starts on the database ShelfHelper.freshDatabase leaves, so the books it adds
        // are the only ones asserted on.
        ShelfHelper.freshDatabase();
    }

    /** The sharing test signs in: the next test starts signed out. */
    @After
    public void signOut() throws Exception {
        // Shares BookExploreTest's sign-out, which also drops the DbDictManager instance.
        new BookExploreTest().signOut();
    }

    /** Opens the reader's menu and taps the row with that label. */
    private static void menu(BookActivity reader, int label) {
        // The title menu opens a popup whose content view is taken to be a ListView of labelled
        // rows.
        reader.findViewById(R.id.title_iv_menu).performClick();
        ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is built with getView from the adapter and matched on its texts; the first
            // match is clicked with that row and position.
            View row = rows.getAdapter().getView(i, null, rows);
            if (ShelfHelper.texts(row).contains(reader.getString(label))) {
                rows.performItemClick(row, i, 0);
                return;
            }
        }
        // A label with no row fails here, so a missing or renamed menu entry is reported by name.
        throw new AssertionError("no menu row " + reader.getString(label));
    }

    private static void rename(String name) {
        // Acts on the newest dialog, so the caller must have opened the title dialog first.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.et_name)).setText(name);
        ShelfHelper.confirmDialog();
    }

    @Test
    public void aBookFromTheShelfTurnsIsRenamedAndExportsItsPages() throws Exception {
        FolderMediaStore.install(); // the device's photo library, which the export adds the pages to
        // addBook returns the book's sequence, used below to find it in the grid and in the
        // database.
        int paris = ShelfHelper.addBook("Paris", Color.BLUE);
        BookListMainActivity shelf = Robolectric.buildActivity(BookListMainActivity.class).setup().get();
        GridView grid = shelf.findViewById(R.id.gv_myshelf);
        ShelfHelper.waitFor(() -> ShelfHelper.texts(grid).contains("Paris"));
        // Clicks only the grid item whose book id equals that sequence; null items and other books
        // are skipped.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item != null && ((MyBook) item).getBookId() == paris) {
                grid.getOnItemClickListener().onItemClick(grid, null, i, 0);
            }
        }
        Intent toReader = ShelfHelper.nextStarted(shelf);
        BookActivity reader = Robolectric.buildActivity(BookActivity.class, toReader).setup().get();
        // The page indicator reading 1/2 shows the book's two pages have loaded.
        ShelfHelper.waitFor(() -> ShelfHelper.texts(reader.getWindow().getDecorView()).contains("1/2"));
        assertTrue(ShelfHelper.texts(reader.getWindow().getDecorView()).contains("1/2"));

        // the page bar's last-page button
        ViewGroup bar = (ViewGroup) findText(reader.getWindow().getDecorView(), "1/2").getParent();
        // The bar's children are read by position: index 1 is the page text and index 2 the
        // last-page button.
        TextView pageText = (TextView) bar.getChildAt(1);
        bar.getChildAt(2).performClick();
        ShelfHelper.waitFor(() -> "2/2".equals(pageText.getText().toString()));
        assertEquals("2/2", pageText.getText().toString());

        menu(reader, R.string.wf_book_shelf_edit_titleAndPms);
        // The second rename reads getLatestDialog again, so it acts on whichever dialog is newest
        // once the first confirmation has settled.
        rename("Paris");
        settle();
        rename("Paris 2026");
        // Waits until both the stored title and the reader's title bar show the new name.
        ShelfHelper.waitFor(() -> "Paris 2026".equals(new BookDatabase().getBookBySeq(paris).getTitle())
                && "Paris 2026".equals(((TextView) reader.findViewById(R.id.title_tv_title)).getText().toString()));
        assertEquals("Paris 2026", new BookDatabase().getBookBySeq(paris).getTitle());
        assertEquals("Paris 2026", ((TextView) reader.findViewById(R.id.title_tv_title)).getText().toString());

        menu(reader, R.string.wf_book_shelf_save_to_system);
        MyBook book = new BookDatabase().getBookBySeq(paris);
        ShelfHelper.waitFor(() -> {
            for (int i = 0; i < book.getPageList().length(); i++) {
                String name = new File(book.getPageList().optString(i)).getName();
                // An export is named after the page file with .png appended, so a page 3.jpg is
                // expected as 3.jpg.png in the image folder.
                if (!new File(FileStorage.imageDir() + name + ".png").isFile()) {
                    return false;
                }
            }
            // Besides the files, the photo library installed above must list at least one entry
            // per page.
            try (Cursor c = reader.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
                return c.getCount() >= 2;
            }
        });
        for (int i = 0; i < book.getPageList().length(); i++) {
            String name = new File(book.getPageList().getString(i)).getName();
            assertTrue(name, new File(FileStorage.imageDir() + name + ".png").isFile());
        }
        Cursor scanned = reader.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        // Exactly two entries, one per page of the two-page book.
        assertEquals(2, scanned.getCount());
        scanned.close();

        // "Show on home screen" keeps the book among the home backgrounds
        menu(reader, R.string.wf_book_home_display);
        ShelfHelper.waitFor(() -> {
            // Looks up the home background row for this book only, by its sequence.
            try (Cursor c = new HomeBookDao().query("bookhomebg_mstr", "bookhomebg_bseq", "bookhomebg_bseq=" + paris, null)) {
                return c.getCount() >= 1;
            }
        });
        Cursor home = new HomeBookDao().query("bookhomebg_mstr", "bookhomebg_bseq", "bookhomebg_bseq=" + paris, null);
        // One row, so showing the book on the home screen adds it once.
        assertEquals(1, home.getCount());
        home.close();
    }

    @Test
    public void signedInTheReaderSharesTheBookAndTheTitleDialogMakesItPublic() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage
        // start(0) asks for a free port.
        GatewayStub gateway = GatewayStub.start(0).pointApp();
        gateway.accounts.put("ann@example.com", new String[]{"secret", "Ann", "u41"});
        int paris = ShelfHelper.addBook("Paris", Color.BLUE);
        // The login result is not asserted here; the share below fails if no session is set.
        MemberApi.login("ann@example.com", "secret");
        MemberSession.getInstance().markLoggedIn(); // as the sign-in screens do on success
        // The reader is opened directly with the book's sequence as album_seq, skipping the shelf.
        BookActivity reader = Robolectric.buildActivity(BookActivity.class, new Intent().putExtra("album_seq", paris)).setup().get();
        settle();

        // sharing an unsynced book uploads it first, then offers the share dialog
        reader.findViewById(R.id.title_iv_share).performClick();
        // Polls for up to 60 seconds, waking the workers each turn, until the book_share fragment
        // appears; the upload has to finish before it is shown.
        long deadline = System.currentTimeMillis() + 60_000;
        while (reader.getSupportFragmentManager().findFragmentByTag("book_share") == null && System.currentTimeMillis() < deadline) {
            WorkerThread.wakeAll();
            settle();
        }
        assertNotNull(reader.getSupportFragmentManager().findFragmentByTag("book_share"));
        // The stub held no albums before, so the only one in it is the uploaded book.
        BookOps.Album album = gateway.books.albums.values().iterator().next();
        // Sharing alone leaves the uploaded album private.
        assertFalse(album.isPublic);

        menu(reader, R.string.wf_book_shelf_edit_titleAndPms);
        CheckBox makePublic = ShadowDialog.getLatestDialog().findViewById(R.id.cb_select);
        // Ticking cb_select in the title dialog asks for public; confirming must change both the
        // server album and the local row.
        makePublic.setChecked(true);
        ShelfHelper.confirmDialog();
        ShelfHelper.waitFor(() -> album.isPublic && new BookDatabase().getBookBySeq(paris).isPublicAllowed());
        assertTrue(album.isPublic);
        assertTrue(new BookDatabase().getBookBySeq(paris).isPublicAllowed());
    }

    @Test
    public void tappingAnImageLayerWhoseAttachmentIsNotStoredLeavesTheReaderOpen() throws Exception {
        int rome = ShelfHelper.addBook("Rome", Color.RED);
        ContentValues values = new ContentValues();
        // An empty attachment map leaves the layer's 7.png with nothing stored behind it.
        values.put("book_attaches", "{}");
        // One image layer on page 0, placed at the origin with a 640 by 960 size; the tap below
        // aims at the page's centre to land on it.
        values.put("book_layers", "{\"0\":[{\"type\":\"image\",\"l\":0,\"t\":0,\"w\":640,\"h\":960,\"Extra\":{\"attach\":\"7.png\"}}]}");
        new BookDatabase().updateRow("book_mstr", values, "book_seq=" + rome, null);
        BookActivity reader = Robolectric.buildActivity(BookActivity.class, new Intent().putExtra("album_seq", rome)).setup().get();
        ShelfHelper.waitFor(() -> ShelfHelper.texts(reader.getWindow().getDecorView()).contains("1/2"));
        // A positive width shows the page has been laid out, so the tap coordinates fall inside a
        // real view.
        View page = ((ViewGroup) reader.findViewById(R.id.bookview)).getChildAt(0);
        assertTrue(page.getWidth() > 0);

        // An ACTION_UP at the page's centre with no meta state.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, page.getWidth() / 2f, page.getHeight() / 2f, 0);
        // The touch handler must report the tap as not handled, while no activity starts and the
        // reader stays open.
        assertFalse(BookActivity.onLayerTouch(reader, tap));
        assertEquals(null, shadowOf(reader).getNextStartedActivity());
        assertFalse(reader.isFinishing());
    }

    /**
     * A depth-first search that returns the first TextView whose text equals the given string
     * exactly, or null when the tree has none.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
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
}
