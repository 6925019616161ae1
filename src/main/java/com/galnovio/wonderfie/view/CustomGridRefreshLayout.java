/*
 * A SwipeRefreshLayout for a grid with a header and footer that adds load-more on top of
 * pull-to-refresh. dispatchTouchEvent records how far the finger moves vertically. At ACTION_UP or
 * on each scroll, canLoadMore asks for four things: the last item is visible, no load is running,
 * the finger moved up at least the touch slop, and no refresh is running. A successful check shows
 * the footer, disables pull-to-refresh and calls the listener. The caller must call
 * setLoading(false) when loading finishes to re-enable both.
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

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrodor.hohemstudiox.R;

public class CustomGridRefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {
    private View footerView;
    private boolean loading = false;
    private boolean loadMoreEnabled = true;
    /**
     * Y values are raw screen coordinates taken from touch events.
     */
    private int touchSlop, touchDownY, touchMoveY;
    private PressListener loadMoreListener;
    private GridViewWithHeaderAndFooter gridView;
    private AbsListView.OnScrollListener scrollListener;

    public CustomGridRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setColorSchemeColors(Color.parseColor("#679c00"));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The footer is hidden until a load starts, and is added to the grid only when a grid is
        // attached.
        footerView = LayoutInflater.from(context).inflate(R.layout.list_footer, null, false);
        footerView.setVisibility(GONE);
    }

    /**
     * Without an attached grid that has an adapter, this is always false.
     */
    private boolean canLoadMore() {
        boolean isBottom = gridView != null && gridView.getAdapter() != null
                && gridView.getLastVisiblePosition() == gridView.getAdapter().getCount() - 1;
        // The down position minus the move position is positive when the finger moves up. With a
        // touch slop of 8, for example, moving from y 500 to y 490 (10) qualifies.
        return isBottom && !loading && (touchDownY - touchMoveY) >= touchSlop && !isRefreshing();
    }

    public void attachGridView(GridViewWithHeaderAndFooter gridView) {
        this.gridView = gridView;
        gridView.setOnScrollListener(this);
        this.gridView.addFooterView(footerView);
    }

    /**
     * Passing true for noFooter attaches the grid without the loading footer.
     */
    public void attachGridViewOptionalFooter(GridViewWithHeaderAndFooter gridView, boolean noFooter) {
        this.gridView = gridView;
        gridView.setOnScrollListener(this);
        if (!noFooter) {
            this.gridView.addFooterView(footerView);
        }
    }

    public void setLoadMoreEnabled(boolean enabled) {
        this.loadMoreEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When load-more is off, touch positions are not tracked at all.
        if (!loadMoreEnabled) return super.dispatchTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = (int) event.getRawY();
                touchMoveY = touchDownY;
                break;
            case MotionEvent.ACTION_MOVE:
                touchMoveY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // A drag that ends at the bottom triggers here, even if no scroll callback
                // follows.
                if (canLoadMore() && loadMoreListener != null) {
                    setLoading(true);
                    loadMoreListener.onRelease();
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    public void setLoading(boolean loading) {
        if (loading) {
            // Disabling the layout blocks pull-to-refresh while a page is loading.
            setEnabled(false);
        } else {
            setEnabled(true);
        }
        this.loading = loading;
        if (loading) {
            footerView.setVisibility(VISIBLE);
        } else {
            footerView.setVisibility(GONE);
            // Resetting both values makes the move distance 0. A later onScroll therefore cannot
            // fire again until a new upward drag is recorded.
            touchDownY = 0;
            touchMoveY = 0;
        }
    }

    public void setOnLoadMoreListener(PressListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Replaces the grid's own scroll listener, because attach methods point the grid at this
     * layout. Only scroll state changes are passed on to the listener given here.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener scrolllistener) {
        this.scrollListener = scrolllistener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!loadMoreEnabled) {
            return;
        }
        // The loading flag set by setLoading stops repeat scroll callbacks from starting a second
        // load.
        if (canLoadMore() && loadMoreListener != null) {
            setLoading(true);
            loadMoreListener.onRelease();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Scroll position callbacks are handled above and are not passed on.
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }
}
