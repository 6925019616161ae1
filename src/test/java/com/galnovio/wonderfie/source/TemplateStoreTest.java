/*
 * Drives the scene shop, the magazine template list and the star web page against content served
 * by the gateway server started through GatewayStub and its SourceOps. Each test builds its
 * screen, waits with waitFor while background loaders fill the views, and clicks buttons to start
 * downloads. It then checks the files under FileStorage paths, DownloadDao rows, result intents
 * and the server's counter of unanswered files. The scene test adds a row whose pictures the
 * server lacks, so one failing download runs beside a working one. The star test plays the
 * browser's part itself: it reads the page and calls the JavaScript bridge object registered on
 * the WebView.
 */
package com.galnovio.wonderfie.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.galnovio.wonderfie.image.AssetReader;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.DbDictManager;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.galnovio.wonderfie.source.scene.Scene;
import com.galnovio.wonderfie.source.scene.SceneShopActivity;
import com.galnovio.wonderfie.source.star.StarDetailActivity;
import com.galnovio.wonderfie.source.star.StarJs;
import com.galnovio.wonderfie.source.star.StarListActivity;
import com.galnovio.wonderfie.storage.DownloadDao;
import com.torrodor.hohemstudiox.R;

import app.gateway.host.GatewayStub;
import app.gateway.host.SourceOps;
import app.media.host.FolderMediaStore;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The template and scene store and the web star pictures, against the gateway stand-in's
 * content (app.gateway.host.SourceOps).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TemplateStoreTest {
    /**
     * Handle to the running server, whose tables, ops and address the tests use.
     */
    private GatewayStub server;

    @Before
    public void serve() throws Exception {
        server = GatewayStub.start(0).pointApp();
        // Passes null rather than a folder, unlike PhotoLibraryTest, which installs its temporary
        // root.
        FolderMediaStore.install(null);
        // The splash's cache cleanup makes the cache tables from the asset db.json.
        DbDictManager.getInstance().syncTables(AssetReader.readAsset("db.json"));
    }

    /** Idles the main looper until the condition holds, for up to 60 s of real time. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        // The looper is idled before each sleep, so posted work is checked as soon as possible.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // One last idle runs anything posted during the final sleep before the condition is
        // judged.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(what, done.getAsBoolean());
    }

    @Test
    public void theSceneShopListsTheScenesDownloadsOneWithProgressAndHandsItBack() throws Exception {
        // A scene whose pictures the server does not have (it answers 404).
        String files = "http://" + server.address() + "/files/";
        // Adds a scene row whose picture URLs point at /files/ names on this server.
        server.table("wftpl", "sceneList").put(3, 3, 1, "Broken", files + "scene3-thumb-808080.png",
                files + "scene3-bg.png", files + "scene3-front.png", 1000, "0");
        SceneShopActivity shop = Robolectric.buildActivity(SceneShopActivity.class).setup().get();
        GridView grid = shop.findViewById(R.id.gv_scene);
        // The grid adds a footer cell after the scenes.
        waitFor("scenes listed", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4 && grid.getChildCount() >= 3);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            names.add(((Scene) grid.getAdapter().getItem(i)).getName());
        }
        // The added row lists first, ahead of the server's own two scenes.
        assertEquals(Arrays.asList("Broken", "Forest", "Beach"), names);
        // Waits on Forest's thumbnail, since the broken scene's thumbnail is never served.
        waitFor("thumbnails shown", () -> ((ImageView) grid.getChildAt(1).findViewById(R.id.iv_temp_image)).getDrawable() != null);

        // A download the server answers 404: the app tries each file three times and then gives it
        // up; the user can stop it, and no file is kept.
        Scene broken = (Scene) grid.getAdapter().getItem(0);
        Button brokenButton = grid.getChildAt(0).findViewById(R.id.btn_use);
        // The first SourceOps registered on the server, whose missing counter counts unanswered
        // file requests.
        SourceOps files404 = (SourceOps) server.ops.stream().filter(o -> o instanceof SourceOps).findFirst().get();
        // Earlier requests may already have missed, so the expected count is measured from this
        // baseline.
        int missingBefore = files404.missing.get();
        // Each file is tried three times; a scene with two files, for example, gives 6.
        int tries = 3 * broken.getDownloadImages().size();
        brokenButton.performClick();
        // Uses >=, so the wait ends as soon as all the tries have been answered.
        waitFor("answered 404", () -> files404.missing.get() >= missingBefore + tries);

        Scene forest = (Scene) grid.getAdapter().getItem(1);
        Button button = grid.getChildAt(1).findViewById(R.id.btn_use);
        List<String> shown = new ArrayList<>();
        // Records every text the button shows, so progress percentages that pass between two
        // checks are still caught.
        button.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        button.performClick();
        // The download is finished when the button reads the wf_source_use string.
        waitFor("downloaded", () -> shop.getString(R.string.wf_source_use).equals(button.getText().toString()));
        assertTrue("progress shown: " + shown, shown.stream().anyMatch(t -> t.endsWith("%")));
        // the button says Use at the last byte counted; each file's thread then renames it from .temp
        waitFor("files kept", () -> forest.getDownloadImages().stream()
                .allMatch(url -> new File(FileStorage.getUrlCachePath(forest.dlBasePath(), url)).exists()));
        for (String url : forest.getDownloadImages()) {
            assertTrue(url, new File(FileStorage.getUrlCachePath(forest.dlBasePath(), url)).exists());
        }
        // the broken scene's files were not asked for again while the other one downloaded
        assertEquals(missingBefore + tries, files404.missing.get());
        brokenButton.performClick();
        // After the tries fail, clicking the button stops the download and the button offers to
        // continue it.
        assertEquals(shop.getString(R.string.wf_source_download_continue), brokenButton.getText().toString());
        for (String url : broken.getDownloadImages()) {
            assertFalse(url, new File(FileStorage.getUrlCachePath(broken.dlBasePath(), url)).exists());
        }
        // Forest is downloaded, so its Use button returns it as the result and closes the shop.
        button.performClick();
        assertTrue(shop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
        Scene chosen = shadowOf(shop).getResultIntent().getParcelableExtra("selectedBg");
        assertEquals("Forest", chosen.getName());
    }

    @Test
    public void theMagazineTemplateListDownloadsEachTemplateWithItsOwnPages() throws Exception {
        MagazineTemplateActivity templates = Robolectric.buildActivity(MagazineTemplateActivity.class).setup().get();
        GridView grid = templates.findViewById(R.id.gv_list);
        // Two templates and two child views, so both rows can be clicked by index.
        waitFor("templates listed", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2 && grid.getChildCount() == 2);
        // Downloaded one after the other: each is kept under its own name, with its own files.
        for (int i = 0; i < 2; i++) {
            Magazine magazine = (Magazine) grid.getAdapter().getItem(i);
            // Picks the suffix that this template's file names carry on the server.
            String rgb = "Holiday".equals(magazine.getName()) ? "c08030" : "4080c0";
            assertEquals(magazine.getName(), ((android.widget.TextView) grid.getChildAt(i).findViewById(R.id.tv_temp_name)).getText().toString());
            Button button = grid.getChildAt(i).findViewById(R.id.btn_use);
            // The templates download one after another, each waiting for its Use text before the
            // next starts.
            button.performClick();
            waitFor("downloaded", () -> templates.getString(R.string.wf_source_use).equals(button.getText().toString()));
            // Each of the two pages' cover, background and front pictures is kept.
            List<File> kept = new ArrayList<>();
            for (int page = 0; page < 2; page++) {
                for (String part : new String[]{"cover", "bg", "front"}) {
                    // For example, seq 5, page 0, cover and Holiday give
                    // ".../files/mag5-0-cover-c08030.png".
                    String url = "http://" + server.address() + "/files/mag" + magazine.getSeq() + "-" + page + "-" + part + "-" + rgb + ".png";
                    kept.add(new File(FileStorage.getUrlCachePath(magazine.dlBasePath(), url)));
                }
            }
            // the button says Use at the last byte counted; each file's thread then renames it from .temp
            waitFor("files kept", () -> kept.stream().allMatch(File::exists));
            // The download record is keyed by seq and template type and may be written after the
            // files.
            waitFor("saved", () -> new DownloadDao().find(magazine.getSeq(), magazine.getTempType()) != null);
            assertEquals(magazine.getName(), new DownloadDao().find(magazine.getSeq(), magazine.getTempType()).getName());
        }
        // Two templates times two pages times three parts gives 12, so the directory holds no
        // files besides these.
        assertEquals(12, new File(FileStorage.magTempDir()).list().length);
    }

    @Test
    public void aStarPictureTappedOnTheWebPageIsSavedAsAPortraitAndPreviewed() throws Exception {
        StarListActivity list = Robolectric.buildActivity(StarListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = list.findViewById(R.id.webview);
        String url = ConfigManager.getInstance().getString("Star", "url");
        // The WebView only records the URL it was told to load, so the assertion checks that it is
        // the configured one.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // The browser's part: the page is read and the first picture's script calls the bridge.
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Lazy match, so group 1 is the argument of the first gotoDetail call on the page.
        Matcher tap = Pattern.compile("JsInterface\\.gotoDetail\\('(.*?)'\\)").matcher(page);
        assertTrue(page, tap.find());
        ((StarJs) shadowOf(web).getJavascriptInterface("JsInterface")).gotoDetail(tap.group(1).replace("&quot;", "\""));
        // Runs the bridge's posted work so the detail screen's start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(StarDetailActivity.class.getName(), detailIntent.getComponent().getClassName());

        StarDetailActivity detail = Robolectric.buildActivity(StarDetailActivity.class, detailIntent).setup().get();
        assertEquals("Star One", ((android.widget.TextView) detail.findViewById(R.id.title_tv_title)).getText().toString());
        // The picture has loaded once the spinner is gone, and the portrait action needs it.
        waitFor("picture shown", () -> detail.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        shadowOf(detail).clickMenuItem(R.id.action_portrait);
        Intent[] preview = new Intent[1];
        // getNextStartedActivity hands each intent out only once, so the array keeps the first one
        // found.
        waitFor("preview opened", () -> preview[0] != null || (preview[0] = shadowOf(detail).getNextStartedActivity()) != null);
        assertEquals("com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity", preview[0].getComponent().getClassName());
        File portrait = new File(preview[0].getStringExtra("filepath"));
        // The saved file must exist inside the portrait directory.
        assertTrue(portrait.getPath(), portrait.exists() && portrait.getPath().startsWith(FileStorage.portraitDir()));
        Bitmap png = BitmapFactory.decodeFile(portrait.getPath());
        assertNotNull(png);
        // The top-left pixel's alpha byte, taken with >>> 24, must be 0, meaning fully
        // transparent.
        assertEquals("a cut-out: transparent corner", 0, png.getPixel(0, 0) >>> 24);
    }
}
