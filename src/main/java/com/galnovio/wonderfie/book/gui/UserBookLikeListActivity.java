/*
 * Lists the books a user has liked in a pull-to-refresh grid, paged through a BookLikeCache built
 * for that user's id. loadCallback serves full reloads and switches between the grid and an
 * empty-state layout, while refreshCallback serves load-more. Both append through showBooks into
 * the books list the adapter reads, and both pass the last delivered page to
 * UserBookLikeRefreshTask on a new thread. readArguments needs the "user" extra, because it reads
 * the user's id immediately. On resume, when the logged-in member owns the list, books that have
 * no like record in BookLikeDao are dropped before redrawing.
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
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.book.store.BookLikeCache;
import com.galnovio.wonderfie.book.store.BookLikeDao;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.sync.PagedDataCallback;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfie.view.PressListener;

import java.util.ArrayList;
import java.util.List;

public class UserBookLikeListActivity extends BaseActivity{
    CustomGridRefreshLayout bookGridLayout;

    private GridViewWithHeaderAndFooter bookGrid;
    private SwipeRefreshLayout emptyRefreshLayout;
    BookGridAdapter bookAdapter;
    /**
     * Created in readArguments, so reloadLikes and loadMoreLikes can only use it once that has
     * run.
     */
    BookLikeCache likeService;
    private User user;
    private List<Book> books = new ArrayList<Book>();
    private Handler handler = new Handler();

    private PagedDataCallback<Book> loadCallback = new PagedDataCallback<Book>() {
        // Holds only the latest delivered page, which onLoadFinished hands to saveBooksAsync.
        private List<Book> lastBooks;

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void onLoadFailed() {
            showNetworkError(UserBookLikeListActivity.this);
        }

        @Override
        public void onDataLoaded(List<Book> list) {
            // Nothing is shown once the activity is finishing.
            if(isFinishing())
                return;

            lastBooks = list;
            // Cleared under the list lock, then refilled by showBooks, so the grid shows exactly
            // this page.
            synchronized(books) {
                books.clear();
            }
            showBooks(UserBookLikeListActivity.this, list);
            // An empty result shows the empty layout, which can still be pulled to reload.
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
            if(isFinishing())
                return;
            lastBooks = list;
            synchronized(books) {
                // Appended data also replaces the list instead of adding to it.
                books.clear();
            }
            showBooks(UserBookLikeListActivity.this, list);
        }

        @Override
        public void onLoadFinished() {
            // Only the empty-state spinner is reset here.
            emptyRefreshLayout.setRefreshing(false);
            saveBooksAsync(UserBookLikeListActivity.this, lastBooks);
        }
    };

    /**
     * Load-more results are appended to books without clearing.
     */
    private PagedDataCallback<Book> refreshCallback = new PagedDataCallback<Book>() {
        private List<Book> lastBooks;

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void onLoadFailed() {
            showNetworkError(UserBookLikeListActivity.this);
        }

        @Override
        public void onDataLoaded(List<Book> list) {
            if(isFinishing())
                return;
            lastBooks = list;
            showBooks(UserBookLikeListActivity.this, list);
        }

        @Override
        public void onDataAppended(List<Book> list) {
            if(isFinishing())
                return;
            lastBooks = list;
            showBooks(UserBookLikeListActivity.this, list);
        }

        @Override
        public void onLoadFinished() {
            saveBooksAsync(UserBookLikeListActivity.this, lastBooks);
        }
    };
    /**
     * No user id is passed because likeService was already built for this user; nothing happens
     * without a user.
     */
    static void reloadLikes(UserBookLikeListActivity activity) {
        if (activity.user!=null) {
            activity.likeService.refreshBooks(activity.loadCallback);
        }
    }

    /**
     * The first call creates the adapter over the live list, and later calls only notify; unlike
     * the album grid, the user label stays visible.
     */
    static void showBooks(UserBookLikeListActivity activity, List<Book> list) {
        synchronized(activity.books) {
            if (list!=null) {
                activity.books.addAll(list);
            }
            if (activity.bookAdapter==null) {
                activity.bookAdapter = new BookGridAdapter(activity, activity.books);
                activity.bookGrid.setAdapter(activity.bookAdapter);
            } else {
                activity.bookAdapter.notifyDataSetChanged();
            }
        }
    }

    static void loadMoreLikes(UserBookLikeListActivity activity) {
        if (activity.user!=null) {
            activity.likeService.loadOlderBooks(activity.refreshCallback);
        }
    }

    /**
     * Each call starts a new thread for the task; nothing starts once the activity is finishing.
     */
    static void saveBooksAsync(final UserBookLikeListActivity activity, final List<Book> books) {
        if (activity.isFinishing())
            return;

        final UserBookLikeRefreshTask task = new UserBookLikeRefreshTask(activity,books);
        new Thread(task).start();
    }


    static void showNetworkError(UserBookLikeListActivity activity) {
        if(activity.isFinishing())
            return;
        Toast.makeText(activity, com.galnovio.wonderfiebook.R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.book_shelf;
    }

    @Override
    protected String getPageName() {
        return getString(com.galnovio.wonderfiebook.R.string.wf_book_like);
    }

    @Override
    protected String getTitleText() {
        return getString(com.galnovio.wonderfiebook.R.string.wf_book_like);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ImageLoader.clearMemoryCache();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bookAdapter==null) {
            return;
        }

        //当重新回到该列表页时，防止取消喜欢之后，没有及时更新到当前列表
        MemberSession memberSession = MemberSession.getInstance();
        // Filtering applies only when the logged-in member's nbr equals this list's user id.
        if(memberSession.isLogin() && memberSession.getUserNbr().equals(user.getUserId()))
        {
            //查询已like的book集合
            List<Book> likeBooks=new ArrayList<>();
            // The kept books are collected first and then swapped in under the lock; for example,
            // 5 books with 2 like records gone leaves 3.
            BookLikeDao bookLikeDao=new BookLikeDao();
            for(Book book:books) {
                if (bookLikeDao.hasLike(book.getNbr())) {
                    likeBooks.add(book);
                }
            }
            synchronized(books) {
                books.clear();
                books.addAll(likeBooks);
                bookAdapter.notifyDataSetChanged();
            }
        }
        else
            bookAdapter.notifyDataSetChanged();
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        Intent intent = getIntent();
        user = intent.getParcelableExtra("user");
        // The user extra must be present, because its id is read here at once.
        likeService = new BookLikeCache(user.getUserId());
        bookGridLayout = (CustomGridRefreshLayout) findViewById(R.id.pr_bookshelf);
        emptyRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pr_empty);
        bookGridLayout.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(com.nostra13.universalimageloader.core.ImageLoader.getInstance(), false, true));
        bookGrid = (GridViewWithHeaderAndFooter) findViewById(R.id.gv_explore);
        bookGridLayout.attachGridView(bookGrid);

        SwipeRefreshLayout.OnRefreshListener refreshListener=new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadLikes(UserBookLikeListActivity.this);
            }
        };
        bookGridLayout.setOnRefreshListener(refreshListener);
        // One listener serves both layouts, so pulling on either reloads from the first page.
        emptyRefreshLayout.setOnRefreshListener(refreshListener);
        bookGridLayout.setOnLoadMoreListener(new PressListener() {
            @Override
            public void onRelease() {
                loadMoreLikes(UserBookLikeListActivity.this);
            }
        });
        bookGrid.setSelection(0);
        bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The position is used directly as an index into books.
                Book book = books.get(position);
                ActivityLaunch launch = new ActivityLaunch();
                launch.setExtras(bundle);
                // Books found in BookDatabase open in BookActivity by nbr; others open the explore
                // detail with the whole Book.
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
                reloadLikes(UserBookLikeListActivity.this);
            }
        }, 200);
    }

}
