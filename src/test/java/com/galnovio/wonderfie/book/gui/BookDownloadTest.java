/*
 * Checks that signing in on a phone without the member's album pulls that album down from
 * GatewayStub. serverWith seeds the stub with an account and a two-page album. The first test
 * polls, waking the workers each turn, until the book row, then its page files and then the shelf
 * text appear. The second test answers 404 for the first page and checks that the second page
 * still arrives, that the first leaves no file, and that the book is not listed as downloaded.
 * Both tests share the database reset before each test and the sign-out after it.
 */
package com.galnovio.wonderfie.book.gui;

import static com.galnovio.wonderfie.book.gui.ShelfHelper.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import app.gateway.host.BookOps;
import app.gateway.host.GatewayStub;

import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.WorkerThread;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A member signs in on a phone that lacks the member's album on the server (uploaded from
 * another phone): the sync writes its book row, the downloader fetches its pages, and the shelf shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class BookDownloadTest {

    /**
     * Runs ShelfHelper.freshDatabase before each test; the lookups by album number below assume no
     * earlier row holds 4999 or 4998.
     */
    @Before
    public void freshInstall() throws Exception {
        ShelfHelper.freshDatabase();
    }

    @After
    public void signOut() throws Exception {
        // Reuses BookExploreTest's signOut. It marks the session logged out, waits for LoginSync,
        // clears the saved login and drops the DbDictManager instance, so the next test starts
        // signed out.
        new BookExploreTest().signOut();
    }

    /** The gateway with Ann's account and her album, uploaded from her other phone (pages 1.jpg, 2.jpg). */
    private static GatewayStub serverWith(String nbr, String name, byte[] page1, byte[] page2) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage
        // start(0) asks for any free port.
        GatewayStub gateway = GatewayStub.start(0).pointApp();
        // Rebuilds the dictionary tables from db.json and makes the user table, as at app start.
        BookExploreTest.cacheTables();
        gateway.accounts.put("ann@example.com", new String[]{"secret", "Ann", "41"});
        BookOps.Album album = new BookOps.Album();
        album.nbr = nbr;
        // The owner matches the account's third value, 41, which makes the album the signed-in
        // member's own.
        album.owner = "41";
        album.name = name;
        album.tag = "";
        album.layers = "{}";
        album.tplSeq = "0";
        album.tick = 1;
        // The download check walks pages.values() in step with the book's page list, so the map's
        // iteration order must match the page order.
        album.pages.put("1.jpg", page1);
        album.pages.put("2.jpg", page2);
        gateway.books.albums.put(nbr, album);
        return gateway;
    }

    @Test
    public void signingInDownloadsTheMembersAlbumOntoTheShelf() throws Exception {
        // The album is pulled back out of the stub so its number and bytes can be compared with
        // what lands on the phone.
        BookOps.Album rome = serverWith("4999", "Rome", new byte[]{1, 2, 3}, new byte[]{4, 5}).books.albums.get("4999");

        // The shelf is created before sign-in; its window is the one that must later show the
        // title.
        BookListMainActivity shelf = Robolectric.buildActivity(BookListMainActivity.class).setup().get();
        BookExploreTest.signIn("ann@example.com");
        MyBook book = null;
        // Polls for up to 60 seconds, waking the workers and settling each turn, until the
        // downloaded list holds the album's number.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            // the app wakes its workers when it comes back to the foreground (BaseActivity.onResume)
            WorkerThread.wakeAll();
            settle();
            List<MyBook> downloaded = new BookDatabase().listDownloadedBooks();
            // A null list from listDownloadedBooks counts as no book yet.
            book = downloaded == null ? null : downloaded.stream().filter(b -> rome.nbr.equals(b.getNbr())).findFirst().orElse(null);
            if (book != null) {
                break;
            }
        }
        assertEquals("Rome", book.getTitle());
        assertEquals(2, book.getPageList().length());
        // the pages follow the book's row: the downloader fetches them on its worker
        MyBook row = book;
        // waitFor's result is not asserted; if the pages never arrive, the byte comparison below
        // reports it.
        ShelfHelper.waitFor(() -> {
            WorkerThread.wakeAll();
            int n = 0;
            for (byte[] page : rome.pages.values()) {
                // Each local file is found from the storage path for the book's type and the n-th
                // name in the page list. JSONArray.optString returns an empty string instead of
                // throwing while the list is read during polling.
                File file = new File(FileStorage.getUrlCachePath(BookDatabase.getStoragePath(row.getType()), row.getPageList().optString(n++)));
                try {
                    // A missing file, a file whose bytes differ, or an IOException during the read
                    // all mean not yet.
                    if (!file.isFile() || !Arrays.equals(page, Files.readAllBytes(file.toPath()))) {
                        return false;
                    }
                } catch (java.io.IOException e) {
                    return false;
                }
            }
            return true;
        });
        int i = 0;
        for (byte[] page : rome.pages.values()) {
            // getString throws if a page name is missing, unlike optString in the polling loop.
            File file = new File(FileStorage.getUrlCachePath(BookDatabase.getStoragePath(book.getType()), book.getPageList().getString(i++)));
            assertArrayEquals(page, Files.readAllBytes(file.toPath()));
        }
        // The title must finally reach the shelf that was opened before sign-in.
        assertTrue(ShelfHelper.waitFor(() -> ShelfHelper.texts(shelf.getWindow().getDecorView()).contains("Rome")));
    }

    @Test
    public void aPageMissingOnTheServerIsGivenUpAndTheNextPageStillArrives() throws Exception {
        GatewayStub gateway = serverWith("4998", "Paris", new byte[]{1}, new byte[]{6, 7});
        // The first page is lost on the server: each request for it is answered 404
        gateway.serve("/album/4998/1.jpg", ex -> {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        Robolectric.buildActivity(BookListMainActivity.class).setup();
        BookExploreTest.signIn("ann@example.com");
        // The book's row is written even though one of its pages fails.
        assertTrue(ShelfHelper.waitFor(() -> {
            WorkerThread.wakeAll();
            return new BookDatabase().getBookByNbr("4998") != null;
        }));
        MyBook book = new BookDatabase().getBookByNbr("4998");
        String dir = BookDatabase.getStoragePath(book.getType());
        // Index 1 is the second page, bytes {6, 7}, which must arrive although the first one
        // fails.
        File second = new File(FileStorage.getUrlCachePath(dir, book.getPageList().getString(1)));
        assertTrue(ShelfHelper.waitFor(() -> {
            WorkerThread.wakeAll();
            return second.isFile();
        }));
        assertArrayEquals(new byte[]{6, 7}, Files.readAllBytes(second.toPath()));
        // The first page must leave no file at all, not even an empty one.
        assertFalse(new File(FileStorage.getUrlCachePath(dir, book.getPageList().getString(0))).exists());
        // and the book is not taken for downloaded
        List<MyBook> downloaded = new BookDatabase().listDownloadedBooks();
        // A book with a page given up stays out of the downloaded list; a null list counts as
        // empty.
        assertTrue(downloaded == null || downloaded.stream().noneMatch(b -> "4998".equals(b.getNbr())));
    }
}
