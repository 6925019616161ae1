/*
 * Lets the user choose the books for one tag. The tag's current book sequences come from
 * BookTagStore and are pre-selected in a child BookListFragment that lists books with tag_seq -1
 * in mode 2. Confirm sends the tag sequence and the child's book list to BookListRequest under id
 * 2014101301, with the result going to BookSelectResultListener.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.book.handler.BookListRequest;
import com.galnovio.wonderfie.book.store.BookTagStore;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LoadOptions;

import java.util.HashMap;
import java.util.List;

/**
 * 选择书
 */
public class BookSelectActivity extends BaseActivity {
    private int tagSeq;
    private BookListFragment bookListFragment;

    @Override
    protected int getContentViewRes() {
        return R.layout.book_select;
    }

    private BookListFragment getBookListFragment() {
        return bookListFragment;
    }

    @Override
    protected String getTitleText() {
        // The title is the "add to" text followed by the extra "name"; with no extras it is empty.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            String name = args.getString("name");
            return getString(R.string.wf_book_shelf_addto) + name;
        }
        return "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.book_confirm, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_appwidget_setting);
    }

    /**
     * The child reference is cleared only when the activity is finishing, not on a configuration
     * change.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            bookListFragment = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_confirm) {
            // Forced refresh and a loading indicator are set before the payload is attached.
            LoadOptions options = new LoadOptions();
            options.setForceRefresh(true);
            options.setShowLoading(true);
            HashMap<String, Object> payload = new HashMap<>();
            payload.put("tag_seq", tagSeq);
            payload.put("list", getBookListFragment().getBooks());
            options.setPayload(payload);
            new BookListRequest(this)
                    .load(2014101301, options, new BookSelectResultListener(this));
            showToastRes(R.string.ga_save);
        }
        // The base class still sees every item, including confirm.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            // Without extras tagSeq stays 0, and that is the value used for the BookTagStore
            // lookup.
            tagSeq = extra.getInt("tag_seq");
        }
        BookTagStore dbTag = new BookTagStore();
        List<Integer> selectedIds = dbTag.getBookSeqsOfTag(tagSeq);
        // On first creation the child is added; after recreation the restored child is found by
        // its "bookselect" tag instead.
        if (savedInstanceState == null) {
            bookListFragment = new BookListFragment();
            Bundle args = new Bundle();
            args.putInt("tag_seq", -1);
            args.putInt("mode", 2);
            bookListFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, bookListFragment,"bookselect").commit();
        } else {
            bookListFragment = (BookListFragment) getSupportFragmentManager().findFragmentByTag("bookselect");
        }
        // The stored selection is applied each time this runs, including after recreation.
        if (getBookListFragment() != null) {
            getBookListFragment().setSelectedIds(selectedIds);
        }
    }

}
