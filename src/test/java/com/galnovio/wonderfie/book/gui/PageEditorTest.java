/*
 * Drives the page editor end to end under Robolectric with native drawing. A book is built through
 * the magazine handler and opened in the reader, and its first page is edited in the editor: a
 * text is added, a font is downloaded and applied, and the photo is replaced. ShelfHelper does the
 * waiting: settle lets the loader threads finish and idles the main looper, waitFor repeats that
 * until a condition holds, and nextStarted picks up the intent each screen launches. The test then
 * reads the saved book back from BookDatabase and checks the document's JSON and the pixels of the
 * new page image.
 */
package com.galnovio.wonderfie.book.gui;

import static com.galnovio.wonderfie.book.gui.ShelfHelper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import app.gateway.host.GatewayStub;

import com.galnovio.graphlibray.host.ShadowBeautyJni;
import com.galnovio.graphlibray.host.ShadowEffectBase;
import com.galnovio.graphlibray.host.ShadowFilterManager;
import com.galnovio.wonderfie.book.handler.MagBookHandler;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.WorkerThread;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.photo.gui.PhotoSelectActivity;
import com.galnovio.wonderfie.source.mag.DownloadedTemplate;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.view.TouchImageView;
import com.torrodor.camera.host.OpenCvNatives;
import com.torrodor.hohemstudiox.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The reader's "Edit page" opens the page editor; a text added through the text screen (in a
 * font downloaded from the font list) and a photo swapped through the photo picker are saved into
 * the page: a new page image showing the new photo with the text over it, and the text and its font
 * in the book's document.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the pages are drawn
@Config(shadows = {ShadowEffectBase.class, ShadowFilterManager.class, ShadowBeautyJni.class})
public class PageEditorTest {

    // Every test starts from an empty book store; without this, a database handle opened by an
    // earlier test would still be in use.
    @Before
    public void freshInstall() throws Exception {
        ShelfHelper.freshDatabase();
    }

    /** A book made by the magazine maker's handler from three photos and the template. */
    @SuppressWarnings("unchecked")
    static int makeBook(BookListMainActivity host) throws Exception {
        // The template is installed first because both handler calls below use it: the page build
        // through the pick bundle and the save through the save map.
        Magazine template = DownloadedTemplate.install(12);
        Bundle pick = new Bundle();
        pick.putParcelable("magTemp", template);
        // Three one-colour JPEGs (red, green and blue) fill the template's photo slots; page
        // writes each into the album folder and returns its path.
        pick.putStringArrayList("selectedPaths", new ArrayList<>(Arrays.asList(
                ShelfHelper.page("photo1", Color.RED), ShelfHelper.page("photo2", Color.GREEN), ShelfHelper.page("photo3", Color.BLUE))));
        MagBookHandler maker = new MagBookHandler(host);
        // The first handler call lays out the pages and returns a map; its imageFinalPaths,
        // fillInPicList and tempList entries are passed on, under new keys, to the save call.
        Map<String, Object> pages = (Map<String, Object>) maker.createResult(MagBookHandler.EDIT_BOOK_INIT_PAGES, new LoadOptions(pick)).getData();
        Map<String, Object> save = new HashMap<>();
        save.put("images", pages.get("imageFinalPaths"));
        save.put("fillInList", pages.get("fillInPicList"));
        save.put("details", pages.get("tempList"));
        save.put("magTemp", template);
        save.put("name", "Holiday");
        save.put("tag_seq", -1);
        save.put("isSharePublic", false);
        save.put("type", 0);
        // The save call's data is the new book's seq, which the reader's intent carries as
        // album_seq.
        return (Integer) maker.createResult(MagBookHandler.CREATE__UPDATE__BOOK, new LoadOptions(save)).getData();
    }

    // Depth-first search that checks the view itself before its children, returning the first
    // match in child order, or null when nothing in the tree is of that type.
    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tapPhoto(FreeCombMagEditActivity editor, int choice) throws Exception {
        // Only the first TouchImageView in tree order is touched, so on a page with several photos
        // it is always that one.
        View photo = find(editor.getWindow().getDecorView(), com.galnovio.wonderfie.view.TouchImageView.class);
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point (10, 10) make a single tap.
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        // the tap is told from a double tap a moment later, and the menu then shows
        ShelfHelper.waitFor(() -> row(editor, choice) >= 0);
        // Once row has found the label, the latest popup is the photo's menu; each row is rebuilt
        // from the adapter and clicked by position when any of its visible texts matches.
        ListView choices = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            View row = choices.getAdapter().getView(i, null, choices);
            if (ShelfHelper.texts(row).contains(editor.getString(choice))) {
                choices.performItemClick(row, i, 0);
            }
        }
    }

    /** The row of the photo's menu on screen with that label, or -1 while no such menu shows. */
    private static int row(FreeCombMagEditActivity editor, int choice) {
        // Robolectric keeps the popup window created last; it is null before any popup has been
        // made.
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A hidden popup, or one whose content is not a list, means the menu is not up yet, so
        // waitFor keeps settling.
        if (popup == null || !popup.isShowing() || !(popup.getContentView() instanceof ListView)) {
            return -1;
        }
        ListView choices = (ListView) popup.getContentView();
        // The adapter check sits in the loop condition because the list can be attached before its
        // adapter is set.
        for (int i = 0; choices.getAdapter() != null && i < choices.getAdapter().getCount(); i++) {
            if (ShelfHelper.texts(choices.getAdapter().getView(i, null, choices)).contains(editor.getString(choice))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theEditorAddsATextAndSwapsAPhotoAndSavesThePage() throws Exception {
        // The app is pointed at the gateway stub before any activity is built, so the font list
        // below is served by it.
        GatewayStub.start(0).pointApp();
        OpenCvNatives.load();
        // The shelf activity only hosts the handler; the book is made without going through its
        // screens.
        BookListMainActivity shelf = Robolectric.buildActivity(BookListMainActivity.class).setup().get();
        int seq = makeBook(shelf);
        BookActivity reader = Robolectric.buildActivity(BookActivity.class, new Intent().putExtra("album_seq", seq)).setup().get();
        settle();
        // The title bar's menu opens a popup list; clicking its Edit page row makes the reader
        // start the editor.
        reader.findViewById(R.id.title_iv_menu).performClick();
        ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (ShelfHelper.texts(row).contains(reader.getString(R.string.wf_book_shelf_edit_page))) {
                rows.performItemClick(row, i, 0);
            }
        }
        // The editor is built from the very intent the reader started, so it gets that intent's
        // extras.
        FreeCombMagEditActivity editor = Robolectric.buildActivity(FreeCombMagEditActivity.class,
                ShelfHelper.nextStarted(reader)).setup().get();
        // the page's photos load on the image loader's threads
        ShelfHelper.waitFor(() -> ((ImageView) find(editor.getWindow().getDecorView(), TouchImageView.class)).getDrawable() != null);
        // Snapshot of the book before editing; its first page path is compared later to tell when
        // the save has written a new page.
        MyBook before = new BookDatabase().getBookBySeq(seq);

        tapPhoto(editor, R.string.wf_book_make_text_add);
        Intent toText = ShelfHelper.nextStarted(editor);
        assertEquals(BookTextEditActivity.class.getName(), toText.getComponent().getClassName());
        // The text screen's answer is handed back directly, with Hello under the result key.
        shadowOf(editor).receiveResult(toText, Activity.RESULT_OK, new Intent().putExtra("result", "Hello"));
        settle();
        // the text panel's font list: the font the store serves is downloaded, then used
        editor.findViewById(R.id.iv_txt_tab_font).performClick();
        // The served font's view is the second child of the grid's first cell; while the grid is
        // empty the chained getChildAt throws, which waitFor counts as not yet holding.
        ShelfHelper.waitFor(() -> ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.gv_font)).getChildAt(0)).getChildAt(1) != null);
        View served = ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.gv_font)).getChildAt(0)).getChildAt(1);
        // The first click starts the download; the loop wakes the worker threads and settles until
        // a file shows up in the font folder or 60 s pass.
        served.performClick();
        long deadline = System.currentTimeMillis() + 60_000;
        while (new File(FileStorage.fontDir()).list().length == 0 && System.currentTimeMillis() < deadline) {
            WorkerThread.wakeAll();
            settle();
        }
        settle();
        // A second click, once the file exists, applies the downloaded font to the text.
        served.performClick();
        settle();
        tapPhoto(editor, R.string.wf_book_make_img_replace);
        Intent toPhotos = ShelfHelper.nextStarted(editor);
        assertEquals(PhotoSelectActivity.class.getName(), toPhotos.getComponent().getClassName());
        // A yellow photo can be told apart by its pixels from the red, green and blue originals.
        String yellow = ShelfHelper.page("photo4", Color.YELLOW);
        shadowOf(editor).receiveResult(toPhotos, Activity.RESULT_OK, new Intent().putExtra("filepath", yellow));
        // the new photo loads on the image loader's threads before the page is saved
        ShelfHelper.waitFor(() -> {
            ImageView photo = (ImageView) find(editor.getWindow().getDecorView(), TouchImageView.class);
            // A matching path in the tag together with a drawable means the new photo is loaded,
            // not the old one.
            return yellow.equals(photo.getTag()) && photo.getDrawable() != null;
        });
        settle();
        editor.findViewById(1).performClick(); // the title bar's save
        // the page is drawn and saved on a thread of its own, then the editor closes
        ShelfHelper.waitFor(() -> editor.isFinishing()
                && !before.getPageList().optString(0).equals(new BookDatabase().getBookBySeq(seq).getPageList().optString(0)));

        // waitFor returns false instead of failing at its deadline, so finishing is asserted again
        // here.
        assertTrue(editor.isFinishing());
        MyBook after = new BookDatabase().getBookBySeq(seq);
        assertTrue(after.getConfigJson(), after.getConfigJson().contains("\"text\":\"Hello\""));
        // JSON escapes each slash, so the font folder's path has / replaced by \/ before the
        // search; the saved font path must begin with that folder.
        assertTrue(after.getConfigJson(), after.getConfigJson().contains("\"fontpath\":\"" + FileStorage.fontDir().replace("/", "\\/")));
        assertTrue(!before.getPageList().getString(0).equals(after.getPageList().getString(0)));
        // Only the first page changes; the second page's file path is left as it was.
        assertEquals(before.getPageList().getString(1), after.getPageList().getString(1));
        Bitmap page = BitmapFactory.decodeFile(after.getPageList().getString(0));
        // The sample sits at mid width, an eighth of the way down, on the photo. Opaque yellow
        // 0xffffff00 passes with red and green at 255 and blue at 0; the old red photo fails on
        // green.
        int photo = page.getPixel(page.getWidth() / 2, page.getHeight() / 8);
        assertTrue(Integer.toHexString(photo), Color.red(photo) > 200 && Color.green(photo) > 200 && Color.blue(photo) < 60);
        // the white text sits in the middle of the yellow photo
        int white = 0;
        // Scans the middle half of the centre row; the yellow photo has low blue, so a pixel with
        // blue above 150 is counted as the text.
        for (int x = page.getWidth() / 4; x < page.getWidth() * 3 / 4; x++) {
            white += Color.blue(page.getPixel(x, page.getHeight() / 2)) > 150 ? 1 : 0;
        }
        assertTrue(white > 0);
    }
}
