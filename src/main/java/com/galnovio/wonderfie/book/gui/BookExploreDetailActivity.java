/*
 * Shows one explored book as a paged BookView with a floating title bar and a bottom fragment, and
 * opens an article or image screen when a tap falls inside a layer defined for the current page.
 * readArguments starts an asynchronous load, and only a successful callback sets book and then
 * runs the cover task, initViews, bindBook and startLoading in that order. Most helpers are static
 * methods that take the activity, so companion listener and task classes in this package can call
 * them and share its package-private fields such as currentPage, detailLoaded and shareContent.
 * The title bar offers back, a one-item menu and sharing, and sharing needs a logged-in member.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.hohemstudiox.R;
import com.galnovio.pictureselector.SelectorEnv;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.handler.BookExploreHandler;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.store.AttachCache;
import com.galnovio.wonderfie.dialog.AppDownloadDialog;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.dialog.ListMenu;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.dialog.ShareDialog;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.LayerExtraImage;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.view.bookview.BookView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookExploreDetailActivity extends MemberLoginBaseActivity
		implements View.OnClickListener{
	private BookView bookView;

	/**
	 * Null until a load succeeds, and cleared again in onDestroy when finishing. The title buttons
	 * get their listeners only in initViews, which runs after book is set, so the click, share and
	 * abuse paths read it without a null check.
	 */
	Book book;

	/**
	 * Looked up in readArguments before the load starts, so the load callback can pass it the
	 * counter mode and bindBook can hand it the book.
	 */
	BookBottomFragment bottomFragment;

	/**
	 * Assigned in initViews; until then toggleTitleBar skips the title animation.
	 */
	View titleLayout;

	// 分享使用的内容
	String shareContent;

	// 当前打开的页
	int currentPage = 0;
	// 判断book细节是否拉取完毕
	boolean detailLoaded = false;

	@Override
	protected String getPageName() {
		return getString(R.string.ga_bookbasic_bookexplore_detail);
	}

	@Override
	protected int getContentViewRes() {
		return R.layout.book_explore_detail;
	}

	@Override
	protected boolean hasAuthActions() {
		return true;
	}

	@Override
	protected void readArguments(Bundle savedInstanceState) {
        // 初始化传过来的参数
        Bundle extras = getIntent().getExtras();
        // With no extras no load starts, and nothing here ever hides ll_loading.
        if (extras == null) {
            return;
        }

		// 获取参数
		if (extras.containsKey("bookExplore")) {
			Book bookExplore = extras.getParcelable("bookExplore");
			if(bookExplore != null)
			{
				// The parcelled book only supplies an early cover image while the full book loads;
				// it is not stored in the book field.
				ImageView iv_cover = (ImageView)findViewById(R.id.iv_cover);
				new ImageLoader().displayImage(bookExplore.getUpdateTime(), iv_cover, null);
			}
		}

		bottomFragment = (BookBottomFragment) getSupportFragmentManager().findFragmentById(R.id.bottomfragment);
		// 获取参数加载保存的信息
		LoadOptions options = new LoadOptions(extras);
		options.setForceRefresh(true);
		// On success the result data is a map with the Book under explore and an optional
		// fromServer flag. On failure the handler's message is toasted and the loading view stays.
		new BookExploreHandler(this).load(2015082101, options, new LoadCallback() {

			@Override
			public void onLoaded(LoadResult result) {
				if (!result.hasError()) {
					findViewById(R.id.ll_loading).setVisibility(View.GONE);

					@SuppressWarnings("unchecked")
					Map<String, Object> data = (Map<String, Object>) result
							.getData();
					book = (Book) data.get("explore");
					if(data.containsKey("fromServer"))
					{
						// fromServer true turns the bottom fragment's book counter off and false
						// turns it on; without the flag the fragment keeps its own setting.
						boolean fromServer = (boolean)data.get("fromServer");
						if(bottomFragment != null)
						{
							bottomFragment.setUseBookCounter(!fromServer);
						}
					}

					// Each successful load runs the cover task on a newly created cached thread
					// pool, apart from the UI setup that follows.
					new BookExploreCoverLoadTask(BookExploreDetailActivity.this)
							.executeOnExecutor(Executors.newCachedThreadPool());

					// initViews assigns bookView, which bindBook dereferences, so these two calls
					// must stay in this order.
					initViews(BookExploreDetailActivity.this);
					bindBook(BookExploreDetailActivity.this);
					startLoading(BookExploreDetailActivity.this);
				} else {
					Toast.makeText(BookExploreDetailActivity.this,
							result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The page loader is released and the references dropped only when the activity is
		// finishing.
		if(isFinishing())
		{
			if(bookView != null)
				bookView.releaseLoader();
			book = null;
			bookView = null;
		}
	}

	/**
	 * Built on the first tap from the book's cover path JSON. Each key is a page number as text
	 * and each value is that page's layer list.
	 */
	private Map<String, List<MagDetailLayer>> layersByKey;
	/**
	 * Page geometry cached from bookView; screenWidth 0 means not measured yet, so the next tap
	 * measures again.
	 */
	private int screenWidth;
	private int offsetY;
	private float scale;

	// 处理book点击事件
	static boolean handleBookClick(BookExploreDetailActivity activity, MotionEvent ev)
	{
		// Parsing happens only once. A JSONException keeps the keys read before it, and because
		// the map is already non-null it is never retried. Without a cover path the map stays
		// empty and no tap matches.
		if(activity.layersByKey == null)
		{
			activity.layersByKey = new HashMap<String, List<MagDetailLayer>>();
			if(activity.book.getCoverPath() != null)
			{
				try {
					JSONObject json = new JSONObject(activity.book.getCoverPath());
					for (Iterator<String> i = json.keys(); i.hasNext();)
					{
						String key = i.next();
						List<MagDetailLayer> layers = MagDetailLayer.listFromJson(json.getJSONArray(key));
						activity.layersByKey.put(key, layers);
					}
				}catch (JSONException e){
					e.printStackTrace();
				}
			}
		}

		if(activity.screenWidth == 0)
		{
			activity.screenWidth = activity.bookView.getPageWidth();
			activity.offsetY = activity.bookView.getPageHeight()/2;
			// Touches map into a page space 640 units wide. For example, a 1080 by 1920 page gives
			// scale 1.6875 and offsetY 960.
			activity.scale = (float)activity.screenWidth/640;
		}

		List<MagDetailLayer> layers;
		// The vertical middle of the page maps to 480. With the numbers above, a tap at (540, 960)
		// becomes (320, 480), and a tap on the top edge gives y = -960 / 1.6875 + 480 ≈ -88.9.
		float x = ev.getX()/activity.scale;
		float y = (ev.getY() - activity.offsetY)/activity.scale + 480;
		// Only the current page's layers are tested. The first layer whose box contains the point,
		// edges included, decides the outcome and ends the search.
		if((layers = activity.layersByKey.get(String.valueOf(activity.currentPage))) != null)
		{
			for(MagDetailLayer layer : layers)
			{
				if(layer.getLeft() <= x && layer.getLeft() + layer.getWidth() >= x
						&& layer.getTop() <= y && layer.getTop() + layer.getHeight() >= y)
				{
					// An article layer opens ArticleDetailActivity only when its text is
					// non-empty.
					if("article".equals(layer.getType()))
					{
						LayerExtraArticle article = LayerExtraArticle.fromJson(layer.getExtra());
						if(!TextUtils.isEmpty(article.getText()))
						{
							// 跳转到文章显示界面
							ActivityLaunch launch = new ActivityLaunch();
							launch.setExtras(ArticleDetailActivity.createExtras(article));
							activity.startActivityByClass(launch, ArticleDetailActivity.class);
							activity.overridePendingTransition(R.anim.zoom_in, R.anim.slide_static);
							return true;
						}
					}else if("image".equals(layer.getType()))
					{
						LayerExtraImage image = LayerExtraImage.fromJson(layer.getExtra());
						String path = image.getAttach();
						File tmpFile = new File(path);
						// Lookup order is the raw attach path, then the path resolved from the
						// book attaches, then the attach cache. Each fallback runs only when the
						// path so far is neither an existing file nor a network URL.
						if(!tmpFile.isFile() && !URLUtil.isNetworkUrl(path))
						{
							// 当本地找不到对应的file的时候，去下载的目录中查找
							JSONObject attaches = activity.book.getAttaches();
							if(attaches != null )
							{
								path = JsonUtils.getString(attaches, image.getAttach(), path);
							}

						}
						tmpFile = new File(path);
						if(!tmpFile.isFile() && !URLUtil.isNetworkUrl(path)){
							// 去缓存中查找下
							path =  AttachCache.getInstance().getCachedFile(image.getAttach());
							tmpFile = new File(path);
						}

						// If no candidate is an existing file or a network URL, nothing opens.
						if(tmpFile.isFile() || URLUtil.isNetworkUrl(path))
						{
							// 跳转到图片显示
							ActivityLaunch launch = new ActivityLaunch();
							Bundle data = new Bundle();
							data.putString("path", path);
							launch.setExtras(data);
							activity.startActivityByClass(launch, ImageDetailActivity.class);
							activity.overridePendingTransition(R.anim.zoom_in, R.anim.slide_static);
						}
					}
					// A hit layer always ends the search here with false, whether an image opened
					// or an article had no text. Only an opened article returns true.
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Wires the back, menu and share buttons to this activity's onClick and sets the title from
	 * the book. It also asks the ScrollView not to intercept touch events.
	 */
	static void initViews(BookExploreDetailActivity activity) {
		activity.bookView = (BookView) activity.findViewById(R.id.bookview);
		// -----页面浮动显示和隐藏的内容
		activity.titleLayout = activity.findViewById(R.id.ll_title);
		// 返回图标
		View iv_back = activity.findViewById(R.id.title_iv_back);
		iv_back.setOnClickListener(activity);

		View iv_menu_more = activity.findViewById(R.id.title_iv_menu);
		iv_menu_more.setOnClickListener(activity);

		View iv_share = activity.findViewById(R.id.title_iv_share);
		iv_share.setOnClickListener(activity);
		// 显示标题
		TextView tv_title = (TextView) activity.findViewById(R.id.title_tv_title);
		// 设置book标题
		tv_title.setText(activity.book.getTitle());

		activity.bookView.setPreloadCallback(new BookExploreViewStatHandler(activity));

		ScrollView scrollView = (ScrollView)activity.findViewById(R.id.scrollview);
		scrollView.requestDisallowInterceptTouchEvent(true);
	}

	/**
	 * Does nothing while book is null. Otherwise it gives bookView the page list and the explore
	 * directory, sets the page and shadow listeners, binds the view and passes the book to the
	 * bottom fragment.
	 */
	static void bindBook(BookExploreDetailActivity activity) {
		Book book = activity.book;
		if (book != null) {
			JSONArray pageList = book.getPageList();
			activity.bookView.setData(activity, pageList, FileStorage.exploreDir());
			activity.bookView.setPageListener(new BookExplorePageChangeListener(activity, pageList));
			activity.bookView.setShadowProvider(new BookExploreTouchListener(activity));
			activity.bookView.bindView();

			activity.bottomFragment.bindBook(activity.book);

		}
	}

	/**
	 * Each call starts a new background thread while detailLoaded is false; the share button can
	 * start another one the same way.
	 */
	static void startLoading(BookExploreDetailActivity activity) {
		if (!activity.detailLoaded) {
			// 开启一个线程拉取更多的详细信息
			new Thread(new BookExploreLoadVersionTask(activity)).start();
		}
	}

	/**
	 * In standalone mode an app download dialog replaces the login prompt. Otherwise the dialog's
	 * OK button opens the inherited login options.
	 */
	final void showLoginPrompt() {
		if (SelectorEnv.isStandalone()) {
			new AppDownloadDialog(this).show();
		} else {
			// 默认显示未登录的提示对话框
			CommonDialog dialog = new CommonDialog(this);
			dialog.setMessage(R.string.wf_member_unlogin_msg);
			dialog.setPositiveButton(android.R.string.ok,
					new CommonDialog.ButtonClickListener() {
						@Override
						public void onClick(View v) {
							showLoginOptions();
						}
					});
			dialog.show();
		}
	}

	/**
	 * Both onStop and onResume skip bookView until the first successful load creates it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (bookView != null) {
			bookView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bookView != null) {
			bookView.resume();
		}
	}

	/**
	 * Hiding starts the slide-out and leaves the visibility change to the listener. Showing sets
	 * the bar visible first so the slide-in can be seen. The bottom panel toggles on every call,
	 * even when titleLayout is null.
	 */
	static void toggleTitleBar(BookExploreDetailActivity activity) {
		View titleLayout = activity.titleLayout;
		if(titleLayout != null)
		{
			if (titleLayout.getVisibility() == View.VISIBLE) {
				Animation animation = AnimationUtils.loadAnimation(activity,
						R.anim.slide_top_out);
				animation.setAnimationListener(new BookExploreHideAnimationListener(activity, titleLayout));
				titleLayout.startAnimation(animation);
			} else {
				titleLayout.setVisibility(View.VISIBLE);
				titleLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_top_in));
			}
		}

		activity.bottomFragment.toggleBottomPanel();
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if(vId == R.id.title_iv_back)
		{
			finish();
		}else if(vId == R.id.title_iv_menu)
		{
			// 显示菜单
			ListMenu menu = new ListMenu(this, v);
			// The menu has one abuse-report entry, and BookExploreItemClickListener2 handles its
			// click.
			menu.setOnItemClickListener(new BookExploreItemClickListener2(this, menu));
			WFApp app = WFApp.getInstance();
			List<Map<String, Object>> content = new ArrayList<Map<String, Object>>();
			Map<String, Object> mContent = new HashMap<String, Object>();
			mContent.put("img", R.drawable.book_menu_abuse);
			mContent.put("name", getString(R.string.wf_book_explore_abuse));
			content.add(mContent);
			String[] strArray = { "img", "name" };
			int[] iInt = { R.id.iv_image, R.id.tv_name };
			SimpleAdapter adapter = new SimpleAdapter(app, content, R.layout.basic_pop_item, strArray, iInt);
			menu.setAdapter(adapter);
			menu.show();
		}else if(vId == R.id.title_iv_share)
		{
			// 显示分享
			if(!MemberSession.getInstance().isLogin())
			{
				// Sharing needs a member session; without one only the login prompt appears.
				showLoginPrompt();
			}else{
				// 开启线程读取share的详情内容
				if(!this.detailLoaded)
				{
					// A detail load that has not finished is started again in the background. The
					// dialog still opens at once with whatever shareContent holds now.
					BookExploreLoadVersionTask task = new BookExploreLoadVersionTask(this);
					new Thread(task).start();
				}
				try {
					// The fallback format string receives the owner's user name and then the book
					// title.
					if(TextUtils.isEmpty(shareContent))
						shareContent = getString(R.string.wf_book_explore_share_content);
					// getString(0) throws JSONException on an empty page list, and the catch below
					// then skips the dialog.
					ShareDialog share = ShareDialog.newInstance(this, "album", book.getTitle(),
							String.format(shareContent, book.getOwner().getUserName(),book.getTitle()), book.getUpdateTime(),
							book.getPageList().getString(0), book.getThumbnail(), FileStorage.exploreDir());
					share.show(getSupportFragmentManager(),
							"book_explore_share");
				}catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Nothing on this screen is redrawn on a UI refresh request.
	 */
	@Override
	public void onUiRefresh() {
	}

	static void openAbuseReport(BookExploreDetailActivity activity){
		Bundle data = new Bundle();
		// The book nbr is sent as the album number, the same key the counter cache uses.
		data.putString("AlbumNbr", activity.book.getNbr());
		ActivityLaunch launch = new ActivityLaunch();
		launch.setExtras(data);
		activity.startActivityByClass(launch, BookAbuseActivity.class);
	}


}
