/*
 * Shows the books of one explore category in a grid with pull-to-refresh and load-more.
 * onCreateView reads the category from the cg argument, wires the refresh layout and posts an
 * initial refresh task. loadBooks sends getExpCount() as ExpNbr, along with the reset and
 * manual-refresh flags, to BookExploreHandler, and BookExploreLoadCallback receives the result.
 * updateBooks replaces or extends the books list the adapter shares, holding the lock on that
 * list. onResume copies cached counters into the same list under the same lock.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.book.adapter.BookGridAdapter;
import com.galnovio.wonderfie.book.handler.BookExploreHandler;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.object.BookExpCg;
import com.galnovio.wonderfie.book.store.BookCounterCache;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookExploreByCgFragment extends BaseFragment {

    BookExpCg category;

    CustomGridRefreshLayout refreshLayout;
    private GridViewWithHeaderAndFooter gridView;

    /**
     * Kept across view recreation: it is built once and then returned again, so the setup in
     * onCreateView runs once per fragment instance.
     */
    private View rootView;
    private BookGridAdapter adapter;

    private BookExploreHandler requester;

    /**
     * Shared with BookGridAdapter and used as the lock object by updateBooks and onResume, so it
     * must not be reassigned.
     */
    List<Book> books = new ArrayList<>();

    /**
     * Checked in onResume: a spinner still showing while this is false is turned off.
     */
    boolean refreshing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            Bundle arguments = getArguments();
            // Requires the cg argument; CategoryPagerAdapter.getItem in BookExplore2Activity sets
            // it.
            category = (BookExpCg) arguments.getParcelable("cg");

            refreshLayout = (CustomGridRefreshLayout) rootView.findViewById(R.id.pr_bookshelf);
            gridView = (GridViewWithHeaderAndFooter) rootView.findViewById(R.id.gv_explore);
            refreshLayout.attachGridView(gridView);
            // Image loading keeps running during normal scrolling and pauses only while the grid
            // is flinging.
            refreshLayout.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(com.nostra13.universalimageloader.core.ImageLoader.getInstance(), false, true));
            refreshLayout.setLoadMoreEnabled(false);
            refreshLayout.setOnRefreshListener(new ExploreRefreshListener(this));
            refreshLayout.setOnLoadMoreListener(new ExploreLoadMoreListener(this));
            refreshLayout.post(new BookExploreRefreshTask(this));
            gridView.setOnItemClickListener(new BookExploreItemClickListener(BookExploreByCgFragment.this));
        }
        return rootView;
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.book_explore;
    }


    @Override
    public void onPause() {
        super.onPause();
        ImageLoader.clearMemoryCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Until the first load creates the adapter, there is nothing to update.
        if (adapter != null) {
            synchronized (books) {
                refreshBookCounters();
                adapter.notifyDataSetChanged();
            }
        }
        if (refreshLayout.isRefreshing() && !refreshing) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * With clean, the list is cleared before adding; otherwise the books are appended, and null
     * adds nothing. The first call builds the adapter and hides the user, like-count and
     * comment-count parts depending on the category's flags.
     */
    static void updateBooks(BookExploreByCgFragment context, List<Book> books, boolean clean) {
        synchronized (context.books) {
            if (clean) {
                context.books.clear();
            }
            if (books != null) {
                context.books.addAll(books);
            }
            if (context.adapter == null) {
                context.adapter = new BookGridAdapter(context.getActivity(), context.books);
                if (!context.category.isEnabled()) {
                    context.adapter.hideUser();
                }
                if (!context.category.isLocked()) {
                    context.adapter.hideLikeCount();
                }
                if (!context.category.isPrintable()) {
                    context.adapter.hideCmtCount();
                }
                context.gridView.setAdapter(context.adapter);
            } else {
                context.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * refresh goes both into the payload as reset and to the callback, and refreshIndicator marks
     * a manual pull. One BookExploreHandler is created on first use and reused.
     */
    static void loadBooks(BookExploreByCgFragment context, boolean refresh, boolean refreshIndicator) {
        if (context.requester == null) {
            context.requester = new BookExploreHandler(context.getActivity());
        }

        HashMap<String, Object> payload = new HashMap<>();
        payload.put("ExpNbr", context.category.getExpCount());
        payload.put("reset", refresh);
        payload.put("handRefresh", refreshIndicator);

        LoadOptions options = new LoadOptions(payload);
        options.setForceRefresh(true);
        context.requester.load(2016022002, options, new BookExploreLoadCallback(context, refresh));
    }

    // Applies the cached counters to the loaded books.
    private void refreshBookCounters() {

        if (books != null) {
            int size = books.size();
            if (size > 0) {
                ArrayList<String> nbrs = new ArrayList<>();
                for (Book book : books) {
                    nbrs.add(book.getNbr());
                }
                BookCounterCache cache = new BookCounterCache();
                // One cache lookup for all nbrs; books without a cached counter keep the one
                // they have. Callers hold the lock on books.
                Map<String, BookCounter> counters = cache.getCounters(nbrs, false);
                String nbr;
                Book book;
                BookCounter counter;
                for (int i = 0; i < size; i++) {
                    book = books.get(i);
                    nbr = book.getNbr();
                    counter = counters.get(nbr);
                    if (counter != null) {
                        book.setCounter(counter);
                    }
                }
            }
        }
    }
}
