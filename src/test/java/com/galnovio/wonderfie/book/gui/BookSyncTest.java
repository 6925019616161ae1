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
import com.torrodor.hohemstudiox.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * When a member signs in, the sync uploads the member's local book: the album and its pages
 * reach the gateway stand-in, and the book takes the album's number; the shelf's "public" then makes
 * the album public, and another member signed in next finds it in explore and opens its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class BookSyncTest {

    @Before
    public void freshInstall() throws Exception {
        ShelfHelper.freshDatabase();
    }

    @After
    public void signOut() throws Exception {
        new BookExploreTest().signOut();
    }

    /** Whether the album has all its pages (read under the stand-in's lock: its server thread fills them in). */
    private static boolean uploaded(GatewayStub gateway, BookOps.Album album) {
        synchronized (gateway.books) {
            return album != null && !album.pages.isEmpty() && !album.pages.containsValue(null);
        }
    }

    @Test
    public void signingInUploadsTheLocalBookMadePublicItIsWhatAnotherMemberExplores() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage
        GatewayStub gateway = GatewayStub.start(0).pointApp();
        BookExploreTest.cacheTables();
        gateway.accounts.put("ann@example.com", new String[]{"secret", "Ann", "41"});
        gateway.accounts.put("bob@example.com", new String[]{"secret", "Bob", "42"});
        gateway.users.put("41", new String[]{"Ann", "", "0"});
        gateway.users.put("42", new String[]{"Bob", "", "0"});
        int seq = ShelfHelper.addBook("Paris", Color.BLUE);
        MyBook local = new BookDatabase().getBookBySeq(seq);

        BookExploreTest.signIn("ann@example.com");
        BookOps.Album album = null;
        for (long end = System.currentTimeMillis() + 60_000; !uploaded(gateway, album) && System.currentTimeMillis() < end; ) {
            settle();
            for (BookOps.Album a : gateway.books.albums.values()) {
                album = "Paris".equals(a.name) ? a : album;
            }
        }
        // the book takes the album's number when the upload's last answer comes back
        BookOps.Album found = album;
        ShelfHelper.waitFor(() -> found != null && found.nbr.equals(new BookDatabase().getBookBySeq(seq).getNbr()));
        assertEquals("41", album.owner);
        for (int i = 0; i < local.getPageList().length(); i++) {
            File page = new File(local.getPageList().getString(i));
            assertArrayEquals(Files.readAllBytes(page.toPath()), album.pages.get(page.getName()));
        }
        assertEquals(album.nbr, new BookDatabase().getBookBySeq(seq).getNbr());

        // the shelf's batch "public" makes the uploaded album public
        BookListMainActivity shelf = Robolectric.buildActivity(BookListMainActivity.class).setup().get();
        GridView grid = shelf.findViewById(R.id.gv_myshelf);
        int[] position = {-1};
        assertTrue(ShelfHelper.waitFor(() -> {
            for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                Object item = grid.getAdapter().getItem(i);
                position[0] = item != null && ((MyBook) item).getBookId() == seq ? i : position[0];
            }
            return position[0] >= 0;
        }));
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position[0], 0);
        shelf.findViewById(R.id.btn_share).performClick();
        BookOps.Album uploaded = album;
        assertTrue(ShelfHelper.waitFor(() -> {
            synchronized (gateway.books) {
                return uploaded.isPublic;
            }
        }));
        assertTrue(ShelfHelper.waitFor(() -> new BookDatabase().getBookBySeq(seq).isPublicAllowed()));

        // the next member signs in and finds the album in explore; its detail fetches Ann's pages
        signOut();
        BookExploreTest.signIn("bob@example.com");
        BookExploreDetailActivity detail = BookExploreTest.exploreDetail(BookExploreTest.albums(gateway).albums.get(album.nbr));
        assertTrue(ShelfHelper.waitFor(() -> ShelfHelper.texts(detail.getWindow().getDecorView()).containsAll(Arrays.asList("Paris", "Ann"))));
        assertTrue(BookExploreTest.fetched(detail, album.pages.values().iterator().next()));
    }
}
