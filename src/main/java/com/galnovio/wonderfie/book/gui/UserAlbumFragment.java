/*
 * Shows one user's albums in a pull-to-refresh grid, loaded page by page through BookAlbumCache.
 * Two PagedDataCallback objects receive results on the fragment's handler: albumCallback serves
 * full reloads and switches between the grid and an empty-state layout, while refreshCallback
 * serves load-more. Both go through showBooks, which appends to the single books list the adapter
 * reads, and when loading finishes both hand the last page to BookAlbumLoadTask on a new thread.
 * Every shown change to books synchronizes on that list. Tapping a book opens BookActivity if
 * BookDatabase has its nbr, and otherwise the explore detail screen.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.book.adapter.BookGridAdapter;
import com.galnovio.wonderfie.book.store.BookAlbumCache;
import com.galnovio.wonderfie.book.store.BookCounterCache;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.sync.PagedDataCallback;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfie.view.PressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserAlbumFragment extends BaseFragment {
    CustomGridRefreshLayout bookGridLayout;

    private GridViewWithHeaderAndFooter bookGrid;
    private SwipeRefreshLayout emptyRefreshLayout;
    BookGridAdapter bookAdapter;
    BookAlbumCache bookService = new BookAlbumCache();
    private User user;
    /**
     * This one list instance is shared with the adapter; it is cleared and refilled in place and
     * never reassigned, so the adapter keeps seeing current data.
     */
    private List<Book> books = new ArrayList<Book>();
    /**
     * Created with the fragment, on the main thread, and returned by both callbacks' getHandler.
     */
    private Handler handler = new Handler();

    private PagedDataCallback<Book> albumCallback = new PagedDataCallback<Book>() {
        // Holds only the most recently delivered page, which is what onLoadFinished passes to
        // saveBooksAsync.
        private List<Book> lastBooks;

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void onLoadFailed() {
            showNetworkError(UserAlbumFragment.this);
        }

        @Override
        public void onDataLoaded(List<Book> list) {
            // Results that arrive while the host activity is finishing are dropped.
            if(getActivity()!=null&&getActivity().isFinishing())
                return;

            lastBooks = list;
            // After the clear, showBooks refills the list, so the grid shows exactly this page.
            synchronized(books) {
                books.clear();
            }
            showBooks(UserAlbumFragment.this, list);
            // Checked after the refill: a null or empty page switches to the empty layout, which
            // has the same refresh listener, so the user can still pull to reload.
            if(books.size()==0) {
                emptyRefreshLayout.setVisibility(View.VISIBLE);
                bookGridLayout.setVisibility(View.GONE);
            }else
            {
                emptyRefreshLayout.setVisibility(View.GONE);
                bookGridLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDataAppended(List<Book> list) {
            if(getActivity()!=null&&getActivity().isFinishing())
                return;
            lastBooks = list;
            synchronized(books) {
                // This path also clears first, so the grid ends up holding only the newly
                // delivered list.
                books.clear();
            }
            showBooks(UserAlbumFragment.this, list);
        }

        @Override
        public void onLoadFinished() {
            // Only the empty-state spinner is reset here.
            emptyRefreshLayout.setRefreshing(false);
            saveBooksAsync(UserAlbumFragment.this, lastBooks);
        }
    };

    /**
     * Load-more results: pages are appended to books without clearing.
     */
    private PagedDataCallback<Book> refreshCallback = new PagedDataCallback<Book>() {
        private List<Book> lastBooks;

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void onLoadFailed() {
            showNetworkError(UserAlbumFragment.this);
        }

        @Override
        public void onDataLoaded(List<Book> list) {
            if(getActivity()!=null&&getActivity().isFinishing())
                return;
            lastBooks = list;
            showBooks(UserAlbumFragment.this, list);
        }

        @Override
        public void onDataAppended(List<Book> list) {
            if(getActivity()!=null&&getActivity().isFinishing())
                return;
            lastBooks = list;
            showBooks(UserAlbumFragment.this, list);
        }

        @Override
        public void onLoadFinished() {
            saveBooksAsync(UserAlbumFragment.this, lastBooks);
        }
    };
    /**
     * Does nothing when the intent carried no user.
     */
    static void reloadAlbums(UserAlbumFragment fragment) {
        if (fragment.user!=null) {
            fragment.bookService.refreshBooks(fragment.user.getUserId(), fragment.albumCallback);
        }
    }

    /**
     * The first call creates the adapter over the live books list and hides the user label; later
     * calls only notify. A null list adds nothing but still builds or refreshes the adapter.
     */
    static void showBooks(UserAlbumFragment fragment, List<Book> list) {
        synchronized(fragment.books) {
            if (list!=null) {
                fragment.books.addAll(list);
            }
            if (fragment.bookAdapter==null) {
                fragment.bookAdapter = new BookGridAdapter(fragment.getActivity(), fragment.books);
                fragment.bookAdapter.hideUser();
                fragment.bookGrid.setAdapter(fragment.bookAdapter);
            } else {
                fragment.bookAdapter.notifyDataSetChanged();
            }
        }
    }

    static void loadMoreAlbums(UserAlbumFragment fragment) {
        if (fragment.user!=null) {
            fragment.bookService.loadOlderBooks(fragment.user.getUserId(), fragment.refreshCallback);
        }
    }

    /**
     * Each call starts its own thread for the task.
     */
    static void saveBooksAsync(final UserAlbumFragment fragment, final List<Book> books) {
        if (fragment.getActivity()!=null&&fragment.getActivity().isFinishing())
            return;

        final BookAlbumLoadTask task = new BookAlbumLoadTask(fragment,books);
        new Thread(task).start();
    }

    /**
     * Fetches counters for all books in one call, keyed by nbr. Books with no matching counter
     * keep whatever counter they had before. An empty list returns early.
     */
    private void fillBookCounters() {
        List<Book> books = this.books;
        if (books==null) {
            return;
        }

        int size = books.size();
        if (size<=0) {
            return;
        }

        ArrayList<String> nbrs = new ArrayList<String>();
        for (Book book : books) {
            nbrs.add(book.getNbr());
        }

        Map<String, BookCounter> counters = new BookCounterCache().getCounters(nbrs, false);
        // onResume calls this while holding the books lock, and every shown writer to books takes
        // the same lock, so the size read earlier stays valid through the loop.
        for (int i=0; i<size; i++) {
            Book book = books.get(i);
            String nbr = book.getNbr();
            BookCounter counter = counters.get(nbr);
            if (counter!=null) {
                book.setCounter(counter);
            }
        }
    }

    static void showNetworkError(UserAlbumFragment fragment) {
        if(fragment.getActivity()!=null&&fragment.getActivity().isFinishing())
            return;
        // Shown for both reload and load-more failures.
        Toast.makeText(fragment.getActivity(), com.galnovio.wonderfiebook.R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Intent intent = getActivity().getIntent();
        // The user is read from the host activity's intent, not from fragment arguments.
        user = intent.getParcelableExtra("user");

        bookGridLayout = (CustomGridRefreshLayout) getView().findViewById(R.id.pr_bookshelf);
        emptyRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.pr_empty);
        // Image loading keeps running during normal scrolling and pauses only during flings.
        bookGridLayout.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(com.nostra13.universalimageloader.core.ImageLoader.getInstance(), false, true));
        bookGrid = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.gv_explore);
        bookGridLayout.attachGridView(bookGrid);

        // A single listener serves both the grid and the empty layout, so pulling on either one
        // reloads from the first page.
        SwipeRefreshLayout.OnRefreshListener refreshListener=new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadAlbums(UserAlbumFragment.this);
            }
        };
        bookGridLayout.setOnRefreshListener(refreshListener);
        emptyRefreshLayout.setOnRefreshListener(refreshListener);
        bookGridLayout.setOnLoadMoreListener(new PressListener() {
            @Override
            public void onRelease() {
                loadMoreAlbums(UserAlbumFragment.this);
            }
        });
        bookGrid.setSelection(0);
        bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The tapped position is used directly as an index into books.
                Book book = books.get(position);
                ActivityLaunch launch = new ActivityLaunch();
                launch.setExtras(bundle);
                if (new BookDatabase().existsByNbr(book.getNbr())) {
                    bundle.putString("album_nbr", book.getNbr());
                    startActivityByClass(launch, BookActivity.class);
                } else {
                    bundle.putParcelable("bookExplore", book);
                    startActivityByClass(launch, BookExploreDetailActivity.class);
                }
            }
        });
        // The first load starts 200 ms later, with the grid layout's refreshing and loading flags
        // set before the request.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bookGridLayout.setRefreshing(true);
                bookGridLayout.setLoading(true);
                reloadAlbums(UserAlbumFragment.this);
            }
        }, 200);
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.book_shelf;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops decoded images from the memory cache whenever the fragment leaves the foreground.
        ImageLoader.clearMemoryCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the first data arrives there is no adapter and nothing to refresh.
        if (bookAdapter==null) {
            return;
        }
        synchronized(books) {
            fillBookCounters();
            bookAdapter.notifyDataSetChanged();
        }
    }
}
