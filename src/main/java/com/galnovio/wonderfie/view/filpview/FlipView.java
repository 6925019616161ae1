/*
 * Shows one adapter view at a time as the current page and turns vertical drags into page flips. A
 * DataSetObserver redraws the page when the adapter's data changes, and showPage clamps the page
 * to the new count. Touches are tracked from the down point, first in onInterceptTouchEvent, so a
 * drag over a child page can be taken from it, then in onTouchEvent. On lift, a drag past a
 * quarter of the height flips or reports an over-flip, and a touch that never dragged goes to the
 * shadow provider.
 */
package com.galnovio.wonderfie.view.filpview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.galnovio.wonderfie.view.TouchEventListener;

/**
 * Flip view of the book screens: shows the adapter's view for the current page; a vertical drag of more
 * than a quarter of the height flips to the next (up) or previous (down) page. A flip past either end
 * is reported as an over-flip; touches that flip no page go to the shadow provider.
 */
public class FlipView extends FrameLayout {

	/** Told of every page flipped to. */
	public interface OnFlipListener {
		void onFlippedToPage(FlipView v, int position, long id);
	}

	/** Told of a flip past the first or the last page. */
	public interface OverFlipListener {
		void onOverFlip(FlipView v, OverFlipMode mode, boolean overFlippingPrevious, float overFlipDistance,
				float flipDistancePerPage);
	}

	private ListAdapter adapter;
	private OnFlipListener onFlipListener;
	private OverFlipListener overFlipListener;
	private TouchEventListener shadowProvider;
	/**
	 * Kept at most count - 1 by showPage.
	 */
	private int currentPage;
	/**
	 * Passed back to the adapter as the view to reuse.
	 */
	private View pageView;
	private float downY;
	private boolean dragging;
	private final int touchSlop;
	/**
	 * Both events just re-show the current page.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			showPage();
		}

		@Override
		public void onInvalidated() {
			showPage();
		}
	};

	public FlipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			// The old adapter must stop driving this view once it is replaced.
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		// Cleared so the new adapter is not handed a view made by the old one.
		pageView = null;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		currentPage = 0;
		showPage();
	}

	public void setOnFlipListener(OnFlipListener listener) {
		this.onFlipListener = listener;
	}

	public void setOnOverFlipListener(OverFlipListener listener) {
		this.overFlipListener = listener;
	}

	public void setShadowProvider(TouchEventListener provider) {
		this.shadowProvider = provider;
	}

	public void flipTo(int page) {
		int count = adapter == null ? 0 : adapter.getCount();
		// Out-of-range pages are ignored, and no listener is told.
		if (page < 0 || page >= count) {
			return;
		}
		currentPage = page;
		showPage();
		if (onFlipListener != null) {
			// The listener is told after the new page is on screen.
			onFlipListener.onFlippedToPage(this, page, adapter.getItemId(page));
		}
	}

	private void showPage() {
		int count = adapter == null ? 0 : adapter.getCount();
		if (count == 0) {
			removeAllViews();
			pageView = null;
			return;
		}
		// For example, if page 5 is showing and the count drops to 3, page 2 is shown.
		currentPage = Math.min(currentPage, count - 1);
		View view = adapter.getView(currentPage, pageView, this);
		// When the adapter reuses the given view, it is already attached and is left in place.
		if (view != pageView) {
			removeAllViews();
			addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			pageView = view;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning true once the drag passes the touch slop takes the rest of the gesture from
		// the child page, which then gets a cancel.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
			dragging = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.abs(event.getY() - downY) > touchSlop) {
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			// Reached when no child took the down, or after interception.
			if (Math.abs(event.getY() - downY) > touchSlop) {
				dragging = true;
			}
			return true;
		case MotionEvent.ACTION_UP:
			// For example, with a height of 800 the threshold is 200: dy of -250 (an upward drag)
			// flips forward one page, and dy of +250 flips back one.
			float dy = event.getY() - downY;
			if (!dragging) {
				if (shadowProvider != null) {
					shadowProvider.onTouchEvent(event);
				}
			} else if (Math.abs(dy) > getHeight() / 4f) {
				int target = currentPage + (dy < 0 ? 1 : -1);
				int count = adapter == null ? 0 : adapter.getCount();
				// The over-flip reports whether it ran past the first page, the drag length and
				// the height as the distance per page.
				if (target < 0 || target >= count) {
					if (overFlipListener != null) {
						overFlipListener.onOverFlip(this, OverFlipMode.RUBBER_BAND, target < 0, Math.abs(dy), getHeight());
					}
				} else {
					flipTo(target);
				}
			}
			// Cleared so the next gesture starts as a tap until it moves past the slop.
			dragging = false;
			return true;
		default:
			return true;
		}
	}
}
