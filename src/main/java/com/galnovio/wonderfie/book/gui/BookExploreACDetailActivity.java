/*
 * Shows one explore book in a page viewer and offers a make button and a set-cover action.
 * readArguments sends the intent extras to BookExploreHandler. On success, the explore entry of
 * the result map becomes book, and bindBook wires the button, title and BookView. The set-cover
 * menu item downloads the first page into the explore directory behind a blocking progress dialog.
 * Its results go to SaveBookCallback or NetworkErrorCallback.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.handler.BookExploreHandler;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.view.bookview.BookView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class BookExploreACDetailActivity extends BaseActivity {

    Book book;
    private BookView bookView;
    private String title;

    /**
     * Reads the title extra on first use and keeps it; an empty title is read again on the next
     * call.
     */
    @Override
    protected String getPageName() {
        if(TextUtils.isEmpty(title)){
            title = getIntent().getStringExtra("title");
        }
        return title;
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.book_explore_acdetail;
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {

        Bundle bundle = getIntent().getExtras();
        // Without extras no request is sent, and the loading view stays.
        if(bundle == null){
            return;
        }
        LoadOptions options = new LoadOptions(bundle);
        options.setForceRefresh(true);
        BookExploreHandler bookExploreHandler = new BookExploreHandler(this);
        bookExploreHandler.load(2015082101, options, new LoadCallback() {
            @Override
            public void onLoaded(LoadResult loadResult) {
                // An error only shows its message; the loading view is left in place.
                if(loadResult.hasError()) {
                    Toast.makeText(BookExploreACDetailActivity.this, loadResult.getMessage(), Toast.LENGTH_SHORT).show();
                }else{
                    findViewById(R.id.ll_loading).setVisibility(View.GONE);
                    Map<String, Object> data = (Map<String, Object>) loadResult.getData();
                    book = (Book) data.get("explore");
                    // A result without an explore book leaves the view unbound.
                    if (book == null) {
                        return;
                    }
                    bindBook(BookExploreACDetailActivity.this);
                }
            }
        });
    }

    /**
     * Requires book to be set. Page height is the available screen height minus 90dp; for example,
     * 1800px available at 3x density gives 1800 - 270 = 1530px.
     */
    static void bindBook(BookExploreACDetailActivity that) {

        that.findViewById(R.id.btn_make).setOnClickListener(new BookExploreACMakeClickListener(that));
        that.setTitle3(that.book.getTitle());

        that.bookView = (BookView) that.findViewById(R.id.bookview);
        that.bookView.setPageHeight(ScreenUtils.getAvailableHeight(that) - JsonUtils.dpToPx(that, 90.0f));
        that.bookView.setVisibility(View.VISIBLE);

        that.bookView.setPreloadCallback(new AlbumViewStatCallback(that));
        JSONArray pageList = that.book.getPageList();
        // Pages are resolved against FileStorage.exploreDir(), the same directory the set-cover
        // download writes to.
        that.bookView.setData(that, pageList, FileStorage.exploreDir());
        that.bookView.bindView();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.book_acdetail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Acts only once book has loaded and has at least one page. If reading the first entry
        // fails, the error is printed and no progress or download starts.
        if(itemId == R.id.action_set){
            if(book != null) {
                showToastRes(R.string.ga_home_gift_explore_setcover);
                JSONArray pageList = book.getPageList();
                if(pageList != null && pageList.length() > 0) {
                    try {
                        // The first page is used as the cover.
                        String pic = pageList.getString(0);
                        WFApp.getInstance().showBlockingProgress(this,"","", false);
                        new ImageLoader(FileStorage.exploreDir())
                                .downloadImage(pic,new SaveBookCallback(this),new NetworkErrorCallback(this));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
