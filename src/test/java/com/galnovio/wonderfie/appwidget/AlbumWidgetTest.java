/*
 * Drives the album home-screen widget end to end under Robolectric. It stores two one-page books
 * whose cover widths, 40 and 60 pixels, tell them apart, then creates a widget through
 * HomeScreenShadow and binds its flipper to the book collection service. It then checks the order
 * of the books, the next button, and that tapping an item opens the book. Last, it narrows the
 * widget to one book through the settings screen and the single-book picker. Bitmap width is the
 * only identity the test reads back from the views, so the two widths must stay distinct.
 */
package com.galnovio.wonderfie.appwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.ImageView;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.gui.BookActivity;
import com.galnovio.wonderfie.book.gui.BookSingleSelectActivity;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.torrodor.hohemstudiox.R;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import app.widget.host.HomeScreenShadow;

/** The album widget on a home screen that Robolectric's AppWidgetManager stands for. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenShadow.class)
public class AlbumWidgetTest {
    /**
     * The application context; its files directory holds the generated PNG pages.
     */
    private final Context app = WFApp.getInstance();

    /** A book of one page: a PNG whose width tells it apart. */
    private int book(String name, int width) throws Exception {
        // Each page is written under the app's files directory as name.png, so a second call with
        // the same name overwrites the earlier image.
        File page = new File(app.getFilesDir(), name + ".png");
        // A blank image 30 pixels high; only its width matters, since shownWidth compares bitmap
        // widths.
        ImageIO.write(new BufferedImage(width, 30, BufferedImage.TYPE_INT_RGB), "png", page);
        // The one path serves as both the cover and the only page. The returned sequence number is
        // what the reader later receives as album_seq.
        int seq = new BookDatabase().insertBook(name, page.getPath(), Collections.singletonList(page.getPath()), "", "", 0, 0, false);
        // The pause keeps the two inserts apart in time, which the newest-first order asserted
        // below relies on.
        Thread.sleep(5); // the shelf lists the newest first
        return seq;
    }

    /**
     * Returns the width of the bitmap in the flipper's current item. The casts require the item's
     * first child to be an ImageView holding a BitmapDrawable; anything else throws
     * ClassCastException.
     */
    private static int shownWidth(AdapterViewFlipper flipper) {
        View page = ((ViewGroup) flipper.getCurrentView()).getChildAt(0); // the flipper frames each item
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) page).getDrawable()).getBitmap();
        return bitmap.getWidth();
    }

    @Test
    public void theWidgetShowsTheBooksFlipsOpensThemAndShowsThePickedOne() throws Exception {
        java.util.List<?> left = new BookDatabase().listBooks(); // books other tests of this run left (null: none)
        // The baseline for the count check: with one leftover book the flipper must hold 3 items.
        int shelf = left == null ? 0 : left.size();
        int first = book("Summer", 40);
        book("Winter", 60);
        // Shadow.extract yields the HomeScreenShadow that @Config installs on the manager, which
        // creates widgets and binds their collections.
        HomeScreenShadow home = (HomeScreenShadow) org.robolectric.shadow.api.Shadow.extract(AppWidgetManager.getInstance(app));
        int widgetId = home.createWidget(AppWidgetProvider_book.class, R.layout.book_appwidget);
        View widget = home.getViewFor(widgetId);
        // The flipper's items come from the collection service, so its count covers leftover books
        // plus the two made here.
        AdapterViewFlipper flipper = (AdapterViewFlipper) home.bindCollection(widgetId, R.id.avf_album, AppWidgetService_book.class);
        assertEquals(shelf + 2, flipper.getCount());
        assertEquals(60, shownWidth(flipper)); // the newest book's cover first

        // The click only posts work; idling the main looper runs it before the displayed child is
        // read.
        widget.findViewById(R.id.iv_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, flipper.getDisplayedChild());
        // Winter, the newer book, sits at child 0, so child 1 is Summer with its 40-pixel cover.
        assertEquals(40, shownWidth(flipper));

        // Clicking position 1 must start BookActivity with Summer's sequence; the -1 default makes
        // a missing extra fail the check below.
        flipper.performItemClick(((ViewGroup) flipper.getCurrentView()).getChildAt(0), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(WFApp.getInstance()).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(first, opened.getIntExtra("album_seq", -1));

        // The settings: one book picked shows only that book
        home.dataChanged.clear();
        // The intent the option button starts is handed to a real settings activity, so the test
        // follows exactly what the widget sends.
        widget.findViewById(R.id.iv_option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(WFApp.getInstance()).getNextStartedActivity();
        AppWidgetSettingActivity screen = Robolectric.buildActivity(AppWidgetSettingActivity.class, settings).setup().get();
        screen.findViewById(R.id.ll_custom).performClick();
        // The custom row must start the single-book picker for a result; the result is then fed
        // back carrying Summer's sequence.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BookSingleSelectActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(screen).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().putExtra("album_seq", first));
        shadowOf(Looper.getMainLooper()).idle();
        // Because dataChanged was cleared just before, this passes only on a notification sent
        // after the pick.
        org.junit.Assert.assertTrue(home.dataChanged.contains(widgetId)); // the home screen reloads the items
        // The earlier next click left the flipper on child 1, which no longer exists once only one
        // item remains.
        flipper.setDisplayedChild(0);
        assertEquals(1, flipper.getCount());
        assertEquals(40, shownWidth(flipper));
    }
}
