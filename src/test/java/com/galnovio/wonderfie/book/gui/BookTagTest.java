/*
 * Tests the tag screen reached from the shelf. The first test shows that an empty name makes no
 * tag and starts nothing, and that a named tag opens the book picker. Rome is picked there, and
 * choosing the tag's row filters the shelf to Rome under the tag's title. The second test deletes
 * a tag listed above the selected one and checks that the selection still points at the same tag,
 * compared by its seq. Activities are built one by one, so each Intent and result is passed
 * between them by hand with the shadows' nextStarted and receiveResult.
 */
package com.galnovio.wonderfie.book.gui;

import static com.galnovio.wonderfie.book.gui.ShelfHelper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.book.object.BookStats;
import com.galnovio.wonderfie.book.store.BookTagStore;
import com.torrodor.hohemstudiox.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the shelf's tag button a tag is created (an empty name is refused), given a book in the
 * book picker, and picked to filter the shelf.
 */
@RunWith(RobolectricTestRunner.class)
public class BookTagTest {

    @Before
    public void freshInstall() throws Exception {
        // The zero tag count asserted after the empty name only holds if the store freshDatabase
        // leaves has no tags.
        ShelfHelper.freshDatabase();
    }

    /**
     * Depth-first search of the view tree that returns the first EditText it meets, or null when
     * there is none; it finds the dialog's name field without knowing its id.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicking the add entry opens a dialog; the name goes into the latest dialog's field
     * unchanged, so an empty string tests the refusal.
     */
    private static void addTag(BookTagActivity tags, String name) {
        tags.findViewById(R.id.ll_addgroup).performClick();
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(name);
        ShelfHelper.confirmDialog();
    }

    @Test
    public void aTagIsMadeGivenABookAndFiltersTheShelf() throws Exception {
        ShelfHelper.addBook("Paris", Color.BLUE);
        ShelfHelper.addBook("Rome", Color.RED);
        BookListMainActivity shelf = Robolectric.buildActivity(BookListMainActivity.class).setup().get();
        settle();

        // On the shelf this title button opens the tag screen rather than going back.
        shelf.findViewById(R.id.title_iv_back).performClick();
        Intent toTags = ShelfHelper.nextStarted(shelf);
        BookTagActivity tags = Robolectric.buildActivity(BookTagActivity.class, toTags).setup().get();
        settle();

        addTag(tags, "");
        assertEquals("an empty name makes no tag", 0, new BookTagStore().countTags());
        // No activity was started, so the book picker is never reached for an empty name.
        assertEquals(null, shadowOf(tags).getNextStartedActivity());

        addTag(tags, "Trips");
        ShelfHelper.waitFor(() -> new BookTagStore().countTags() == 1);
        assertEquals(1, new BookTagStore().countTags());
        // Creating a tag starts the book picker, whose Intent is taken here and built by hand.
        Intent toPicker = ShelfHelper.nextStarted(tags);
        BookSelectActivity picker = Robolectric.buildActivity(BookSelectActivity.class, toPicker).setup().get();
        ShelfHelper.awaitClickableWithText(picker.getWindow().getDecorView(), "Rome").performClick();
        shadowOf(picker).clickMenuItem(R.id.action_confirm);
        ShelfHelper.waitFor(picker::isFinishing);
        assertTrue(picker.isFinishing());
        // The picker finishing does not reach the tag screen on its own, so an OK result is
        // delivered by hand.
        shadowOf(tags).receiveResult(toPicker, Activity.RESULT_OK, null);

        ListView list = tags.findViewById(R.id.lv_taglist);
        // A row shows the name with its book count in brackets, so "Trips(1)" means Rome was given
        // the tag.
        ShelfHelper.waitFor(() -> ShelfHelper.texts(list).contains("Trips(1)"));
        List<String> rows = ShelfHelper.texts(list);
        assertTrue(rows.toString(), rows.contains("Trips(1)"));
        int trips = rows.indexOf("Trips(1)");
        // The row's index in the collected texts is used as both the child index and the item
        // position.
        list.performItemClick(list.getChildAt(trips), trips, 0);
        ShelfHelper.waitFor(tags::isFinishing);
        assertTrue(tags.isFinishing());
        // Forwards the tag screen's own result code and Intent to the shelf, as the framework
        // would on finish.
        shadowOf(shelf).receiveResult(toTags, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
        // The filtered shelf takes the tag's name as its title and hides every book without the
        // tag, including the preset "Travel".
        ShelfHelper.waitFor(() -> {
            List<String> texts = ShelfHelper.texts(shelf.getWindow().getDecorView());
            return "Trips".equals(((TextView) shelf.findViewById(R.id.title_tv_title)).getText().toString())
                    && texts.contains("Rome") && !texts.contains("Paris") && !texts.contains("Travel");
        });

        List<String> shown = ShelfHelper.texts(shelf.getWindow().getDecorView());
        assertEquals("Trips", ((TextView) shelf.findViewById(R.id.title_tv_title)).getText().toString());
        assertTrue(shown.toString(), shown.contains("Rome"));
        assertFalse(shown.toString(), shown.contains("Paris"));
        assertFalse(shown.toString(), shown.contains("Travel"));
    }

    private static int selectedTag(BookTagActivity tags) {
        // The entry's getProgress carries the tag's seq, which is what addTag returns and what the
        // tests compare.
        return tags.tags.get(tags.tagAdapter.getSelectedPosition()).getProgress();
    }

    @Test
    public void deletingATagListedAboveTheSelectedOneKeepsThatOneSelected() throws Exception {
        int trips = new BookTagStore().addTag("Trips", 1);
        int family = new BookTagStore().addTag("Family", 2);
        // The tag_seq extra opens the screen with Family selected.
        BookTagActivity tags = Robolectric.buildActivity(BookTagActivity.class, new Intent().putExtra("tag_seq", family)).setup().get();
        // Two tags give three entries, with Trips at index 1, so index 0 holds an entry other than
        // the two added.
        ShelfHelper.await("the tags are listed with Family selected", () -> tags.tags.size() == 3 && selectedTag(tags) == family);

        BookStats above = tags.tags.get(1);
        assertEquals(trips, above.getProgress());
        // Deleting index 1 moves Family from index 2 to 1, so the selected position must shift
        // down by one for Family to stay selected.
        BookTagActivity.showDeleteConfirm(tags, above, 1);
        ShelfHelper.confirmDialog();

        ShelfHelper.await("Trips is gone and Family stays selected", () -> tags.tags.size() == 2 && selectedTag(tags) == family);
        assertEquals(1, new BookTagStore().countTags());
    }
}
