/*
 * Drives the home screen's books entry to the shelf under Robolectric. It checks that the shelf
 * lists two preset titles, the two books added to the local store and the sign-in bar. It then
 * deletes one book through the long-press selection and checks that its database row, its cover
 * and page files and its grid cell are gone while the other book stays. Finally it checks that the
 * sign-in button opens the sign-in fragment. Every load and delete runs asynchronously, so each
 * assertion follows a waitFor poll on the same condition.
 */
package com.galnovio.wonderfie.book.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.widget.GridView;

import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.gui.HomeActivity;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.torrodor.hohemstudiox.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home's bookshelf entry opens the shelf; signed out, it shows the preset books of the asset and the books of the book store;
 * a batch delete removes a book's row and its files.
 */
@RunWith(RobolectricTestRunner.class)
public class BookShelfTest {

    @Before
    public void freshInstall() throws Exception {
        // Runs before each test so the shelf starts from the store freshDatabase leaves, with only
        // this test's books added on top.
        ShelfHelper.freshDatabase();
    }

    @Test
    public void theShelfListsPresetAndLocalBooksAndABatchDeleteRemovesOne() throws Exception {
        int paris = ShelfHelper.addBook("Paris", Color.BLUE);
        ShelfHelper.addBook("Rome", Color.RED);
        // The row is read before the delete so its cover and page paths can still be checked once
        // the row is gone.
        MyBook parisBook = new BookDatabase().getBookBySeq(paris);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShelfHelper.clickableWithText(home.getWindow().getDecorView(), home.getString(R.string.wf_home_books)).performClick();
        // Under Robolectric the click only records an Intent, so the shelf is built from that
        // Intent by hand and keeps its extras.
        Intent toShelf = ShelfHelper.nextStarted(home);
        assertEquals(BookListMainActivity.class.getName(), toShelf.getComponent().getClassName());
        BookListMainActivity shelf = Robolectric.buildActivity(BookListMainActivity.class, toShelf).setup().get();
        // The titles arrive from an asynchronous load, so the assertions below only run once all
        // four are shown.
        ShelfHelper.waitFor(() -> ShelfHelper.texts(shelf.getWindow().getDecorView()).containsAll(Arrays.asList("Travel", "Family", "Paris", "Rome")));
        List<String> shown = ShelfHelper.texts(shelf.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Travel", "Family", "Paris", "Rome")));
        assertTrue("the sign-in bar is shown when signed out", shown.contains(shelf.getString(R.string.wf_book_login)));

        // a long press starts the selection with that book; delete asks, then removes it
        GridView grid = shelf.findViewById(R.id.gv_myshelf);
        // Searches the adapter for the Paris cell, because the grid also holds the preset entries;
        // null items are skipped before the cast.
        int position = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item != null && "Paris".equals(((MyBook) item).getTitle())) {
                position = i;
            }
        }
        // Calls the listener directly with a null view to stand in for a long press at that
        // position, which starts the selection.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, 0);
        shelf.findViewById(R.id.btn_delete).performClick();
        // Confirms the delete dialog; nothing is removed until this is done.
        ShelfHelper.confirmDialog();
        // The delete runs asynchronously, so the wait covers the row, the cover file and the cell.
        ShelfHelper.waitFor(() -> new BookDatabase().getBookBySeq(paris) == null && !new File(parisBook.getFrontPic()).exists()
                && !ShelfHelper.texts(shelf.getWindow().getDecorView()).contains("Paris"));

        assertEquals(null, new BookDatabase().getBookBySeq(paris));
        // Each path in the book's JSON page list must be gone from disk, not only the cover.
        for (int i = 0; i < parisBook.getPageList().length(); i++) {
            assertFalse(new File(parisBook.getPageList().getString(i)).exists());
        }
        assertFalse(new File(parisBook.getFrontPic()).exists());
        shown = ShelfHelper.texts(shelf.getWindow().getDecorView());
        assertFalse(shown.contains("Paris"));
        assertTrue(shown.contains("Rome"));

        // the sign-in bar asks for sign-in the way every member screen does
        shelf.findViewById(R.id.btn_login).performClick();
        // The sign-in fragment is added asynchronously under the tag "memberlogin", so it is
        // looked up only after the wait.
        ShelfHelper.waitFor(() -> shelf.getSupportFragmentManager().findFragmentByTag("memberlogin") != null);
        assertTrue(shelf.getSupportFragmentManager().findFragmentByTag("memberlogin") != null);
    }
}
