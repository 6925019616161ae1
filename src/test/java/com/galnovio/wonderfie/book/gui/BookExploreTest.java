package com.galnovio.wonderfie.book.gui;

import static com.galnovio.wonderfie.book.gui.ShelfHelper.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import app.gateway.host.AlbumOps;
import app.gateway.host.GatewayStub;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.image.AssetReader;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.DbDictManager;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.torrodor.hohemstudiox.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A signed-in member opens explore from the shelf's menu, sees another member's public album in
 * its category, opens its detail (the pages are fetched from the server) and reports it.
 */
@RunWith(RobolectricTestRunner.class)
public class BookExploreTest {

    GatewayStub gateway;
    AlbumOps albums;
    AlbumOps.Album paris;

    @Before
    public void twoMembersAndAPublicAlbum() throws Exception {
        ShelfHelper.freshDatabase();
        gateway = GatewayStub.start(0).pointApp();
        cacheTables();
        gateway.accounts.put("ann@example.com", new String[]{"secret", "Ann", "41"});
        gateway.accounts.put("bob@example.com", new String[]{"secret", "Bob", "42"});
        gateway.users.put("41", new String[]{"Ann", "", "0"});
        gateway.users.put("42", new String[]{"Bob", "", "0"});
        albums = albums(gateway);
        paris = albums.publish("41", "Paris", Arrays.asList(new byte[]{1, 2, 3}, new byte[]{4, 5, 6}));
    }

    /** Signs the member out again and drops the dictionary manager, so the next test starts signed out on its own database. */
    @After
    public void signOut() throws Exception {
        MemberSession.getInstance().markLoggedOut();
        com.galnovio.wonderfie.member.LoginSync.awaitEnd();
        MemberSession.getInstance().saveLoginData("", "{\"logininfo\":\"\",\"meminfo\":\"\"}");
        Field dictionary = DbDictManager.class.getDeclaredField("instance");
        dictionary.setAccessible(true);
        dictionary.set(null, null);
    }

    /**
     * The tables the splash makes at the program's start, here in this test's own local database: its
     * cache cleanup makes the cache tables from the asset db.json (the dictionary manager keeps the
     * database it first opened), its init task the user table user_mstr (a UserCache made for its
     * constructor's effect), which the album detail, comment, like and message lists join.
     */
    static void cacheTables() throws Exception {
        Field dictionary = DbDictManager.class.getDeclaredField("instance");
        dictionary.setAccessible(true);
        dictionary.set(null, null);
        DbDictManager.getInstance().syncTables(AssetReader.readAsset("db.json"));
        new UserCache();
    }

    static AlbumOps albums(GatewayStub gateway) {
        for (GatewayStub.Ops ops : gateway.ops) {
            if (ops instanceof AlbumOps) {
                return (AlbumOps) ops;
            }
        }
        return null;
    }

    /** Signs the member in as the sign-in dialog does. */
    static void signIn(String userId) {
        assertFalse(MemberApi.login(userId, "secret").hasError());
        MemberSession.getInstance().markLoggedIn();
    }

    /** The activity that the one on screen started, created and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent intent = ShelfHelper.nextStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Opens explore from the shelf's menu and the album's detail from its category. */
    static BookExploreDetailActivity exploreDetail(AlbumOps.Album album) throws Exception {
        BookListMainActivity shelf = Robolectric.buildActivity(BookListMainActivity.class).setup().get();
        ShelfHelper.awaitClickableWithText(shelf.getWindow().getDecorView(), shelf.getString(R.string.wf_book_explore)).performClick();
        BookExplore2Activity explore = next(shelf, BookExplore2Activity.class);
        // the categories come from the server
        ShelfHelper.waitFor(() -> ShelfHelper.texts(explore.getWindow().getDecorView()).contains("All"));
        assertTrue(ShelfHelper.texts(explore.getWindow().getDecorView()).contains("All"));
        AdapterView<?> grid = explore.findViewById(R.id.gv_explore);
        int[] position = {-1};
        ShelfHelper.waitFor(() -> {
            for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                Object item = grid.getAdapter().getItem(i);
                position[0] = item instanceof Book && album.nbr.equals(((Book) item).getNbr()) ? i : position[0];
            }
            return position[0] >= 0;
        });
        assertTrue("the album is listed", position[0] >= 0);
        grid.getOnItemClickListener().onItemClick(grid, null, position[0], 0);

        BookExploreDetailActivity detail = next(explore, BookExploreDetailActivity.class);
        settle();
        return detail;
    }

    /** Whether the page reaches the explore folder while the detail draws (the page shown is fetched then). */
    static boolean fetched(Activity detail, byte[] page) throws Exception {
        View screen = detail.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; settle()) {
            // drawn each turn: the page view may come only with the album's info, which is loaded
            screen.draw(canvas);
            File[] files = new File(FileStorage.exploreDir()).listFiles();
            for (File f : files == null ? new File[0] : files) {
                if (Arrays.equals(page, Files.readAllBytes(f.toPath()))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void exploreListsAPublicAlbumItsDetailFetchesThePagesAndAReportReachesTheServer() throws Exception {
        signIn("bob@example.com");
        BookExploreDetailActivity detail = exploreDetail(paris);
        ShelfHelper.waitFor(() -> ShelfHelper.texts(detail.getWindow().getDecorView()).contains("Paris"));
        assertTrue(ShelfHelper.texts(detail.getWindow().getDecorView()).contains("Paris"));
        assertTrue(fetched(detail, paris.pages.get(0)));

        // the menu's report opens the report form; an empty reason sends nothing, a reason reaches the server
        detail.findViewById(R.id.title_iv_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(0);
        BookAbuseActivity report = next(detail, BookAbuseActivity.class);
        report.findViewById(R.id.btn_submit).performClick();
        settle();
        assertTrue(albums.reports.isEmpty());
        ((EditText) report.findViewById(R.id.et_reason)).setText("not mine");
        report.findViewById(R.id.btn_submit).performClick();
        ShelfHelper.waitFor(() -> !albums.reports.isEmpty() && report.isFinishing());
        assertArrayEquals(new String[]{paris.nbr, "not mine", "42"}, albums.reports.get(0));
        assertTrue(report.isFinishing());
    }
}
