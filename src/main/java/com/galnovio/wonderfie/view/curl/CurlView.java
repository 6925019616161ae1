package com.galnovio.wonderfie.view.curl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.galnovio.wonderfie.view.TouchEventListener;

/**
 * Page curl view of the book screens, drawn on a plain canvas: it shows the page the provider draws for
 * the current index, a horizontal drag folds the page over from the finger to the edge and, once past a
 * quarter of the width, turns to the next or previous page. A turn past either end reports the edge;
 * touches that turn no page go to the shadow provider.
 */
public class CurlView extends View {

	/** Draws the texture of one page. */
	public interface PageProvider {
		int getPageCount();

		void drawPage(CurlPage page, int width, int height, int index);
	}

	/** Told of every size change of the view. */
	public interface SizeChangedObserver {
		void onSizeChanged(int width, int height);
	}

	/** Told when a curl starts and when the current page changes. */
	public interface PageChangeListener {
		void onCurlStart(int position);

		void onPageChanged(CurlView view, int position);
	}

	/** Told when a page is turned past the first or the last page. */
	public interface EdgeListener {
		void onEdgeReached(CurlView view, boolean isFirstPage);
	}

	private PageProvider pageProvider;
	private SizeChangedObserver sizeChangedObserver;
	private PageChangeListener pageChangeListener;
	private EdgeListener edgeListener;
	private TouchEventListener shadowProvider;
	private int currentIndex;
	private boolean allowLastPageCurl = true;
	private int viewMode = 1;
	private final RectF margins = new RectF();
	private CurlPage page;
	private int pageIndex = -1;
	private float downX;
	private float dragX;
	private boolean curling;
	private final int touchSlop;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public CurlView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPageProvider(PageProvider pageProvider) {
		this.pageProvider = pageProvider;
		refreshPages();
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		this.sizeChangedObserver = observer;
	}

	public void setPageChangeListener(PageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	public void setEdgeListener(EdgeListener listener) {
		this.edgeListener = listener;
	}

	public void setShadowProvider(TouchEventListener provider) {
		this.shadowProvider = provider;
	}

	/** With false, the last page can't be turned over to leave an empty page. */
	public void setAllowLastPageCurl(boolean allow) {
		this.allowLastPageCurl = allow;
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		refreshPages();
	}

	/** Margins as fractions of the view's width and height. */
	public void setMargins(float left, float top, float right, float bottom) {
		margins.set(left, top, right, bottom);
		refreshPages();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		int max = getMaxIndex();
		currentIndex = Math.max(0, Math.min(index, max));
		refreshPages();
	}

	/** Has the provider draw the current page again; may be called from any thread. */
	public void refreshPages() {
		pageIndex = -1;
		postInvalidate();
	}

	public void cancelCurl() {
		curling = false;
		dragX = 0;
		postInvalidate();
	}

	public void onResume() {
		refreshPages();
	}

	public void onPause() {
		cancelCurl();
	}

	private int getPageCount() {
		return pageProvider == null ? 0 : pageProvider.getPageCount();
	}

	private int getMaxIndex() {
		int count = getPageCount();
		return Math.max(0, allowLastPageCurl ? count : count - 1);
	}

	private Rect getPageRect() {
		int w = getWidth();
		int h = getHeight();
		return new Rect((int) (margins.left * w), (int) (margins.top * h),
				(int) (w - margins.right * w), (int) (h - margins.bottom * h));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedObserver != null) {
			sizeChangedObserver.onSizeChanged(w, h);
		}
		refreshPages();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect rect = getPageRect();
		if (rect.width() <= 0 || rect.height() <= 0) {
			return;
		}
		if (pageIndex != currentIndex && currentIndex < getPageCount()) {
			page = new CurlPage();
			pageProvider.drawPage(page, rect.width(), rect.height(), currentIndex);
			pageIndex = currentIndex;
		} else if (currentIndex >= getPageCount()) {
			page = null;
		}
		if (page != null && page.getTexture(CurlPage.SIDE_FRONT) != null) {
			canvas.drawBitmap(page.getTexture(CurlPage.SIDE_FRONT), null, rect, paint);
		}
		if (curling && page != null) {
			// The folded part runs from the finger to the edge it was pulled from, in the back colour.
			float x = Math.max(rect.left, Math.min(rect.right, downX + dragX));
			paint.setColor(page.getColor(CurlPage.SIDE_BACK));
			if (dragX < 0) {
				canvas.drawRect(x, rect.top, rect.right, rect.bottom, paint);
			} else {
				canvas.drawRect(rect.left, rect.top, x, rect.bottom, paint);
			}
			paint.setColor(Color.BLACK);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			dragX = 0;
			curling = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			dragX = event.getX() - downX;
			if (!curling && Math.abs(dragX) > touchSlop) {
				curling = true;
				if (pageChangeListener != null) {
					pageChangeListener.onCurlStart(currentIndex);
				}
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			boolean wasCurling = curling;
			float dx = event.getX() - downX;
			cancelCurl();
			if (!wasCurling) {
				if (shadowProvider != null) {
					shadowProvider.onTouchEvent(event);
				}
			} else if (Math.abs(dx) > getWidth() / 4f) {
				turn(dx < 0 ? 1 : -1);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			cancelCurl();
			return true;
		default:
			return true;
		}
	}

	private void turn(int step) {
		int target = currentIndex + step;
		if (target < 0 || target > getMaxIndex()) {
			if (edgeListener != null) {
				edgeListener.onEdgeReached(this, target < 0);
			}
			return;
		}
		currentIndex = target;
		refreshPages();
		if (pageChangeListener != null) {
			pageChangeListener.onPageChanged(this, currentIndex);
		}
	}
}
