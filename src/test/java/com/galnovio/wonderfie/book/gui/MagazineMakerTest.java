/*
 * Builds pages for a book from photos and a template, with the page rendering drawn natively. The
 * first test writes three coloured JPEGs to a temporary media folder and picks them in the image
 * picker. It checks that the maker renders two pages, drags the first onto the second, and saves a
 * book whose page list follows the new order; it also checks that the reader Intent names that
 * book. The second test starts the maker directly with two photos and the first template of the
 * list, then checks that its two pages hold a red photo and that the saved book has two pages.
 * Each asynchronous render, load or save is awaited before its assertion.
 */
package com.galnovio.wonderfie.book.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.gateway.host.GatewayStub;
import app.media.host.FolderMediaStore;

import com.galnovio.graphlibray.host.ShadowBeautyJni;
import com.galnovio.graphlibray.host.ShadowEffectBase;
import com.galnovio.graphlibray.host.ShadowFilterManager;
import com.galnovio.wonderfie.book.adapter.ImageGridAdapter;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.source.mag.DownloadedTemplate;
import com.galnovio.wonderfie.source.mag.MagDetailSource;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.torrodor.camera.host.OpenCvNatives;
import com.torrodor.hohemstudiox.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Three photos of the media folder and a downloaded template make a book: two rendered pages,
 * reordered by a drag, saved as a book row in that order, and the reader opened on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the pages are drawn
@Config(shadows = {ShadowEffectBase.class, ShadowFilterManager.class, ShadowBeautyJni.class})
public class MagazineMakerTest {

    @Before
    public void freshInstall() throws Exception {
        // Each test starts from the store freshDatabase leaves, so the single book counted after
        // saving is the one made here.
        ShelfHelper.freshDatabase();
    }

    // Depth-first search for the first RecyclerView in the tree, or null when none is attached
    // yet.
    private static RecyclerView grid(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView found = grid(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** How many photo cells the grid shows. */
    private static int frames(RecyclerView photos) {
        // Only FrameLayout children count as photo cells; a null grid counts zero, so the wait can
        // poll before the picker has built its list.
        int n = 0;
        for (int i = 0; photos != null && i < photos.getChildCount(); i++) {
            n += photos.getChildAt(i) instanceof FrameLayout ? 1 : 0;
        }
        return n;
    }

    // Sends a down, move and up sequence at the views' centres, 10 ms apart; getLeft and getTop
    // are relative to the parent, so the points are in the grid's own coordinates.
    private static void drag(View grid, View from, View to) {
        float x0 = from.getLeft() + from.getWidth() / 2f, y0 = from.getTop() + from.getHeight() / 2f;
        float x1 = to.getLeft() + to.getWidth() / 2f, y1 = to.getTop() + to.getHeight() / 2f;
        grid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        grid.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        grid.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void threePhotosAndATemplateMakeABook() throws Exception {
        GatewayStub.start(0).pointApp();
        OpenCvNatives.load();
        File media = Files.createTempDirectory("media").toFile();
        // Three distinct opaque colours, one per 120x160 photo, written as JPEG at quality 90.
        int[] colors = {0xffcc3333, 0xff33cc33, 0xff3333cc};
        for (int i = 0; i < 3; i++) {
            Bitmap photo = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
            photo.eraseColor(colors[i]);
            try (FileOutputStream out = new FileOutputStream(new File(media, "photo" + i + ".jpg"))) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        FolderMediaStore.install(media);
        Magazine template = DownloadedTemplate.install(12);

        Intent intent = new Intent();
        intent.putExtra("magTemp", template);
        FreeCombMagSelectImageActivity picker = Robolectric.buildActivity(FreeCombMagSelectImageActivity.class, intent).setup().get();
        // the media folder's photos are listed by a loader
        ShelfHelper.waitFor(() -> frames(grid(picker.getWindow().getDecorView())) >= 3);
        RecyclerView photos = grid(picker.getWindow().getDecorView());
        // Clicks every photo cell, so the caption then reads the "selected" string for 3.
        for (int i = 0; i < photos.getChildCount(); i++) {
            if (photos.getChildAt(i) instanceof FrameLayout) {
                photos.getChildAt(i).performClick();
            }
        }
        ShelfHelper.waitFor(() -> ShelfHelper.texts(picker.getWindow().getDecorView()).contains(picker.getString(R.string.wf_basic_selected, 3)));
        assertTrue(ShelfHelper.texts(picker.getWindow().getDecorView()).contains(picker.getString(R.string.wf_basic_selected, 3)));
        picker.findViewById(R.id.btn_next).performClick();
        // The picker's next Intent carries the selection into the maker, which is built from it by
        // hand.
        Intent toMaker = ShelfHelper.nextStarted(picker);

        FreeCombMagMainActivity maker = Robolectric.buildActivity(FreeCombMagMainActivity.class, toMaker).setup().get();
        // the cover takes one photo, the inside page two: two rendered pages
        DynamicGridView pages = maker.findViewById(R.id.gv_list);
        // the pages are rendered on the loader's thread
        ShelfHelper.waitFor(() -> pages.getAdapter() != null && pages.getChildCount() >= 2);
        ImageGridAdapter adapter = (ImageGridAdapter) pages.getAdapter();
        List<String> rendered = new ArrayList<>(adapter.getFinalList());
        assertEquals(2, rendered.size());
        for (String page : rendered) {
            // the middle of each page shows a photo through the template's transparent front
            Bitmap jpeg = BitmapFactory.decodeFile(page);
            // Samples at half the width and a quarter of the height. The sum of RGB stays below
            // 600 (out of 765) unless the pixel is near white: a red photo gives 204+51+51=306 and
            // passes, while white gives 765 and fails.
            int middle = jpeg.getPixel(jpeg.getWidth() / 2, jpeg.getHeight() / 4);
            assertTrue(Integer.toHexString(middle), Color.red(middle) + Color.green(middle) + Color.blue(middle) < 600);
        }

        // long press, drag the first page onto the second, save the order
        pages.getOnItemLongClickListener().onItemLongClick(pages, pages.getChildAt(0), 0, 0);
        // Drags from the first page's centre to the second's, which swaps the two pages in the
        // grid.
        drag(pages, pages.getChildAt(0), pages.getChildAt(1));
        maker.findViewById(R.id.btn_save).performClick();
        // the order is saved by a loader on a thread of its own, which then ends the edit mode
        ShelfHelper.waitFor(() -> !pages.isEditMode());
        maker.findViewById(R.id.btn_save).performClick();
        ShelfHelper.confirmDialog();
        ShelfHelper.waitFor(() -> new BookDatabase().listBooks() != null && !new BookDatabase().listBooks().isEmpty());

        List<MyBook> books = new BookDatabase().listBooks();
        assertEquals(1, books.size());
        MyBook book = books.get(0);
        // The drag swapped the pages, so the stored first page is the second one rendered and the
        // stored second page is the first.
        assertEquals(rendered.get(1), book.getPageList().getString(0));
        assertEquals(rendered.get(0), book.getPageList().getString(1));
        Intent toReader = ShelfHelper.nextStarted(maker);
        assertEquals(BookActivity.class.getName(), toReader.getComponent().getClassName());
        // The reader receives the new book's id under "album_seq".
        assertEquals(book.getBookId(), toReader.getIntExtra("album_seq", 0));
    }

    /** "Free layout" (the template list's first entry) draws its pages from the built-in templates of the asset. */
    @Test
    public void freeLayoutMakesABookFromTwoPhotos() throws Exception {
        GatewayStub.start(0).pointApp();
        OpenCvNatives.load();
        // Two photo paths from ShelfHelper.page, both the same red, so any filled slot reads as
        // red.
        ArrayList<String> photos = new ArrayList<>(java.util.Arrays.asList(ShelfHelper.page("a", 0xffcc3333), ShelfHelper.page("b", 0xffcc3333)));
        // The selectedPaths extra hands the photos to the maker directly, so the picker is
        // skipped.
        Intent intent = new Intent().putExtra("magTemp", (Magazine) MagDetailSource.getMagazineList().get(0)).putStringArrayListExtra("selectedPaths", photos);
        FreeCombMagMainActivity maker = Robolectric.buildActivity(FreeCombMagMainActivity.class, intent).setup().get();
        DynamicGridView pages = maker.findViewById(R.id.gv_list);
        ShelfHelper.await("pages rendered", () -> pages.getAdapter() != null && pages.getChildCount() >= 2);
        List<String> rendered = ((ImageGridAdapter) pages.getAdapter()).getFinalList();
        assertEquals(2, rendered.size());
        for (String page : rendered) {
            // the first photo slot of the cover and of the inside page holds a photo
            Bitmap jpeg = BitmapFactory.decodeFile(page);
            int slot = jpeg.getPixel(jpeg.getWidth() / 2, jpeg.getHeight() / 4);
            // Red above 150 and green below 120 matches the 0xcc3333 photo (204, 51) after JPEG
            // loss, and rules out white or grey template areas.
            assertTrue(Integer.toHexString(slot), Color.red(slot) > 150 && Color.green(slot) < 120);
        }
        // There is no drag here, so a single save with its confirm dialog stores the book.
        maker.findViewById(R.id.btn_save).performClick();
        ShelfHelper.confirmDialog();
        ShelfHelper.await("saved", () -> new BookDatabase().listBooks() != null && !new BookDatabase().listBooks().isEmpty());
        assertEquals(2, new BookDatabase().listBooks().get(0).getPageList().length());
    }
}
