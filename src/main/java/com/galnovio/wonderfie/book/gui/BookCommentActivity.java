/*
 * Shows the comments of one album, given by the albumNbr extra, under a header row with a counter
 * value, and lets the user post a comment with an optional emoji panel. readArguments builds the
 * header and shows any counter BookCounterHelper already holds. It then asks
 * BookInteractionHandler for a fresh counter and posts a first page load. Paging goes through the
 * shared commentModel: pull-to-refresh calls fetch with commentLoadCallback, and load-more calls
 * refresh with commentRefreshCallback. Both callbacks feed showComments, which fills the list the
 * adapter shares, and both set load-more from commentModel.isReady(). SuccessAction broadcasts
 * update the header when they carry this album's counter.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrodor.hohemstudiox.R;
import com.galnovio.emoji.EmojiPicker;
import com.galnovio.wonderfie.base.action.SuccessAction;
import com.galnovio.wonderfie.book.adapter.BookCommentAdapter;
import com.galnovio.wonderfie.book.handler.BookInteractionHandler;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.object.BookListEntry;
import com.galnovio.wonderfie.book.store.BookCounterCache;
import com.galnovio.wonderfie.book.store.BookCounterHelper;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.sync.PagedDataCallback;
import com.galnovio.wonderfie.view.CustomRefreshLayout;
import com.galnovio.wonderfie.view.PressListener;

import java.util.ArrayList;
import java.util.List;

public class BookCommentActivity extends MemberLoginBaseActivity {

    /**
     * Read from the "albumNbr" intent extra in readArguments; it is the key for the counter lookup,
     * comment paging, posting and cache updates.
     */
    String albumNbr;

    /**
     * Backing list handed to BookCommentAdapter by reference; showComments mutates it and notifies
     * the adapter, so it must not be reassigned.
     */
    List<BookListEntry> comments = new ArrayList<>();

    EditText commentEdit;
    private Button sendButton;

    TextView countView;

    private BookCommentAdapter commentAdapter;

    /**
     * Holds the paging state for this album's comments; after each load its isReady() value
     * decides whether load-more stays enabled.
     */
    private BookListEntry commentModel = new BookListEntry();
    /**
     * Created on the thread that builds the activity and returned by both callbacks' getHandler.
     */
    private Handler handler = new Handler();

    private CustomRefreshLayout refreshLayout;
    ListView commentList;

    /**
     * Set the first time the emoji panel is toggled, so EmojiPicker.populate fills emojiContainer
     * only once.
     */
    private boolean emojiInited = false;
    FrameLayout emojiContainer;
    ImageView faceSwitch;

    // Loads the first page; replaces the current list.
    private PagedDataCallback<BookListEntry> commentLoadCallback = new PagedDataCallback<BookListEntry>() {
        @Override
        public void onDataLoaded(List<BookListEntry> lists) {
            // Results can arrive after the activity has started finishing; touching its views is
            // skipped then.
            if(isFinishing()){
                return;
            }
            comments.clear();
            showComments(BookCommentActivity.this, lists);
        }

        @Override
        public void onLoadFailed() {
            showNetworkError(BookCommentActivity.this);
        }

        @Override
        public void onDataAppended(List<BookListEntry> lists) {
            if(isFinishing()){
                return;
            }
            // Appended results on this first-page callback also clear the list first, so they
            // replace it just as onDataLoaded does.
            comments.clear();
            showComments(BookCommentActivity.this, lists);
        }

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void onLoadFinished() {
            if(isFinishing()){
                return;
            }
            // Stops the pull spinner, then sets load-more from commentModel.isReady(), so a false
            // value after this page turns load-more off.
            refreshLayout.setRefreshing(false);
            boolean canloadMore = commentModel.isReady();
            Log.logDebug(getClass(),"canloadMore:"+canloadMore);
            refreshLayout.setLoadMoreEnabled(commentModel.isReady());
        }
    };
    // Loads the next page; appends to the current list.
    private PagedDataCallback<BookListEntry> commentRefreshCallback = new PagedDataCallback<BookListEntry>() {
        @Override
        public void onDataLoaded(List<BookListEntry> lists) {
            if(isFinishing()){
                return;
            }
            showComments(BookCommentActivity.this, lists);
        }

        @Override
        public void onLoadFailed() {
            showNetworkError(BookCommentActivity.this);
        }

        @Override
        public void onDataAppended(List<BookListEntry> lists) {
            if(isFinishing()){
                return;
            }
            showComments(BookCommentActivity.this, lists);
        }

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void onLoadFinished() {
            if(isFinishing()){
                return;
            }
            // Ends the load-more indicator instead of the pull spinner, then applies the same
            // isReady() rule.
            refreshLayout.setLoading(false);
            refreshLayout.setLoadMoreEnabled(commentModel.isReady());
        }
    };

    @Override
    protected String getPageName() {
        return getString(R.string.ga_comment);
    }

    @Override
    protected void registerFilters(IntentFilter filter) {
        addFilterAction(SuccessAction.ACTION_SUCCESS, filter);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_book_explore_cmt);
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        String action = intent.getAction();
        if(SuccessAction.ACTION_SUCCESS.equals(action)){
            // nbrs and list are parallel: the counter for nbrs[i] sits at list[i], so the index of
            // albumNbr picks this album's counter, and -1 means the broadcast did not include it.
            List<String> nbrs = intent.getStringArrayListExtra("nbrs");
            List<BookCounter> counters = intent.getParcelableArrayListExtra("list");
            int index = nbrs.indexOf(albumNbr);
            if(index > -1){
                showCounter(counters.get(index));
            }
        }
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.book_comment;
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        albumNbr = getIntent().getStringExtra("albumNbr");
        refreshLayout = (CustomRefreshLayout) findViewById(R.id.refreshLayout);
        commentList = (ListView) findViewById(R.id.lv_cmt);
        // Header row built in code: a 20dp icon and the count text, 10dp padding all round and 5dp
        // between them. It is added as a ListView header so it scrolls with the comments, and it
        // is added here, before showComments sets the adapter.
        LinearLayout countContainer = new LinearLayout(this);
        countContainer.setOrientation(LinearLayout.HORIZONTAL);
        int pad = JsonUtils.dpToPx(this, 10.0f);
        countContainer.setPadding(pad,pad,pad,pad);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.book_ic_comment);
        countView = new TextView(this);
        countView.setTextColor(Color.BLACK);
        countView.setPadding(JsonUtils.dpToPx(this,5.0f), 0, 0, 0);
        int iconSize = JsonUtils.dpToPx(this,20.0f);
        countContainer.addView(icon, iconSize, iconSize);
        countContainer.addView(countView);
        commentList.addHeaderView(countContainer);
        // Shows a locally held counter at once; showCounter ignores null, so a missing entry
        // leaves the header empty until a later counter arrives.
        BookCounter counter = BookCounterHelper.fetchCounter(albumNbr);
        showCounter(counter);
        LoadOptions options = new LoadOptions(albumNbr);
        options.setForceRefresh(true);
        BookInteractionHandler bookHandler = new BookInteractionHandler(this);
        bookHandler.load(2015092801, options, new BookCounterCallback(this));

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadComments(BookCommentActivity.this);
            }
        });
        refreshLayout.setLoadMoreListener(new PressListener() {
            @Override
            public void onRelease() {
                loadMoreComments(BookCommentActivity.this);
            }
        });
        // Posted so setRefreshing(true) runs after the layout is attached; the first page then
        // loads through the same path as a pull-to-refresh.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadComments(BookCommentActivity.this);
            }
        });
        commentEdit = (EditText) findViewById(R.id.et_cmt);
        commentEdit.setOnTouchListener(new EmojiPanelTouchListener(BookCommentActivity.this));
        sendButton = (Button) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new CommentSendClickListener(this));
        faceSwitch = (ImageView) findViewById(R.id.iv_face);
        faceSwitch.setOnClickListener(new BookCommentClickListener(BookCommentActivity.this));
        emojiContainer = (FrameLayout) findViewById(R.id.fl_face);
    }

    /**
     * A null counter is ignored, so the header keeps its previous text.
     */
    final void showCounter(BookCounter counter) {
        if (counter == null) {
            return;
        }
        // Concatenating with an empty string turns the number into text; setText with a bare int
        // would be read as a string resource id.
        countView.setText("" + counter.getShareCount());
    }

    /**
     * The static helpers take the activity explicitly; this one shows no toast once the activity
     * is finishing.
     */
    static void showNetworkError(BookCommentActivity activity) {
        if (!activity.isFinishing()) {
            Toast.makeText(activity, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
        }
    }

    static void loadComments(BookCommentActivity activity){
        activity.commentModel.fetch(activity.albumNbr, activity.commentLoadCallback);
    }

    static void loadMoreComments(BookCommentActivity activity){
        activity.commentModel.refresh(activity.albumNbr, activity.commentRefreshCallback);
    }

    /**
     * Appends to the shared list, and null adds nothing; the first call creates the adapter over
     * that list, and later calls only notify it.
     */
    static void showComments(BookCommentActivity activity, List<BookListEntry> comments) {
        if(comments != null) {
            activity.comments.addAll(comments);
        }
        if(activity.commentAdapter == null) {
            activity.commentAdapter = new BookCommentAdapter(activity.comments);
            activity.commentList.setAdapter(activity.commentAdapter);
        }else{
            activity.commentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The header text is the only source of the number, so it must hold a plain integer here or
     * parseInt throws; the value is then stored in BookCounterCache under this album's number.
     */
    static void updateCommentCount(BookCommentActivity activity) {
        int cnt = Integer.parseInt(activity.countView.getText().toString());
        new BookCounterCache().updateCommentCount(activity.albumNbr, cnt);
    }

    /**
     * Sends albumNbr and the comment text as a Bundle payload with the loading indicator shown;
     * BookCommentPostCallback receives the result.
     */
    static void postComment(BookCommentActivity activity, String comment){
        LoadOptions options = new LoadOptions();
        options.setForceRefresh(true);
        options.setShowLoading(true);
        Bundle payload = new Bundle();
        payload.putString("albumNbr", activity.albumNbr);
        payload.putString("comment", comment);
        options.setPayload(payload);
        BookInteractionHandler handler = new BookInteractionHandler(activity);
        handler.load(2015092802, options, new BookCommentPostCallback(activity));
    }

    /**
     * After a comment is posted: closes the emoji panel, restores its switch icon and hides the
     * keyboard.
     */
    static void clearInputState(BookCommentActivity activity) {
        activity.emojiContainer.setVisibility(View.GONE);
        activity.faceSwitch.setImageResource(R.drawable.emoji_switch_emoji);
        ScreenUtils.hideKeyboard(activity.commentEdit);
    }

    /**
     * Fills the emoji grid on first use, then toggles: hiding the panel makes the edit focusable
     * again, requests focus and shows the keyboard, while showing the panel hides the keyboard.
     * Each branch swaps the switch icon between its emoji and keyboard images.
     */
    static void toggleEmojiPanel(BookCommentActivity activity) {
        if(!activity.emojiInited){
            activity.emojiInited = true;
            EmojiPicker.populate(activity.emojiContainer, new EmojiInputListener2(activity));
        }
        if(activity.emojiContainer.getVisibility() == View.VISIBLE){
            activity.emojiContainer.setVisibility(View.GONE);
            activity.commentEdit.setFocusable(true);
            activity.commentEdit.setFocusableInTouchMode(true);
            activity.commentEdit.requestFocus();
            activity.faceSwitch.setImageResource(R.drawable.emoji_switch_emoji);
            ScreenUtils.showKeyboard();
        }else{
            activity.emojiContainer.setVisibility(View.VISIBLE);
            ScreenUtils.hideKeyboard(activity.commentEdit);
            activity.faceSwitch.setImageResource(R.drawable.emoji_switch_kb);
        }
    }
}
