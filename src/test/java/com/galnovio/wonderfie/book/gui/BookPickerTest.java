/*
 * Runs three book pickers in turn on one database holding two books, Paris and Rome, and always
 * picks Rome. The widget settings start the single-book picker, and its result, fed back to the
 * settings, must land in the appwidget_album_seq preference. The home picker must add Rome's
 * sequence as the last bookhomebg_mstr row after one preset row. The share picker's public action
 * must mark Rome public and finish. Every asserted state is first awaited with
 * ShelfHelper.waitFor, because the pickers complete their work asynchronously.
 */
package com.galnovio.wonderfie.book.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.appwidget.AppWidgetSettingActivity;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.book.store.HomeBookDao;
import com.torrodor.hohemstudiox.R;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The widget settings' single-book picker returns the book picked under album_seq; the home
 * picker stores the books picked; the public/private picker marks the books picked.
 */
@RunWith(RobolectricTestRunner.class)
public class BookPickerTest {

    @Before
    public void freshInstall() throws Exception {
        // Each run starts from ShelfHelper.freshDatabase, so the home table's single preset row is
        // the only one present before the pick.
        ShelfHelper.freshDatabase();
    }

    @Test
    public void eachPickerHandsBackTheBookPicked() throws Exception {
        ShelfHelper.addBook("Paris", Color.BLUE);
        // Only Rome's sequence is kept; Paris is there so that each picker has a choice to make.
        int rome = ShelfHelper.addBook("Rome", Color.RED);

        // Built without an intent, as when the settings are opened on their own.
        AppWidgetSettingActivity widget = Robolectric.buildActivity(AppWidgetSettingActivity.class).setup().get();
        widget.findViewById(R.id.ll_custom).performClick();
        // The intent the custom row started is passed as is to the picker, which must be the one
        // this screen launched.
        Intent toPicker = ShelfHelper.nextStarted(widget);
        BookSingleSelectActivity single = Robolectric.buildActivity(BookSingleSelectActivity.class, toPicker).setup().get();
        ShelfHelper.awaitClickableWithText(single.getWindow().getDecorView(), "Rome").performClick();
        shadowOf(single).clickMenuItem(R.id.action_confirm);
        ShelfHelper.waitFor(() -> shadowOf(single).getResultIntent() != null);
        assertEquals(Activity.RESULT_OK, shadowOf(single).getResultCode());
        // The 0 default makes a missing album_seq extra fail the check.
        assertEquals(rome, shadowOf(single).getResultIntent().getIntExtra("album_seq", 0));
        // The picker's own result intent is fed back under the same request, as the framework
        // would deliver it.
        shadowOf(widget).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(single).getResultIntent());
        // Saving the pick to preferences may lag the result, so the test waits for the stored
        // value.
        ShelfHelper.waitFor(() -> WFApp.getInstance().getDataPreferences().getInt("appwidget_album_seq", 0) == rome);
        assertEquals(rome, WFApp.getInstance().getDataPreferences().getInt("appwidget_album_seq", 0));

        BookSelectForHomeActivity home = Robolectric.buildActivity(BookSelectForHomeActivity.class).setup().get();
        ShelfHelper.awaitClickableWithText(home.getWindow().getDecorView(), "Rome").performClick();
        shadowOf(home).clickMenuItem(R.id.action_confirm);
        ShelfHelper.waitFor(() -> shadowOf(home).getResultCode() == Activity.RESULT_OK);
        ShelfHelper.waitFor(() -> {
            // Waits for at least two rows in the home table: the preset one plus the one picked.
            try (Cursor c = new HomeBookDao().query("bookhomebg_mstr", "bookhomebg_bseq", null, null)) {
                return c.getCount() >= 2;
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
        Cursor rows = new HomeBookDao().query("bookhomebg_mstr", "bookhomebg_bseq", null, null);
        // Exactly two rows, so the pick was stored once and no duplicate row was added.
        assertEquals("the preset home book and the one picked", 2, rows.getCount());
        // The picked book is expected in the last row, after the preset.
        rows.moveToLast();
        assertEquals(rome, rows.getInt(0));
        rows.close();

        BookSelectForShareActivity share = Robolectric.buildActivity(BookSelectForShareActivity.class).setup().get();
        ShelfHelper.awaitClickableWithText(share.getWindow().getDecorView(), "Rome").performClick();
        // The public action both marks the book and finishes the picker; both are awaited
        // together.
        shadowOf(share).clickMenuItem(R.id.action_public);
        ShelfHelper.waitFor(() -> share.isFinishing() && new BookDatabase().getBookBySeq(rome).isPublicAllowed());
        assertTrue(share.isFinishing());
        assertTrue(new BookDatabase().getBookBySeq(rome).isPublicAllowed());
    }
}
