/*
 * Hosts a child BookListFragment and drives the bookshelf screen around it. The selected tag
 * sequence is read from the "tagSelected_seq" data preference, shown as the title and passed to
 * the child, where -1 means no tag and the local cache's visible books are injected as extra
 * books. Callbacks from the child put the screen into edit mode, where a bottom bar of share,
 * unshare, group and delete buttons acts on the books the child reports. The unread-message bar is
 * hidden while editing and restored on exit through msgBarHidden. Tag changes come back through
 * two request codes in onActivityResult, and book broadcasts reload the tag selection or push
 * updated books into the child.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.handler.BookListRequest;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookMessageStore;
import com.galnovio.wonderfie.book.store.BookTagStore;
import com.galnovio.wonderfie.book.store.LocalBookCache;
import com.galnovio.wonderfie.book.sync.BookTagSync;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.MenuEntry;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 书列表主界面
 *
 */
public class BookListMainFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Child list, created once in onActivityCreated and found again by the "albummine" tag after
     * recreation; it can be null if that lookup fails, which several methods check.
     */
    BookListFragment bookListFragment;
    private RelativeLayout msgBar; //留言提示栏
    /**
     * Set when the message bar was showing, or became due, while edit mode was on, so exitEditMode
     * knows to show it again.
     */
    private boolean msgBarHidden = false;
    /**
     * Created in onActivityCreated and read by applyTagFilter whenever no tag is selected.
     */
    private LocalBookCache bookQuery;
    /**
     * -1 stands for no tag, the default when the preference is absent.
     */
    private int tagSeq;//标签ID
    private String tagName; //标签名
    private TextView titleView;

    @Override
    protected boolean hasSelectLayout() {
        return true;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected boolean hasAuthActions() {
        return true;
    }

    /**
     * The click is ignored while the child is editing; otherwise BookTagActivity opens with the
     * stored tag under request code 14109, and its result is handled in onActivityResult.
     */
    @Override
    protected View.OnClickListener getBackClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bookListFragment != null && bookListFragment.isEditing()) {
                    return;
                }
                Bundle args = new Bundle();
                int selectSeq = WFApp.getInstance().getDataPreferences().getInt("tagSelected_seq", -1);
                args.putInt("tag_seq",selectSeq);
                ActivityLaunch launch = new ActivityLaunch();
                launch.setExtras(args);
                launch.setRequestCode(14109);
                startActivityByClass(launch, BookTagActivity.class);
            }
        };
    }

    @Override
    protected void registerFilters(IntentFilter filters) {
        // Each of these four actions has a branch in onBroadcastReceived.
        addFilterAction("com.galnovio.wonderfie.action.book.add", filters);
        addFilterAction("com.galnovio.wonderfie.action.book.delete", filters);
        addFilterAction("com.galnovio.wonderfie.action.book.update", filters);
        addFilterAction("com.galnovio.wonderfie.action.book.msg", filters);
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.book_list_main_fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // bookQuery and the tag fields must be set here, before applyTagFilter further down reads
        // them.
        bookQuery = new LocalBookCache();
        loadTagSelection();
        LinearLayout loginLayout = (LinearLayout) getView().findViewById(R.id.ll_login_area);
        // The login prompt shows only for a logged-out member while config "disableMyBookLogin" is
        // not exactly the string "true", so a missing value leaves the prompt enabled.
        if (!MemberSession.getInstance().isLogin()
                && !"true".equals(ConfigManager.getInstance().getString("WonderfieBook", "disableMyBookLogin"))) {
            loginLayout.setVisibility(View.VISIBLE);
        } else {
            loginLayout.setVisibility(View.GONE);
        }
        Button loginButton = (Button) getView().findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new MemberLoginClickListener(this));
        // On first creation the child is built with the current tag and the need_add flag; after
        // recreation the fragment manager has already restored it, so it is looked up by tag
        // instead of being added twice.
        if (savedInstanceState == null) {
            bookListFragment = new BookListFragment();
            Bundle args = new Bundle();
            args.putInt("tag_seq", tagSeq);//传入TAG参数
            args.putBoolean("need_add", true);//需要添加小加号
            bookListFragment.setArguments(args);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.ll_list_fragment, bookListFragment, "albummine")
                    .commit();
        } else {
            bookListFragment = (BookListFragment) getChildFragmentManager().findFragmentByTag("albummine");
        }
        // Returning here leaves titleView, msgBar and the button listeners unset; onActivityResult
        // and refreshTitleAndList check titleView for null because of this.
        if (bookListFragment == null) {
            return;
        }
        applyTagFilter();
        //接收由BookListFragment抛出的消息
        bookListFragment.setBookCallback(new MessagePairCallback() {
            @Override
            public void handle(Message hookTarget, Message msg) {
                showSelectionMode(BookListMainFragment.this);
                updateSelectedCount(BookListMainFragment.this);
                updateActionButtons(BookListMainFragment.this);
            }
        });
        bookListFragment.setSelectionCallback(new MessagePairCallback() {
            @Override
            public void handle(Message hookTarget, Message msg) {
                updateSelectedCount(BookListMainFragment.this);
                updateActionButtons(BookListMainFragment.this);
            }
        });
        titleView = getTitleView();
        titleView.setText(tagName);
        getView().findViewById(R.id.btn_share).setOnClickListener(this);
        getView().findViewById(R.id.btn_notshare).setOnClickListener(this);
        getView().findViewById(R.id.btn_group).setOnClickListener(this);
        getView().findViewById(R.id.btn_delete).setOnClickListener(this);
        // msgBar must be assigned before updateMsgBar, which writes its visibility.
        msgBar = (RelativeLayout) getView().findViewById(R.id.rl_msgbar);
        msgBar.setOnClickListener(this);
        updateMsgBar();
    }

    /**
     * Request 14109 returns from the tag list opened by the back button; request 14001 returns
     * from the tag picker opened by the group button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 14109) {
            if (resultCode == Activity.RESULT_OK) {
                //负责切换标签
                if (titleView == null) {
                    return;
                }
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle == null) {
                        return;
                    }
                    tagName = bundle.getString("name");
                    tagSeq = bundle.getInt("tag_seq");
                    // The new tag is stored through BookTagSync, and refreshTitleAndList then uses
                    // the fields just set.
                    BookTagSync.saveTagSelectedSeq(tagSeq);
                    showToastResWith(R.string.ga_bookbasic_bookshelf_switchtag,tagName);
                    refreshTitleAndList(); //刷新标题和标签所对应的图书列表
                }
            }
        } else if (requestCode == 14001) {
            // The filter is applied with the new tag before fetching; edit mode is left, the toast
            // shown and the selection stored only once the child's fetch callback runs.
            if (resultCode == Activity.RESULT_OK) {
                if (bookListFragment != null) {
                    tagName = data.getExtras().getString("name");
                    tagSeq = data.getExtras().getInt("tag_seq");
                    applyTagFilter();
                    bookListFragment.fetchBooksByTag(tagSeq, new MessagePairCallback() {
                        @Override
                        public void handle(Message hookTarget, Message msg) {
                            exitEditMode();
                            Toast.makeText(getActivity(), getString(R.string.wf_book_tag_addbook_finish,
                                    tagName), Toast.LENGTH_SHORT).show();
                            BookTagSync.saveTagSelectedSeq(tagSeq);
                            refreshTitleAndList();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_share) {
            exportPublish(true);
        } else if (id == R.id.btn_notshare) {
            exportPublish(false);
        } else if (id == R.id.btn_group) {
            // Grouping starts only when the child reports a non-empty list; the picker gets
            // tag_seq -1 and answers with request code 14001.
            List<MyBook> books = bookListFragment.getBooks();
            if (books != null && books.size() > 0) {
                Bundle req = new Bundle();
                req.putInt("tag_seq", -1);
                ActivityLaunch launch = new ActivityLaunch();
                launch.setExtras(req);
                launch.setRequestCode(14001);
                startActivityByClass(launch,BookTagSelectActivity.class);
                showToastRes(R.string.ga_bookbasic_booktag);
            }
        } else if (id == R.id.btn_delete) {
            // The child asks for confirmation itself; only after its callback is the filter
            // re-applied and edit mode left.
            if (bookListFragment != null) {
                bookListFragment.confirmDelete(new MessagePairCallback() {
                    @Override
                    public void handle(Message hookTarget, Message msg) {
                        applyTagFilter();
                        exitEditMode();
                    }
                });
            }
        } else if (id == R.id.rl_msgbar) {
            showMsgList();
        }
    }

    //相册消息
    private void showMsgList() {
        startActivityByClass(null, BookMsgListActivity.class);
    }

    /**
     * The message bar comes back only if showSelectionMode or updateMsgBar recorded it as hidden,
     * so a bar that was never shown stays gone.
     */
    @Override
    public void exitEditMode() {
        super.exitEditMode();
        getView().findViewById(R.id.btn_bottom).setVisibility(View.GONE);
        if (msgBarHidden) {
            msgBarHidden = false;
            msgBar.setVisibility(View.VISIBLE);
        }
    }

    //更新消息标记
    private void updateMsgBar() {
        if (!MemberSession.getInstance().isLogin()) {
            return;
        }
        if (BookMessageStore.hasUnreadAlbumMsg()) {
            if (isEditing()) {
                msgBarHidden = true;
            } else {
                msgBar.setVisibility(View.VISIBLE);
            }
        } else {
            msgBar.setVisibility(View.GONE);
        }
    }
    //更新操作按钮
    static void updateActionButtons(BookListMainFragment main) {
        BaseFragment.EditActionBar bar = main.getEditActionBar();
        if (bar != null) {
            List<MyBook> books = main.bookListFragment.getBooks();
            boolean hasNegativeStatus = false; //是否有状态小于0的书
            boolean hasBook = false; //List是否为空
            if (books != null) {
                for (MyBook book : books) {
                    hasBook = true;
                    if (book.getStatus() < 0) {
                        hasNegativeStatus = true;
                        break;
                    }
                }
            }
            if (hasNegativeStatus || !hasBook) {
                main.getView().findViewById(R.id.btn_share).setEnabled(false);
                main.getView().findViewById(R.id.btn_notshare).setEnabled(false);
                main.getView().findViewById(R.id.btn_group).setEnabled(false);
            } else {
                main.getView().findViewById(R.id.btn_share).setEnabled(true);
                main.getView().findViewById(R.id.btn_notshare).setEnabled(true);
                main.getView().findViewById(R.id.btn_group).setEnabled(true);
            }
            main.getView().findViewById(R.id.btn_delete).setEnabled(hasBook);
        }
    }
    //更新已选数量
    static void updateSelectedCount(BookListMainFragment main) {
        BaseFragment.EditActionBar bar = main.getEditActionBar();
        if (bar != null) {
        List<MyBook> books = main.bookListFragment.getBooks();
        final int selectCount = books == null ? 0 : books.size();
            bar.setEditTitle(main.getString(R.string.wf_basic_selected, selectCount));
        }
    }
    //切换编辑栏
    static void showSelectionMode(final BookListMainFragment main) {
        BookListMenuCallback callBack = new BookListMenuCallback(main);
        callBack.setEditIcon(R.drawable.basic_ic_title_close);
        main.enterEditMode(callBack);
        main.getView().findViewById(R.id.btn_bottom).setVisibility(View.VISIBLE);
        if (main.msgBar.getVisibility() == View.VISIBLE) {
            main.msgBarHidden = true;
            main.msgBar.setVisibility(View.GONE);
        }
    }
    /**
     * Config "myBookToExplore" equal to "enable" gives one explore entry with id 0; otherwise
     * feedback and add entries get ids 1 and 2, matching the branches in onActivityResultCode.
     */
    @Override
    protected void onInitData() {
        ConfigManager configManager = ConfigManager.getInstance();
        if ("enable".equals(configManager.getString("WonderfieBook", "myBookToExplore"))) {
            addTitleButton(new MenuEntry(0, getString(R.string.wf_book_explore), 0));
        } else {
            addTitleButton(new MenuEntry(1, "", R.drawable.basic_menu_feedback));
            addTitleButton(new MenuEntry(2, "", R.drawable.book_menu_add));
        }
    }

    @Override
    protected void onActivityResultCode(int resultCode) {
        if (resultCode == 0) {
            startActivityByClass(null, BookExplore2Activity.class);
            showToastRes(R.string.ga_bookbasic_bookexplore);
        } else if (resultCode == 1) {
            // The host activity must be a MemberLoginBaseActivity here, or the cast throws.
            if (!MemberSession.getInstance().isLogin()) {
                ((MemberLoginBaseActivity) getActivity()).showLoginOptions();
                showToastRes(R.string.ga_member_login);
            } else {
                try {
                    // The feedback screen is resolved by class name at runtime; if the class is
                    // absent the stack trace is printed and nothing opens.
                    startActivityByClass(null, Class.forName("com.galnovio.wonderfie.gui.FeedBackActivity"));
                    showToastRes(R.string.ga_home_feedback);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else if (resultCode == 2) {
            startActivityByClass(null, MagazineTemplateActivity.class);
            showToastRes(R.string.ga_make);
        }
    }

    /**
     * saveTagSelectedSeq(-1) runs before loadTagSelection reads the tag back from preferences,
     * then title and list are refreshed; the login area is hidden here unconditionally.
     */
    @Override
    public void onResumeHook() {
        BookTagSync.saveTagSelectedSeq(-1);
        View loginView = getView().findViewById(R.id.ll_login_area);
        loginView.setVisibility(View.GONE);
        loadTagSelection();
        refreshTitleAndList();
    }

    /**
     * Same tag reset and refresh as onResumeHook, but the login area's visibility depends only on
     * the "disableMyBookLogin" config value, not on login state.
     */
    @Override
    public void onPauseHook() {
        BookTagSync.saveTagSelectedSeq(-1);
        View loginView = getView().findViewById(R.id.ll_login_area);
        ConfigManager configManager = ConfigManager.getInstance();
        loginView.setVisibility(
                "true".equals(configManager.getString("WonderfieBook", "disableMyBookLogin"))
                        ? View.GONE : View.VISIBLE);
        loadTagSelection();
        refreshTitleAndList();
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        String action = intent.getAction();
        // Add and delete reload the tag from preferences and rebuild title and list; update passes
        // the "books" extra to the child; msg re-checks the message bar.
        if ("com.galnovio.wonderfie.action.book.add".equals(action)
                || "com.galnovio.wonderfie.action.book.delete".equals(action)) {
            loadTagSelection();
            refreshTitleAndList();
        } else if ("com.galnovio.wonderfie.action.book.update".equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                ArrayList<MyBook> books = extras.getParcelableArrayList("books");
                if (bookListFragment != null) {
                    bookListFragment.addBooks(books);
                }
            }
        } else if ("com.galnovio.wonderfie.action.book.msg".equals(action)) {
            updateMsgBar();
        }
    }

    /**
     * The name comes from BookTagStore for whatever sequence was read, including the -1 default.
     */
    private void loadTagSelection() {
        SharedPreferences pref = WFApp.getInstance().getDataPreferences();
        tagSeq = pref.getInt("tagSelected_seq", -1);
        tagName = new BookTagStore().getTagName(tagSeq);
    }

    // 当Tag切换时刷新标题和列表
    private void refreshTitleAndList() {
        // The filter is applied before restoreState so the child restores with the extra books for
        // the current tag already set.
        if (titleView != null) {
            titleView.setText(tagName);
        }
        if (bookListFragment != null) {
            applyTagFilter();
            bookListFragment.restoreState(tagSeq);
        }
    }

    /**
     * The caller must ensure bookListFragment is not null. With tag -1 the cache's visible books
     * become the child's extra books; any other tag clears them with null.
     */
    private void applyTagFilter() {
        if (tagSeq == -1) {
            bookListFragment.setExtraBooks(bookQuery.getVisibleBooks());
        } else {
            bookListFragment.setExtraBooks(null);
        }
    }

    //对书进行公开和不公开的操作
    private void exportPublish(final boolean share) {
        List<MyBook> books = bookListFragment.getBooks();
        if (books != null && books.size() > 0) {
            HashMap<String, Object> payload = new HashMap<>();
            payload.put("sharePublic", share);
            payload.put("books", books);
            LoadOptions options = new LoadOptions(payload);
            options.setShowLoading(true);
            options.setForceRefresh(true);
            BookListRequest handler = new BookListRequest(getActivity());
            handler.load(2015040801, options, new LoadCallback() {
                @Override
                public void onLoaded(LoadResult result) {
                    // An error shows the returned message. Any other result leaves edit mode,
                    // refreshes the adapter and reports the share flag.
                    if (result.hasError()) {
                        Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        exitEditMode();
                        if (bookListFragment != null) {
                            bookListFragment.refreshAdapter();
                        }
                        // The tracked toast text is built as "isShare:" followed by the flag, for
                        // example "isShare:true".
                        showToastResWith(R.string.ga_bookbasic_sharepublic,"isShare:"+share);
                    }
                }
            });
        }
    }
}
