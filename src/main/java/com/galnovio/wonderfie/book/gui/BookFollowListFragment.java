/*
 * Shows the member's followed books in a grid, and switches to an empty pull-to-refresh view when
 * a full load returns nothing. A full reload goes through followCallback, which clears books
 * before adding each batch and saves the time of the load. Paging goes through refreshCallback,
 * which only appends. Both callbacks send the last batch to a background cacheBooks task when
 * loading finishes, and both route list changes through appendBooks, which applies cached counters
 * under the books lock. onResume compares the saved load time with the follow database tick to
 * decide when the local follow cache is stale and a reload is due.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.adapter.BookGridAdapter;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.store.BookCounterCache;
import com.galnovio.wonderfie.book.store.BookFollowDao;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.member.cache.FollowDb;
import com.galnovio.wonderfie.sync.PagedDataCallback;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookFollowListFragment extends BaseFragment {
	/**
	 * Inflated once and reused on later onCreateView calls, so views and listeners are set up only
	 * the first time.
	 */
	private View rootView;

	CustomGridRefreshLayout refreshLayout;
	BookFollowDao followService;

	List<Book> books = new ArrayList<Book>();
	private GridViewWithHeaderAndFooter gridView;
	BookGridAdapter bookAdapter;

	/**
	 * Created with the fragment and handed to the dao by both callbacks' getHandler.
	 */
	private Handler handler = new Handler();
	private PagedDataCallback<Book> followCallback = new PagedDataCallback<Book>() {
		// Keeps the latest batch delivered, which onLoadFinished passes to cacheBooks.
		private List<Book> cachedBooks;

		@Override
		public void onDataLoaded(List<Book> newBooks) {
			// Results are dropped only when the host activity exists and is finishing.
			if (getActivity() != null && getActivity().isFinishing()) {
				return;
			}
			this.cachedBooks = newBooks;

			// A full load replaces the list: it clears under the lock, then appendBooks adds the
			// batch and redraws.
			synchronized (books) {
				books.clear();
			}
			appendBooks(BookFollowListFragment.this, newBooks);
			// An empty result shows the empty refresh view instead of the grid; both views share
			// one refresh listener.
			if (books.size() == 0) {
				emptyRefreshLayout.setVisibility(View.VISIBLE);
				refreshLayout.setVisibility(View.GONE);
			} else {
				emptyRefreshLayout.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.VISIBLE);
			}

			// isFollowListStale compares the load time saved here against the follow database
			// tick.
			WFApp.getInstance().getSharedPreferences("BookFollowList", Context.MODE_PRIVATE)
					.edit().putLong("lastTick", System.currentTimeMillis())
					.commit();
		}

		@Override
		public void onLoadFailed() {
			showNetworkError(BookFollowListFragment.this);
		}

		@Override
		public void onDataAppended(List<Book> newBooks) {
			// In this callback an appended batch also replaces the whole list.
			if (getActivity() != null && getActivity().isFinishing()) {
				return;
			}
			this.cachedBooks = newBooks;
			synchronized (books) {
				books.clear();
			}
			appendBooks(BookFollowListFragment.this, newBooks);
		}

		@Override
		public Handler getHandler() {
			return handler;
		}

		@Override
		public void onLoadFinished() {
			cacheBooks(BookFollowListFragment.this, cachedBooks);
			// Clears the flag that onResume checks before it stops the spinner.
			refreshing = false;
		}
	};
	/**
	 * Serves load-more paging: batches go after the existing books, and no load time is saved.
	 */
	private PagedDataCallback<Book> refreshCallback = new PagedDataCallback<Book>() {
		private List<Book> cachedBooks;

		@Override
		public void onDataLoaded(List<Book> newBooks) {
			if (getActivity() != null && getActivity().isFinishing()) {
				return;
			}
			this.cachedBooks = newBooks;
			appendBooks(BookFollowListFragment.this, newBooks);
		}

		@Override
		public void onLoadFailed() {
			showNetworkError(BookFollowListFragment.this);
		}

		@Override
		public void onDataAppended(List<Book> newBooks) {
			if (getActivity() != null && getActivity().isFinishing()) {
				return;
			}
			this.cachedBooks = newBooks;
			appendBooks(BookFollowListFragment.this, newBooks);
		}

		@Override
		public Handler getHandler() {
			return handler;
		}

		@Override
		public void onLoadFinished() {
			cacheBooks(BookFollowListFragment.this, cachedBooks);
		}
	};

	@Override
	protected int getContentLayoutRes() {
		return R.layout.book_shelf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = super.onCreateView(inflater, container,
					savedInstanceState);

			followService = new BookFollowDao();

			refreshLayout = (CustomGridRefreshLayout) rootView
					.findViewById(R.id.pr_bookshelf);
			emptyRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pr_empty);
			// 开启滑动监听，停止加载图片资源
			refreshLayout.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(com.nostra13.universalimageloader.core.ImageLoader.getInstance(), false, true));

			gridView = (GridViewWithHeaderAndFooter) rootView
					.findViewById(R.id.gv_explore);
			refreshLayout.attachGridView(gridView);

			BookFollowRefreshListener refreshListener = new BookFollowRefreshListener(this);
			refreshLayout.setOnRefreshListener(refreshListener);
			emptyRefreshLayout.setOnRefreshListener(refreshListener);
			refreshLayout.setOnLoadMoreListener(new BookFollowListRefreshListener(this));

			gridView.setSelection(0);
			gridView.setOnItemClickListener(new BookFollowItemClickListener(this));
		}

		return rootView;
	}

	private SwipeRefreshLayout emptyRefreshLayout;
	private boolean firstResume = true;
	private boolean refreshing = false;

	/**
	 * Marks a full reload as running until followCallback's onLoadFinished clears the flag.
	 */
	static void loadFollowList(BookFollowListFragment activity) {
		activity.refreshing = true;
		activity.followService.refreshAsync(activity.followCallback);
	}

	/**
	 * A null batch adds nothing but still reapplies counters and redraws. The adapter is created
	 * once and wraps books directly.
	 */
	static void appendBooks(BookFollowListFragment activity, List newBooks) {
		synchronized (activity.books) {
			if (newBooks != null) {
				activity.books.addAll(newBooks);
			}

			activity.applyCounters();
			if (activity.bookAdapter == null) {
				activity.bookAdapter = new BookGridAdapter(activity.getActivity(), activity.books);
				activity.gridView.setAdapter(activity.bookAdapter);
			} else {
				// 应该保存当前第一行的item可视index，这样刷新后还是可以定位在原来的item
				activity.bookAdapter.notifyDataSetChanged();
			}
		}
	}

	static void refreshFromServer(BookFollowListFragment activity) {
		activity.followService.loadNextPage(activity.refreshCallback);
	}

	/**
	 * Runs BookFollowLoadTask on a new thread with the last delivered batch, unless the host
	 * activity is finishing.
	 */
	static void cacheBooks(BookFollowListFragment activity, List books) {
		if (activity.getActivity() != null
				&& activity.getActivity().isFinishing()) {
			return;
		}
		new Thread(new BookFollowLoadTask(activity, books)).start();
	}

	/**
	 * The list is stale only when the follow database has a positive tick newer than the saved
	 * load time. For example, a tick of 5000 with nothing saved (0) is stale, while a saved 6000
	 * is not.
	 */
	private boolean isFollowListStale() {
		long localTick = FollowDb.getLocalTick();
		if (localTick > 0
				&& WFApp.getInstance()
						.getSharedPreferences("BookFollowList", Context.MODE_PRIVATE).getLong(
								"lastTick", 0) < localTick) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first resume always reloads after clearing a stale cache, with a 200 ms delay before
		// the spinner and the load start.
		if (this.firstResume) {
			if (isFollowListStale()) {
				followService.clearFollows();
			}
			this.firstResume = false;
			// 首次登录关注列表，需要显示等待刷新的效果
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// 显示进度条
					refreshLayout.setRefreshing(true);
					refreshLayout.setLoading(true);
					loadFollowList(BookFollowListFragment.this);
				}
			}, 200);
		} else {
			// Later resumes reapply counters first, since they may have changed on other screens.
			if (bookAdapter != null) {
				synchronized (books) {
					applyCounters();
					bookAdapter.notifyDataSetChanged();
				}
			}

			// When idle, a stale cache is cleared and reloaded, but the reload is skipped until an
			// adapter exists.
			if (!refreshLayout.isRefreshing()) {
				if (isFollowListStale()) {
					// 如果follow list本地过期了，就清除本地缓存
					followService.clearFollows();
					if (bookAdapter != null) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								refreshLayout.setRefreshing(true);
								refreshLayout.setLoading(true);
								loadFollowList(BookFollowListFragment.this);
							}
						}, 200);
					}
				}
			} else {
				// While the spinner shows, a stale cache is only cleared. The spinner is stopped
				// when no full reload is running, because refreshing turns false once one
				// finishes.
				if (isFollowListStale()) {
					// 如果follow list本地过期了，就清除本地缓存
					followService.clearFollows();
				}
				if (!refreshing) {
					refreshLayout.setRefreshing(false);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Frees the image loader's memory cache each time the fragment pauses.
		ImageLoader.clearMemoryCache();
	}

	/**
	 * 应用显示的count数量
	 */
	private void applyCounters() {
		if (books != null) {
			final int bookSize = books.size();
			if (bookSize > 0) {
				ArrayList<String> albumNbrs = new ArrayList<String>();
				for (Book book : books) {
					albumNbrs.add(book.getNbr());
				}
				BookCounterCache counterHandler = new BookCounterCache();
				Map<String, BookCounter> counterList = counterHandler
						.getCounters(albumNbrs, false);
				for (int i = 0; i < bookSize; i++) {
					Book book = books.get(i);
					String albumNbr = book.getNbr();
					BookCounter counter = counterList.get(albumNbr);
					if (counter != null)
						book.setCounter(counter);
				}
			}
		}
	}

	/**
	 * Skipped when the fragment is detached or the activity is finishing, so the toast always has
	 * a context.
	 */
	static void showNetworkError(BookFollowListFragment activity) {
		if (activity.getActivity() == null
				|| activity.getActivity().isFinishing()) {
			return;
		}
		Toast.makeText(activity.getActivity(), R.string.wf_basic_network_error,
				Toast.LENGTH_SHORT).show();
	}
}
