/*
 * Paged list of the users that the user in the "user" extra follows. readArguments builds a
 * FollowingList for that user's id. It connects pull-down to startRefresh and scrolling to the end
 * to loadMore, then starts a refresh 200 ms later. A refresh callback replaces the rows and a
 * load-more callback appends to them. Both write to the shared users list behind one
 * FollowListAdapter and end in refreshFinished, which reads getHasMore to set the footer and
 * pull-down. Every tapped row opens UserProfileActivity by class name and has no own-profile
 * check.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.member.cache.FollowingList;
import com.galnovio.wonderfie.member.follow.FollowListAdapter;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.sync.PagedDataCallback;
import com.galnovio.wonderfie.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

public class UserFollowingActivity extends MemberLoginBaseActivity {

    /**
     * The adapter is built on this exact list, so rows appear after a change here and an adapter
     * notify.
     */
    private List<User> users = new ArrayList<>();
    private PullToRefreshView refreshView;
    private View emptyView;
    private ListView listView;
    private FollowListAdapter adapter;
    private FollowingList dataSource;
    private User user;

    /**
     * Both paged callbacks hand this handler to the data source through getHandler.
     */
    private Handler handler = new Handler();

    private PagedDataCallback<User> refreshCallback = new PagedDataCallback<User>() {

        // The most recent page, passed to refreshFinished when loading finishes.
        private List<User> lastData;

        @Override
        public void onDataAppended(List<User> data) {
            if (isFinishing()) {
                return;
            }
            lastData = data;
            // The refresh path clears before adding, even when the data arrives as an append, so
            // old rows never mix with a new first page.
            synchronized (users) {
                users.clear();
            }
            appendAdapter(data);
        }

        @Override
        public void onDataLoaded(List<User> data) {
            if (isFinishing()) {
                return;
            }
            lastData = data;
            synchronized (users) {
                users.clear();
            }
            appendAdapter(data);

            // An empty first page swaps the list for the empty view. A later non-empty load swaps
            // them back.
            if (users.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                refreshView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                refreshView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void onLoadFailed() {
            networkError();
        }

        @Override
        public void onLoadFinished() {
            refreshFinished(lastData);
            // Only a refresh resets the header. Load-more completions skip this step.
            refreshView.resetHeader();
        }
    };

    /**
     * Adds pages to the existing rows and never clears or switches to the empty view.
     */
    private PagedDataCallback<User> loadMoreCallback = new PagedDataCallback<User>() {

        private List<User> lastData;

        @Override
        public void onDataAppended(List<User> data) {
            if (isFinishing()) {
                return;
            }
            lastData = data;
            appendAdapter(data);
        }

        @Override
        public void onDataLoaded(List<User> data) {
            if (isFinishing()) {
                return;
            }
            lastData = data;
            appendAdapter(data);
        }

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void onLoadFailed() {
            networkError();
        }

        @Override
        public void onLoadFinished() {
            refreshFinished(lastData);
        }
    };

    void startRefresh() {
        if (user != null) {
            dataSource.refresh(refreshCallback);
        }
    }

    /**
     * The first delivery creates the adapter and attaches it to listView; each later one only
     * notifies it. A null page leaves the rows unchanged.
     */
    private void appendAdapter(List<User> data) {
        synchronized (users) {
            if (data != null) {
                users.addAll(data);
            }
            if (adapter == null) {
                adapter = new FollowListAdapter(this, users);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    void loadMore() {
        if (user != null) {
            dataSource.loadMore(loadMoreCallback);
        }
    }

    /**
     * For example, if getHasMore is false after the last page, the footer is hidden and pull-down
     * is disabled, so onLoadMore cannot be triggered again.
     */
    private void refreshFinished(List<User> data) {
        if (!isFinishing()) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            boolean hasMore = dataSource.getHasMore();
            refreshView.setPullDownEnabled(hasMore);
            if (hasMore) {
                refreshView.showFooter();
            } else {
                refreshView.hideFooter();
            }
        }
    }

    private void networkError() {
        if (!isFinishing()) {
            Toast.makeText(UserFollowingActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected String getPageName() {
        return getString(R.string.wf_follow_following);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_follow_following);
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.user_list;
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Frees cached images from memory while the screen is in the background.
        ImageLoader.clearMemoryCache();
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (adapter != null) {
            // Follow state is refreshed on every resume, so unfollows made on a profile screen
            // show when the user returns.
            adapter.refreshFollowed();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        // The extra is required, because the next line calls getUserId on it.
        user = getIntent().getParcelableExtra("user");
        dataSource = new FollowingList(user.getUserId());

        refreshView = (PullToRefreshView) findViewById(R.id.pr_list);
        emptyView = findViewById(R.id.empty);
        // Image loading pauses only during flings, not during ordinary scrolling.
        refreshView.setOnScrollListener2(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(com.nostra13.universalimageloader.core.ImageLoader.getInstance(), false, true));

        listView = (ListView) findViewById(android.R.id.list);
        // Kept hidden until refreshFinished learns whether another page exists.
        refreshView.hideFooter();
        refreshView.setListener(new PullToRefreshView.RefreshListener() {

            @Override
            public void onLoadMore(PullToRefreshView view, int page) {
                loadMore();
            }

            @Override
            public void onRefresh(PullToRefreshView view, boolean autoScroll) {
                startRefresh();
            }

        });
        listView.setSelection(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The row's User is passed under the same "user" key that these list screens read
                // themselves.
                final User user = (User) parent.getItemAtPosition(position);
                ActivityLaunch launch = new ActivityLaunch();
                launch.setExtras(bundle);
                bundle.putParcelable("user", user);
                startActivityByName(launch, "com.galnovio.wonderfie.book.gui.UserProfileActivity");
            }
        });
        // The first refresh is started through the view after 200 ms, so it begins only after
        // setup has finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshView.startRefresh(true);
            }
        }, 200);
    }
}
