package com.galnovio.wonderfie.book.gui;

import static com.galnovio.wonderfie.book.gui.BookExploreTest.next;
import static com.galnovio.wonderfie.book.gui.BookExploreTest.signIn;
import static com.galnovio.wonderfie.book.gui.ShelfHelper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.gateway.host.AlbumOps;
import app.gateway.host.GatewayStub;
import app.gateway.host.MemberOps;
import app.gateway.host.PushOps;
import app.push.host.PushBroker;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.rabbitmq.RabbitmqService;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookDetail;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.torrodor.hohemstudiox.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A member likes and comments another member's public album from its detail, opens its
 * comments, follows its owner and opens the owner's profile with the albums and counts; the owner's album
 * messages list the comment, which is pushed to the owner's phone when the owner is signed in there.
 */
@RunWith(RobolectricTestRunner.class)
public class BookSocialTest {

    GatewayStub gateway;
    AlbumOps albums;
    AlbumOps.Album paris;

    @Before
    public void twoMembersAndAPublicAlbum() throws Exception {
        ShelfHelper.freshDatabase();
        gateway = GatewayStub.start(0).pointApp();
        BookExploreTest.cacheTables();
        gateway.accounts.put("ann@example.com", new String[]{"secret", "Ann", "41"});
        gateway.accounts.put("bob@example.com", new String[]{"secret", "Bob", "42"});
        gateway.memInfo.put("ann@example.com", new JSONObject());
        gateway.memInfo.put("bob@example.com", new JSONObject());
        gateway.users.put("41", new String[]{"Ann", "", "0"});
        gateway.users.put("42", new String[]{"Bob", "", "0"});
        albums = BookExploreTest.albums(gateway);
        Arrays.asList(albums.likes, albums.comments, albums.messages).forEach(List::clear); // this test's own
        paris = albums.publish("41", "Paris", Arrays.asList(new byte[]{1, 2, 3}, new byte[]{4, 5, 6}));
    }

    @After
    public void signOut() throws Exception {
        new BookExploreTest().signOut();
    }

    /** Whether the stand-in has a like (read under its lock: its server thread adds it). */
    private boolean liked() {
        synchronized (albums) {
            return !albums.likes.isEmpty();
        }
    }

    private boolean commented() {
        synchronized (albums) {
            return !albums.comments.isEmpty();
        }
    }

    /** Waits until the detail shows the album and its owner: its like, comment and follow act on the album then loaded. */
    static void bound(BookExploreDetailActivity detail) throws InterruptedException {
        ShelfHelper.waitFor(() -> ShelfHelper.texts(detail.getWindow().getDecorView()).containsAll(Arrays.asList("Paris", "Ann")));
        settle(); // the album's counters, asked for as it shows
    }

    @Test
    public void aLikeAndACommentReachTheAlbumAndItsCommentsAndTheOwnersMessages() throws Exception {
        signIn("bob@example.com");
        BookExploreDetailActivity detail = BookExploreTest.exploreDetail(paris);
        bound(detail);
        detail.findViewById(R.id.iv_like).performClick();
        ShelfHelper.waitFor(() -> liked() && "1".equals(((TextView) detail.findViewById(R.id.tv_like_cnt)).getText().toString()));
        assertEquals(1, albums.likes.size());
        assertEquals("42", albums.likes.get(0)[2]);
        assertEquals("1", ((TextView) detail.findViewById(R.id.tv_like_cnt)).getText().toString());

        // an empty comment is not sent; a comment is
        detail.findViewById(R.id.btn_send).performClick();
        settle();
        assertTrue(albums.comments.isEmpty());
        ((EditText) detail.findViewById(R.id.et_cmt)).setText("Lovely");
        detail.findViewById(R.id.btn_send).performClick();
        ShelfHelper.waitFor(this::commented);
        assertEquals("Lovely", albums.comments.get(0)[3]);

        detail.findViewById(R.id.ll_cmtcnt).performClick();
        BookCommentActivity comments = next(detail, BookCommentActivity.class);
        ShelfHelper.waitFor(() -> ShelfHelper.texts(comments.getWindow().getDecorView()).contains("Lovely"));
        assertTrue(ShelfHelper.texts(comments.getWindow().getDecorView()).toString(),
                ShelfHelper.texts(comments.getWindow().getDecorView()).contains("Lovely"));

        // The owner's album messages list the like and the comment, on the owner's phone, where
        // the uploader has given the local book the album's number
        MyBook local = new BookDatabase().getBookBySeq(ShelfHelper.addBook("Paris", Color.BLUE));
        new BookDatabase().updateBookNbr(local, paris.nbr);
        signIn("ann@example.com");
        BookMsgListActivity messages = Robolectric.buildActivity(BookMsgListActivity.class).setup().get();
        ListView list = messages.findViewById(R.id.lv_msglist);
        ShelfHelper.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        assertEquals(2, list.getAdapter().getCount()); // the like and the comment
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.addAll(ShelfHelper.texts(list.getAdapter().getView(i, null, list)));
        }
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Bob", "Paris", "Lovely")));
    }

    @Test
    public void aCommentFromAnotherPhoneIsPushedToTheOwnersPhoneAndItsNotificationOpensTheMessages() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // the phone's storage
        PushBroker.start(0);
        PushBroker.pointApp();
        new BookDatabase().updateBookNbr(new BookDatabase().getBookBySeq(ShelfHelper.addBook("Paris", Color.BLUE)), paris.nbr);
        signIn("ann@example.com");
        Robolectric.buildService(RabbitmqService.class).create(); // the push service the app's start asks for
        ShelfHelper.await("push queue", () -> {
            try {
                return PushBroker.hasQueue(PushOps.CLIENT_ID) && gateway.push.phones.containsValue("41");
            } catch (Exception e) {
                return false;
            }
        });
        // Bob comments on Ann's album from his phone
        albums.answer(gateway, "album", "addComment", java.util.Map.of("AlbumNbr", paris.nbr, "Comment", "Nice colours",
                "logininfo", gateway.newSession("bob@example.com")));
        NotificationManager manager = (NotificationManager) WFApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        ShelfHelper.await("notified", () -> shadowOf(manager).getAllNotifications().stream().anyMatch(
                n -> "Bob: Nice colours".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(BookMsgListActivity.class.getName(), tap.getComponent().getClassName());
        BookMsgListActivity messages = Robolectric.buildActivity(BookMsgListActivity.class, tap).setup().get();
        ListView list = messages.findViewById(R.id.lv_msglist);
        ShelfHelper.await("listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // dated when it was made, not at the start of 1970
        BookDetail comment = (BookDetail) list.getAdapter().getItem(0);
        assertEquals("Nice colours", comment.getLocalPath());
        assertTrue(Math.abs(System.currentTimeMillis() - comment.getFileSize()) < 600_000);
    }

    @Test
    public void aMemberFollowsTheOwnerAndSeesTheOwnersAlbumsOnTheProfile() throws Exception {
        signIn("bob@example.com");
        BookExploreDetailActivity detail = BookExploreTest.exploreDetail(paris);
        bound(detail);
        detail.findViewById(R.id.tv_follow).performClick();
        ShelfHelper.waitFor(() -> gateway.ops.stream().anyMatch(o -> o instanceof MemberOps
                && ((MemberOps) o).follows.stream().anyMatch(f -> f[1] == 42 && f[2] == 41 && f[4] == 0)));
        assertTrue(gateway.ops.stream().anyMatch(o -> o instanceof MemberOps
                && ((MemberOps) o).follows.stream().anyMatch(f -> f[1] == 42 && f[2] == 41 && f[4] == 0)));

        detail.findViewById(R.id.iv_userpic).performClick();
        UserProfileActivity profile = next(detail, UserProfileActivity.class);
        GridView grid = profile.findViewById(R.id.gv_explore);
        ShelfHelper.waitFor(() -> ShelfHelper.texts(profile.getWindow().getDecorView()).contains("Ann")
                && grid.getAdapter() != null && grid.getAdapter().getCount() > 0 && grid.getAdapter().getItem(0) instanceof Book
                && paris.nbr.equals(((Book) grid.getAdapter().getItem(0)).getNbr()));
        assertTrue(ShelfHelper.texts(profile.getWindow().getDecorView()).contains("Ann"));
        assertEquals(paris.nbr, ((Book) grid.getAdapter().getItem(0)).getNbr());
        // Ann's counts as the stand-in holds them: her public albums and her follower
        String annsAlbums = String.valueOf(albums.albums.values().stream().filter(a -> "41".equals(a.owner)).count());
        assertTrue(ShelfHelper.waitFor(() -> annsAlbums.equals(((TextView) profile.findViewById(R.id.tv_album)).getText().toString())
                && "1".equals(((TextView) profile.findViewById(R.id.tv_follower)).getText().toString())));

        // an album on the profile opens its detail (with the album handed over, not through explore)
        grid.getOnItemClickListener().onItemClick(grid, null, 0, 0);
        BookExploreDetailActivity opened = next(profile, BookExploreDetailActivity.class);
        assertTrue(ShelfHelper.waitFor(() -> ShelfHelper.texts(opened.getWindow().getDecorView()).containsAll(Arrays.asList("Paris", "Ann"))));
    }

    @Test
    public void aPullOnTheEmptyLikedListStopsItsSpinnerOnceTheListArrives() throws Exception {
        signIn("bob@example.com");
        BookLikeListActivity liked = Robolectric.buildActivity(BookLikeListActivity.class).setup().get();
        GridView grid = liked.findViewById(R.id.gv_myshelf);
        SwipeRefreshLayout empty = liked.findViewById(R.id.pr_empty);
        ShelfHelper.await("listed", () -> grid.getAdapter() != null && empty.getVisibility() == View.VISIBLE);
        // Bob likes nothing yet, so he pulls the empty layout: it spins and asks for the list again.
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        empty.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(empty)).onRefresh();
        ShelfHelper.await("spinner stopped", () -> !empty.isRefreshing());
    }
}
