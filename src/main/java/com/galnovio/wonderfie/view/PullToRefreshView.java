/*
 * Wraps an AdapterView child in a vertical LinearLayout with a hidden header above it and a footer
 * below it, and turns vertical drags at either end of the list into refresh or load-more requests.
 * The header's negative top margin is the one offset for the whole layout: lowering it reveals the
 * header, and raising it past the header's own height pushes the footer into view.
 * onInterceptTouchEvent asks isRefreshViewScroll whether a drag belongs to this view, onTouchEvent
 * then moves the margin and flips the arrows, and release calls startRefresh or loadMore, which
 * report to the RefreshListener. While either state is STATE_LOADED no new pull is accepted, until
 * resetHeader restores it.
 */
package com.galnovio.wonderfie.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.log2.Log;

public class PullToRefreshView extends LinearLayout{
	private AdapterView<?> contentAdapterView;
	private ImageView headerImage;
	private TextView headerText;
	private ProgressBar headerProgress;
	private RotateAnimation flipDownAnimation;
	private RotateAnimation flipUpAnimation;
	private int touchSlop;
	private int headerHeight;
	/**
	 * Item total seen when a page was last counted; the scroll listener compares it with the
	 * adapter total so the same total does not advance pageIndex twice.
	 */
	private int lastTotalCount;
	/**
	 * Page number passed to onLoadMore; startRefresh sets it back to 0 and the scroll listener
	 * raises it when the item total grows.
	 */
	private int pageIndex;
	private int footerHeight;
	private View headerView;
	private View footerView;
	private  ImageView footerImage;
	private TextView footerText;
	private ProgressBar footerProgress;
	/**
	 * Sums of absolute X and Y movement since ACTION_DOWN; isRefreshViewScroll compares them to
	 * leave mostly sideways gestures alone.
	 */
	private float horizontalDistance;
	private float verticalDistance;
	/**
	 * Which end is being pulled, DIRECTION_UP for the header or DIRECTION_DOWN for the footer; set
	 * when a drag is intercepted or a load starts, and read by moveHeader, onTouchEvent and
	 * resetHeader.
	 */
	private int refreshDirection;

	/**
	 * These hold STATE_RELEASE, STATE_DRAG or STATE_LOADED and start at 0; STATE_LOADED in either
	 * one makes isRefreshViewScroll refuse new pulls.
	 */
	private int headerState;
	private int footerState;
	private float lastX;
	private float lastY;
	/**
	 * Screen Y of the previous event, set on ACTION_DOWN in onInterceptTouchEvent and after each
	 * handled ACTION_MOVE, so each move uses only the increment since the last one.
	 */
	private int lastRawY;
	private LayoutInflater inflater;
	private AbsListView.OnScrollListener scrollListener;
	private boolean pullDownEnabled = true;
	private boolean pullUpEnabled = true;
	private Activity activity;
	/**
	 * Raw Y at the last ACTION_DOWN and ACTION_MOVE, recorded in dispatchTouchEvent before any
	 * child sees the event; isPullDistanceEnough compares the two.
	 */
	private int downRawY;
	private int moveRawY;
	
	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The context must be an Activity, or this cast throws ClassCastException; the Activity is
		// kept for runOnUiThread in resetHeader.
		activity = (Activity)context;
		
		/** 滑动距离及坐标 */
		touchSlop=ViewConfiguration.get(activity).getScaledTouchSlop();
		
		/** 初始化箭头"行动"动画 */
		flipUpAnimation = new RotateAnimation(0f, -180f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnimation.setInterpolator(new LinearInterpolator());
		// Both arrow animations last 250 ms and keep their end rotation, so the arrow stays
		// flipped after the animation finishes.
		flipUpAnimation.setDuration(250);
		flipUpAnimation.setFillAfter(true);
		
		/** 初始化箭头"静止"动画 */
		flipDownAnimation = new RotateAnimation(-180f, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnimation.setInterpolator(new LinearInterpolator());
		flipDownAnimation.setDuration(250);
		flipDownAnimation.setFillAfter(true);
		
		/** 安装布头和底部 */
		inflater = LayoutInflater.from(getContext());
		
		// Vertical orientation stacks header, content and footer, which is what lets one header
		// margin slide all three.
		setOrientation(LinearLayout.VERTICAL);
		
		// Field initializers run before this body, so both flags are still true and the header is
		// always added; it is added before the inflater adds the XML children, which makes it the
		// first child.
		if (pullDownEnabled || pullUpEnabled) {
			if (pullUpEnabled) {//下拉刷新-刷新头
				Log.logDebug(PullToRefreshView.class, "addHeaderView");
				headerView = inflater.inflate(R.layout.refresh_header, this, false);
				
				headerImage = (ImageView) headerView.findViewById(R.id.pull_to_refresh_image);
				headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
				
				headerText.setText("");
				headerProgress = (ProgressBar) headerView.findViewById(R.id.pull_to_refresh_progress);
				
				// The header is measured by hand because no layout pass has run yet; its natural
				// height becomes both its fixed height and the distance it is hidden by.
				measureChildView(headerView);
				headerHeight = headerView.getMeasuredHeight();
				ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
				((LayoutParams) lp).topMargin = -headerHeight;//默认隐藏刷新头以根据条件需要再显示
				addView(headerView, lp);
			}
		}
	}
	
	/**
	 * 设置刷新头的上边距
	 * @param pixel
	 */
	private void setHeaderTopMargin(int pixel) {
		// Returns quietly when there is no header, so callers need not check.
		if (headerView == null) {
			return;
		}
		LayoutParams layoutParams = (LayoutParams) headerView.getLayoutParams();
		layoutParams.topMargin = pixel;
		// Re-applying the params is what requests a new layout with the changed margin.
		headerView.setLayoutParams(layoutParams);
		invalidate();
	}

	/**
	 * 测量子视图的高度
	 * @param child
	 */
	private void measureChildView(final View child) {
		// A view inflated with attachToRoot false normally already carries params; otherwise a
		// match-width, wrap-height default is assumed.
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		final int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
				0, p.width);
		final int lpHeight = p.height;
		final int childHeightSpec;
		// A positive fixed height is measured exactly; MATCH_PARENT, WRAP_CONTENT or 0 fall to
		// UNSPECIFIED so the child reports the height its content needs.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
	
	/**
	 * 移动刷新头
	 * @param y
	 * @return
	 */
	private int moveHeader(int y) {
		// Returns 0 when there is no header.
		if (headerView == null) {
			return 0;
		}
		
		LayoutParams layoutParams = (LayoutParams) headerView.getLayoutParams();
		int originMargin = layoutParams.topMargin;
		// Finger travel is damped to 30 percent: a 50 px move on a margin of -120 gives -105.
		float margin = y * 0.3F + originMargin;
		// During a footer pull, moving down stops changing the margin once it is back within one
		// header height, so a footer drag cannot go on to reveal the header.
		if (pullDownEnabled && y > 0 && refreshDirection == PullToRefreshView.DIRECTION_DOWN
				&& Math.abs(originMargin) <= headerHeight) {
			return layoutParams.topMargin;
		} else if (pullUpEnabled && y < 0 && refreshDirection == PullToRefreshView.DIRECTION_UP
				&& Math.abs(layoutParams.topMargin) >= headerHeight) {
			// Likewise, moving up during a header pull stops once the header is fully hidden
			// again.
			return layoutParams.topMargin;
		} else {
			// Otherwise the damped margin is applied and returned, and the caller picks the arrow
			// state from it.
			layoutParams.topMargin = (int) margin;
			headerView.setLayoutParams(layoutParams);
			invalidate();
			return layoutParams.topMargin;
		}
	}

	/**
	 * 刷新的方向：1为刷新头，0为加载更多
	 */
	public static final int DIRECTION_UP = 1, DIRECTION_DOWN = 0;
	
	
	/**
	 * 重设置刷新头
	 */
	public void resetHeader() {
		// Posted through the Activity so the views are changed on the UI thread even when this is
		// called from another thread.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Only the side named by refreshDirection is restored; in both cases the margin
				// goes back to minus headerHeight, which also slides the footer back out of view.
				if (refreshDirection == DIRECTION_UP) {
					setHeaderTopMargin(-headerHeight);

					headerImage.setVisibility(View.VISIBLE);
					headerImage.setImageResource(com.galnovio.wonderfiebasic.R.drawable.basic_list_pulldown);

					headerText.setText("");
					headerProgress.setVisibility(View.GONE);

					// 2 equals STATE_RELEASE, which clears STATE_LOADED so isRefreshViewScroll
					// accepts pulls again.
					headerState = 2;
				} else if (refreshDirection == DIRECTION_DOWN) {

					setHeaderTopMargin(-headerHeight);

					footerImage.setVisibility(View.VISIBLE);
					footerImage.setImageResource(com.galnovio.wonderfiebasic.R.drawable.basic_list_pullup);

					footerText.setText("");
					footerProgress.setVisibility(View.GONE);

					footerState = 2;
					// Zeroing the raw Y pair makes isPullDistanceEnough false until a new gesture
					// moves up by at least touchSlop, so the scroll listener does not load again
					// straight away.
					downRawY = 0;
					moveRawY = 0;

				}
			}
		});
	}


	/**
	 * 记录按下和移动时的原始Y坐标
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Coordinates are recorded only while pullDownEnabled, the flag that also gates the
		// scroll-driven loading that reads them.
		if (!pullDownEnabled) {
			return super.dispatchTouchEvent(ev);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Recorded before super dispatch, so the values exist even when a child consumes
				// the gesture.
				downRawY = (int) ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				moveRawY = (int) ev.getRawY();

				break;
		}
		return super.dispatchTouchEvent(ev);
	}
	static boolean isPullDistanceEnough(PullToRefreshView view){
		// True when the finger has moved up by at least touchSlop since ACTION_DOWN: down at 800
		// and move at 780 with a slop of 16 gives 20 ≥ 16; a downward move gives a negative
		// difference and false.
		return view.downRawY - view.moveRawY >= view.touchSlop;
	}
	private boolean isRefreshViewScroll(MotionEvent secondMotionEvent) {
		// 获取当前坐标
		float currentX = secondMotionEvent.getX();
		float currentY = secondMotionEvent.getY();
		// 累计横向和纵向移动距离
		horizontalDistance += Math.abs(currentX - lastX);
		verticalDistance += Math.abs(currentY - lastY);
		lastX = currentX;
		lastY = currentY;
		StringBuilder sb = new StringBuilder("xDistance:");
		sb.append(horizontalDistance);
		sb.append(",yDistance:");
		sb.append(verticalDistance);
		Log.logDebug(PullToRefreshView.class,sb.toString());

		// Mostly horizontal gestures, ties included, are left to the children.
		if (horizontalDistance >= verticalDistance) {
			return false;
		}

		
		boolean isScroll = false;// 判断是否滚动

		// marginOffset is measured from lastRawY, which this method never updates, so it is the
		// vertical distance since ACTION_DOWN.
		int rawY = (int)secondMotionEvent.getRawY();
		/** 上下偏移量 */
		int marginOffset = rawY - lastRawY;
		/** 偏移量的绝对值小于等于5不做任何动作 */
		if (Math.abs(marginOffset) <= 5) { return isScroll; }
		
		sb=new StringBuilder("mHeaderState:");
		sb.append(headerState);
		sb.append(",mFooterState:");
		sb.append(footerState);
		Log.logDebug(PullToRefreshView.class, sb.toString());
		// While a refresh or load runs, neither end may be pulled again; resetHeader ends this
		// state.
		if (headerState == PullToRefreshView.STATE_LOADED || 
				footerState == PullToRefreshView.STATE_LOADED) {
			Log.logDebug(PullToRefreshView.class, "return false");
			return false;
		}
		sb=new StringBuilder("isRefreshViewScroll：");
		sb.append(contentAdapterView);
		Log.logDebug(PullToRefreshView.class,sb.toString());
		// Without a content view a drag is never intercepted.
		if (contentAdapterView != null) {//对listview和GridView的探测
			Log.logDebug(PullToRefreshView.class,"isRefreshViewScroll 2");
			// A positive offset means the finger moved down, so only a header pull at the top of
			// the list is possible.
			if (marginOffset > 0) {// 数据向下滑动

				View child = contentAdapterView.getChildAt(0);
				sb = new StringBuilder("child:");
				sb.append(child);
				Log.logDebug(PullToRefreshView.class, sb.toString());
				// An empty list can always be pulled down to refresh.
				if (child == null) {
					// 拦截处理 如果没有子项
					refreshDirection = DIRECTION_UP;
					isScroll = true;
				} else {

					sb = new StringBuilder("pos:");
					sb.append(contentAdapterView.getFirstVisiblePosition());
					Log.logDebug(PullToRefreshView.class, sb.toString());

					int top = child.getTop();

					sb = new StringBuilder("top:");
					sb.append(top);
					Log.logDebug(PullToRefreshView.class, sb.toString());

					// Position 0 flush with the list's top edge means the list is scrolled to its
					// start.
					if (contentAdapterView.getFirstVisiblePosition() == 0 && child.getTop() == 0) {
						refreshDirection = DIRECTION_UP;

						isScroll = true;
					} else {
						// Fallback check: with position 0 showing, a first child whose top, in
						// list coordinates, is at or below the list's top in this layout also
						// counts as the start.
						int pl = child.getTop();
						int pTop = contentAdapterView.getTop();

						sb = new StringBuilder("adapterTop:");
						sb.append(pTop);
						Log.logDebug(PullToRefreshView.class, sb.toString());

						//当adapterview第一条可见，且头距离大于父视图顶部，说明需要滑动，以便下拉刷新
						if (contentAdapterView.getFirstVisiblePosition() == 0 && pl >= pTop) {
							// 拦截处理
							refreshDirection = DIRECTION_UP;

							isScroll = true;
						}
					}
				}
			} else if (marginOffset < 0) {// 数据向上滑动
				// For an upward move the last child must end within this view's height and be the
				// adapter's last item; an empty list never starts a footer pull.
				View child = contentAdapterView.getChildAt(contentAdapterView.getChildCount() - 1);
				if (child == null) {
					// 如果没有子项
				} else if (child != null && child.getBottom() <= getHeight() &&
						contentAdapterView.getLastVisiblePosition() == contentAdapterView.getCount() - 1) {
					// 最后一项已完全显示
					refreshDirection = DIRECTION_DOWN;
					isScroll = true;
				}
			}
		}

		// Returning true lets onInterceptTouchEvent take the gesture, so the rest of it goes to
		// onTouchEvent instead of the child.
		if (isScroll) {
			Log.logDebug(PullToRefreshView.class, "isRefreshViewScroll true");
			return true;
		}
		Log.logDebug(PullToRefreshView.class, "return false");
		return false;
	}
	
	/**
	 * STATE_LOADED marks a running refresh or load.
	 */
	public static final int STATE_RELEASE = 2,
							STATE_DRAG = 3,
							STATE_LOADED = 4;
	private RefreshListener listener;

	/**
	 * onRefresh fires when the header is released fully shown or startRefresh is called;
	 * onLoadMore fires with the page index when the footer is pulled far enough or the list
	 * scrolls to its end.
	 */
	public interface RefreshListener {
		public void onRefresh(PullToRefreshView view, boolean isFirst);
		public void onLoadMore(PullToRefreshView view, int pageIndex);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Log.logDebug(PullToRefreshView.class, "onFinishInflate");
		
		Log.logDebug(PullToRefreshView.class, "loadFooter");
		// The footer is added after the XML children, so the child order is header, content,
		// footer.
		if (pullDownEnabled) {//加载更多-底部
			Log.logDebug(PullToRefreshView.class, "addFooterView");
			footerView = inflater.inflate(R.layout.refresh_footer, this, false);
			
			footerImage = (ImageView) footerView.findViewById(R.id.pull_to_load_image);
			footerText = (TextView) footerView.findViewById(R.id.pull_to_load_text);
			
			footerText.setText("");
			
			footerProgress = (ProgressBar) footerView
					.findViewById(R.id.pull_to_load_progress);
			
			measureChildView(footerView);
			// Measured by hand like the header; headerHeight plus footerHeight is the margin at
			// which the footer is fully shown.
			footerHeight = footerView.getMeasuredHeight();
			ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, footerHeight);
			addView(footerView, layoutParams);
		}
		int count = getChildCount();
		StringBuilder sb=new StringBuilder("count:");
		sb.append(count);
		Log.logDebug(PullToRefreshView.class, sb.toString());
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			sb=new StringBuilder("view:");
			sb.append(view);
			Log.logDebug(PullToRefreshView.class,sb.toString());
			// The first AdapterView child becomes the content, and the loop stops there.
			if (view instanceof AdapterView<?>) {
				contentAdapterView = (AdapterView<?>) view;
				sb=new StringBuilder("initContentAdapterView:");
				sb.append(contentAdapterView);
				Log.logDebug(PullToRefreshView.class,sb.toString());
				if (contentAdapterView != null) {
					break;
				}

			}
		}
		// Only an AdapterView child satisfies this check; a layout without one fails during
		// inflation.
		if (contentAdapterView == null) {
			throw new IllegalArgumentException("must contain a AdapterView or ScrollView in this layout!");
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		Log.logDebug(PullToRefreshView.class, "onAttachedToWindow");
		super.onAttachedToWindow();
		//内容可见时重新布局
		if (contentAdapterView != null && contentAdapterView.getVisibility() == View.VISIBLE) {
			Log.logDebug(PullToRefreshView.class, "requestLayout");
			// Forces the content to lay out and redraw again once this view is attached.
			contentAdapterView.requestLayout();
			contentAdapterView.invalidate();
		}
	}
	
	/**
	 * The given listener is kept and called from an internal listener, which takes the list's
	 * single OnScrollListener slot so load-more detection keeps working.
	 */
	public final void setOnScrollListener2(AbsListView.OnScrollListener l) {
		scrollListener = l;
		AbsListView.OnScrollListener listerner = new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.logDebug(getClass(), "onScrollStateChanged");
				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(view, scrollState);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								 int totalItemCount) {
				// Scroll-driven loading only runs after an upward drag of at least touchSlop since
				// the last ACTION_DOWN.
				if (isPullDistanceEnough(PullToRefreshView.this)) {//滑动
					//全部item总数大于0&&设置允许加载 &&而且当前切没有在header刷新时和loadmore状态时
					if (totalItemCount > 0 && pullDownEnabled
							&& headerState != STATE_LOADED && footerState != STATE_LOADED) {
						//每行的列数，GridView取其列数，ListView是1
						int numColumns = 1;
						if (view instanceof GridView) {
							numColumns = ((GridView)view).getNumColumns();
						}
						
						// Near-end test: with 50 items in one column the limit is 47, so first
						// plus visible counts of 48 or more pass; a GridView widens the margin by
						// twice its column count.
						if (firstVisibleItem + visibleItemCount
								> totalItemCount - 1 - 2 * numColumns) {
							// At the very end a load starts unless the footer progress is already
							// showing; a new total first advances pageIndex.
							if (firstVisibleItem + visibleItemCount == totalItemCount) {
								//已经显示到最后一项
								if (footerProgress.getVisibility() != View.VISIBLE) {
									if (lastTotalCount != totalItemCount) {
										lastTotalCount = totalItemCount;
										pageIndex++;
									}
									loadMore();//未进入加载更多的状态，且显示到底
								}
							}
							
							//总数未变时不再通知，也不转发给外部监听
							if (lastTotalCount == totalItemCount) {
								return;
							}
							// Near the end but not at it, a new total only advances pageIndex and
							// calls onLoadMore, without changing the footer.
							lastTotalCount = totalItemCount;
							pageIndex++;
							if (listener != null) {
								listener.onLoadMore(PullToRefreshView.this, pageIndex);
							}
						}
					}
				}
				
				if (scrollListener != null) {//外部使用的
					scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				
			}
		};
		// Only a ListView or GridView gets the listener.
		if (contentAdapterView instanceof GridView) {
			((GridView)contentAdapterView).setOnScrollListener(listerner);
		}else if(contentAdapterView instanceof ListView) {
			((ListView)contentAdapterView).setOnScrollListener(listerner);
		}
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Log.logDebug(PullToRefreshView.class,pullDownEnabled +"," + pullUpEnabled);
		if (!pullDownEnabled && !pullUpEnabled) {
			return false;
		}
		
		int rawY = (int) ev.getRawY();//相对于屏幕幕顶
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// Interception is decided again on each move until isRefreshViewScroll returns
				// true.
				return isRefreshViewScroll(ev);
			case MotionEvent.ACTION_DOWN:
				// A new gesture resets the distance sums and reference points; returning false
				// below lets the child receive ACTION_DOWN.
				verticalDistance = 0;

				horizontalDistance = 0;

				lastX = ev.getX();

				lastY = ev.getY();
				Log.logDebug(PullToRefreshView.class, "onInterceptTouchEvent down");
				lastRawY = rawY;
				break;
		}
		Log.logDebug(PullToRefreshView.class, "return false");
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!pullDownEnabled && !pullUpEnabled) {
			return super.onTouchEvent(ev);
		}
		
		
		int rawY = (int) ev.getRawY();
		
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.logDebug(PullToRefreshView.class, "onTouchEvent down");
			
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Without a header the margin is taken as 0.
			int topMargin = 0;
			if (headerView != null) {
				LayoutParams layoutParams = (LayoutParams) headerView.getLayoutParams();
				topMargin = layoutParams.topMargin;
			}
			
			/**
			 * 如果正在刷新时，旧让其topmargin为0，让其悬浮在顶部
			 * 否则，让其消失
			 */
			if (refreshDirection == PullToRefreshView.DIRECTION_UP && pullUpEnabled)  {
				// Releasing with the header fully shown, margin 0 or more, starts a refresh;
				// otherwise the header is hidden again.
				if (topMargin >= 0) {
					startRefresh(true);
				}else {
					setHeaderTopMargin(-headerHeight);
				}
			}else if(refreshDirection == PullToRefreshView.DIRECTION_DOWN && pullDownEnabled) {
				// The footer counts as pulled out once the margin reaches minus (headerHeight +
				// footerHeight): with 120 and 100, a margin of -230 loads and -200 snaps back.
				if (Math.abs(topMargin) >= (headerHeight + footerHeight)) {
					loadMore();
				}else {
					setHeaderTopMargin(-headerHeight);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// rMargin is the raw move since the previous event, since lastRawY is updated at the
			// end of this branch.
			int rMargin = rawY - lastRawY;

			if (refreshDirection==PullToRefreshView.DIRECTION_UP
					&& pullUpEnabled) {
				int mtop = moveHeader(rMargin);

				// Reaching a fully shown header flips the arrow up once and enters STATE_DRAG;
				// moving back into partial view after that flips it down and enters STATE_RELEASE.
				if(mtop>=0&&
						PullToRefreshView.STATE_DRAG != headerState){
					headerText.setText("");
					headerImage.clearAnimation();
					headerImage.startAnimation(flipUpAnimation);
					headerState = PullToRefreshView.STATE_DRAG;
				}else if(mtop<0&&mtop>-headerHeight
						&& PullToRefreshView.STATE_DRAG == headerState) {
					headerImage.clearAnimation();
					headerImage.startAnimation(flipDownAnimation);

					headerText.setText("");
					headerState = PullToRefreshView.STATE_RELEASE;
				}
			}else if(refreshDirection==PullToRefreshView.DIRECTION_DOWN
					&& pullDownEnabled)	{

				int distance = moveHeader(rMargin);

				// Past the full footer distance the footer enters STATE_DRAG once; below it, every
				// move restarts the arrow animation and sets STATE_RELEASE.
				if (Math.abs(distance) >=
						(headerHeight + footerHeight) && PullToRefreshView.STATE_DRAG != footerState){
					footerText.setText("");
					footerImage.clearAnimation();
					footerImage.startAnimation(flipUpAnimation);
					footerState = STATE_DRAG;
				}
				else if(Math.abs(distance)<(headerHeight + footerHeight)) {

					footerImage.clearAnimation();
					footerImage.startAnimation(flipUpAnimation);

					footerText.setText("");

					footerState = PullToRefreshView.STATE_RELEASE;

				}
			}
			lastRawY = rawY;
			return super.onTouchEvent(ev);
		default:
			return super.onTouchEvent(ev);
		}



		// ACTION_DOWN and release events end here with the default handling.
		return super.onTouchEvent(ev);
	}
	
	
	/**
	 * 开始加载更多
	 */
	public void loadMore(){
		// STATE_LOADED blocks new pulls and scroll-driven loads until resetHeader.
		footerState = STATE_LOADED;
		refreshDirection = DIRECTION_DOWN;
		
		// Hiding the header and shifting up by footerHeight more shows the footer: 120 and 100
		// give a margin of -220.
		int top = headerHeight + footerHeight;
		Log.logDebug(PullToRefreshView.class, "top:" + top);
		setHeaderTopMargin(-top);
		// Needs the footer views created in onFinishInflate.
		footerImage.setVisibility(View.GONE);
		footerImage.clearAnimation();
		footerImage.setImageDrawable(null);
		footerProgress.setVisibility(View.VISIBLE);
		footerText.setText(com.galnovio.wonderfiebasic.R.string.wf_basic_loading);
		if (listener != null) {
			listener.onLoadMore(this, pageIndex);
		}
		
	}
	/**
		手动设置刷新
	 */
	public void startRefresh(boolean isFirst) {
		// A refresh starts paging over at 0.
		pageIndex = 0;
		refreshDirection = DIRECTION_UP;
		headerState = STATE_LOADED;
		
		// A margin of 0 shows the header fully while loading.
		setHeaderTopMargin(0);
		headerImage.setVisibility(View.GONE);
		headerImage.clearAnimation();
		headerImage.setImageDrawable(null);
		headerProgress.setVisibility(View.VISIBLE);

		headerText.setText(com.galnovio.wonderfiebasic.R.string.wf_basic_loading);
		if (listener != null) {
			listener.onRefresh(this, isFirst);
		}
	}
	
	public void setListener(RefreshListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Turning this off stops raw-Y recording, scroll-driven loading and footer pulls, but leaves
	 * the footer view in place.
	 */
	public void setPullDownEnabled(boolean enable){//是否允许加载更多
		pullDownEnabled = enable;
	}

	/**
	 * GONE takes the footer out of layout; showFooter makes it visible again.
	 */
	public void hideFooter(){
		if(footerView != null){
			footerView.setVisibility(View.GONE);
		}
	}

	public void showFooter(){
		if(footerView != null){
			footerView.setVisibility(View.VISIBLE);
		}
	}
}
