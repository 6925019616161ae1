/*
 * Runs the bottom panel of a book screen: like and comment counters, a two-row comment preview,
 * the owner's name, photo and follow button, and a comment box with an emoji panel.
 * onActivityCreated looks up the views and, if markBindPending was called earlier, replays
 * bindBook. bindBook fills the owner, like state and counters, starts a forced counter reload and
 * a comment fetch, and the callback objects it passes return results through showCounter,
 * showComments and the static helpers. The shown counts are kept in the TextViews and
 * persistCounter parses them back into BookCounterCache, so those views must always hold plain
 * integers.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.emoji.EmojiPicker;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.base.action.SuccessAction;
import com.galnovio.wonderfie.book.adapter.BookCommentAdapter;
import com.galnovio.wonderfie.book.handler.BookInteractionHandler;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.object.BookListEntry;
import com.galnovio.wonderfie.book.store.BookCounterCache;
import com.galnovio.wonderfie.book.store.BookCounterHelper;
import com.galnovio.wonderfie.book.store.BookLikeDao;
import com.galnovio.wonderfie.book.view.UserPhotoView;
import com.galnovio.wonderfie.dialog.AppDownloadDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.cache.FollowDb;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.member.MemberSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Most views are looked up through getActivity().findViewById, and only loadingBar and divider
 * come from this fragment's own layout, so the host activity's layout must contain the remaining
 * ids.
 */
public class BookBottomFragment extends BaseFragment implements View.OnClickListener {
	// when false, the counter bundled with the book is shown instead of the cached/requested one
	private boolean refreshCounter = true;
	Book book;
	/**
	 * Copied from the book's nbr in bindBook and used as the key for the counter cache, the like
	 * store, the comment store and the comment screen; it stays null until a bind succeeds.
	 */
	private String albumId;
	/**
	 * Like state loaded from BookLikeDao in bindBook; updateLikeState uses it as the baseline so a
	 * like that is already counted is not added twice.
	 */
	private boolean liked;
	/**
	 * Last non-null counter passed to showCounter, whose view count is shown as likes and share
	 * count as comments.
	 */
	private BookCounter counter;
	private BookListEntry commentStore = new BookListEntry();
	private List<BookListEntry> comments;
	/**
	 * Set by markBindPending when a bind is wanted before the views exist; onActivityCreated then
	 * calls bindBook with the stored book.
	 */
	private boolean bindPending = false;
	private boolean bound = false;
	/**
	 * Set by the comment-refresh broadcast and consumed in onResume, so the redraw waits until the
	 * fragment is resumed.
	 */
	private boolean needsRefresh = false;
	private BookInteractionHandler requestManager;

	EditText commentInput;
	private LinearLayout bottomLayout;
	private FrameLayout facePanel;
	private ImageView likeIcon;
	private TextView likeCount;
	private TextView commentCount;
	private ImageView faceIcon;
	private Button sendButton;
	private ListView commentList;
	private BookCommentAdapter commentAdapter;
	private TextView usernameView;
	private TextView followView;
	private View divider;
	private ProgressBar loadingBar;
	private UserPhotoView userPhoto;
	/**
	 * Ensures the emoji grid is populated into facePanel only on the first face-icon click.
	 */
	private boolean emojiLoaded = false;

	/**
	 * Starts from the counter's view count, or from 1 when there is no counter and a liked book is
	 * being unliked, then adjusts by one only if the new state differs from liked. Example: count
	 * 5, liked false, like true gives 6; count 5, liked true, like true stays 5; no counter, liked
	 * true, like false gives 1 - 1 = 0. liked is read here but not written.
	 */
	private void updateLikeState(boolean like) {
		int i = 0;
		if (this.counter != null) {
			i = this.counter.getViewCount();
		} else if (!like && this.liked) {
			i = 1;
		}
		if (like) {
			this.likeIcon.setImageResource(R.drawable.book_ic_like);
			if (!this.liked) {
				++i;
			}
		} else {
			this.likeIcon.setImageResource(R.drawable.book_ic_dislike);
			if (this.liked) {
				--i;
			}
		}
		// persistCounter reads this text back, so the new number must be set before it runs.
		this.likeCount.setText(String.valueOf(i));
		this.persistCounter();
	}

	/**
	 * A null counter is ignored, leaving the previous numbers on screen and the cache untouched.
	 */
	final void showCounter(BookCounter c) {
		if (c != null) {
			this.counter = c;
			this.likeCount.setText(String.valueOf(this.counter.getViewCount()));
			this.commentCount.setText(String.valueOf(this.counter.getShareCount()));
			this.persistCounter();
		}
	}

	/**
	 * Keeps only the first two entries as a preview. The same comments list object is reused on
	 * every call because the adapter is built once around it.
	 */
	final void showComments(List<BookListEntry> result) {
		if (this.comments == null) {
			this.comments = new ArrayList<BookListEntry>();
		} else {
			this.comments.clear();
		}
		if (result != null) {
			if (result.size() > 2) {
				// subList is only a view of result; addAll copies its entries into comments.
				result = result.subList(0, 2);
			}
			this.comments.addAll(result);
		}
		// The first call creates the adapter over comments; later calls only notify, which works
		// because comments is cleared and refilled rather than replaced.
		if (this.commentAdapter == null) {
			this.commentAdapter = new BookCommentAdapter(this.comments);
			this.commentAdapter.setLayoutId(R.layout.book_explore_cmt_item2);
			this.commentList.setAdapter(commentAdapter);
		} else {
			this.commentAdapter.notifyDataSetChanged();
		}
		if (this.loadingBar.getVisibility() == View.VISIBLE) {
			this.loadingBar.setVisibility(View.GONE);
		}
		if (this.comments.size() == 0) {
			this.divider.setVisibility(View.GONE);
			this.commentList.setVisibility(View.GONE);
		} else {
			this.divider.setVisibility(View.VISIBLE);
			this.commentList.setVisibility(View.VISIBLE);
		}
		// size the list so that all its items are shown
		ListView commentListview = this.commentList;
		ListAdapter listAdapter = commentListview.getAdapter();
		if (listAdapter != null) {
			int itemCnt = listAdapter.getCount();
			if (itemCnt > 0) {
				View listItem = listAdapter.getView(0, null, commentListview);
				listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// A measure spec of 0 is UNSPECIFIED with size 0, so the row reports its natural
				// height.
				listItem.measure(0, 0);
				int totalHeight = itemCnt * listItem.getMeasuredHeight();
				totalHeight += commentListview.getPaddingTop() + commentListview.getPaddingBottom();
				ViewGroup.LayoutParams layoutParams = commentListview.getLayoutParams();
				layoutParams.height = totalHeight;
			}
		}
	}

	/**
	 * Opens BookCommentActivity for this album, passing albumId under "albumNbr"; reached from the
	 * comment-count area and from any preview row.
	 */
	private void openComments() {
		Bundle bundle = new Bundle();
		bundle.putString("albumNbr", this.albumId);
		ActivityLaunch launch = new ActivityLaunch();
		launch.setExtras(bundle);
		startActivityByClass(launch, BookCommentActivity.class);
	}

	/**
	 * Prefers the cached counter's share count plus one; with no cached counter it adds one to the
	 * number on screen, so "3" becomes "4". Integer.valueOf throws if that text is not an integer.
	 */
	static void incrementCommentCount(BookBottomFragment fragment) {
		BookCounter counter = BookCounterHelper.fetchCounter(fragment.albumId);
		if (counter != null) {
			fragment.commentCount.setText(String.valueOf(counter.getShareCount() + 1));
		} else {
			fragment.commentCount.setText(new StringBuilder("").append((Integer.valueOf(fragment.commentCount.getText().toString()).intValue() + 1)).toString());
		}
		fragment.persistCounter();
	}

	/**
	 * Writes the likes and comments currently on screen to BookCounterCache for albumId.
	 * Integer.parseInt throws NumberFormatException if either text is not a plain integer.
	 */
	private void persistCounter() {
		new BookCounterCache().updateCounter(this.albumId, Integer.parseInt(this.likeCount.getText().toString()),
				Integer.parseInt(this.commentCount.getText().toString()));
	}

	/**
	 * Created lazily with the current activity, then reused for the counter, comment and like
	 * requests.
	 */
	private BookInteractionHandler getRequestManager() {
		if (this.requestManager == null) {
			this.requestManager = new BookInteractionHandler(this.getActivity());
		}
		return this.requestManager;
	}

	/**
	 * The button is shown only when the book has an owner. Its text, color and background come
	 * from the local FollowDb, and it is hidden when the logged-in user is that owner.
	 */
	final void updateFollowButton() {
		if ((this.book != null) && (this.book.getOwner() != null)) {
			this.followView.setVisibility(View.VISIBLE);
			User user = this.book.getOwner();
			boolean following = new FollowDb().isFollowing(user.getUserId());
			if (following) {
				this.followView.setText(R.string.wf_follow_ing);
				this.followView.setTextColor(this.getActivity().getResources().getColor(R.color.user_follow_text_following));
				this.followView.setBackgroundResource(R.drawable.user_list_btn_follow);
			} else {
				this.followView.setText(R.string.wf_follow_add);
				this.followView.setTextColor(this.getActivity().getResources().getColor(R.color.user_follow_text_not_follow));
				this.followView.setBackgroundResource(R.drawable.user_list_btn_not_follow);
			}
			if (MemberSession.getInstance().isLogin() && MemberSession.getInstance().getUserNbr().equals(user.getUserId())) {
				this.followView.setVisibility(View.GONE);
			} else {
				this.followView.setVisibility(View.VISIBLE);
			}
		} else {
			this.followView.setVisibility(View.GONE);
		}
	}

	public View getBottomLayout() {
		return this.bottomLayout;
	}

	public boolean isBound() {
		return this.bound;
	}

	/**
	 * The book is stored even when it is null or has no nbr, but then the method returns without
	 * setting bound or touching any view. It reads views and getActivity(), so it must run after
	 * onActivityCreated; before that, use setBook with markBindPending.
	 */
	public void bindBook(Book book) {
		this.book = book;
		if ((book == null) || TextUtils.isEmpty(book.getNbr())) {
			return;
		}
		this.bound = true;
		this.albumId = this.book.getNbr();
		TextView dateView = (TextView) this.getActivity().findViewById(R.id.tv_date);
		dateView.setText(WFApp.formatTimeAgo(new Date(this.book.getCreatedAt())));
		// Owner details are shown at once from the book, then a background thread runs
		// BookBottomUserCheckTask with a UserCache and that user.
		if (this.book.getOwner() != null) {
			UserCache userCache = new UserCache();
			final User user = this.book.getOwner();
			if (user != null) {
				this.usernameView.setText(user.getUserName());
				this.userPhoto.bind(user, null);
			}
			Thread thread = new Thread(new BookBottomUserCheckTask(this, userCache, user));
			thread.start();
		}
		this.liked = new BookLikeDao().hasLike(this.albumId);
		if (this.liked) {
			this.likeIcon.setImageResource(R.drawable.book_ic_like);
		} else {
			this.likeIcon.setImageResource(R.drawable.book_ic_dislike);
		}
		// With refreshCounter false, only the counter bundled in the book is shown. Otherwise the
		// cached counter is shown at once, and a forced reload under request code 2015092801 is
		// handed to BookBottomCounterCallback.
		if (!this.refreshCounter) {
			this.showCounter(book.getCounter());
		} else {
			this.showCounter(BookCounterHelper.fetchCounter(this.albumId));
			LoadOptions options = new LoadOptions(this.albumId);
			options.setForceRefresh(true);
			this.getRequestManager().load(2015092801, options, new BookBottomCounterCallback(this));
		}
		// new Handler() binds to the calling thread's looper; it is handed to the list callback
		// together with the fetch.
		Handler handler = new Handler();
		this.commentStore.fetch(this.albumId, new BookBottomListCallback(this, handler));
		this.updateFollowButton();
	}

	/**
	 * Pairs with setBook when the book arrives before the fragment's views exist.
	 */
	public void markBindPending() {
		this.bindPending = true;
	}

	public void setUseBookCounter(boolean refreshCounter) {
		this.refreshCounter = refreshCounter;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	/**
	 * Does nothing before onActivityCreated has found bottomLayout. When hiding, visibility
	 * changes to GONE only at animation end so the slide-out stays visible; when showing, it
	 * becomes VISIBLE first so the slide-in can be seen.
	 */
	public void toggleBottomPanel() {
		if (this.bottomLayout == null) {
			return;
		}
		if (this.bottomLayout.getVisibility() == View.VISIBLE) {
			ScreenUtils.hideKeyboard(this.bottomLayout);
			Animation animation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_bottom_out);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation a) {
					bottomLayout.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation a) {
				}

				@Override
				public void onAnimationStart(Animation a) {
				}
			});
			this.bottomLayout.startAnimation(animation);
		} else {
			this.bottomLayout.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_bottom_in);
			this.bottomLayout.startAnimation(animation);
		}
	}

	/**
	 * Subscribes to the comment-refresh action, handled in onResume, and to SuccessAction's batch
	 * of counters.
	 */
	@Override
	protected void registerFilters(IntentFilter filter) {
		this.addFilterAction("com.galnovio.wonderfie.action.book.comment.refresh", filter);
		this.addFilterAction(SuccessAction.ACTION_SUCCESS, filter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.loadingBar = (ProgressBar) this.getView().findViewById(R.id.pb_loading);
		this.bottomLayout = (LinearLayout) this.getActivity().findViewById(R.id.ll_bottom);
		this.usernameView = (TextView) this.getActivity().findViewById(R.id.tv_username);
		this.userPhoto = (UserPhotoView) this.getActivity().findViewById(R.id.iv_userpic);
		this.followView = (TextView) this.getActivity().findViewById(R.id.tv_follow);
		this.followView.setOnClickListener(this);
		this.divider = this.getView().findViewById(R.id.ll_divider);
		this.commentList = (ListView) this.getActivity().findViewById(R.id.lv_cmt);
		this.commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openComments();
			}
		});
		this.commentInput = (EditText) this.getActivity().findViewById(R.id.et_cmt);
		// Returns false so the EditText still receives the touch for focus and cursor handling. On
		// ACTION_UP with the emoji panel open, it closes the panel and restores the emoji icon.
		this.commentInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (NetworkClient.isPaiDuoLaLoginDisabled()) {
					new AppDownloadDialog(BookBottomFragment.this.getActivity()).show();
				} else if ((motionEvent.getAction() == MotionEvent.ACTION_UP) && (facePanel.getVisibility() == View.VISIBLE)) {
					facePanel.setVisibility(View.GONE);
					faceIcon.setImageResource(R.drawable.emoji_switch_emoji);
				}
				return false;
			}
		});
		this.sendButton = (Button) this.getActivity().findViewById(R.id.btn_send);
		this.sendButton.setOnClickListener(this);
		this.faceIcon = (ImageView) this.getActivity().findViewById(R.id.iv_face);
		this.faceIcon.setOnClickListener(this);
		this.facePanel = (FrameLayout) this.getActivity().findViewById(R.id.fl_face);
		this.likeCount = (TextView) this.getActivity().findViewById(R.id.tv_like_cnt);
		this.commentCount = (TextView) this.getActivity().findViewById(R.id.tv_cmt_cnt);
		this.likeIcon = (ImageView) this.getActivity().findViewById(R.id.iv_like);
		this.getActivity().findViewById(R.id.ll_cmtcnt).setOnClickListener(this);
		this.getActivity().findViewById(R.id.iv_like).setOnClickListener(this);
		// Replays a bind requested before the views were found here.
		if (this.bindPending) {
			this.bindBook(this.book);
		}
	}

	/**
	 * Like, send and follow require login; when logged out they call showLoginOptions, so the host
	 * activity must be a MemberLoginBaseActivity or the cast fails.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_like) {
			if (!MemberSession.getInstance().isLogin()) {
				((MemberLoginBaseActivity) this.getActivity()).showLoginOptions();
				return;
			}
			Animation blink = AnimationUtils.loadAnimation(getActivity(), R.anim.book_like);
			this.likeIcon.startAnimation(blink);
			// Sends the whole book under request code 2015092803, and BookBottomFavoriteCallback
			// receives the result.
			LoadOptions options = new LoadOptions(this.book);
			options.setForceRefresh(true);
			this.getRequestManager().load(2015092803, options, new BookBottomFavoriteCallback(this));
		} else if (id == R.id.ll_cmtcnt) {
			this.openComments();
		} else if (id == R.id.btn_send) {
			if (!MemberSession.getInstance().isLogin()) {
				((MemberLoginBaseActivity) this.getActivity()).showLoginOptions();
				return;
			}
			String message = this.commentInput.getText().toString();
			// An empty input sends nothing. Otherwise albumId and the text go in a bundle payload
			// under request code 2015092802, with a loading indicator.
			if (!TextUtils.isEmpty(message)) {
				LoadOptions options = new LoadOptions();
				options.setForceRefresh(true);
				options.setShowLoading(true);
				Bundle bundle = new Bundle();
				bundle.putString("albumNbr", this.albumId);
				bundle.putString("comment", message);
				options.setPayload(bundle);
				this.getRequestManager().load(2015092802, options, new BookBottomResultCallback(this));
			}
		} else if (id == R.id.tv_follow) {
			if (NetworkClient.isPaiDuoLaLoginDisabled()) {
				new AppDownloadDialog(getActivity()).show();
			} else if ((this.book != null) && (this.book.getOwner() != null)) {
				if (MemberSession.getInstance().isLogin()) {
					// A blocking progress dialog is shown before BookBottomFavoriteTask starts on
					// its own thread.
					WFApp.getInstance().showBlockingProgress(this.getActivity(), "", getString(R.string.wf_basic_loading), false);
					new Thread(new BookBottomFavoriteTask(this)).start();
				} else {
					((MemberLoginBaseActivity) this.getActivity()).showLoginOptions();
				}
			}
		} else if (id == R.id.iv_face) {
			if (NetworkClient.isPaiDuoLaLoginDisabled()) {
				new AppDownloadDialog(this.getActivity()).show();
			} else {
				if (!this.emojiLoaded) {
					this.emojiLoaded = true;
					EmojiPicker.populate(this.facePanel, new EmojiInputListener(this));
				}
				// Switching the panel off refocuses the input and shows the keyboard; switching it
				// on hides the keyboard. The icon shows the mode the next click will switch to.
				if (this.facePanel.getVisibility() == View.VISIBLE) {
					this.facePanel.setVisibility(View.GONE);
					this.commentInput.setFocusable(true);
					this.commentInput.setFocusableInTouchMode(true);
					this.commentInput.requestFocus();
					this.faceIcon.setImageResource(R.drawable.emoji_switch_emoji);
					ScreenUtils.showKeyboard();
				} else {
					this.facePanel.setVisibility(View.VISIBLE);
					ScreenUtils.hideKeyboard(this.bottomLayout);
					this.faceIcon.setImageResource(R.drawable.emoji_switch_kb);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// After a refresh broadcast, counters are redrawn from the bundled or cached counter and
		// comments from commentStore.search, with no new request. The follow state is re-read from
		// FollowDb on every resume.
		if (this.needsRefresh) {
			this.needsRefresh = false;
			if (!this.refreshCounter) {
				if (this.book != null)
					this.showCounter(this.book.getCounter());
			} else {
				this.showCounter(BookCounterHelper.fetchCounter(this.albumId));
			}
			this.showComments(this.commentStore.search(this.albumId));
		}
		this.updateFollowButton();
	}

	@Override
	protected void onBroadcastReceived(Context context, Intent intent) {
		Log.logDebug(BookBottomFragment.class, intent.getAction());
		// A comment refresh is only flagged here and applied in onResume.
		if (intent.getAction().equals("com.galnovio.wonderfie.action.book.comment.refresh")) {
			this.needsRefresh = true;
		} else if (SuccessAction.ACTION_SUCCESS.equals(intent.getAction()) && (this.book != null)) {
			// "nbrs" and "list" are read as parallel lists: if this book's nbr is at index 1 of
			// nbrs, counters.get(1) is shown. A book missing from nbrs gives -1 and is skipped.
			List<String> nbrs = intent.getStringArrayListExtra("nbrs");
			List<BookCounter> counters = intent.getParcelableArrayListExtra("list");
			int position = nbrs.indexOf(this.book.getNbr());
			if (position > -1) {
				this.showCounter(counters.get(position));
			}
		}
	}

	@Override
	protected int getContentLayoutRes() {
		return R.layout.book_bottom;
	}

	/**
	 * Static entry point that sets the owner's name and photo the same way bindBook does; a null
	 * user leaves both unchanged.
	 */
	static void bindUser(BookBottomFragment fragment, final User user) {
		if (user != null) {
			fragment.usernameView.setText(user.getUserName());
			fragment.userPhoto.bind(user, null);
		}
	}

	/**
	 * Static bridge to the private updateLikeState for code outside this class.
	 */
	static void updateLikeState(BookBottomFragment fragment, boolean like) {
		fragment.updateLikeState(like);
	}
}
