/*
 * Lets the user pick one book and returns its id to the caller. readArguments reads an optional
 * tag_seq (default -1) and an optional selectedId from the extras, shows a BookListFragment in
 * mode 3 for that tag, and preselects selectedId. The fragment's callback stores the most recently
 * clicked book in selectedBook. Confirm returns that book's id under "album_seq" with RESULT_OK
 * and does nothing while selectedBook is null.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.MessagePairCallback;

import java.util.ArrayList;
import java.util.List;

public class BookSingleSelectActivity extends BaseActivity {

    private BookListFragment listFragment;
    /**
     * Set only by the selection callback, so it stays null until the fragment reports a click,
     * even when selectedId was preselected.
     */
    private MyBook selectedBook;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_booksingleselect);
    }

    @Override
    protected String getTitleText() {
        Bundle extras = getIntent().getExtras();
        // Falls back to the default single-select title when no "title" extra is given.
        if (extras != null && extras.containsKey("title")) {
            return extras.getString("title");
        } else {
            return getString(R.string.wf_book_shelf_single_select);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.book_confirm, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            this.listFragment = null;
            this.selectedBook = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Pressing confirm with no book clicked yet leaves the activity open.
        if (item.getItemId() == R.id.action_confirm && selectedBook != null) {
            Intent data = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("album_seq", selectedBook.getBookId());
            data.putExtras(bundle);
            setResult(RESULT_OK, data);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        int tagSeq = -1;
        // Stays null when no selectedId extra is present, and null is then passed on to
        // setSelectedIds.
        List<Integer> selectedIds = null;
        if (extras != null) {
            if (extras.containsKey("tag_seq")) {
                tagSeq = extras.getInt("tag_seq");
            }
            if (extras.containsKey("selectedId")) {
                selectedIds = new ArrayList<Integer>();
                // Only the single selectedId int is supported, wrapped in a one-element list for
                // the fragment.
                selectedIds.add(extras.getInt("selectedId"));
            }
        }
        if (savedInstanceState == null) {
            listFragment = new BookListFragment();
            Bundle args = new Bundle();
            args.putInt("tag_seq", tagSeq);
            args.putInt("mode", 3);
            listFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, listFragment, "booksingleselect").commit();
        } else {
            listFragment = (BookListFragment) getSupportFragmentManager().findFragmentByTag("booksingleselect");
        }
        // The callback is set on both new and restored fragments, so clicks update this activity's
        // selectedBook.
        if (listFragment != null) {
            listFragment.setSelectionCallback(new MessagePairCallback() {
                @Override
                public void handle(Message msg1, Message msg2) {
                    selectedBook = (MyBook) msg2.obj;
                }
            });
            listFragment.setSelectedIds(selectedIds);
        }
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.book_single_select;
    }
}
