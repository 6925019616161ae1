/*
 * Shows every book of the list fragment (tag_seq -1, mode 2) and sends them all to the server with
 * a public-share flag. onOptionsItemSelected puts the fragment's books and the flag into a payload
 * for BookListRequest, forcing a refresh and showing a loading indicator. On success the activity
 * finishes; on error the message is shown in a toast.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.book.handler.BookListRequest;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookSelectForShareActivity extends BaseActivity {

    private BookListFragment listFragment;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_sharepublic_custom);
    }

    @Override
    protected String getTitleText() {
        // The title comes from the "name" extra and is empty when no extras were passed.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            return extras.getString("name");
        }
        return "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.book_share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            this.listFragment = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Any item other than action_public produces a request with sharePublic set to false.
        final boolean isShare = item.getItemId() == R.id.action_public;
        List<MyBook> books = listFragment.getBooks();
        // Nothing is sent when the fragment has no books.
        if (books == null || books.size() <= 0) {
            return super.onOptionsItemSelected(item);
        }
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("sharePublic", isShare);
        payload.put("books", books);
        LoadOptions options = new LoadOptions(payload);
        options.setShowLoading(true);
        options.setForceRefresh(true);

        // The request runs asynchronously; this method returns before onLoaded is called.
        new BookListRequest(this).load(2015040801, options, new LoadCallback() {

            @Override
            public void onLoaded(LoadResult result) {
                if (result.hasError()) {
                    Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                    showToast("isShare:" + isShare);
                }
            }
        });

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {

        // After a restore the fragment is found by its tag instead of being created again.
        if (savedInstanceState == null) {
            listFragment = new BookListFragment();
            Bundle args = new Bundle();
            args.putInt("tag_seq", -1);
            args.putInt("mode", 2);
            listFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, listFragment, "bookselectforshare").commit();
        } else {
            listFragment = (BookListFragment) getSupportFragmentManager().findFragmentByTag("bookselectforshare");
        }
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.book_select;
    }
}
