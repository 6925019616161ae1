/*
 * Shows the photos of one album as a sectioned grid in which header rows span the full width. It
 * adds a slide-in time index to jump to a day's header, and a drop-down album directory to switch
 * albums. AlbumHandler supplies the data: loadPhotos runs on view creation and on the refresh
 * broadcast, and it and the album switch both end in applyData. applyData refills the shared
 * timeGroups, sections and images in place, so adapters already holding those lists only need a
 * notify. The column count is settled in onCreate from config and preferences, changed from title
 * or PicBot buttons, and applied by refreshColumns. Scroll position drives a back-to-top button,
 * and lastSelection is saved in onDestroy and restored after the initial load.
 */
package com.galnovio.wonderfie.photo.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.MenuEntry;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.photo.adapter.AlbumListAdapter;
import com.galnovio.wonderfie.photo.adapter.PhotoEditListAdapter;
import com.galnovio.wonderfie.photo.adapter.TimeGroupAdapter;
import com.galnovio.wonderfie.photo.bridge.AlbumHandler;
import com.galnovio.wonderfie.photo.display.ImageDisplayer;
import com.galnovio.wonderfie.photo.object.AlbumItem;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.photo.object.ImageItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhotoSelectFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Read once when the class loads. The value "PicBot" switches to the in-layout 4/6 buttons and
     * suppresses the title buttons in onInitData.
     */
    private static final String GALLERY_UI = ConfigManager.getInstance().getString("GalleryUi", "ui");

    public interface OnImageSelectedListener {
        void onImageSelected(View v, Bitmap map, String path);
    }

    /**
     * Column counts the list changer cycles through, in order; filled in onCreate from config, or
     * {4, 6, 8} when config gives nothing.
     */
    private int[] colOptions;
    private Button list4Button;
    private Button list6Button;
    /**
     * Overwritten in onCreate before any view exists; the span lookup in updateLayoutManager reads
     * this field live.
     */
    int columnCount = 4;

    private LinearLayout timeContainer;
    private ImageView topButton;
    private ImageDisplayer imageLoader;

    private boolean showCloseIcon = false, saveSelection = true;
    /**
     * Position of the first fully visible grid row, taken only when scrolling goes idle;
     * updateBottomBar shows the top button when it is above 1.
     */
    private int firstVisiblePos = 0;
    /**
     * Lets the very first onScrolled call update the top button once; after that only idle states
     * do.
     */
    private boolean scrolled = false;
    /**
     * Set when scrollToItem targets a row below the visible range, and cleared at the next idle
     * state.
     */
    private boolean scrollPending;
    /**
     * Grid position written to preferences in onDestroy and scrolled back to after loadPhotos
     * succeeds.
     */
    private int lastSelection = 0;

    private AlbumHandler requestHelper;
    private TimeGroupAdapter timeAdapter;
    /**
     * Insertion-ordered so expandable group indexes follow the order the loader produced; the same
     * instance is handed to TimeGroupAdapter, so it is cleared and refilled, never replaced.
     */
    private Map<String, List<AlbumLoader.DayTitle>> timeGroups;
    private LinearLayout directoryContainer;
    private AlbumListAdapter albumAdapter;

    RecyclerView recyclerView;
    ExpandableListView timeList;
    List<AlbumItem> albums;
    /**
     * Index into albums of the album currently shown in the grid and highlighted in the directory.
     */
    private int albumIndex = 0;
    private ListView directoryList;
    private TextView titleView;
    OnImageSelectedListener imageCallback;
    MessagePairCallback toolbarCallback;
    PhotoEditListAdapter adapter;
    private List<ImageItem> images;
    private boolean hasVideo;
    /**
     * Grid rows, either a day header or image cells, shared by reference with
     * PhotoEditListAdapter, the span lookup and the time list click handler.
     */
    private List<AlbumLoader.GridRow> sections;

    @Override
    protected int getContentLayoutRes() {
        return R.layout.photoselect;
    }

    @Override
    protected boolean hasSelectLayout() {
        return true;
    }

    public void setCloseMode(boolean isClose) {
        this.showCloseIcon = isClose;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected int getBackIconRes() {
        return this.showCloseIcon ? R.drawable.basic_ic_title_close : R.drawable.basic_ic_title_back;
    }

    @Override
    protected View.OnClickListener getBackClickListener() {
        // The title's back button toggles the album directory rather than leaving the screen.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (directoryContainer.getVisibility() == View.VISIBLE) {
                    hideDirectory();
                } else {
                    showDirectory(PhotoSelectFragment.this);
                }
            }
        };
    }

    @Override
    protected void registerFilters(IntentFilter intentFilter) {
        // The same action is checked in onBroadcastReceived to trigger a full reload.
        addFilterAction("com.galnovio.wonderfie.action.photo.refresh", intentFilter);
    }

    public void setToolbarCallback(MessagePairCallback cb) {
        this.toolbarCallback = cb;
    }

    /**
     * Branches on the title button ids added in onInitData (0, 1, 2) and on 9 and 10. Here iconRes
     * carries that id, not a drawable resource.
     */
    @Override
    protected void onActivityResultCode(int iconRes) {
        int idx;

        if (iconRes == 0) { /*List changer*/
            idx = 0;

            // Finds the slot of the current count. For example, with {4, 6, 8} and 6 the loop
            // stops at index 1.
            for (int aColOption : colOptions) {
                if (columnCount == aColOption) {
                    break;
                }

                ++idx;
            }

            // an unknown column count counts as the first option
            if (idx >= colOptions.length) {
                idx = 0;
            }

            // Advances to the next option with wraparound. From 6 (index 1) it moves to 8; from 8
            // (index 2), index 3 wraps to 0 and gives 4.
            if (++idx >= colOptions.length) {
                idx = 0;
            }

            columnCount = colOptions[idx];
            ((ImageView) getView().findViewById(iconRes)).setImageResource(
                    columnCount == 6 ? R.drawable.photos_ic_display6 :
                            (columnCount == 8 ? R.drawable.photos_ic_display8 : R.drawable.photos_ic_display4));
            // Persisted under the same key onCreate reads, so the choice survives restarts; commit
            // writes synchronously.
            WFApp.getInstance().getDataPreferences().edit().putInt(
                    "photolist_display_cols", columnCount).commit();
            showToastResWith(R.string.ga_photo_switch_cols, columnCount + "");
            refreshColumns();
        } else if (iconRes == 1) {
            // A second tap slides the time list out; otherwise it fades in and slides in with
            // every day group expanded.
            if (timeContainer.getVisibility() == View.VISIBLE) {
                this.toggleTimeList(true);
            } else {
                timeContainer.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_right_in);
                Animation alphaAnim = AnimationUtils.loadAnimation(this.getActivity(), android.R.anim.fade_in);
                alphaAnim.setDuration(350);
                timeContainer.startAnimation(alphaAnim);
                timeList.startAnimation(animation);

                // idx and iconRes are reused as loop counter and bound; every group is expanded so
                // all days are visible at once.
                for (idx = 0, iconRes = timeGroups.size(); idx < iconRes; ++idx) {
                    timeList.expandGroup(idx);
                }
            }
        } else if (iconRes == 2) {
            // Opens the bookshelf screen by class name, passing null as the first argument.
            this.startActivityByName(null, "com.galnovio.wonderfie.book.gui.BookListMainActivity");
            this.showToastRes(R.string.ga_bookbasic_bookshelf);
        } else if (iconRes == 9) {
            this.columnCount = 4;
            this.refreshColumns();
        } else if (iconRes == 10) {
            this.columnCount = 6;
            this.refreshColumns();
        }
    }

    @Override
    protected void onBroadcastReceived(Context ctx, Intent intent) {
        if ("com.galnovio.wonderfie.action.photo.refresh".equals(intent.getAction())) {
            loadPhotos();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.logDebug(PhotoSelectFragment.class, "onActivityCreated");
        recyclerView = view.findViewById(R.id.rv_worklist);
        timeList = view.findViewById(R.id.elv_timelist);

        // A day tapped in the time list is matched against header rows by timestamp. The grid
        // scrolls to the first match, and the time list is then slid away.
        timeList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                AlbumLoader.DayTitle sec = (AlbumLoader.DayTitle) timeAdapter.getChild(groupPosition, childPosition);

                if (sections != null) {
                    for (int size = sections.size(), i = 0; i < size; ++i) {
                        AlbumLoader.GridRow row = sections.get(i);

                        if (row.getHeader() != null && row.getHeader().getTimestamp() == sec.getTimestamp()) {
                            PhotoSelectFragment.this.scrollToItem(i);
                            break;
                        }
                    }
                }

                PhotoSelectFragment.showTimeList(PhotoSelectFragment.this);
                // Returning false leaves the default child-click handling in place.
                return false;
            }
        });


        timeContainer = view.findViewById(R.id.ll_time);
        timeContainer.setOnClickListener(this);

        directoryList = view.findViewById(R.id.lv_directory);
        directoryContainer = view.findViewById(R.id.ll_directory);
        directoryContainer.setOnClickListener(this);

        titleView = getTitleView();

        topButton = view.findViewById(R.id.iv_top);
        topButton.setOnClickListener(this);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Position work happens only once scrolling settles, so the top button does not
                // flicker during a fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

                    if (layoutManager != null) {
                        firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
                        layoutManager.findLastCompletelyVisibleItemPosition();
                    }

                    PhotoSelectFragment.updateBottomBar(PhotoSelectFragment.this);

                    if (PhotoSelectFragment.this.scrollPending) {
                        PhotoSelectFragment.this.scrollPending = false;
                    }
                }
                // The image displayer is told about every scroll state, not just idle ones.
                if (PhotoSelectFragment.this.imageLoader != null) {
                    PhotoSelectFragment.this.imageLoader.onScrollStateChanged(newState);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!scrolled) {
                    scrolled = true;
                    PhotoSelectFragment.updateBottomBar(PhotoSelectFragment.this);
                }

            }
        });


        // Runs before the PicBot buttons are wired; its results arrive later in onPhotosLoaded.
        loadPhotos();

        if (GALLERY_UI.equals("PicBot")) {
            list4Button = view.findViewById(R.id.picbot_photo_list4);
            list6Button = view.findViewById(R.id.picbot_photo_list6);
            list4Button.setOnClickListener(this);
            list6Button.setOnClickListener(this);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Config gives comma-separated counts; for example "4,6" becomes {4, 6}, with 0 passed as
        // the parse fallback for each entry.
        String[] cols = ConfigManager.getInstance().getString("WonderfiePhoto", "cols").split(",");

        int savedColsOptions;
        // An empty config string splits into one empty element, and that case falls through to the
        // {4, 6, 8} default.
        if (cols.length > 0 && (cols.length != 1 || !TextUtils.isEmpty(cols[0]))) {
            colOptions = new int[cols.length];

            for (savedColsOptions = 0; savedColsOptions < cols.length; ++savedColsOptions) {
                colOptions[savedColsOptions] = JsonUtils.parseInt(cols[savedColsOptions], 0);
            }
        } else {
            colOptions = new int[]{4, 6, 8};
        }

        // A saved count not in the current options is ignored. For example, a saved 8 with options
        // {4, 6} gives 4.
        savedColsOptions = WFApp.getInstance().getDataPreferences().getInt("photolist_display_cols", 0);

        if (containsColOption(colOptions, savedColsOptions)) {
            columnCount = savedColsOptions;
        } else {
            columnCount = colOptions[0];
        }

        super.onCreate(savedInstanceState);
    }

    private static boolean containsColOption(int[] options, int value) {
        for (int option : options) {
            if (option == value) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Written on every destroy while saveSelection holds; the references below are released
        // only when the activity itself is finishing.
        if (saveSelection) {
            WFApp.getInstance().getDataPreferences().edit().putInt("photoList_last_selection", lastSelection).commit();
        }
        if (getActivity() != null && getActivity().isFinishing()) {
            // images and imageLoader are first assigned in the same applyData call, so a non-null
            // images means a displayer exists to shut down.
            if (images != null) {
                imageLoader.shutdown();
            }
            imageLoader = null;
            recyclerView = null;
            timeList = null;
            timeContainer = null;
            adapter = null;
            albums = null;
            timeGroups = null;
            timeAdapter = null;
            directoryContainer = null;
            directoryList = null;
            albumAdapter = null;
            titleView = null;
            requestHelper = null;
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Taps on the dimmed backdrops close the time list or the directory; the top button jumps
        // to row 0 and hides itself.
        if (id == R.id.ll_time) {
            toggleTimeList(true);
        } else if (id == R.id.ll_directory) {
            hideDirectory();
        } else if (id == R.id.iv_top) {
            scrollToItem(0);
            topButton.setVisibility(View.GONE);
            showToastRes(R.string.ga_photo_gotop);
        } else if (id == R.id.picbot_photo_list4) {
            columnCount = 4;
            refreshColumns();
        } else if (id == R.id.picbot_photo_list6) {
            columnCount = 6;
            refreshColumns();
        }

    }

    private void loadPhotos() {
        // The column count is the only request parameter, and the load forces a refresh and shows
        // a loading indicator.
        LoadOptions options = new LoadOptions(Integer.valueOf(columnCount));
        options.setForceRefresh(true);
        options.setShowLoading(true);
        options.setSilent(true);
        getRequestHelper().load(2014101502, options, this::onPhotosLoaded);
    }

    /**
     * Errors are dropped silently, and results arriving after the fragment lost its activity are
     * discarded.
     */
    private void onPhotosLoaded(@NonNull LoadResult result) {
        if (result.hasError()) {
            return;
        }
        if (getActivity() == null || isDetached()) {
            return;
        }
        // The result map carries "index" and "list" used here, plus "times" and "sections" read by
        // applyData.
        Map<String, Object> map = (Map<String, Object>) result.getData();
        int index = (Integer) map.get("index");
        albums = (List<AlbumItem>) map.get("list");
        // Must precede applyData, which reads albums at albumIndex.
        selectAlbum(index);
        applyData(map);

        if (saveSelection) {
            lastSelection = WFApp.getInstance().getDataPreferences().getInt("photoList_last_selection", 0);
            scrollToItem(lastSelection);
        }
    }

    /**
     * Copies a loaded result into the shared collections in place, then notifies the existing
     * adapters or creates them on first use.
     */
    final void applyData(Map<String, Object> map) {
        Map<String, List<AlbumLoader.DayTitle>> times = (Map<String, List<AlbumLoader.DayTitle>>) map.get("times");

        if (timeGroups == null) {
            timeGroups = new LinkedHashMap<>();
        }

        timeGroups.clear();

        if (times != null) {
            timeGroups.putAll(times);
        }

        if (timeAdapter == null) {
            timeAdapter = new TimeGroupAdapter(getActivity(), timeGroups);
            timeList.setAdapter(timeAdapter);
        } else {
            timeAdapter.notifyDataSetChanged();
        }

        // Resets the time list to its top and expands every group after each load.
        timeList.setSelection(0);

        for (int idx = 0, size = timeGroups.size(); idx < size; ++idx) {
            timeList.expandGroup(idx);
        }

        // The local list shadows the field; its rows are copied into the field so the adapter
        // keeps the same reference.
        List<AlbumLoader.GridRow> sections = (List<AlbumLoader.GridRow>) map.get("sections");

        if (this.sections == null) {
            this.sections = new ArrayList();
        } else {
            this.sections.clear();
        }

        if (sections != null) {
            this.sections.addAll(sections);
        }

        if (this.images == null) {
            this.images = new ArrayList();
        } else {
            this.images.clear();
        }

        // images always mirrors the album at albumIndex.
        this.images.addAll(albums.get(albumIndex).getImages());

        if (this.adapter == null) {
            // Thumbnails are requested as squares a quarter of the screen width, for example
            // 270x270 on a 1080-pixel-wide screen, whatever the column count.
            int num = ScreenUtils.getScreenWidth(getContext()) / 4;
            com.nostra13.universalimageloader.core.assist.ImageSize size = new com.nostra13.universalimageloader.core.assist.ImageSize(num, num);
            this.imageLoader = new ImageDisplayer(recyclerView, size);
            this.adapter = new PhotoEditListAdapter(this.getActivity(), this.sections, this.columnCount, this.imageLoader);
            this.recyclerView.setAdapter(this.adapter);
            this.adapter.setSelectionListener(new PhotoSelectAdapterListener(this));
            // A layout manager is attached only on first creation here; later column changes go
            // through refreshColumns.
            updateLayoutManager();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void refreshColumns() {
        // The layout manager is replaced even before the adapter exists.
        if (adapter != null) {
            adapter.setColumnCount(columnCount);
            adapter.notifyDataSetChanged();
        }

        updateLayoutManager();
    }

    private void updateLayoutManager() {
        // A fresh manager is built each time. A header row spans all columns and every other row
        // spans one, so with 4 columns a header fills a line and images sit 4 per line.
        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), columnCount);
        layoutManager.setSpanCount(columnCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (sections.get(position).getHeader() != null) {
                    return columnCount;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Both paths hide the time container. true slides and fades it out and sets GONE when the
     * slide ends; false hides it at once.
     */
    private void toggleTimeList(boolean toggle) {
        if (toggle) {
            Animation animation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_right_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    PhotoSelectFragment.this.timeContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            Animation alphaAnim = AnimationUtils.loadAnimation(this.getActivity(), android.R.anim.fade_out);
            alphaAnim.setDuration(350);
            this.timeContainer.startAnimation(alphaAnim);
            this.timeList.startAnimation(animation);
        } else {
            this.timeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Compares the target with the adapter positions of the first and last attached children.
     * Targets above scroll by position, and visible targets scroll by the child's top offset so
     * the row lands at the top. For example, with first 10 and last 25, n = 14 scrolls by the top
     * of child 4.
     */
    private void scrollToItem(int n) {
        if (this.recyclerView == null) {
            return;
        }

        int first = this.recyclerView.getChildLayoutPosition(this.recyclerView.getChildAt(0));
        int last = this.recyclerView.getChildLayoutPosition(this.recyclerView.getChildAt(this.recyclerView.getChildCount() - 1));

        if (n < first) {
            this.recyclerView.smoothScrollToPosition(n);
        } else if (n <= last) {
            n -= first;

            if (n >= 0 && n < this.recyclerView.getChildCount()) {
                int scrollY = this.recyclerView.getChildAt(n).getTop();
                this.recyclerView.smoothScrollBy(0, scrollY);
            }
        } else {
            this.recyclerView.smoothScrollToPosition(n);
            // Only targets below the visible range update lastSelection and mark a scroll as
            // pending.
            this.lastSelection = n;
            this.scrollPending = true;
        }

    }

    /**
     * Sets the current album and title, then builds a new album adapter whose thumbnails use a
     * 50dp square size; the idx parameter is reused for that pixel size.
     */
    final void selectAlbum(int idx) {
        this.albumIndex = idx;
        AlbumItem album = this.albums.get(this.albumIndex);
        titleView.setText(album.getName());
        idx = JsonUtils.dpToPx(this.getActivity(), 50.0F);
        ImageDisplayer albumImageLoader = new ImageDisplayer(this.directoryList, new com.nostra13.universalimageloader.core.assist.ImageSize(idx, idx));
        this.albumAdapter = new AlbumListAdapter(this.getActivity(), this.albums, albumImageLoader);
        this.albumAdapter.setSelectedPosition(this.albumIndex);
        this.directoryList.setAdapter(this.albumAdapter);

        // Picking an album closes the directory at once; choosing the current album does nothing
        // more. Otherwise it fetches that album with the current column count, then refills the
        // grid, scrolls to the top and hides the top button.
        this.directoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PhotoSelectFragment.this.directoryContainer.setVisibility(View.GONE);

                if (PhotoSelectFragment.this.albumIndex == position) {
                    return;
                }

                PhotoSelectFragment.this.toggleTimeList(false);
                PhotoSelectFragment.this.albumIndex = position;
                PhotoSelectFragment.this.albumAdapter.setSelectedPosition(position);
                PhotoSelectFragment.this.albumAdapter.notifyDataSetChanged();
                PhotoSelectFragment.setAlbumTitle(PhotoSelectFragment.this, position);
                Map<String, Object> param = new HashMap();
                param.put("albums", PhotoSelectFragment.this.albums.get(position));
                param.put("cols", PhotoSelectFragment.this.columnCount);
                LoadOptions options = new LoadOptions(param);
                options.setForceRefresh(true);
                options.setShowLoading(true);
                PhotoSelectFragment.this.getRequestHelper().load(
                        2014101503, options, new LoadCallback() {
                            @Override
                            public void onLoaded(LoadResult result) {
                                Map<String, Object> map = (Map) result.getData();
                                PhotoSelectFragment.this.applyData(map);
                                PhotoSelectFragment.this.scrollToItem(0);
                                PhotoSelectFragment.this.hideBottomBar();
                            }
                        }
                );
            }
        });
    }

    static void setAlbumTitle(PhotoSelectFragment fragment, int index) {
        AlbumItem album = fragment.albums.get(index);
        fragment.titleView.setText(album.getName());
    }

    /**
     * Created lazily. includeAll is refreshed from hasVideo on every call, so setHasVideo takes
     * effect at the next load.
     */
    final AlbumHandler getRequestHelper() {
        if (this.requestHelper == null) {
            this.requestHelper = new AlbumHandler(this.getActivity());
        }

        this.requestHelper.setIncludeAll(this.hasVideo);
        return this.requestHelper;
    }

    /**
     * Made visible before the slide-in starts so the animation is seen.
     */
    static void showDirectory(PhotoSelectFragment fragment) {
        fragment.directoryContainer.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.slide_top_in);
        fragment.directoryList.startAnimation(animation);
    }

    /**
     * Stays visible during the slide-out and becomes GONE only when it ends.
     */
    private void hideDirectory() {
        Animation animation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_top_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                PhotoSelectFragment.this.directoryContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.directoryList.startAnimation(animation);
    }

    static void showTimeList(PhotoSelectFragment fragment) {
        fragment.toggleTimeList(true);
    }

    static void updateBottomBar(PhotoSelectFragment fragment) {
        // Shows the top button with an 800 ms slide-in once the first fully visible row is past
        // position 1 and the button is hidden; near the top it is hidden instead.
        if (fragment.firstVisiblePos > 1) {
            if (fragment.topButton.getVisibility() == View.GONE) {
                fragment.topButton.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.slide_bottom_in);
                animation.setDuration(800);
                fragment.topButton.startAnimation(animation);
            }
        } else {
            fragment.hideBottomBar();
        }
    }

    private void hideBottomBar() {
        // No-op when already hidden; GONE is set only when the slide-out ends.
        if (topButton.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_bottom_out);
            animation.setDuration(800);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    PhotoSelectFragment.this.topButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            topButton.startAnimation(animation);
        }
    }

    public int getAlbumPhotoCount() {
        AlbumItem album = albums.get(albumIndex);
        int count = album.getId();
        return count;
    }

    /**
     * Shows the adapter's selected count in the edit bar title; does nothing when there is no edit
     * bar.
     */
    static void updateSelectedCount(PhotoSelectFragment fragment) {
        BaseFragment.EditActionBar bar = fragment.getEditActionBar();

        if (bar != null) {
            bar.setEditTitle(fragment.getString(R.string.wf_basic_selected, fragment.adapter.getSelectedCount()));
        }
    }

    static void confirmDelete(PhotoSelectFragment fragment) {
        // The dialog appears only when at least one photo is selected; OK hands off to
        // PhotoSelectConfirmListener, and cancel has no listener.
        if (fragment.adapter != null && fragment.adapter.getSelectedCount() != 0) {
            CommonDialog dlg = new CommonDialog(fragment.getActivity());
            dlg.setMessage(R.string.wf_myphoto_photo_delete_msg);
            dlg.setNegativeButton(android.R.string.cancel, null);
            dlg.setPositiveButton(android.R.string.ok, new PhotoSelectConfirmListener(fragment));
            dlg.show();
        }
    }

    @Override
    protected void onInitData() {
        // PicBot uses its in-layout buttons, so no title buttons are added.
        if (GALLERY_UI.equals("PicBot")) {
            return;
        }

        // The column button appears only when there is more than one option to cycle, and its icon
        // matches the current count.
        if (colOptions.length > 1) {
            int iconRes = columnCount == 6 ? R.drawable.photos_ic_display6 : (columnCount == 8 ? R.drawable.photos_ic_display8 : R.drawable.photos_ic_display4);
            this.addTitleButton(new MenuEntry(0, "", iconRes));
        }

        // The time button is shown unless config sets disableDate to exactly "true".
        if (!"true".equals(ConfigManager.getInstance().getString("WonderfiePhoto", "disableDate"))) {
            this.addTitleButton(new MenuEntry(1, "", R.drawable.photos_ic_time));
        }

        // The bookshelf button needs toMyBook set to "enable" and is hidden in close mode.
        if ("enable".equals(ConfigManager.getInstance().getString("WonderfiePhoto", "toMyBook")) && !this.showCloseIcon) {
            this.addTitleButton(new MenuEntry(2, this.getString(R.string.wf_book_my), 0));
        }

    }

    public void setImageCallback(OnImageSelectedListener cb) {
        this.imageCallback = cb;
    }

    /**
     * Read by getRequestHelper at the next load, not applied to data already shown.
     */
    public void setHasVideo(boolean has) {
        this.hasVideo = has;
        Log.logError(PhotoSelectFragment.class, "hasVideo:" + has);
    }

}
