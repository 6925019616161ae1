/*
 * Drives the composer under Robolectric with native drawing on a 360x640 dp xhdpi screen.
 * openCutOut writes a 200x200 PNG that is transparent except for an opaque band, opens it in the
 * photo preview and follows the change-background button into ChangeBackgroundActiviy. Each test
 * then picks a colour or a shop scene, adds a text, drags the portrait or crops it. save reads
 * back the PNG the composer hands to the preview and checks the text's pixels, and
 * assertBackground samples the background through the cut-out and at a corner. The local waitFor
 * idles the main looper and sleeps until a condition holds or 60 s of real time pass.
 */
package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import app.gateway.host.GatewayStub;
import app.media.host.FolderMediaStore;

import com.galnovio.graphlibray.host.ShadowFilterManager;
import com.galnovio.wonderfie.image.AssetReader;
import com.galnovio.wonderfie.image.DbDictManager;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.source.scene.SceneShopActivity;
import com.galnovio.wonderfie.view.multiview.MultiTouchView;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.torrodor.hohemstudiox.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * A cut-out opened from the preview hub's Change background button is composed on a colour or on a
 * scene from the scene shop (request 14801), with a text widget, and saved as a PNG in the app's image
 * folder, where the background shows through the cut-out's transparent pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ShadowFilterManager.class})
public class ComposeTest {
    // The person's opaque colour; every other pixel of the cut-out stays transparent, so another
    // colour sampled there must come from the background.
    private static final int PERSON = Color.rgb(240, 200, 160);

    // JUnit creates this folder fresh for each test and deletes it afterwards.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Between checks the main looper runs 50 ms of its clock and the thread sleeps 20 ms of real
    // time. A final idle runs whatever was posted last, and the assertion then fails with the
    // given message if the condition still does not hold.
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(what, done.getAsBoolean());
    }

    /** A 200x200 cut-out: the person a band on the left (x 20..80), transparent elsewhere. */
    private ChangeBackgroundActiviy openCutOut() throws Exception {
        FolderMediaStore.install(null);
        // A new ARGB_8888 bitmap starts fully transparent; the loops paint a band 60 px wide and
        // 160 px tall (x 20..79, y 20..179).
        Bitmap cut = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 20; y < 180; y++) {
            for (int x = 20; x < 80; x++) {
                cut.setPixel(x, y, PERSON);
            }
        }
        File file = folder.newFile("cut.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cut.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class,
                new Intent().putExtra("filepath", file.getPath())).setup().get();
        preview.findViewById(R.id.btn_chbg).performClick();
        // The started intent is checked, then used to build the composer so that the composer
        // receives its extras.
        Intent open = shadowOf(preview).getNextStartedActivity();
        assertEquals(ChangeBackgroundActiviy.class.getName(), open.getComponent().getClassName());
        ChangeBackgroundActiviy compose = Robolectric.buildActivity(ChangeBackgroundActiviy.class, open).setup().get();
        // A content width above zero means layout has run, which the coordinate maths in the tests
        // depends on.
        waitFor("laid out", () -> compose.findViewById(R.id.rl_content).getWidth() > 0);
        return compose;
    }

    /** Types a text in the Text tab's dialog. */
    private static void addText(ChangeBackgroundActiviy compose, String text) {
        compose.findViewById(R.id.btn_text).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup content = dialog.findViewById(R.id.ll_content);
        ((EditText) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).setText(text);
        dialog.findViewById(R.id.btn_positive).performClick();
        // Runs the work the dialog posted, so the text widget exists before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves from the menu; the preview hub opens on the PNG, which is returned with the text widget's box checked. */
    private static Bitmap save(ChangeBackgroundActiviy compose) throws InterruptedException {
        // The text widget is read before saving because its box bounds say where to look for the
        // text in the PNG.
        PinchWidget text = ((MultiTouchView) compose.findViewById(R.id.mtv_text)).getWidgets().get(0);
        shadowOf(compose).clickMenuItem(R.id.action_save);
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so the null check first keeps a
        // found intent from being overwritten on a later poll.
        waitFor("saved", () -> next[0] != null || (next[0] = shadowOf(compose).getNextStartedActivity()) != null);
        assertEquals(PhotoPreviewActivity.class.getName(), next[0].getComponent().getClassName());
        String path = next[0].getStringExtra("filepath");
        assertTrue(path, path.startsWith(FileStorage.imageDir()) && path.endsWith(".png"));
        Bitmap png = BitmapFactory.decodeFile(path);
        assertNotNull(png);
        int white = 0;
        // Counts near-white pixels (each channel above 245) inside the widget's box; more than 20
        // shows that the text was drawn.
        for (int y = (int) text.getTop(); y < text.getBottom(); y++) {
            for (int x = (int) text.getLeft(); x < text.getRight(); x++) {
                int c = png.getPixel(x, y);
                if (Color.red(c) > 245 && Color.green(c) > 245 && Color.blue(c) > 245) {
                    white++;
                }
            }
        }
        assertTrue("the text is drawn: " + white, white > 20);
        return png;
    }

    /** The background through the cut-out's transparent part (the cut-out is centred) and at a corner. */
    private static void assertBackground(Bitmap png, int background) {
        // The cut-out is centred, so its top-left corner is the image centre minus 100. For a
        // 720x1000 PNG that gives left 260 and top 400, and the sample at (450, 430) is cut-out
        // pixel (190, 30), right of the band and transparent.
        int left = png.getWidth() / 2 - 100;
        int top = png.getHeight() / 2 - 100;
        assertEquals(Integer.toHexString(png.getPixel(left + 190, top + 30)), background, png.getPixel(left + 190, top + 30));
        // Pixel (5, 5) lies outside the centred 200x200 cut-out in any image wider and taller than
        // 210 px.
        assertEquals(background, png.getPixel(5, 5));
    }

    @Test
    public void aCutOutOnAColourWithATextIsSavedAsAPng() throws Exception {
        ChangeBackgroundActiviy compose = openCutOut();
        compose.findViewById(R.id.iv_picker).performClick();
        ViewGroup panel = compose.findViewById(R.id.ll_sub_content);
        // The colour panel is ready once its first child is a GridView with an adapter.
        waitFor("colours shown", () -> panel.getChildAt(0) instanceof GridView && ((GridView) panel.getChildAt(0)).getAdapter() != null);
        GridView colours = (GridView) panel.getChildAt(0);
        // Position 5 is pinned to #CC0000, so the later pixel check knows which red to expect.
        int red = 5;
        assertEquals("#CC0000", colours.getAdapter().getItem(red));
        colours.performItemClick(null, red, red);
        addText(compose, "Hello");
        Bitmap png = save(compose);
        assertBackground(png, Color.rgb(0xCC, 0, 0));
        // Centre minus 60 across and plus 50 down is cut-out pixel (40, 150), inside the band, so
        // the person must show over the background there.
        assertEquals(PERSON, png.getPixel(png.getWidth() / 2 - 60, png.getHeight() / 2 + 50));
    }

    @Test
    public void thePortraitUnderTheTextLayerTakesADrag() throws Exception {
        ChangeBackgroundActiviy compose = openCutOut();
        addText(compose, "Hello");
        ViewGroup content = compose.findViewById(R.id.rl_content);
        PinchWidget portrait = ((MultiTouchView) compose.findViewById(R.id.mtv_image)).getWidgets().get(0);
        // Column 50 of the portrait lies inside the band's columns 20..79.
        float x = portrait.getLeft() + 50;
        float y = portrait.getTop() + 150; // the person, below the text
        float pivot = portrait.getPivotX();
        long t = SystemClock.uptimeMillis();
        // Touches go to the content layout, which decides whether the portrait or the text layer
        // takes them.
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 10 px each, 10 ms apart, give a 100 px drag to the right.
        for (int dx = 10; dx <= 100; dx += 10) {
            content.dispatchTouchEvent(MotionEvent.obtain(t, t + dx, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        }
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + 100, y, 0));
        // A pivot shifted by the whole 100 px, give or take 1 px, shows the portrait took the drag
        // rather than the text layer.
        assertEquals(pivot + 100, portrait.getPivotX(), 1);
    }

    @Test
    public void aSceneFromTheShopBecomesTheBackground() throws Exception {
        // The gateway stub serves the scene list, and the dictionary tables are rebuilt from
        // db.json before the composer opens.
        GatewayStub.start(0).pointApp();
        DbDictManager.getInstance().syncTables(AssetReader.readAsset("db.json"));
        ChangeBackgroundActiviy compose = openCutOut();
        // the scene list's first tile: More, the scene shop
        ViewGroup panel = compose.findViewById(R.id.ll_sub_content);
        // The scene list is ready once the panel's first child is a group with at least one tile.
        waitFor("scene list laid out", () -> panel.getChildAt(0) instanceof ViewGroup && ((ViewGroup) panel.getChildAt(0)).getChildCount() > 0);
        ((ViewGroup) panel.getChildAt(0)).getChildAt(0).performClick();
        Intent toShop = shadowOf(compose).getNextStartedActivity();
        assertEquals(SceneShopActivity.class.getName(), toShop.getComponent().getClassName());

        SceneShopActivity shop = Robolectric.buildActivity(SceneShopActivity.class, toShop).setup().get();
        GridView grid = shop.findViewById(R.id.gv_scene);
        // Two scenes must be listed and laid out as rows, because the second row is used below.
        waitFor("scenes listed", () -> grid.getAdapter() != null && grid.getAdapter().getCount() >= 2 && grid.getChildCount() >= 2);
        // the newest first: Forest, then Beach
        waitFor("thumbnails shown", () -> ((ImageView) grid.getChildAt(1).findViewById(R.id.iv_temp_image)).getDrawable() != null);
        // Clicking the second tile's button starts that scene's download.
        Button beach = grid.getChildAt(1).findViewById(R.id.btn_use);
        beach.performClick();
        waitFor("downloaded", () -> shop.getString(R.string.wf_source_use).equals(beach.getText().toString()));
        // the button says Use at the last byte counted; each file's thread then renames it from .temp
        com.galnovio.wonderfie.source.scene.Scene scene = (com.galnovio.wonderfie.source.scene.Scene) grid.getAdapter().getItem(1);
        // Each download image must exist at its cache path under the scene's base path before the
        // scene is used.
        waitFor("files kept", () -> scene.getDownloadImages().stream()
                .allMatch(url -> new File(FileStorage.getUrlCachePath(scene.dlBasePath(), url)).exists()));
        // The second click, with the files in place, picks the scene and sets an OK result on the
        // shop.
        beach.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
        // The shop's result is handed to the composer as if the shop had finished.
        shadowOf(compose).receiveResult(toShop, Activity.RESULT_OK, shadowOf(shop).getResultIntent());

        addText(compose, "Hello");
        // (the scene's front, a disc, covers the person)
        assertBackground(save(compose), Color.rgb(0x30, 0x80, 0xc0));
    }

    @Test
    public void threeCropsInARowEachReplaceThePortrait() throws Exception {
        ChangeBackgroundActiviy compose = openCutOut();
        PinchWidget portrait = ((MultiTouchView) compose.findViewById(R.id.mtv_image)).getWidgets().get(0);
        // 4:3 of the 200x200 cut-out, then a quarter turn, then 1:1
        int[][] tools = {{R.id.btn_cut, R.id.btn_cut43}, {R.id.btn_rotate, R.id.btn_rr}, {R.id.btn_cut, R.id.btn_cut11}};
        // 4:3 of 200x200 keeps the width, giving 200x150; the quarter turn swaps that to 150x200;
        // 1:1 of that gives 150x150.
        int[][] sizes = {{200, 150}, {150, 200}, {150, 150}};
        for (int i = 0; i < 3; i++) {
            // Each round opens a new crop screen from the composer on the portrait's current
            // content, so the sizes chain from round to round.
            compose.findViewById(R.id.btn_cut).performClick();
            Intent toCrop = shadowOf(compose).getNextStartedActivity();
            assertEquals(CropActivity.class.getName(), toCrop.getComponent().getClassName());
            CropActivity crop = Robolectric.buildActivity(CropActivity.class, toCrop).setup().get();
            crop.findViewById(tools[i][0]).performClick();
            crop.findViewById(tools[i][1]).performClick();
            shadowOf(crop).clickMenuItem(R.id.action_save);
            // The crop screen finishes on its own after saving, possibly after work off the main
            // thread.
            waitFor("cropped", crop::isFinishing);
            shadowOf(compose).receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
            // The widget was fetched once before the loop, so its content bitmap must change in
            // place with each crop.
            Bitmap content = portrait.getContentBitmap();
            assertEquals("crop " + (i + 1), sizes[i][0] + "x" + sizes[i][1], content.getWidth() + "x" + content.getHeight());
        }
    }
}
