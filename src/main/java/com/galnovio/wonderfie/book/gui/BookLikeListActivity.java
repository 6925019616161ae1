/*
 * Shows the signed-in member's liked books in a grid and opens the right detail screen when one is
 * tapped. Shortly after setup, refreshLikes issues a forced LikedBookListRequest whose result
 * handler is given this activity, and updateBooks replaces the contents of likedBooks and toggles
 * between the grid and the empty layout. The adapter is built over likedBooks itself, so every
 * later change clears and refills that same list and then notifies the adapter. onResume prunes
 * that list against the local like store. Changes to the list are made while holding its monitor.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.book.adapter.BookGridAdapter;
import com.galnovio.wonderfie.book.handler.LikedBookListRequest;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.book.store.BookLikeDao;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Both the grid layout and the empty layout trigger the same reload, and only one of them is
 * visible at a time.
 */
public class BookLikeListActivity extends BaseActivity {

    private GridViewWithHeaderAndFooter myShelfGrid;
    CustomGridRefreshLayout bookshelfRefreshLayout;

    // Swipe to refresh layout
    SwipeRefreshLayout emptyRefreshLayout;

    /**
     * Never reassigned: the adapter is built over this exact list, so it must be mutated in place.
     */
    private List<Book> likedBooks = new ArrayList<>();

    private BookGridAdapter adapter;

    @Override
    protected int getContentViewRes() {
        return R.layout.book_like;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_book_my_likes);
    }

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_mylikes);
    }

    @Override
    protected void onPause() {
        // Frees cached bitmaps while the screen is hidden; onResume redraws the grid, which loads
        // the images again.
        super.onPause();
        ImageLoader
                .clearMemoryCache();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing to do before the first result has created the adapter.
        if (adapter != null) {
            if (MemberSession.getInstance().isLogin()) {
                // Keeps only books whose number BookLikeDao still reports as liked, preserving
                // their order; for example 4 books with one no longer liked leave 3.
                List<Book> list = new ArrayList<>();
                BookLikeDao likeDao = new BookLikeDao();
                for (Book book : likedBooks) {
                    if (likeDao.hasLike(book.getNbr())) {
                        list.add(book);
                    }
                }
                // The filtered copy is built outside the lock, and the lock covers only the swap
                // and the redraw.
                synchronized (likedBooks) {
                    likedBooks.clear();
                    likedBooks.addAll(list);
                    adapter.notifyDataSetChanged();
                }
            } else {
                // When logged out the list is left unchanged and only redrawn.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        bookshelfRefreshLayout = (CustomGridRefreshLayout) findViewById(R.id.pr_bookshelf);
        emptyRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pr_empty);

        bookshelfRefreshLayout.setOnScrollListener(new PauseOnScrollListener(com.nostra13.universalimageloader.core.ImageLoader.getInstance(), false, true));
        myShelfGrid = (GridViewWithHeaderAndFooter) findViewById(R.id.gv_myshelf);
        // The like list is loaded in one request, so paging at the bottom is turned off.
        bookshelfRefreshLayout.setLoadMoreEnabled(false);

        SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLikes(BookLikeListActivity.this);
            }
        };
        bookshelfRefreshLayout.setOnRefreshListener(onRefreshListener);
        emptyRefreshLayout.setOnRefreshListener(onRefreshListener);

        // Clicks go through likedBooks.get(position), so grid positions must match list indices.
        myShelfGrid.setSelection(0);
        myShelfGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Bundle extras = new Bundle();
                Book book = likedBooks.get(position);

                ActivityLaunch launch = new ActivityLaunch();
                launch.setExtras(extras);

                BookDatabase db = new BookDatabase();
                // A book already in the local BookDatabase opens the regular book screen by its
                // number; any other book is passed whole to the explore detail screen.
                if (db.existsByNbr(book.getNbr())) {
                    extras.putString("album_nbr", book.getNbr());
                    startActivityByClass(launch, BookActivity.class);
                } else {
                    extras.putParcelable("bookExplore", book);
                    startActivityByClass(launch, BookExploreDetailActivity.class);
                }
            }
        });

        // The 200 ms delay runs the first load after setup, with the spinner already showing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bookshelfRefreshLayout.setRefreshing(true);
                refreshLikes(BookLikeListActivity.this);
            }
        }, 200);
    }

    /**
     * Static and given the activity explicitly, so the request and its handler refer to the
     * activity passed in; forceRefresh asks the loader not to reuse earlier data.
     */
    static void refreshLikes(BookLikeListActivity activity) {
        LoadOptions options = new LoadOptions();
        options.setForceRefresh(true);

        new LikedBookListRequest(activity).load(2015100901, options, new BookLikeListResultHandler(activity));
    }

    /**
     * A null list is treated as empty: the grid is cleared and the empty layout is shown. The
     * first call creates the adapter and attaches it to the grid, and later calls only notify it.
     */
    static void updateBooks(BookLikeListActivity activity, List<Book> list) {
        synchronized (activity.likedBooks) {
            activity.likedBooks.clear();
            if (list != null) {
                activity.likedBooks.addAll(list);
            }

            if (activity.adapter == null) {
                activity.adapter = new BookGridAdapter(activity, activity.likedBooks);
                activity.myShelfGrid.setAdapter(activity.adapter);
            } else {
                activity.adapter.notifyDataSetChanged();
            }

            // The empty layout has its own refresh listener, so a pull still reloads when there
            // are no likes.
            if (activity.likedBooks.size() == 0) {
                activity.emptyRefreshLayout.setVisibility(View.VISIBLE);
                activity.bookshelfRefreshLayout.setVisibility(View.GONE);
            } else {
                activity.emptyRefreshLayout.setVisibility(View.GONE);
                activity.bookshelfRefreshLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
