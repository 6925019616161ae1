package com.torrodor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.bluetooth.DeviceEntry;
import app.bluetooth.DockController;
import app.bluetooth.host.FakeBleDevice;
import app.bluetooth.host.FakeGattShadow;
import app.device2.DirectoryConfig;
import app.gateway.host.GatewayStub;

import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.cache.LiveDb;
import com.galnovio.wonderfie.member.live.LiveVideo;
import com.galnovio.wonderfie.member.live.MyLiveActivity;
import com.torrodor.camera.host.CanvasSurfaceShadow;
import com.torrodor.camera.host.FakeCameraShadow;
import com.torrodor.camera.host.ShadowFaceDetect;
import com.torrodor.camera.host.ShadowMediaEncoder;
import com.torrodor.camera.host.ShadowNativeLibraryLoader;
import com.galnovio.lib.restream.gui.RestreamLoginActivity;
import com.galnovio.lib.restream.host.RestreamStub;
import com.torrodor.gui.BroadcastLiveActivity;
import com.torrodor.gui.CreateCustomLiveActivity;
import com.torrodor.gui.CreateRestreamLiveActivity;
import com.torrodor.gui.CreateYtLiveActivity;
import com.torrodor.live.host.GraphStub;
import com.torrodor.live.host.YouTubeStub;
import com.torrodor.hohemstudiox.R;
import com.torrodor.integration.Main;
import com.torrodor.live.host.StreamSink;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

/**
 * The live jobs from the camera screen's live menu: custom RTMP live to the stream-sink stand-in
 * with its publish and the live records listing and deleting it, and Restream live
 * through the Restream stand-in, YouTube live through the Google sign-in stand-in and the
 * YouTube stand-in, Facebook live with its comments through the Facebook SDK stand-in and the
 * Graph stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeCameraShadow.class, ShadowFaceDetect.class, ShadowMediaEncoder.class,
        ShadowNativeLibraryLoader.class, CanvasSurfaceShadow.class, FakeGattShadow.class})
public class LiveTest {
    private ActivityController<Main> controller;
    private Main main;
    private GatewayStub gateway;
    private StreamSink sink;

    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, 5, ShadowCamcorderProfile.createProfile(
                0, 5, 2, 2, 8000000, 30, 1280, 720, 3, 96000, 44100, 1));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.GET_ACCOUNTS);
        gateway = GatewayStub.start(0).pointApp();
        gateway.accounts.put("ann", new String[]{"secret", "Ann", "u7"});
        assertFalse(MemberApi.login("ann", "secret").hasError());
        MemberSession.getInstance().markLoggedIn();
        sink = StreamSink.start(0);

        Activity connect = Robolectric.buildActivity(Activity.class).setup().get();
        DirectoryConfig.initialized = false;
        DirectoryConfig.initDirectories(connect, "", "", "", "", "", "", "");
        FakeBleDevice dockDevice = FakeBleDevice.install("Stick-Robot", "00:11:22:33:47:01");
        DockController dock = new DockController(connect);
        assertTrue(dock.initBluetooth());
        DeviceEntry entry = new DeviceEntry();
        entry.setAddress(dockDevice.address);
        entry.setType("1");
        dock.connectDock(entry, null);
        waitFor(() -> dock.isDockConnected());

        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        main.findViewById(R.id.cameraView);
        ((com.torrodor.camera.CameraView) main.findViewById(R.id.cameraView))
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        idle(100);
    }

    @After
    public void tearDown() throws InterruptedException {
        controller.pause().stop().destroy();
        MemberSession.getInstance().markLoggedOut();
        com.galnovio.wonderfie.member.LoginSync.awaitEnd();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (60 s of real time at most: CI is slower). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Waits until the camera screen shows a platform live as connected: the stream's start result
     * comes to the screen on the main looper some time after the stream (and the platform) are up,
     * and the stop button only ends a live that the screen has taken up.
     */
    private void waitForLiveState() throws InterruptedException {
        TextView state = main.findViewById(R.id.tvBroadcastState);
        String connected = main.getString(com.torrodor.ui.R.string.gw_live_connected);
        waitFor(() -> connected.equals(state.getText().toString()));
    }

    /** The shown row of a CommonDialog or list whose text is the given string. */
    private static View row(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View row(Activity activity, int res) {
        View found = row(activity.getWindow().getDecorView(), activity.getString(res));
        assertNotNull(activity.getString(res), found);
        return found;
    }

    @Test
    public void customLiveStreamsToTheSinkAndItsRecordIsListedAndDeleted() throws Exception {
        // The live menu offers the platforms; custom opens the address screen
        int before = sink.streams.size();
        Intent open = openFromLiveMenu(R.string.gw_live_menu_custom);
        assertEquals(CreateCustomLiveActivity.class.getName(), open.getComponent().getClassName());
        CreateCustomLiveActivity custom = Robolectric.buildActivity(CreateCustomLiveActivity.class, open).setup().get();
        EditText url = custom.findViewById(android.R.id.edit);
        url.setText("http://127.0.0.1/live/key");
        custom.findViewById(android.R.id.button1).performClick();
        assertFalse("not an rtmp(s) address", custom.isFinishing());
        url.setText(sink.url("live/key"));
        custom.findViewById(android.R.id.button1).performClick();
        assertTrue(custom.isFinishing());
        shadowOf(main).receiveResult(open, shadowOf(custom).getResultCode(), shadowOf(custom).getResultIntent());

        // Main streams: the sink gets the camera's frames (it lists a stream before reading its path)
        waitFor(() -> sink.streams.size() == before + 1 && sink.streams.get(before).path != null);
        StreamSink.Stream stream = sink.streams.get(before);
        assertEquals("live/key", stream.path);
        TextView state = main.findViewById(R.id.tvBroadcastState);
        String connected = main.getString(com.torrodor.ui.R.string.gw_live_custom_connected);
        waitFor(() -> connected.equals(state.getText().toString()));
        byte[] frame = sendFrames();
        waitFor(() -> stream.videoFrames.size() >= 2);
        assertTrue(Arrays.equals(frame, stream.videoFrames.get(stream.videoFrames.size() - 1)));

        // Stop ends the stream; publish adds the record; the end dialog leads to the records
        main.findViewById(R.id.ivVideoStop).performClick();
        waitFor(() -> stream.ended);
        main.findViewById(R.id.btnPublish).performClick();
        waitFor(() -> row(main.getWindow().getDecorView(), main.getString(R.string.gw_live_end_records)) != null);
        row(main, R.string.gw_live_end_records).performClick();
        Intent records = shadowOf(main).getNextStartedActivity();
        assertEquals(MyLiveActivity.class.getName(), records.getComponent().getClassName());
        MyLiveActivity mine = Robolectric.buildActivity(MyLiveActivity.class, records).setup().get();
        ListView list = mine.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        idle(100);
        assertEquals("named by its address", sink.url("live/key"), ((LiveVideo) list.getAdapter().getItem(0)).getTitle());

        // Long press, delete: gone here and on the server
        View item = list.getAdapter().getView(0, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, item, 0, 0);
        ViewGroup buttons = mine.findViewById(R.id.ll_edit_title_btn_area);
        row(buttons, mine.getString(R.string.wf_basic_delete)).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void customLiveOpenedBeforeTheCameraTakesTheKeyboardsGoAndReturnsTheAddress() {
        // Without camera parameters (Main's camera not up yet): no preview
        Intent open = new Intent(main, CreateCustomLiveActivity.class);
        CreateCustomLiveActivity custom = Robolectric.buildActivity(CreateCustomLiveActivity.class, open).setup().get();
        EditText url = custom.findViewById(android.R.id.edit);
        url.setText(sink.url("live/key"));
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        custom.findViewById(android.R.id.button1).performClick();
        assertTrue(custom.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(custom).getResultCode());
    }

    @Test
    public void recordingWithFaceTrackingOnSetsUpDetectionWithTheClock() throws Exception {
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(),
                262144, 262144, 262144);
        main.findViewById(R.id.iv_camera).performClick();
        main.findViewById(R.id.iv_smart_video_normal).performClick();
        main.findViewById(R.id.iv_camera_capture).performClick();
        // RecordStartRunnable: the detection tag on the control button, then the clock a second on
        assertEquals(1, main.findViewById(R.id.iv_single).getTag());
        TextView clock = main.findViewById(R.id.tvDuration);
        assertEquals(View.VISIBLE, clock.getVisibility());
        idle(1100);
        assertEquals("00:01", clock.getText().toString());
        main.findViewById(R.id.iv_camera_capture).performClick();
        assertEquals(View.GONE, clock.getVisibility());
    }

    /** The camera's preview frames reach the live (its first is the live's cover); returns the frame. */
    private byte[] sendFrames() {
        idle(600); // the preview callback comes back after the preview's resize
        Camera camera = ((com.torrodor.camera.CameraView) main.findViewById(R.id.cameraView)).camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 7);
        for (int i = 0; i < 3; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            idle(40);
        }
        return frame;
    }

    /** Publishes the ended live; returns the record it added to the member's list. */
    private LiveVideo publish() throws InterruptedException {
        int count = new LiveDb().getLiveList().size();
        main.findViewById(R.id.btnPublish).performClick();
        waitFor(() -> new LiveDb().getLiveList().size() == count + 1);
        return new LiveDb().getLiveList().get(0);
    }

    /** Opens a live platform from the camera screen's live menu; returns its setup screen's intent. */
    private Intent openFromLiveMenu(int entry) {
        main.findViewById(R.id.ivBroadcastLive).performClick();
        row(main, entry).performClick();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    @Test
    public void restreamLogsInPicksChannelsStreamsAndLogsOut() throws Exception {
        RestreamStub restream = RestreamStub.start(gateway, sink.url("live")).pointApp();
        int before = sink.streams.size();
        Intent open = openFromLiveMenu(R.string.gw_live_menu_restream);
        CreateRestreamLiveActivity screen = Robolectric.buildActivity(CreateRestreamLiveActivity.class, open).setup().get();
        screen.findViewById(android.R.id.button1).performClick();
        Intent loginIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        RestreamLoginActivity login = Robolectric.buildActivity(RestreamLoginActivity.class, loginIntent).setup().get();
        // The browser's part: the login page answers with a redirect to the app's address
        android.webkit.WebView web = (android.webkit.WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
        waitFor(login::isFinishing);
        shadowOf(screen).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);

        // The stand-in's two channels (the login view stays behind, hidden); the second is turned off
        ViewGroup channels = screen.findViewById(R.id.ll_channels);
        waitFor(() -> channels.getChildCount() == 2);
        ((android.widget.CheckBox) channels.getChildAt(1)).setChecked(false);
        ((EditText) screen.findViewById(android.R.id.edit)).setText("Evening walk");
        ((View) channels.getParent()).findViewById(android.R.id.button1).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Boolean.TRUE, restream.enabled.get(101));
        assertEquals(Boolean.FALSE, restream.enabled.get(102));
        assertEquals("Evening walk", restream.titles.get(101));
        shadowOf(main).receiveResult(open, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitFor(() -> sink.streams.size() == before + 1 && sink.streams.get(before).path != null);
        assertEquals("live/" + RestreamStub.STREAM_KEY, sink.streams.get(before).path);
        waitForLiveState(); // the stop acts on a live that the screen has taken up
        sendFrames();
        main.findViewById(R.id.ivVideoStop).performClick();
        waitFor(() -> sink.streams.get(before).ended);
        assertEquals("Evening walk", publish().getTitle());

        // Logout: the next start asks for the login again
        CreateRestreamLiveActivity again = Robolectric.buildActivity(CreateRestreamLiveActivity.class, open).setup().get();
        waitFor(() -> ((ViewGroup) again.findViewById(R.id.ll_channels)).getChildCount() == 2);
        again.findViewById(R.id.tv_logout).performClick();
        CreateRestreamLiveActivity third = Robolectric.buildActivity(CreateRestreamLiveActivity.class, open).setup().get();
        assertNotNull(third.findViewById(R.id.tv_live_restream_guid));
        assertTrue(third.findViewById(R.id.ll_channels) == null);
        // The guide link opens the guide address of the settings, a page that answers
        third.findViewById(R.id.tv_live_restream_guid).performClick();
        String guide = shadowOf(third).getNextStartedActivity().getDataString();
        assertEquals(app.analytics.AppConfig.getInstance().getRestreamConfig().guideUrl, guide);
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(guide).openConnection()).getResponseCode());
    }

    /** Signs in on the YouTube screen: the login button, then the sign-in activity's answer. */
    private CreateYtLiveActivity openYouTubeAndSignIn(Intent open) {
        CreateYtLiveActivity yt = Robolectric.buildActivity(CreateYtLiveActivity.class, open).setup().get();
        yt.findViewById(android.R.id.button1).performClick();
        Intent signIn = shadowOf(yt).getNextStartedActivityForResult().intent;
        shadowOf(yt).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        return yt;
    }

    @Test
    public void youTubeSignsInCreatesABroadcastStreamsAndCompletesIt() throws Exception {
        YouTubeStub youtube = YouTubeStub.start(gateway, sink).pointApp();
        int before = sink.streams.size();
        int broadcasts = youtube.broadcasts.size();
        // Without the local test account the sign-in is cancelled and nothing is made
        Intent open = openFromLiveMenu(R.string.gw_live_menu_youtube);
        CreateYtLiveActivity cancelled = openYouTubeAndSignIn(open);
        idle(500);
        assertFalse(cancelled.isFinishing());
        assertEquals(broadcasts, youtube.broadcasts.size());

        // With it, a new user signs in: the sign-in registers the member, then the title screen
        MemberSession.getInstance().markLoggedOut();
        System.setProperty("stub.signin.account", "ann.live");
        // the phone holds that Google account
        shadowOf(android.accounts.AccountManager.get(main)).addAccount(new android.accounts.Account("ann.live@localhost", "com.google"));
        try {
            CreateYtLiveActivity yt = openYouTubeAndSignIn(open);
            waitFor(() -> yt.findViewById(R.id.privateGroup) != null && yt.findViewById(R.id.privateGroup).isShown());
            assertTrue(MemberSession.getInstance().isLogin());
            View input = (View) yt.findViewById(R.id.privateGroup).getParent().getParent();
            input.findViewById(android.R.id.button1).performClick();
            assertFalse("an empty title is refused", yt.isFinishing());
            ((EditText) input.findViewById(android.R.id.edit)).setText("Morning ride");
            yt.findViewById(R.id.privateGroup).performClick();
            input.findViewById(android.R.id.button1).performClick();
            waitFor(yt::isFinishing);
            assertEquals(broadcasts + 1, youtube.broadcasts.size());
            org.json.JSONObject made = null;
            for (org.json.JSONObject b : youtube.broadcasts.values()) {
                if ("Morning ride".equals(b.getJSONObject("snippet").getString("title"))) {
                    made = b;
                }
            }
            assertEquals("private", made.getJSONObject("status").getString("privacyStatus"));
            String streamId = made.getJSONObject("contentDetails").getString("boundStreamId");
            assertNotNull(youtube.streams.get(streamId));

            // Main streams to the stream's ingestion address; the broadcast goes live, then complete
            shadowOf(main).receiveResult(open, shadowOf(yt).getResultCode(), shadowOf(yt).getResultIntent());
            waitFor(() -> sink.streams.size() == before + 1);
            org.json.JSONObject status = made.getJSONObject("status");
            waitFor(() -> "live".equals(status.optString("lifeCycleStatus")));
            waitForLiveState(); // the start task's result reaches the screen after the broadcast goes live
            sendFrames();
            main.findViewById(R.id.ivVideoStop).performClick();
            waitFor(() -> "complete".equals(status.optString("lifeCycleStatus")));
            // The record is named by the title, its link is the watch page
            LiveVideo record = publish();
            assertEquals("Morning ride", record.getTitle());
            assertEquals("https://www.youtube.com/watch?v=" + made.getString("id"), record.getVideoUrl());
        } finally {
            System.clearProperty("stub.signin.account");
            com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(main, null).signOut();
        }
    }

    @Test
    public void youTubeStopCancelsAStartStillWaitingForTheStream() throws Exception {
        YouTubeStub youtube = YouTubeStub.start(gateway, sink).pointApp();
        System.setProperty("stub.signin.account", "ann.wait");
        shadowOf(android.accounts.AccountManager.get(main)).addAccount(new android.accounts.Account("ann.wait@localhost", "com.google"));
        try {
            CreateYtLiveActivity yt = openYouTubeAndSignIn(openFromLiveMenu(R.string.gw_live_menu_youtube));
            waitFor(() -> yt.findViewById(R.id.privateGroup) != null && yt.findViewById(R.id.privateGroup).isShown());
            View input = (View) yt.findViewById(R.id.privateGroup).getParent().getParent();
            ((EditText) input.findViewById(android.R.id.edit)).setText("Nobody sends");
            input.findViewById(android.R.id.button1).performClick();
            waitFor(yt::isFinishing);
            LiveActionYt live = shadowOf(yt).getResultIntent().getParcelableExtra(LiveActionYt.class.getCanonicalName());

            // No stream reaches the sink, so the start task keeps polling a "ready" stream
            int[] started = {0, 0, 0, -1}; // progress reports, onSuccess calls, onFailure calls, its code
            live.setLiveCallback(new LiveSession.LiveCallback() {
                public void onSuccess() { started[1]++; }
                public void onFailure(int code) { started[2]++; started[3] = code; }
                public void onError(int total, int progress, String text) { started[0]++; }
            });
            waitFor(() -> started[0] > 0);
            boolean[] completed = new boolean[1];
            live.setConnectListener(new LiveSession.ConnectListener() {
                public void onConnected() { completed[0] = true; }
                public void onConnectFailed(int code) { }
            });
            // The stop ends the start task: its onFailure(0) arrives, so nothing moves the complete
            // broadcast to testing or live afterwards
            waitFor(() -> completed[0]);
            waitFor(() -> started[2] == 1);
            assertEquals(0, started[3]);
            assertEquals(0, started[1]);
            org.json.JSONObject b = null;
            for (org.json.JSONObject one : youtube.broadcasts.values()) {
                if ("Nobody sends".equals(one.getJSONObject("snippet").getString("title"))) {
                    b = one;
                }
            }
            assertEquals("complete", b.getJSONObject("status").getString("lifeCycleStatus"));
        } finally {
            System.clearProperty("stub.signin.account");
            com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(main, null).signOut();
        }
    }

    @Test
    public void facebookLogsInPostsOnAPageStreamsShowsCommentsAndEnds() throws Exception {
        GraphStub graph = GraphStub.start(gateway, sink).pointApp();
        int before = sink.streams.size();
        int videos = graph.videos.size();
        com.facebook.AccessToken.setCurrentAccessToken(null);
        // Without the local test account the login is cancelled and nothing is made
        Intent open = openFromLiveMenu(R.string.gw_live_menu_facebook);
        BroadcastLiveActivity cancelled = Robolectric.buildActivity(BroadcastLiveActivity.class, open).setup().get();
        cancelled.findViewById(R.id.rlytLoginBtn).performClick();
        idle(300);
        assertEquals(View.VISIBLE, cancelled.findViewById(R.id.rlytLoginBtn).getVisibility());
        assertEquals(videos, graph.videos.size());

        MemberSession.getInstance().markLoggedOut();
        System.setProperty("stub.signin.account", "ann.fb");
        try {
            BroadcastLiveActivity fb = Robolectric.buildActivity(BroadcastLiveActivity.class, open).setup().get();
            fb.findViewById(R.id.rlytLoginBtn).performClick();
            ViewGroup pages = fb.findViewById(R.id.ll_pages);
            waitFor(() -> pages.getChildCount() == 1);
            pages.getChildAt(0).performClick();
            ((EditText) fb.findViewById(R.id.etDescript)).setText("Spring flowers");
            fb.findViewById(R.id.btnStartLive).performClick();
            waitFor(fb::isFinishing);
            assertEquals(videos + 1, graph.videos.size());
            org.json.JSONObject made = null;
            for (org.json.JSONObject v : graph.videos.values()) {
                if ("Spring flowers".equals(v.optString("description"))) {
                    made = v;
                }
            }
            assertEquals("p1", made.getString("target"));
            graph.comment(made.getString("id"), "Bea", "Lovely colours!");
            graph.comment(made.getString("id"), "Cai", "Which garden is this?");

            // Main streams to the video; once it is live the two comments show in its list
            shadowOf(main).receiveResult(open, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
            waitFor(() -> sink.streams.size() == before + 1);
            org.json.JSONObject video = made;
            waitFor(() -> "LIVE".equals(video.optString("status")));
            waitFor(() -> main.findViewById(R.id.lvLiveComments) != null
                    && ((ListView) main.findViewById(R.id.lvLiveComments)).getAdapter().getCount() == 2);
            main.findViewById(R.id.ivVideoStop).performClick();
            waitFor(() -> "VOD".equals(video.optString("status")));
        } finally {
            System.clearProperty("stub.signin.account");
            com.facebook.AccessToken.setCurrentAccessToken(null);
        }
    }
}
