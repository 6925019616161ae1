/*
 * Shows a pull-to-refresh list of book messages fetched through a BookDetail used as a pager. A
 * refresh calls load with refreshCallback, which marks album messages read and replaces the list;
 * load-more calls reload with loadMoreCallback, which appends. Both callbacks deliver on
 * uiHandler, update the messages list shared with the adapter, and switch load-more on or off from
 * isReady. Tapping a row opens BookActivity for that message's local book number.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.adapter.MessageAdapter;
import com.galnovio.wonderfie.book.object.BookDetail;
import com.galnovio.wonderfie.book.store.BookMessageStore;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.manager.ActivityStack;
import com.galnovio.wonderfie.sync.PagedDataCallback;
import com.galnovio.wonderfie.view.CustomRefreshLayout;
import com.galnovio.wonderfie.view.PressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表
 *
 */
public class BookMsgListActivity extends BaseActivity {
    private ListView msgListView;
    /**
     * Pager for the message list: load starts a refresh and reload fetches more, each reporting to
     * its own callback.
     */
    private BookDetail msgPager = new BookDetail();
    /**
     * Held by the adapter as its data, so it is changed in place and then notifyDataSetChanged is
     * called instead of swapping lists.
     */
    private List<BookDetail> messages = new ArrayList<>();
    private MessageAdapter msgAdapter;
    /**
     * Returned by both callbacks' getHandler, so their results are handled on the thread that
     * created the activity.
     */
    private Handler uiHandler = new Handler();

    private CustomRefreshLayout refreshLayout;
    @Override
    protected int getContentViewRes() {
        return R.layout.book_msglist;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_book_newmsg);
    }

    /**
     * After the normal back handling, the home activity is started if ActivityStack does not
     * report it open.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!ActivityStack.getInstance().isActivityOpen(WFApp.getInstance().getHomeActivityClass())) {
            startActivityByClass(null, WFApp.getInstance().getHomeActivityClass());
        }
    }

    @Override
    protected void readArguments(Bundle args) {
        // The views and listeners are wired here; the arguments bundle is not used.
        refreshLayout = (CustomRefreshLayout) findViewById(R.id.refreshLayout);
        msgListView = (ListView) findViewById(R.id.lv_msglist);
        msgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
                // position indexes messages, the same list the adapter shows.
                final BookDetail msg = messages.get(position);
                Bundle args = new Bundle();
                ActivityLaunch launch = new ActivityLaunch();
                launch.setExtras(args);
                args.putString("album_nbr", msg.getLocalBook().getNbr());
                startActivityByClass(launch,BookActivity.class);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshMessages(BookMsgListActivity.this);
            }
        });
        refreshLayout.setLoadMoreListener(new PressListener() {
            @Override
            public void onRelease() {
                loadMoreMessages(BookMsgListActivity.this);
            }
        });
        // The first refresh is posted so the spinner is set once the layout is attached, then
        // loading starts.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                refreshMessages(BookMsgListActivity.this);
            }
        });
    }

    static void refreshMessages(BookMsgListActivity msgActivity) {
        msgActivity.msgPager.load(msgActivity.refreshCallback);
    }

    static void loadMoreMessages(BookMsgListActivity msgActivity) {
        msgActivity.msgPager.reload(msgActivity.loadMoreCallback);
    }
    private PagedDataCallback<BookDetail> refreshCallback = new PagedDataCallback<BookDetail>() {
        @Override
        public Handler getHandler() {
            return uiHandler;
        }

        @Override
        public void onLoadFailed() {
            showNetworkError(BookMsgListActivity.this);
        }

        // A refresh marks album messages read and clears the list first, so new results replace
        // the old ones.
        @Override
        public void onDataLoaded(List<BookDetail> details) {
            if (isFinishing()) {
                return;
            }
            BookMessageStore.markAlbumMsgsRead();
            messages.clear();
            appendMessages(BookMsgListActivity.this, details);
        }

        // For a refresh, appended data also replaces the list.
        @Override
        public void onDataAppended(List<BookDetail> details) {
            if (isFinishing()) {
                return;
            }
            messages.clear();
            appendMessages(BookMsgListActivity.this, details);
        }

        @Override
        public void onLoadFinished() {
            if (isFinishing()) {
                return;
            }
            refreshLayout.setRefreshing(false);
            // Load-more stays enabled only while the pager reports isReady.
            boolean canloadMore=msgPager.isReady();
            Log.logDebug(getClass(),"canloadMore:"+canloadMore);
            refreshLayout.setLoadMoreEnabled(msgPager.isReady());
        }
    };

    private PagedDataCallback<BookDetail> loadMoreCallback = new PagedDataCallback<BookDetail>() {
        @Override
        public Handler getHandler() {
            return uiHandler;
        }

        @Override
        public void onLoadFailed() {
            showNetworkError(BookMsgListActivity.this);
        }

        // Both data events append, so load-more results add to the existing rows.
        @Override
        public void onDataLoaded(List<BookDetail> details) {
            if (isFinishing()) {
                return;
            }
            appendMessages(BookMsgListActivity.this, details);
        }

        @Override
        public void onDataAppended(List<BookDetail> details) {
            if (isFinishing()) {
                return;
            }
            appendMessages(BookMsgListActivity.this, details);
        }

        @Override
        public void onLoadFinished() {
            if (isFinishing()) {
                return;
            }
            refreshLayout.setLoading(false);
            refreshLayout.setLoadMoreEnabled(msgPager.isReady());
        }
    };

    /**
     * No toast once the activity is finishing.
     */
    static void showNetworkError(BookMsgListActivity msgActivity) {
        if (msgActivity.isFinishing()) {
            return;
        }
        Toast.makeText(msgActivity, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null batch adds nothing but still refreshes the view. The adapter is created on the first
     * call around the shared list, and later calls only notify it.
     */
    static void appendMessages(BookMsgListActivity msgActivity, List<BookDetail> append) {
        if (append != null) {
            msgActivity.messages.addAll(append);
        }
        if (msgActivity.msgAdapter == null) {
            msgActivity.msgAdapter = new MessageAdapter(msgActivity.messages);
            msgActivity.msgListView.setAdapter(msgActivity.msgAdapter);
        } else {
            msgActivity.msgAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_msg);
    }
}
