/*
 * Tests the app's gateway client against GatewayStub. Before each test the stub is started and the
 * app pointed at it, its request log is cleared and the cache tables are built from the db.json
 * asset. After each test the member is logged out, LoginSync is awaited and blank login data
 * saved, so no session carries over. Tests seed the stub's users, accounts, tables or latest
 * version, call the app's APIs, and check both their results and the parameters the stub recorded,
 * which asked filters by operation.
 */
package com.galnovio.wonderfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import app.gateway.host.GatewayStub;

import com.galnovio.wonderfie.cache.CacheCursor;
import com.galnovio.wonderfie.image.AssetReader;
import com.galnovio.wonderfie.image.DbDictManager;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.manager.VersionChecker;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.storage.DownloadQuery;
import com.galnovio.wonderfie.sync.TickRequests;
import com.galnovio.wonderfiedock.gui.DockListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Crash reports, the version check and the gateway client every server job rests on, against the gateway stand-in on
 * 127.0.0.1: discovery and a parsed reply, a refusal's message, the kick-out, the dictionary retry, incremental paging from the last
 * tick, the version check, and crash reports resent and removed.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {

    private GatewayStub server;

    @Before
    public void pointAtStandIn() throws Exception {
        server = GatewayStub.start(0).pointApp();
        // Drops requests made while the app was being pointed at the stub, so asked sees only this
        // test's calls.
        server.requests.clear();
        // The splash's cache cleanup makes the cache tables from the asset db.json.
        DbDictManager.getInstance().syncTables(AssetReader.readAsset("db.json"));
    }

    @After
    public void forgetTheMember() throws InterruptedException {
        MemberSession.getInstance().markLoggedOut();
        com.galnovio.wonderfie.member.LoginSync.awaitEnd();
        MemberSession.getInstance().saveLoginData("", "{\"logininfo\":\"\",\"meminfo\":\"\"}");
    }

    /**
     * Requests whose "op" parameter equals op, in recorded order, copied under the list's monitor
     * so the loop sees a fixed list.
     */
    private List<Map<String, String>> asked(String op) {
        List<Map<String, String>> out = new ArrayList<>();
        synchronized (server.requests) {
            for (Map<String, String> p : server.requests) {
                if (op.equals(p.get("op"))) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    @Test
    public void findsTheGatewayAndParsesTheReply() {
        server.users.put("u7", new String[]{"Ann", "ann.png", "1"});
        User user = new User();
        user.setUserId("u7");
        // refreshUsers fills the given User in place and stores it: a new UserCache reads the same
        // name back.
        assertTrue(new UserCache().refreshUsers(null, Collections.singletonList(user)));
        assertEquals("Ann", user.getUserName());
        assertEquals("Ann", new UserCache().getUser("u7").getUserName());
        // The first userInfo request carries a chk parameter of six characters.
        assertEquals(6, asked("userInfo").get(0).get("chk").length());
    }

    @Test
    public void aRefusalReportsTheServersMessage() {
        server.accounts.put("ann", new String[]{"secret", "Ann", "u7"});
        // "guess" does not match the stored "secret", so the stub refuses.
        LoadResult refused = MemberApi.login("ann", "guess");
        assertTrue(refused.hasError());
        assertEquals("wrong account or password", refused.getMessage());
        // A refused login leaves the stored login info empty.
        assertEquals("", MemberSession.getInstance().getLoginInfo());
    }

    @Test
    public void aSessionTakenElsewhereShowsTheKickOutDialog() throws Exception {
        server.accounts.put("ann", new String[]{"secret", "Ann", "u7"});
        // An activity is up before login for the dialog asserted at the end.
        Robolectric.buildActivity(DockListActivity.class).setup().get();
        assertFalse(MemberApi.login("ann", "secret").hasError());
        MemberSession.getInstance().markLoggedIn(); // as the login dialog does
        assertEquals("Ann", MemberSession.getInstance().getName());
        // A second login to the same account from a plain request, after which the app's own
        // session counts as taken.
        GatewayRequest elsewhere = new GatewayRequest("mem", "login", false); // another phone signs in
        elsewhere.addParam("userid", "ann");
        elsewhere.addParam("passwd", "secret");
        elsewhere.post();
        LoadResult kicked = MemberApi.updateInfo(Collections.singletonMap("name", "Annie"));
        // The app's next call gets 999 back; the logout and the dialog follow only once idle runs
        // the main looper's posted work.
        assertEquals(999, kicked.getCode());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MemberSession.getInstance().isLogin());
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anExpiredDictionaryIsSavedAndTheRequestSentOnceMore() {
        // Two rows and version "3" on the stub's table.
        server.table("wfmember", "albumExp").column("AlbumNbr", "varchar").put(1, "A1").put(2, "A2").version = "3";
        CacheCursor c = TickRequests.requestWithCache(null, false, "albumExp", "wfmember", Collections.emptyMap());
        assertNotNull(c);
        int rows = 0;
        while (c.moveNext()) {
            rows++;
        }
        assertEquals(2, rows);
        List<Map<String, String>> sent = asked("albumExp");
        // The first request and one resend; the resend carries the saved version "3" as _version.
        assertEquals(2, sent.size());
        assertEquals("3", sent.get(1).get("_version"));
    }

    @Test
    public void incrementalPagingAsksWithTheLastTick() {
        GatewayStub.Table t = server.table("wfsource", "fontList").column("Seq", "int");
        t.incremental = true;
        for (int i = 1; i <= 25; i++) {
            t.put(i, i);
        }
        assertTrue(TickRequests.requestFinished(null, "fontList", "wfsource"));
        List<Map<String, String>> sent = asked("fontList");
        assertEquals("1", sent.get(sent.size() - 1).get("_page")); // 25 rows came in two pages of 20
        t.put(26, 26);
        new DownloadQuery("fontList", "wfsource", 5).reload(); // the inform path: the cached list is stale
        // Cleared so get(0) below is the first request after the reload.
        server.requests.clear();
        assertTrue(TickRequests.requestFinished(null, "fontList", "wfsource"));
        // After 25 cached rows the next request asks from _lastTick 25.
        assertEquals("25", asked("fontList").get(0).get("_lastTick"));
    }

    @Test
    public void theVersionCheckOffersOnlyANewerBuild() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int ours = WFApp.getInstance().getVersionCode();
        // Equal version codes: no offer, and the message is the up-to-date string; one higher does
        // offer, and showUpgradeDialog shows a dialog.
        server.latestVersion = ours;
        assertFalse(VersionChecker.getInstance().checkVersion(activity));
        assertEquals(activity.getString(com.galnovio.wonderfiebasic.R.string.wf_version_latest), VersionChecker.getInstance().getMessage());
        server.latestVersion = ours + 1;
        assertTrue(VersionChecker.getInstance().checkVersion(activity));
        VersionChecker.getInstance().showUpgradeDialog();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * True only when the folder has at least one file and none still ends in .det; a missing or
     * empty folder gives false.
     */
    private static boolean reportSaved(File dir) {
        String[] names = dir.list();
        if (names == null || names.length == 0) {
            return false;
        }
        for (String name : names) {
            if (name.endsWith(".det")) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void aSavedCrashReportIsUploadedAndRemoved() throws Exception {
        WFApp app = WFApp.getInstance();
        // Kept to restore the stub's report URL once the report is on disk.
        String stub = app.getBugReportUrl();
        com.galnovio.wonderfie.image.ConfigManager.getInstance().getSection("BugReport")
                .setProperty("BugReportUrl", "http://127.0.0.1:1/bugreport.php"); // nobody listens: saved for later
        File dir = new File(FileStorage.logDir());
        File[] earlier = dir.listFiles(); // crash reports of other tests' threads
        for (int i = 0; earlier != null && i < earlier.length; i++) {
            earlier[i].delete();
        }
        app.reportCrash(new IllegalStateException("boom"));
        // the report is written as NAME.det and renamed to NAME once complete: wait for the complete file
        long end = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(60);
        while (!reportSaved(dir) && System.nanoTime() < end) {
            Thread.sleep(50);
        }
        // Exactly one file, since earlier reports were deleted above.
        assertEquals(1, dir.list().length);
        com.galnovio.wonderfie.image.ConfigManager.getInstance().getSection("BugReport").setProperty("BugReportUrl", stub);
        // run is called on the test thread, so the upload is over when it returns.
        new CrashReportUploader(app).run();
        // The uploaded report is deleted from the folder.
        assertEquals(0, dir.list().length);
        assertTrue(server.crashReports.get(server.crashReports.size() - 1).get("msg").contains("IllegalStateException"));
    }
}
