package com.galnovio.wonderfie.book.gui;

import static com.galnovio.wonderfie.book.gui.ShelfHelper.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Environment;
import android.widget.GridView;

import app.gateway.host.BookOps;
import app.gateway.host.GatewayStub;

import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.image.WorkerThread;
import com.torrodor.hohemstudiox.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * J33: when a member signs in, the sync uploads the member's local book: the album and its pages
 * reach the gateway stand-in, and the book takes the album's number; the shelf's "public" then makes
 * the album public.
 */
@RunWith(RobolectricTestRunner.class)
public class BookSyncTest {

    @Before
    public void freshInstall() throws Exception {
        ShelfHelper.freshDatabase();
    }

    @Test
    public void signingInUploadsTheLocalBook() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage
        GatewayStub gateway = GatewayStub.start(0).pointApp();
        gateway.accounts.put("ann@example.com", new String[]{"secret", "Ann", "u41"});
        int seq = ShelfHelper.addBook("Paris", Color.BLUE);
        MyBook local = new BookDatabase().getBookBySeq(seq);

        assertFalse(MemberApi.login("ann@example.com", "secret").isSuccessful());
        MemberSession.getInstance().markLoggedIn(); // as the sign-in screens do on success
        BookOps.Album album = null;
        for (int i = 0; i < 60 && (album == null || album.pages.containsValue(null)); i++) {
            // a book queued while the worker was busy waits for its next wake-up, which the app gives
            // when it comes back to the foreground (BaseActivity.onResume)
            WorkerThread.wakeAll();
            settle();
            for (BookOps.Album a : gateway.books.albums.values()) {
                album = "Paris".equals(a.name) ? a : album;
            }
        }
        assertEquals("u41", album.owner);
        for (int i = 0; i < local.getPageList().length(); i++) {
            File page = new File(local.getPageList().getString(i));
            assertArrayEquals(Files.readAllBytes(page.toPath()), album.pages.get(page.getName()));
        }
        assertEquals(album.nbr, new BookDatabase().getBookBySeq(seq).getSummary());

        // the shelf's batch "public" makes the uploaded album public
        BookListMainActivity shelf = Robolectric.buildActivity(BookListMainActivity.class).setup().get();
        settle();
        GridView grid = shelf.findViewById(R.id.gv_myshelf);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item != null && ((MyBook) item).getBookId() == seq) {
                grid.getOnItemLongClickListener().onItemLongClick(grid, null, i, 0);
            }
        }
        shelf.findViewById(R.id.btn_share).performClick();
        settle();
        assertTrue(album.isPublic);
        assertTrue(new BookDatabase().getBookBySeq(seq).isFavorite());
    }
}
