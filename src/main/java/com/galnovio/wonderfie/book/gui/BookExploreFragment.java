/*
 * Shows the explore grid of books with pull-to-refresh and load-more, and keeps the shared books
 * list in step with load results and cached counters. loadBooks starts a forced load through a
 * lazily created handler and gives the callback the reset flag; updateBooks then merges the
 * results into books and the grid adapter. Every change to books, and the counter pass on resume,
 * runs while holding the books list's lock. The first refresh is posted from onActivityCreated so
 * it runs after the layout is measured.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.book.adapter.BookGridAdapter;
import com.galnovio.wonderfie.book.handler.BookExploreHandler;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.store.BookCounterCache;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookExploreFragment extends BaseFragment {

	//GridView
	private GridViewWithHeaderAndFooter gridView;
	//Book的数据适配器
	private BookGridAdapter adapter;
	
	/**
	 * Created on the first loadBooks call and reused for later refreshes and pages.
	 */
	private BookExploreHandler bookLoader;

	//盛放所有的书籍
	List<Book> books = new ArrayList<Book>();
	
	CustomGridRefreshLayout refreshLayout;

	@Override
	protected int getContentLayoutRes() {
		return R.layout.book_explore;
	}
	
	@Override
    public void onPause() {
        super.onPause();
        // Frees the image loader's memory cache each time the fragment pauses.
        ImageLoader.clearMemoryCache();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Counters may have changed while another screen was shown, so they are reapplied before
		// the redraw. This is skipped until the first load has created the adapter.
		if(adapter != null)
		{
			synchronized (books)
			{
				applyCounters();
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Looks up cached counters by book nbr. Books without a cached counter keep the counter
	 * they had. Callers must hold the books lock.
	 */
	private void applyCounters()
	{
		if(books != null)
		{
			final int bookSize = books.size();
			if(bookSize > 0)
			{
				ArrayList<String> albumNbrs = new ArrayList<String>();
				for(Book book :books)
				{
					albumNbrs.add(book.getNbr());
				}
				// One batch call serves every book, and books with the same nbr get the same
				// counter object.
				BookCounterCache counterHandler = new BookCounterCache();
				Map<String, BookCounter> counterList = counterHandler.getCounters(albumNbrs, false);
				for(int i = 0; i < bookSize; i++)
				{
					Book book = books.get(i);
					String albumNbr = book.getNbr();
					BookCounter counter = counterList.get(albumNbr);
					if(counter != null)
						book.setCounter(counter);
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.logDebug(BookExploreFragment.class, "onActivityCreated");
		//刷新布局
		 refreshLayout = (CustomGridRefreshLayout)getView().findViewById(R.id.pr_bookshelf);

		 gridView = (GridViewWithHeaderAndFooter)getView().findViewById(R.id.gv_explore);
		 //给grid实例化
		 refreshLayout.attachGridView(gridView);
		refreshLayout.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(com.nostra13.universalimageloader.core.ImageLoader.getInstance(), false, true));
		 // Load more starts disabled, and nothing in this class turns it on.
		 refreshLayout.setLoadMoreEnabled(false);
		 refreshLayout.setOnRefreshListener(new BookExploreRefreshListener(this));
		 // 上拉翻页
		 refreshLayout.setOnLoadMoreListener(new BookExploreReloadListener(this));
		 
		 //必须要在组件初始化之后才能调用刷新，不然测量不出来刷新的头部和尾部
		 refreshLayout.post(new BookExploreRefreshTask2(this));

		 gridView.setOnItemClickListener(new BookExploreItemClickListener3(this));
	}



	
	/**
	 * 保存刷新完后加载的数据
	 */
	static void updateBooks(BookExploreFragment activity, List bookInfos, boolean reset){
		synchronized (activity.books)
		{
			// reset true replaces the contents and false appends them. A null list with reset true
			// leaves the grid empty.
			if(reset)
			{
				activity.books.clear();
			}
			
			if(bookInfos != null)
			{
				activity.books.addAll(bookInfos);
			}
			
			// The adapter wraps the books list directly, so later changes need only
			// notifyDataSetChanged.
			if(activity.adapter == null)
			{
				activity.adapter = new BookGridAdapter(activity.getActivity(), activity.books);
				activity.gridView.setAdapter(activity.adapter);
			}else
			{
				//应该保存当前第一行的item可视index，这样刷新后还是可以定位在原来的item
				activity.adapter.notifyDataSetChanged();
			}
		}
	}
	
	
	static void loadBooks(BookExploreFragment activity, boolean reset, boolean handRefresh){
		if(activity.bookLoader == null)
		{
			activity.bookLoader = new BookExploreHandler(activity.getActivity());
		}
		// The reset and handRefresh flags reach the handler inside the load options, and reset is
		// also given to the callback that receives the result.
		Map<String, Object> loadOptions = new HashMap<String, Object>();
		loadOptions.put("reset", reset);
		loadOptions.put("handRefresh", handRefresh);
		LoadOptions options = new LoadOptions(loadOptions);
		options.setForceRefresh(true);
		activity.bookLoader.load(2014121703, options, new BookExploreLoadCallback2(activity, reset));
	}

}
