/*
 * Runs the member screens against a gateway stub started for each test, with the app's tables
 * synced from the db.json asset. The first test registers two members and fills the stub with 34
 * followers of one. The other member then follows from the profile screen, and the test opens the
 * follower and following lists, pages with loadMore, unfollows and opens both lists afresh. The
 * second test waits for the sign-in sync to finish, adds 101 follows on the stub and checks that
 * one FollowDb sync keeps them all. waitFor runs the main looper with real sleeps because the
 * screens load over HTTP.
 */
package com.galnovio.wonderfie.member.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.gateway.host.GatewayStub;
import app.gateway.host.MemberOps;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.gui.UserProfileActivity;
import com.galnovio.wonderfie.image.AssetReader;
import com.galnovio.wonderfie.image.DbDictManager;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.cache.FollowDb;
import com.galnovio.wonderfie.member.object.User;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A follow made on a user's profile shows in the follower list of the one followed and the
 * following list of the follower, the lists page as the code pages (a page from the newest, then
 * older rows on "load more"), and an unfollow leaves both.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowListsTest {

    private GatewayStub server;

    @Before
    public void pointAtStandIn() throws Exception {
        // A fresh stub for each test; the app's tables are synced from db.json before any screen
        // reads them.
        server = GatewayStub.start(0).pointApp();
        DbDictManager.getInstance().syncTables(AssetReader.readAsset("db.json"));
    }

    @After
    public void forget() {
        // Signs out and overwrites the stored login with empty logininfo and meminfo, so the next
        // test starts with no member.
        MemberSession.getInstance().markLoggedOut();
        MemberSession.getInstance().saveLoginData("", "{\"logininfo\":\"\",\"meminfo\":\"\"}");
    }

    /** Runs the main looper until the condition holds (60 s of real time at most: CI is slower). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // nanoTime is monotonic, so a clock change cannot stretch or cut the 60 s.
        long end = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(60);
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the lists start loading 200 ms after they open
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * User names in adapter order; items that are not User are skipped, and a missing adapter
     * gives an empty list.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof User) {
                names.add(((User) adapter.getItem(i)).getUserName());
            }
        }
        return names;
    }

    private int asked(String op) {
        int n = 0;
        // The list is read under its own lock, so a request recorded meanwhile cannot disturb the
        // count.
        synchronized (server.requests) {
            for (java.util.Map<String, String> p : server.requests) {
                n += op.equals(p.get("op")) ? 1 : 0;
            }
        }
        return n;
    }

    private static User user(String nbr) {
        // Only the id is set on the User passed as the screens' user extra.
        User user = new User();
        user.setUserId(nbr);
        return user;
    }

    @Test
    public void aFollowShowsInBothListsAndAnUnfollowLeavesThem() throws Exception {
        MemberOps members = MemberOps.of(server);
        assertFalse(MemberApi.registerWithPassword("jon@example.com", "Jon", "pw").hasError());
        // Field 2 of the stub's account record for Jon is parsed as his member number.
        long jon = Long.parseLong(server.accounts.get("jon@example.com")[2]);
        for (int i = 0; i < 34; i++) { // Jon has 34 followers already
            // Fan0 to Fan33 get numbers 7000 to 7033 and each follows Jon, Fan0 first, so Fan0 is
            // the oldest follower.
            server.users.put(String.valueOf(7000 + i), new String[]{"Fan" + i, "", "0"});
            members.follow(7000 + i, jon);
        }
        assertFalse(MemberApi.registerWithPassword("ivy@example.com", "Ivy", "pw").hasError());
        // Ivy registered last; after markLoggedIn the session's number is taken as hers.
        MemberSession.getInstance().markLoggedIn();
        String ivy = MemberSession.getInstance().getUserNbr();

        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent().putExtra("user", user(String.valueOf(jon)))).setup().get();
        TextView followButton = profile.findViewById(com.torrodor.hohemstudiox.R.id.tv_follow);
        followButton.performClick(); // Ivy follows Jon
        // the stand-in counts the follow before it answers; the app keeps it (which the unfollow reads) after
        waitFor(() -> members.follows.size() == 35
                && profile.getString(com.torrodor.hohemstudiox.R.string.wf_follow_ing).contentEquals(followButton.getText()));

        UserFollowerActivity followers = Robolectric.buildActivity(UserFollowerActivity.class,
                new Intent().putExtra("user", user(String.valueOf(jon)))).setup().get();
        ListView followerList = followers.findViewById(android.R.id.list);
        // The first page holds FOLLOW_PAGE rows, starting with the newest follow, Ivy's.
        waitFor(() -> names(followerList).size() == MemberOps.FOLLOW_PAGE);
        assertEquals("Ivy", names(followerList).get(0)); // the newest first
        followers.loadMore();
        // After loadMore all 35 show: Ivy plus 34 fans, with Fan0, the oldest, last at index 34.
        waitFor(() -> names(followerList).size() == 35);
        assertEquals("Fan0", names(followerList).get(34));

        UserFollowingActivity following = Robolectric.buildActivity(UserFollowingActivity.class,
                new Intent().putExtra("user", user(ivy))).setup().get();
        ListView followingList = following.findViewById(android.R.id.list);
        // Ivy follows only Jon.
        waitFor(() -> names(followingList).size() == 1);
        assertEquals("Jon", names(followingList).get(0));

        followButton.performClick(); // and unfollows
        // Index 34 is the 35th follow, Ivy's. The wait holds until its field 4 changes from 0 and
        // the button shows the add label again.
        waitFor(() -> members.follows.get(34)[4] != 0
                && profile.getString(com.torrodor.hohemstudiox.R.string.wf_follow_add).contentEquals(followButton.getText()));
        UserFollowerActivity followersAgain = Robolectric.buildActivity(UserFollowerActivity.class,
                new Intent().putExtra("user", user(String.valueOf(jon)))).setup().get();
        ListView again = followersAgain.findViewById(android.R.id.list);
        // A new screen loads afresh; it must still list the fans but not Ivy.
        waitFor(() -> !names(again).isEmpty() && !names(again).contains("Ivy"));
        // The following-list request count is taken first, so the wait needs a fresh request
        // rather than the rows cached from before.
        int asked = asked("followingNewList");
        UserFollowingActivity followingAgain = Robolectric.buildActivity(UserFollowingActivity.class,
                new Intent().putExtra("user", user(ivy))).setup().get();
        ListView none = followingAgain.findViewById(android.R.id.list);
        waitFor(() -> asked("followingNewList") > asked && names(none).isEmpty()); // the cached Jon goes with the sync
    }

    @Test
    public void aFollowSyncOfTwoPagesKeepsTheSecondPage() throws Exception {
        MemberOps members = MemberOps.of(server);
        assertFalse(MemberApi.registerWithPassword("kim@example.com", "Kim", "pw").hasError());
        MemberSession.getInstance().markLoggedIn(); // the member trigger syncs the follows, none yet
        String kim = MemberSession.getInstance().getUserNbr();
        SharedPreferences prefs = WFApp.getInstance().getDataPreferences();
        // The follow sync started by the sign-in sets this flag when done; waiting keeps that sync
        // from running over the follows added next.
        waitFor(() -> prefs.getBoolean("myfollow_finish_" + kim, false));
        for (int i = 0; i < 101; i++) { // one more than a page of 100
            // Kim follows numbers 8000 to 8100, 101 in all, one more than a sync page of 100.
            members.follow(Long.parseLong(kim), 8000 + i);
        }
        assertTrue(new FollowDb().syncFollows());
        // All 101 are kept, so the single row of the second page is not lost.
        assertEquals(101, new FollowDb().getFollowNumbers().size());
    }
}
