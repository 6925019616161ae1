/*
 * Shows book categories as tabs over a ViewPager, starting from a loading view inside the empty
 * layout. readArguments starts book sync and posts loadCategories, which also runs on
 * pull-to-refresh and sends its result to BookExploreResultHandler. Once categories is filled,
 * buildCategoryTabs swaps in the container layout, adds one tab per entry and wires the pager, and
 * selectCategory marks the current tab. A null entry in categories stands for the following page
 * in both the tabs and the pager. onDestroy stops the sync started here.
 */
package com.galnovio.wonderfie.book.gui;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.torrodor.hohemstudiox.R;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.book.handler.BookExploreHandler;
import com.galnovio.wonderfie.book.object.BookExpCg;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LoadOptions;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class BookExplore2Activity extends BaseActivity {

    SwipeRefreshLayout refreshLayout;
    TextView emptyView;

    private LinearLayout loadingContainer;

    private BookExploreHandler apiClient;

    private LinearLayout categoryBar;
    ViewPager viewPager;

    private CategoryPagerAdapter pagerAdapter;

    /**
     * Must be filled before buildCategoryTabs runs; its size is both the tab count and the page
     * count, and it may hold null for the following page.
     */
    List<BookExpCg> categories = new ArrayList<>();

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_bookexplore);
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.empty;
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {

        NetworkClient.startBookSync();
        loadingContainer = (LinearLayout) findViewById(R.id.ll_fragment);

        LayoutInflater inflater = LayoutInflater.from(this);
        View loadingView = inflater.inflate(R.layout.book_explore_loading, loadingContainer, false);
        loadingContainer.addView(loadingView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.pr_empty);
        emptyView = (TextView) findViewById(R.id.tv_nodata);
        refreshLayout.setColorSchemeColors(Color.parseColor("#679c00"));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCategories(BookExplore2Activity.this);
            }
        });
        // Posted so the first load starts after the layout is attached, through the same path as a
        // pull-to-refresh.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                loadCategories(BookExplore2Activity.this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetworkClient.stopBookSync();
        // Clears these view fields and replaces the content with a bare View, which detaches the
        // old hierarchy.
        refreshLayout = null;
        emptyView = null;
        setContentView(new View(this));
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_book_explore);
    }

    /**
     * Selects only the tab at index and clears all others; an index outside the range leaves no
     * tab selected.
     */
    final void selectCategory(int index) {
        int childSize = categoryBar.getChildCount();
        for (int i = 0; i < childSize; i++) {
            categoryBar.getChildAt(i).setSelected(index == i);
        }
    }

    private class CategoryPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Soft references let the system reclaim pages under memory pressure; a cleared or absent
         * entry is rebuilt in getItem.
         */
        SparseArrayCompat<SoftReference<Fragment>> fragmentCache = new SparseArrayCompat<>();

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Reuses the cached fragment for this position while it is still reachable, otherwise
            // builds a new one; either way the cache entry is written again.
            SoftReference<Fragment> reference = fragmentCache.get(position);
            Fragment fragment = null;
            if (reference != null) {
                fragment = reference.get();
            }
            if (fragment == null) {
                // A null category stands for the "following" page.
                if (categories.get(position) == null) {
                    fragment = new BookFollowListFragment();
                } else {
                    BookExpCg cg = categories.get(position);
                    fragment = new BookExploreByCgFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("cg", cg);
                    fragment.setArguments(args);
                }
            }
            fragmentCache.put(position, new SoftReference<>(fragment));
            return fragment;
        }
    }

    /**
     * Shows the spinner and hides the no-data text. One BookExploreHandler is created on first use
     * and kept for later refreshes.
     */
    static void loadCategories(BookExplore2Activity activity){
        activity.refreshLayout.setRefreshing(true);
        activity.emptyView.setVisibility(View.GONE);
        if(activity.apiClient == null){
            activity.apiClient = new BookExploreHandler(activity);
        }
        LoadOptions options = new LoadOptions();
        options.setForceRefresh(true);
        activity.apiClient.load(2016022001, options, new BookExploreResultHandler(activity));
    }

    /**
     * Removes the loading view and inflates the container into its holder, then sets the same
     * layout as the whole content view, so categoryBar and viewPager are looked up in the new
     * content.
     */
    static void buildCategoryTabs(BookExplore2Activity activity) {
        activity.loadingContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View mainView = inflater.inflate(R.layout.book_explore_container,
                activity.loadingContainer, false);
        activity.loadingContainer.addView(mainView);
        activity.setContentView(R.layout.book_explore_container);
        activity.categoryBar = (LinearLayout) activity.findViewById(R.id.ll_cg);
        activity.viewPager = (ViewPager)activity.findViewById(R.id.vp_explore);

        inflater = LayoutInflater.from(activity);
        // One tab per category: a null entry gets the following label and no icon, while others
        // show their name and show the icon only when isVisible() is true. Each click listener
        // gets its tab's index i.
        for (int i = 0, size = activity.categories.size(); i < size; i++) {
            BookExpCg cg = activity.categories.get(i);
            View tabView = inflater.inflate(R.layout.book_explore_tab_item, activity.categoryBar, false);
            TextView textView = (TextView) tabView.findViewById(R.id.tv_name);
            View iconView = tabView.findViewById(R.id.iv_icon);
            if (cg != null) {
                textView.setText(cg.getExpName());
                if (cg.isVisible()) {
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    iconView.setVisibility(View.GONE);
                }
            } else {
                textView.setText(R.string.wf_follow_following);
                iconView.setVisibility(View.GONE);
            }
            activity.categoryBar.addView(tabView);
            tabView.setOnClickListener(new BookExploreTabClickListener(activity, i));
        }

        // The adapter is created after the tabs, so getCount sees the full list; page changes go
        // to BookExploreTabPageListener, and tab 0 starts selected.
        activity.pagerAdapter = activity.new CategoryPagerAdapter(activity.getSupportFragmentManager());
        activity.viewPager.setAdapter(activity.pagerAdapter);
        activity.viewPager.setOnPageChangeListener(new BookExploreTabPageListener(activity));
        activity.selectCategory(0);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Tabs share the screen width equally.
        int barCount = activity.categoryBar.getChildCount();
        if(barCount > 0){
            // Integer division: a 1080px screen with 4 tabs gives 270px each, and any remainder is
            // dropped. The barCount check avoids dividing by zero when there are no categories.
            final int widthPixcels = dm.widthPixels / barCount;
            for(int i=0; i<barCount; i++){
                ((LinearLayout.LayoutParams)activity.categoryBar.getChildAt(i).getLayoutParams()).width = widthPixcels;
            }
        }
    }
}
