/*
 * Shows one book as a paged BookView and drives its menu, sharing, upload and page editing.
 * readArguments loads the book by seq or nbr, then either downloads an undownloaded book first or
 * calls initBookView at once to bind the pages. Sharing needs a logged-in user and a synced book;
 * an unsynced book is uploaded through BookUploadManager while downloads are paused, and the
 * uploading and syncing flags make sure each pause is undone once, in onUploadDone, cancelSync or
 * onDestroy. Static helpers take the activity as an argument so the separate listener and callback
 * classes can reach its state, mainly book, currentIndex and the bars.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.hohemstudiox.R;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.book.handler.MagazineEditHandler;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.AttachCache;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.book.store.LocalBookCache;
import com.galnovio.wonderfie.book.sync.BookDownloader;
import com.galnovio.wonderfie.book.sync.BookUploadManager;
import com.galnovio.wonderfie.book.sync.BookUploader;
import com.galnovio.wonderfie.dialog.AppDownloadDialog;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.dialog.ListMenu;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.manager.NetworkMonitor;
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

public class BookActivity extends MemberLoginBaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys read in readArguments; when both the seq key and the nbr key are present,
     * only the seq key is used to find the book.
     */
    private static final String EXTRA_ID = "album_seq";
    private static final String EXTRA_ID_NBR = "album_nbr";
    private static final String EXTRA_TO_SHARE = "toShare";
    private static final String EXTRA_TO_RE_UPLOAD = "toReupload";
    private static final String EXTRA_POSITION = "position";

    /**
     * Request codes passed to getShelfLoader().load from openEditor; the isMultiEdit config picks
     * between them, and each one sends a different bundle.
     */
    private static final int ACTION_EDIT = 2014101002;//编辑
    private static final int ACTION_MULTI_EDIT = 2018121101;

    /**
     * Used only as the request code for the load call in saveToSystem.
     */
    private static final int REQ_CODE_MANAGE_TITLE = 2015050801;

    /**
     * Registered in registerFilters; onBroadcastReceived reloads and rebinds the book only when
     * the broadcast's parcelable book has the same id as the shown one.
     */
    private static final String BROADCAST_ACTION_UPLOAD_DONE = "com.galnovio.wonderfie.action.book.upload.done";

    private BookBottomFragment bottomFragment;

    /**
     * currentPosition is the start page taken from the intent and is read only when the view is
     * set up; currentIndex follows the shown page through setCurrentPage and is clamped in
     * onActivityResult.
     */
    private int currentPosition = 0;
    int currentIndex = 0;
    /**
     * Page list of the book; onActivityResult replaces it with a copy of the reloaded book's
     * pages, and setCurrentPage uses its length to detect the first and last page.
     */
    JSONArray pageArray;
    private BookView bookView;
    String shareContent;
    /**
     * True until the first onResume, so the BookView is resumed only on later resumes, which
     * follow the pause done in onStop.
     */
    boolean skipNextResume = true;
    /**
     * Both read from the intent in readArguments and acted on only at the end of initBookView,
     * after the pages are bound.
     */
    private boolean shouldReupload;
    private boolean shouldShare;
    private ShareDialog shareDialog;
    /**
     * Built lazily on the first layer touch, keyed by page index as a string; null means it must
     * be parsed again.
     */
    private Map<String, List<MagDetailLayer>> layerMap;
    /**
     * Computed once on the first layer touch, while screenWidth is still 0, from the book view's
     * page size.
     */
    private float scale;
    private int screenWidth, halfScreenHeight;

    BookDatabase bookRepository;
    MyBook book;
    String bookTitle;
    View titleBar;
    private MagazineEditHandler shelfLoader;
    /**
     * uploading marks that startUpload cancelled all downloads; syncing marks that readArguments
     * paused uploads. Each flag is cleared at the moment its matching restart call is made, so
     * that call runs at most once.
     */
    private boolean uploading = false;
    private boolean syncing = false;

    ProgressBar uploadProgress;

    @Override
    protected int getContentViewRes() {
        return R.layout.book;
    }

    @Override
    protected void readArguments(Bundle bundle) {
        // Created before any lookup; the same instance serves every later reload of the book.
        bookRepository = new BookDatabase();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(EXTRA_ID)) {
                int seq = extras.getInt(EXTRA_ID);
                // A seq lookup falls back to LocalBookCache, while the nbr lookup below has no
                // fallback, so book can stay null.
                book = bookRepository.getBookBySeq(seq);
                if (book == null) {
                    book = new LocalBookCache().getBook(seq);
                }
            } else if (extras.containsKey(EXTRA_ID_NBR)) {
                String nbr = extras.getString(EXTRA_ID_NBR);
                book = bookRepository.getBookByNbr(nbr);
            }

            shouldShare = extras.getBoolean(EXTRA_TO_SHARE);
            shouldReupload = extras.getBoolean(EXTRA_TO_RE_UPLOAD);

            if (extras.containsKey(EXTRA_POSITION)) {
                currentPosition = extras.getInt(EXTRA_POSITION);
            }
        }

        Log.logDebug(BookActivity.class, "m_myBook:" + book);
        Log.logDebug(BookActivity.class, "m_defaultPos:" + currentPosition);

        // currentIndex starts on the intent's page; a null book returns below before any view is
        // bound.
        currentIndex = currentPosition;

        if (book == null) {
            return;
        }

        // The title task runs on a new cached thread pool and is started before the page list is
        // checked.
        new LoadTitleTask(this).executeOnExecutor(Executors.newCachedThreadPool());

        pageArray = book.getPageList();

        // A book without a page list also stops here, before the bottom fragment and title bar are
        // set up.
        if (pageArray == null) {
            return;
        }

        bottomFragment = (BookBottomFragment) getSupportFragmentManager()
                .findFragmentById(R.id.bottomfragment);
        // The fragment is marked pending here; later code calls bindBook only when isBound reports
        // false, except the upload broadcast, which rebinds every time.
        bottomFragment.markBindPending();
        bottomFragment.setBook(book);

        bookTitle = book.getTitle();

        TextView tv_title = (TextView) findViewById(R.id.title_tv_title);
        tv_title.setText(bookTitle);

        findViewById(R.id.booktitle_iv_back).setOnClickListener(this);
        // A negative book id hides the share button; the same test keeps the title, page edit and
        // save entries out of buildMenuItems.
        if (book.getBookId() < 0) {
            findViewById(R.id.title_iv_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.title_iv_share).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.title_iv_share).setOnClickListener(this);

        View v_menu = findViewById(R.id.title_iv_menu);
        v_menu.setOnClickListener(this);
        // Building the menu here also reloads book before the nbr and downloaded checks below.
        v_menu.setVisibility(buildMenuItems().size() > 0 ? View.VISIBLE : View.GONE);

        // Kept for toggleBars, animateTitleBar and setCurrentPage, which show or hide it by its
        // visibility.
        titleBar = findViewById(R.id.ll_booktitle);

        // A book with a nbr that is not downloaded is downloaded first, and the view is not set up
        // on this path. syncing records that startUploadSync was called, so onDestroy or
        // cancelSync must call resumeUpload exactly once.
        if (! TextUtils.isEmpty(book.getNbr()) && ! book.isDownloaded()) {
            syncing = true;
            BookUploader.getInstance().startUploadSync();

            LinearLayout layout = (LinearLayout) findViewById(R.id.ll_sync);
            layout.setVisibility(View.VISIBLE);

            TextView tvProgress = (TextView) findViewById(R.id.tv_progress);
            // The progress text starts at 0 of the page count, for example "0/12" style text for a
            // twelve-page book, and the callback updates it.
            tvProgress.setText(getString(R.string.wf_book_shelf_download_progress, 0,
                    pageArray.length()));

            // The callback is given the progress text and the sync layout so it can update and
            // hide them during the download.
            BookDownloader.getInstance().downloadBook(book, new DownloadProgressCallback(this, tvProgress, layout));
        } else {
            // A book that has no nbr or is already downloaded goes straight to the page view.
            initBookView();
        }
    }

    final void initBookView() {
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);
        // Stops the ScrollView from intercepting touch moves meant for page turns;
        // dispatchTouchEvent sets this again after every touch-down.
        scrollView.requestDisallowInterceptTouchEvent(true);

        bookView = (BookView) findViewById(R.id.bookview);
        bookView.setVisibility(View.VISIBLE);

        // The storage path for the book's type is passed to setData together with the page list.
        String capacityPath = BookDatabase.getStoragePath(book.getType());

        // The start page must be set before setData and bindView so the view opens on the intent's
        // page.
        bookView.setStartPage(currentPosition);

        bookView.setData(this, pageArray, capacityPath);
        bookView.setPageListener(new BookActivityPageListener(this));
        bookView.setShadowProvider(new BookActivityTouchListener(this));

        // Bound only after data, page listener and shadow provider are in place.
        bookView.bindView();

        if (shouldShare) {
            shareBook();
        }

        // For a reupload, an unsynced book goes through uploadIfNeeded, which may ask first; a
        // synced book skips the upload and the login checks in shareBook and opens the share
        // dialog directly.
        if (shouldReupload) {
            if (! bookRepository.isBookSynced(book.getBookId())) {
                uploadIfNeeded();
            } else {
                if (! bottomFragment.isBound()) {
                    bottomFragment.bindBook(book);
                }
                Toast.makeText(getApplicationContext(), R.string.wf_book_upload_success, Toast.LENGTH_SHORT).show();
                showShareDialog();
            }
        }
    }

    /**
     * Each touch-down clears the ScrollView's no-intercept flag, and the page views take the
     * touch-down before the book view sees it, so the flag is set again once it has gone down.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The event is dispatched first so the flag is set again only after the page views have
        // handled the touch-down.
        boolean handled = super.dispatchTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && bookView != null) {
            ((ScrollView) findViewById(R.id.scrollview)).requestDisallowInterceptTouchEvent(true);
        }
        return handled;
    }

    private static class MenuItemHolder {
        ImageView icon;
        TextView title;
    }

    private class MenuAdapter extends BaseAdapter {

        private List<Map<String, Object>> items;
        private Context context;

        MenuAdapter(Context context, List<Map<String, Object>> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list is shown as an empty menu.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row gets id 0; clicks are resolved by position in the listener.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItemHolder holder;
            if (convertView == null) {
                // Rows are inflated without a parent and reused through the holder stored as the
                // view tag.
                convertView = LayoutInflater.from(context).inflate(R.layout.basic_pop_item, null);
                holder = new MenuItemHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_image);
                holder.title = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (MenuItemHolder) convertView.getTag();
            }

            Map<String, Object> item = items.get(position);
            // "img" must hold an Integer drawable id and "name" a String, as buildMenuItems puts
            // them; other types would throw ClassCastException here.
            holder.icon.setImageResource((Integer) item.get("img"));
            holder.title.setText((CharSequence) item.get("name"));
            holder.title.setTextColor(Color.WHITE);
            // This greys the page-edit entry whenever the book sub type is non-zero.
            if (getString(R.string.wf_book_shelf_edit_page).equals(item.get("name")) && book.getSubType() != 0) {
                holder.title.setTextColor(Color.GRAY);
            }

            return convertView;
        }
    }

    /**
     * Reloads book by its seq, with the LocalBookCache fallback, so every call also refreshes the
     * activity's book before the list is built. Example: a book with id -1 that is downloaded,
     * with isBookToHome not "true", yields an empty list, so readArguments hides the menu button.
     */
    private List<Map<String, Object>> buildMenuItems() {
        int seq = book.getBookId();
        book = bookRepository.getBookBySeq(book.getBookId());
        if (book == null) {
            book = new LocalBookCache().getBook(seq);
        }

        List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();

        // order is important!
        if (book.getBookId() >= 0) {
            Map<String, Object> editTitleItem = new HashMap<String, Object>();
            editTitleItem.put("img", R.drawable.book_menu_edit_title);
            editTitleItem.put("name", getString(R.string.wf_book_shelf_edit_titleAndPms));
            menuList.add(editTitleItem);

            // Page editing is offered only when the status is positive or createdAt is above a
            // fixed cutoff value.
            if (book.getStatus() > 0 || book.getCreatedAt() > 1466150400000L) {
                Map<String, Object> editPageItem = new HashMap<String, Object>();
                editPageItem.put("img", R.drawable.book_menu_edit);
                editPageItem.put("name", getString(R.string.wf_book_shelf_edit_page));
                menuList.add(editPageItem);
            }
        }

        if (book.isDownloaded()) {
            // The config value is compared case-insensitively with "true"; a missing value leaves
            // the home entry out.
            if ("true".equalsIgnoreCase(ConfigManager.getInstance().getString(
                    "WonderfieBook", "isBookToHome"))) {
                Map<String, Object> homeItem = new HashMap<String, Object>();
                homeItem.put("img", R.drawable.book_menu_setbg);
                homeItem.put("name", getString(R.string.wf_book_home_display));
                menuList.add(homeItem);
            }
            if (book.getBookId() >= 0) {
                Map<String, Object> saveItem = new HashMap<String, Object>();
                saveItem.put("img", R.drawable.basic_menu_save);
                saveItem.put("name", getString(R.string.wf_book_shelf_save_to_system));
                menuList.add(saveItem);
            }
        }

        return menuList;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are handled here; every other result is forwarded to the share dialog if
        // one was created.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Requests 1000 and 1001 reload the book. A seq of 0 is looked up by number, using
                // getNbr as the number.
                case 1000:
                // Both codes take the same path: reload the book, clear the parsed layers, copy
                // the pages, clamp the index, move the view and queue an upload.
                case 1001:
                    if (book != null) {
                        int seq = book.getBookId();
                        if (seq != 0) {
                            book = bookRepository.getBookBySeq(seq);
                            if (book == null) {
                                book = new LocalBookCache().getBook(seq);
                            }
                        } else {
                            book = bookRepository.getBookByNbr(book.getNbr());
                        }

                        layerMap = null;
                        // A new JSONArray is filled element by element from the reloaded book's
                        // pages; an element that fails to read is logged and skipped.
                        pageArray = new JSONArray();
                        JSONArray array = book.getPageList();
                        for (int i = 0; i < array.length(); i ++) {
                            try {
                                pageArray.put(array.get(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Keeps the index inside the new page list: on page 7 with 5 pages left after
                    // editing, the view moves to index 4.
                    if (currentIndex >= book.getPageList().length()) {
                        currentIndex = book.getPageList().length() - 1;
                    }
                    bookView.goToPage(currentIndex);

                    // The edited book is queued for upload, and the success message is shown right
                    // after.
                    BookUploader.getInstance().enqueueBook(book);
                    showToastRes(R.string.ga_bookbasic_view_edit);
                    break;
            }
        } else {
            if (shareDialog != null) {
                shareDialog.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void registerFilters(IntentFilter filter) {
        addFilterAction(BROADCAST_ACTION_UPLOAD_DONE, filter);
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        if (BROADCAST_ACTION_UPLOAD_DONE.equals(intent.getAction())) {
            // The uploaded book travels as the parcelable "book" extra; only its id is compared
            // with the shown book.
            MyBook uploaded = intent.getParcelableExtra("book");
            if (uploaded.getBookId() == book.getBookId()) {
                book = bookRepository.getBookBySeq(book.getBookId());
                bottomFragment.bindBook(book);
            }
        }
    }

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_view);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The menu list is built again on each tap, so its entries follow the latest stored state
        // of the book.
        if (id == R.id.booktitle_iv_back) {
            finish();
        } else if (id == R.id.title_iv_share) {
            shareBook();
        } else if (id == R.id.title_iv_menu) {
            ListMenu popupWindow = new ListMenu(BookActivity.this, v);
            List<Map<String, Object>> itemList = buildMenuItems();
            MenuAdapter listItemAdapter = new MenuAdapter(this, itemList);
            popupWindow.setOnItemClickListener(new BookActivityMenuClickListener(this, itemList, popupWindow));
            popupWindow.setAdapter(listItemAdapter);
            popupWindow.show();
        } else if (id == R.id.iv_close) {
            hideUploadBar();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clean-up runs only when the activity is finishing, not on configuration changes:
        // callbacks and the download task for this book are released, and each pause taken by this
        // activity is undone once.
        if (isFinishing()) {
            BookUploadManager.getInstance().detachCallback(book);
            BookDownloader.getInstance().cancelBookTask(book);
            if (syncing) {
                syncing = false;
                BookUploader.getInstance().resumeUpload();
            }
            if (uploading) {
                uploading = false;
                BookDownloader.getInstance().startDownload();
            }

            bookView = null;
            book = null;
            bookTitle = null;
            pageArray = null;
            shelfLoader = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume is skipped because the book view was just bound and has not been
        // paused.
        if (skipNextResume) {
            skipNextResume = false;
        } else {
            if (bookView != null) {
                bookView.resume();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pausing here is matched by bookView.resume in onResume on the next return.
        if (bookView != null) {
            bookView.pause();
        }
    }

    @Override
    protected boolean hasAuthActions() {
        return true;
    }

    /**
     * Login disabled shows the download dialog, and a logged-out user gets a prompt. For a
     * logged-in user, a book not downloaded returns silently, and an unsynced book starts an upload
     * that comes back here through onUploadDone.
     */
    private void shareBook() {
        if (NetworkClient.isPaiDuoLaLoginDisabled()) {
            AppDownloadDialog appDownloadDlg = new AppDownloadDialog(this);
            appDownloadDlg.show();
        } else if (! MemberSession.getInstance().isLogin()) {
            CommonDialog cDialog = new CommonDialog(this);
            cDialog.setMessage(R.string.wf_member_unlogin_msg);
            cDialog.setPositiveButton(android.R.string.ok, new ActivityRetryClickListener(this));
            cDialog.show();
        } else {
            // The book is reloaded before the checks so the download and sync state are current.
            int seq = book.getBookId();
            book = bookRepository.getBookBySeq(book.getBookId());
            if (book == null) {
                book = new LocalBookCache().getBook(seq);
            }
            if (book != null) {
                if (! book.isDownloaded()) {
                    return;
                }
                // An unsynced book starts an upload instead of sharing; onUploadDone later calls
                // shareBook again.
                if (! bookRepository.isBookSynced(book.getBookId())) {
                    uploadIfNeeded();
                    return;
                }
                showShareDialog();
            }
        }
    }

    private void showShareDialog() {
        // The upload bar is hidden first, since the dialog is also reached right after an upload.
        hideUploadBar();

        try {
            // The default share text is a format string filled with the member name and the book
            // title.
            if (TextUtils.isEmpty(shareContent)) {
                shareContent = getString(R.string.wf_book_share_content);
            }
            shareDialog = ShareDialog.newInstance(BookActivity.this, "album",
                    book.getTitle(),
                    String.format(shareContent, MemberSession.getInstance().getName(), book.getTitle()),
                    book.getUpdateTime(), book.getPageList().getString(0),
                    book.getThumbnail(),
                    BookDatabase.getStoragePath(book.getType()));
            shareDialog.show(getSupportFragmentManager(), "book_share");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void uploadIfNeeded() {
        // Uploads at once on Wi-Fi or when Wi-Fi-only sync is off; on mobile data with Wi-Fi sync
        // on, a dialog asks first and only its positive button uploads.
        if (NetworkMonitor.getInstance().isWifiConnected() || ! NetworkClient.isWifiSyncEnabled()) {
            startUpload();
        } else {
            CommonDialog cDialog = new CommonDialog(this);
            cDialog.setMessage(R.string.wf_book_upload_first);
            cDialog.setNegativeButton(android.R.string.cancel, null);
            cDialog.setPositiveButton(R.string.wf_book_upload,
                    new CommonDialog.ButtonClickListener() {
                        @Override
                        public void onClick(View v) {
                            startUpload();
                        }
                    });
            cDialog.show();
        }
    }

    private void startUpload() {
        // The progress bar and the close button's listener are looked up once, on the first
        // upload.
        if (uploadProgress == null) {
            uploadProgress = (ProgressBar) findViewById(R.id.pb_upload);
            findViewById(R.id.iv_close).setOnClickListener(this);
        }

        uploadProgress.setVisibility(View.VISIBLE);
        findViewById(R.id.ll_upload).setVisibility(View.VISIBLE);

        if (book == null) {
            return;
        }

        // Set before downloads are cancelled so onUploadDone or onDestroy knows to start them
        // again.
        uploading = true;

        BookDownloader.getInstance().cancelAll();
        // The callback holds the activity; it drives the progress display and reaches onUploadDone
        // when the upload ends.
        BookUploadManager.getInstance().upload(book, new UploadProgressCallback(this));
    }

    @Override
    public void onUiRefresh() {
        // A UI refresh re-runs the whole share flow, including the login checks.
        shareBook();
    }

    /**
     * Binds the bottom fragment if needed, restarts downloads if this activity paused them, then
     * re-enters shareBook, which now finds the book synced and opens the share dialog.
     */
    static void onUploadDone(BookActivity activity) {
        if (! activity.bottomFragment.isBound()) {
            activity.bottomFragment.bindBook(activity.book);
        }

        if (activity.uploading) {
            activity.uploading = false;
            BookDownloader.getInstance().startDownload();
        }

        activity.hideUploadBar();
        Toast.makeText(activity.getApplicationContext(), R.string.wf_book_upload_success, Toast.LENGTH_SHORT).show();
        activity.shareBook();
    }

    /**
     * The progress bar may still be null when no upload has started, so it is checked; the bar
     * layout is always hidden.
     */
    final void hideUploadBar() {
        if (uploadProgress != null) {
            uploadProgress.setVisibility(View.GONE);
        }
        findViewById(R.id.ll_upload).setVisibility(View.GONE);
    }

    /**
     * Relies on startUpload having looked up uploadProgress first.
     */
    static void showUploadBar(BookActivity activity) {
        activity.uploadProgress.setVisibility(View.VISIBLE);
        activity.findViewById(R.id.ll_upload).setVisibility(View.VISIBLE);
    }

    /**
     * Mirrors the syncing part of onDestroy; clearing the flag first keeps resumeUpload from being
     * called twice.
     */
    static void cancelSync(BookActivity activity) {
        if (activity.syncing) {
            activity.syncing = false;
            BookUploader.getInstance().resumeUpload();
        }
    }

    /**
     * The handler is created on first use and kept until onDestroy clears it.
     */
    final MagazineEditHandler getShelfLoader() {
        if (shelfLoader == null) {
            shelfLoader = new MagazineEditHandler(this);
        }

        return shelfLoader;
    }

    static boolean onLayerTouch(BookActivity activity, MotionEvent event) {
        // Layers are parsed lazily from the JSON held in getLayers, keyed by page index as a
        // string. onActivityResult resets the map to null so that edited layers are parsed again.
        // If parsing fails, the map keeps whatever was read before the error and is not retried
        // until the next reset.
        if (activity.layerMap == null) {
            activity.layerMap = new HashMap<String, List<MagDetailLayer>>();
            if (activity.book.getLayers() != null) {
                try {
                    JSONObject layersConf = new JSONObject(activity.book.getLayers());
                    Iterator<String> it = layersConf.keys();
                    while (it.hasNext()) {
                        String pageIndex = it.next();
                        activity.layerMap.put(pageIndex, MagDetailLayer.listFromJson(layersConf.getJSONArray(pageIndex)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Example: a page 1280 wide and 2000 high gives scale 2 and halfScreenHeight 1000; a touch
        // at (640, 1200) maps to x 320 and y 100 + 480 = 580 in layer coordinates.
        if (activity.screenWidth == 0) {
            activity.screenWidth = activity.bookView.getPageWidth();
            activity.halfScreenHeight = activity.bookView.getPageHeight() / 2;
            activity.scale = activity.screenWidth * 1.0f / 640;
        }

        float x = event.getX() / activity.scale;
        float y = (event.getY() - activity.halfScreenHeight) / activity.scale + 480;

        // Layers are looked up by the shown page, for example key "3" while currentIndex is 3.
        List<MagDetailLayer> list = activity.layerMap.get(String.valueOf(activity.currentIndex));
        if (list != null) {
            for (MagDetailLayer layer : list) {
                // Edges are inclusive, and the first layer in list order that contains the point
                // ends the loop through the break below.
                if (layer.getLeft() <= x && layer.getLeft() + layer.getWidth() >= x) {
                    if (layer.getTop() <= y && layer.getTop() + layer.getHeight() >= y) {
                        if ("article".equals(layer.getType())) {
                            LayerExtraArticle extra = LayerExtraArticle.fromJson(layer.getExtra());
                            // An article with empty text opens nothing and still ends the search.
                            if (! TextUtils.isEmpty(extra.getText())) {
                                ActivityLaunch launch = new ActivityLaunch();
                                launch.setExtras(ArticleDetailActivity.createExtras(extra));
                                activity.startActivityByClass(launch, ArticleDetailActivity.class);
                                activity.overridePendingTransition(R.anim.zoom_in, R.anim.slide_static);
                                return true;
                            }
                        } else if ("image".equals(layer.getType())) {
                            LayerExtraImage extra = LayerExtraImage.fromJson(layer.getExtra());
                            String path = extra.getAttach();
                            // The attach value is tried as a local file or a network URL first. If
                            // neither, it is used as a key into the book attaches, then as a key
                            // into AttachCache. The activity starts only if one of these resolves.
                            if (! new File(path).isFile() && ! URLUtil.isNetworkUrl(path)) {
                                JSONObject attaches = activity.book.getAttaches();
                                if (attaches != null) {
                                    path = JsonUtils.getString(attaches, extra.getAttach(), null);
                                }
                            }
                            if (path == null || ! new File(path).isFile() && ! URLUtil.isNetworkUrl(path)) {
                                path = AttachCache.getInstance().getCachedFile(extra.getAttach());
                            }
                            if (path != null && (new File(path).isFile() || URLUtil.isNetworkUrl(path))) {
                                ActivityLaunch launch = new ActivityLaunch();
                                Bundle bundle = new Bundle();
                                bundle.putString("path", path);
                                launch.setExtras(bundle);
                                activity.startActivityByClass(launch, ImageDetailActivity.class);
                                activity.overridePendingTransition(R.anim.zoom_in, R.anim.slide_static);
                            }
                        }
                        break;
                    }
                }
            }
        }

        // Only an opened article returns true; an opened image and a miss both return false.
        return false;
    }

    final void toggleBars() {
        // When the book is published, its title bar is visible and the bottom panel is hidden, the
        // title bar stays as it is and only the bottom panel toggles; in every other case the
        // title bar animates.
        boolean isPublished = book.isPublished();
        if (isPublished && (titleBar.getVisibility() == View.VISIBLE
                && bottomFragment.getBottomLayout().getVisibility() == View.GONE)) {
        } else {
            animateTitleBar();
        }
        if (!isPublished) {//精简的画报，没有下面一栏。
            return;
        }

        BookBottomFragment bf = bottomFragment;
        if (bf != null) {
            bf.toggleBottomPanel();
        }
    }

    final void animateTitleBar() {
        View v = titleBar;
        if (v != null) {
            // Hiding runs the slide-out animation and leaves the view visible until the listener
            // hides it; showing makes it visible first so the slide-in can be seen.
            if (v.getVisibility() == View.VISIBLE) {
                Animation anim = AnimationUtils.loadAnimation(BookActivity.this, R.anim.slide_top_out);
                anim.setAnimationListener(new HideAfterAnimationListener(this, v));
                v.startAnimation(anim);
            } else {
                v.setVisibility(View.VISIBLE);
                v.startAnimation(AnimationUtils.loadAnimation(BookActivity.this, R.anim.slide_top_in));
            }
        }
    }

    static void openEditor(BookActivity activity) {
        // The config value is read on each call, so a change takes effect on the next edit.
        Boolean isMultiEdit = "true".equalsIgnoreCase(ConfigManager.getInstance().getString("WonderfieBook", "isMultiEdit"));
        if (isMultiEdit) {
            Bundle bun = new Bundle();
            bun.putInt("album_seq", activity.book.getBookId());
            bun.putInt("index", activity.currentIndex);

            LoadOptions options = new LoadOptions(bun);
            try {
                // The multi-page editor gets only the seq and current page index; any exception
                // from load is logged.
                activity.getShelfLoader().load(ACTION_MULTI_EDIT, options, new BookActivityResultHandler(activity));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Bundle bun = new Bundle();
            // The single editor gets the raw config and layers JSON plus the current position.
            bun.putString("config", activity.book.getConfigJson());
            bun.putString("layers", activity.book.getLayers());
            bun.putInt("curPos", activity.currentIndex);

            LoadOptions options = new LoadOptions(bun);
            try {
                activity.getShelfLoader().load(ACTION_EDIT, options, new BookActivityEditResultHandler(activity));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void setCurrentPage(BookActivity activity, int which) {
        activity.currentIndex = which;
        // With 10 pages, indexes 0 and 9 show the bars if the title bar is hidden, and index 4
        // hides them if it is visible.
        if ((which == 0 || which == activity.pageArray.length() - 1)) {
            if (activity.titleBar.getVisibility() == View.GONE) {
                activity.toggleBars();
            }
        } else {
            if (activity.titleBar.getVisibility() == View.VISIBLE) {
                activity.toggleBars();
            }
        }
    }

    static void saveToSystem(BookActivity activity) {
        // The whole book is passed, with forced refresh and a loading indicator.
        LoadOptions options = new LoadOptions(activity.book);
        options.setForceRefresh(true);
        options.setShowLoading(true);

        activity.getShelfLoader().load(REQ_CODE_MANAGE_TITLE, options, new BookActivitySaveResultHandler(activity));
    }

    static void showRenameDialog(final BookActivity activity) {
        CommonDialog dialog = new CommonDialog(activity);
        final View v = LayoutInflater.from(activity).inflate(R.layout.book_name_input, null);
        dialog.setContent(v);
        final EditText et = (EditText) v.findViewById(R.id.et_name);
        et.setText(activity.bookTitle);
        // The cursor is placed after the current title.
        et.setSelection(activity.bookTitle.length());

        // Logged-out users see neither the check row nor the public checkbox, though the box is
        // still set from the book.
        if (! MemberSession.getInstance().isLogin()) {
            v.findViewById(R.id.ll_check).setVisibility(View.GONE);
        }

        final CheckBox cb = (CheckBox) v.findViewById(R.id.cb_select);
        cb.setChecked(activity.book.isPublicAllowed());
        if (! MemberSession.getInstance().isLogin()) {
            cb.setVisibility(View.GONE);
        }

        dialog.setContent(v);
        // The listener reads the edited name and the checkbox state when OK is pressed.
        dialog.setPositiveButton(android.R.string.ok, new BookTitleSaveClickListener(activity, et, cb));

        dialog.show();
    }

}
