package com.galnovio.wonderfie.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.source.star.StarDetailActivity;
import com.galnovio.wonderfie.source.star.StarJs;
import com.galnovio.wonderfie.source.star.StarListActivity;
import com.torrodor.hohemstudiox.R;

import app.gateway.host.GatewayStub;
import app.media.host.EmptyMediaStore;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
 * J25/J26: the template and scene store and the web star pictures, against the gateway stand-in's
 * content (app.gateway.host.SourceOps).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TemplateStoreTest {
    private GatewayStub server;

    @Before
    public void serve() throws Exception {
        server = GatewayStub.start(0).pointApp();
        EmptyMediaStore.install();
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(what, done.getAsBoolean());
    }

    @Test
    public void aStarPictureTappedOnTheWebPageIsSavedAsAPortraitAndPreviewed() throws Exception {
        StarListActivity list = Robolectric.buildActivity(StarListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = list.findViewById(R.id.webview);
        String url = ConfigManager.getInstance().getString("Star", "url");
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // The browser's part: the page is read and the first picture's script calls the bridge.
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher tap = Pattern.compile("JsInterface\\.gotoDetail\\('(.*?)'\\)").matcher(page);
        assertTrue(page, tap.find());
        ((StarJs) shadowOf(web).getJavascriptInterface("JsInterface")).gotoDetail(tap.group(1).replace("&quot;", "\""));
        shadowOf(Looper.getMainLooper()).idle();
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(StarDetailActivity.class.getName(), detailIntent.getComponent().getClassName());

        StarDetailActivity detail = Robolectric.buildActivity(StarDetailActivity.class, detailIntent).setup().get();
        assertEquals("Star One", ((android.widget.TextView) detail.findViewById(R.id.title_tv_title)).getText().toString());
        waitFor("picture shown", () -> detail.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        shadowOf(detail).clickMenuItem(R.id.action_portrait);
        Intent[] preview = new Intent[1];
        waitFor("preview opened", () -> preview[0] != null || (preview[0] = shadowOf(detail).getNextStartedActivity()) != null);
        assertEquals("com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity", preview[0].getComponent().getClassName());
        File portrait = new File(preview[0].getStringExtra("filepath"));
        assertTrue(portrait.getPath(), portrait.exists() && portrait.getPath().startsWith(FileStorage.portraitDir()));
        Bitmap png = BitmapFactory.decodeFile(portrait.getPath());
        assertNotNull(png);
        assertEquals("a cut-out: transparent corner", 0, png.getPixel(0, 0) >>> 24);
    }
}
