/*
 * Extends pull-to-refresh with a load-more gesture for a ListView placed as the first child.
 * onLayout finds that list once and registers this class as its scroll listener, and
 * dispatchTouchEvent records the vertical drag. On finger release, or on any scroll,
 * shouldLoadMore decides whether to fire. Firing calls setLoading(true), which blocks pull refresh
 * and shows a footer, and then calls onRelease on the listener. The caller must later call
 * setLoading(false) to undo both and re-arm the gesture.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrodor.hohemstudiox.R;

public class CustomRefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    private ListView listView;

    private boolean loading = false;// 加载更多状态
    private boolean loadMoreEnabled = true;
    /**
     * System touch slop in pixels; an upward drag must reach at least this distance before load
     * more can fire.
     */
    private int touchSlop;// 触发加载更多事件的距离
    private int touchStartY;
    private int touchCurrentY;

    private PressListener loadMoreListener;

    private View footerView;

    public CustomRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setColorSchemeColors(Color.parseColor("#679c00"));

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        footerView = LayoutInflater.from(context).inflate(R.layout.list_footer, null, false);
    }

    /**
     * True only when the list and its adapter exist, the last adapter position is visible, no load
     * is running, the finger has moved up by at least touchSlop, and no refresh is running.
     * Example: start Y 800, current Y 770 and slop 24 give 30 >= 24, an upward drag. A downward
     * drag gives a negative difference and fails.
     */
    private boolean shouldLoadMore() {
        return (this.listView != null && this.listView.getAdapter() != null)
                && this.listView.getLastVisiblePosition() == this.listView.getAdapter().getCount() - 1
                && (listView != null && !loading)// 不在加载更多中
                && (touchStartY - touchCurrentY >= touchSlop)// 上拉
                && !isRefreshing();// 不在刷新中
    }

    public void setLoadMoreEnabled(boolean enable) {
        this.loadMoreEnabled = enable;
    }

    /**
     * Starting a load disables the SwipeRefreshLayout so a pull refresh cannot begin during it.
     * The loading flag also makes shouldLoadMore fail, so no second load fires until this is
     * called with false.
     */
    public void setLoading(boolean loading) {
        if (loading) {// 加载更多中
            setEnabled(false);// 禁止下拉刷新
        } else {// 不在加载更多中
            setEnabled(true);
        }

        this.loading = loading;
        if (this.loading) {
            if (this.listView != null) {
                // The footer appears only if onLayout has already found the list.
                this.listView.addFooterView(this.footerView);
            }
        } else {
            try {// remove footer
                if (this.listView != null) {
                    this.listView.removeFooterView(this.footerView);
                }
            } catch (Exception e) {
            }

            // Zeroing both Y values makes the drag distance 0, below touchSlop. The next onScroll
            // therefore cannot fire load more again until a new touch records a fresh upward drag.
            touchStartY = touchCurrentY = 0;// reset
        }
    }

    public void setLoadMoreListener(PressListener l) {
        this.loadMoreListener = l;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!loadMoreEnabled) {
            return super.dispatchTouchEvent(ev);
        }

        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Both values start equal, so the drag distance is 0 until a move arrives.
                touchStartY = touchCurrentY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // Load more fires on release only when a listener is set; without one, loading
                // stays false.
                if (shouldLoadMore()) {
                    if (loadMoreListener != null) {
                        setLoading(true);
                        loadMoreListener.onRelease();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touchCurrentY = (int) ev.getRawY();
                break;
        }

        // Every event still reaches the SwipeRefreshLayout, so pull refresh and list scrolling
        // keep working alongside this tracking.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The search repeats on each layout until a ListView is found as the first child. After
        // that the field is kept and the scroll listener is not set again.
        if (listView == null && getChildCount() > 0) {
            View firstChild = getChildAt(0);
            if (firstChild instanceof ListView) {
                listView = (ListView) firstChild;
                listView.setOnScrollListener(this);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!loadMoreEnabled) {
            return;
        }

        // Scrolling at the bottom can also fire load more, using the Y values from the latest
        // drag, for example when a fling carries the list to its end after the finger has lifted.
        if (shouldLoadMore()) {
            if (loadMoreListener != null) {
                setLoading(true);
                this.loadMoreListener.onRelease();
            }
        }
    }
}
