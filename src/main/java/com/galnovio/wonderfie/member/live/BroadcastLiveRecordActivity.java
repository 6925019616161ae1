/*
 * Shows the member's broadcast live recordings in a pull-to-refresh list, with a long-press select
 * mode for deleting several at once. readArguments wires the views and posts the first reload.
 * reload resets paging and asks LiveRemote for the first page through a LiveListLoadCallback. The
 * static helpers refreshList, loadNextPage and onLoadFailed take an activity argument, so outside
 * classes such as that callback can push results back. The idle flag stops a second reload from
 * starting while one is running: reload clears it, and onLoadFailed is the only place in this file
 * that sets it back.
 */
package com.galnovio.wonderfie.member.live;

import android.graphics.Color;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.member.cache.LiveRemote;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.source.font.FontHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BroadcastLiveRecordActivity extends MemberLoginBaseActivity implements View.OnClickListener {
    private BroadcastLiveRecordAdapter adapter;

    /**
     * Records gathered for the list. reload empties it, and refreshList sorts it in place and
     * hands it to the adapter while holding its lock.
     */
    final List<LiveVideo> items = new ArrayList<>();

    ListView listView;
    SwipeRefreshLayout refreshLayout;
    LinearLayout editBar;
    TextView selectAllView;
    ImageView closeView;
    TextView deleteView;
    private TextView emptyView;
    private boolean selectMode = false;
    /**
     * Selected videos keyed by a long id. readArguments replaces this initial map with the one
     * from adapter.getSelectedItems(), so every later put and clear goes to that map.
     */
    private LongSparseArray<LiveVideo> selectedItems = new LongSparseArray<>();

    /**
     * Paging position sent to LiveRemote.loadLiveList. reload sets it and cursor back to 0, and
     * nothing else in this file changes either value.
     */
    int pageNo = 0;
    private int cursor = 0;

    /**
     * True when no reload is in flight. reload checks it, so repeated swipes cannot restart paging
     * mid-load.
     */
    boolean idle = true;

    /**
     * The spinner is shown and the empty view hidden on every call. Only an idle activity resets
     * state and requests page 0, so a second swipe during a load only shows the spinner again.
     */
    static void reload(BroadcastLiveRecordActivity activity) {
        activity.refreshLayout.setRefreshing(true);
        activity.emptyView.setVisibility(View.GONE);
        if (activity.idle) {
            activity.idle = false;
            activity.pageNo = 0;
            activity.cursor = 0;
            activity.items.clear();
            LiveRemote.loadLiveList(activity.pageNo, activity.cursor, new LiveListLoadCallback(activity));
        }
    }

    /**
     * The empty view depends on the item count. Sorting uses LiveRecordComparator. The selection
     * is cleared on each call, so no row stays marked after the list is replaced.
     */
    static void refreshList(final BroadcastLiveRecordActivity activity) {
        synchronized (activity.items) {
            if (activity.items.size() > 0) {
                activity.emptyView.setVisibility(View.GONE);
            } else {
                activity.emptyView.setVisibility(View.VISIBLE);
            }
            Collections.sort(activity.items, new LiveRecordComparator(activity));
            activity.selectedItems.clear();
            activity.adapter.setRecords(activity.items);
        }
    }

    /**
     * Unlike reload, this leaves idle, items and the spinner alone and sends the current pageNo
     * and cursor as they are.
     */
    static void loadNextPage(BroadcastLiveRecordActivity activity) {
        LiveRemote.loadLiveList(activity.pageNo, activity.cursor, new LiveListLoadCallback(activity));
    }

    /**
     * Returns at once on a finishing activity, so a closing screen gets no view change or toast.
     * Otherwise it frees idle so the next swipe can reload, and it shows the empty view only when
     * the adapter has no rows, so rows already loaded stay visible.
     */
    static void onLoadFailed(BroadcastLiveRecordActivity activity) {
        if (activity.isFinishing()) {
            return;
        }

        activity.idle = true;
        activity.refreshLayout.setRefreshing(false);
        if (activity.adapter.getCount() == 0) {
            activity.emptyView.setVisibility(View.VISIBLE);
        }
        Toast.makeText(activity, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected String getPageName() {
        return getString(R.string.ga_live_record);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_live_videos);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The close button leaves select mode: it hides the edit bar, restores the action bar and
        // drops every selection.
        if (id == R.id.title_edit_iv_close) {
            editBar.setVisibility(View.GONE);
            adapter.setSelectMode(false);
            getActionBar().show();
            selectMode = false;
            selectedItems.clear();
            adapter.notifyDataSetChanged();

        } else if (id == R.id.tvEditAllSelect) {
            List<LiveVideo> records = adapter.getRecords();
            for (LiveVideo record : records) {
                selectedItems.put((long) record.liveId, record);
            }
            adapter.notifyDataSetChanged();

        } else if (id == R.id.tvEditDelete) {
            // Delete copies the selected videos, shows a blocking progress dialog and sends their
            // liveIds. BroadcastDeleteCallback gets the same list to act on the result. With
            // nothing selected, the request still goes out with an empty id list.
            ArrayList<LiveVideo> deleteItems = new ArrayList<>();
            for (int i = 0, j = selectedItems.size(); i < j; i++) {
                deleteItems.add(selectedItems.get(selectedItems.keyAt(i)));
            }
            WFApp.getInstance().showBlockingProgress(this, "", "", true);
            ArrayList<Integer> ids = new ArrayList<>();
            for (LiveVideo item : deleteItems) {
                ids.add(item.liveId);
            }
            LiveRemote.deleteLives(ids, new BroadcastDeleteCallback(this, deleteItems));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Image memory is released whenever the screen leaves the foreground. onResume then
        // notifies the adapter so rows are bound again.
        ImageLoader.clearMemoryCache();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        listView = findViewById(R.id.listBlRecords);
        emptyView = findViewById(R.id.tv_nodata);
        editBar = findViewById(R.id.ll_edit_title);
        selectAllView = findViewById(R.id.tvEditAllSelect);
        closeView = findViewById(R.id.title_edit_iv_close);
        deleteView = findViewById(R.id.tvEditDelete);

        closeView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        adapter = new BroadcastLiveRecordAdapter(this);
        // This must come after the adapter exists. From here on, the activity and the adapter work
        // on whatever map the adapter returns.
        selectedItems = adapter.getSelectedItems();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object itemObject = parent.getAdapter().getItem(position);
                if (itemObject instanceof LiveVideo) {
                    // In select mode, a tap toggles the row's check view and the selection entry,
                    // keyed by the row id the list passes in. Outside select mode, a tap opens the
                    // video's videoUrl.
                    if (selectMode) {
                        View ivSelect = view.findViewById(R.id.ivSelect);
                        if (ivSelect.isSelected()) {
                            ivSelect.setSelected(false);
                            selectedItems.remove(id);
                        } else {
                            ivSelect.setSelected(true);
                            selectedItems.put(id, (LiveVideo) adapter.getItem(position));
                        }
                    } else {
                        LiveVideo video = (LiveVideo) itemObject;
                        FontHelper.openUrl(BroadcastLiveRecordActivity.this, video.videoUrl);
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Object itemObject = parent.getAdapter().getItem(position);
                if (itemObject instanceof LiveVideo) {
                    // A long press only starts select mode: it selects the pressed row keyed by
                    // liveId, swaps the action bar for the edit bar and returns true so the press
                    // is consumed. Once select mode is on, it returns false and leaves the event
                    // unconsumed.
                    if (!selectMode) {
                        View ivSelect = view.findViewById(R.id.ivSelect);
                        selectedItems.put(((LiveVideo) itemObject).liveId, (LiveVideo) adapter.getItem(position));
                        ivSelect.setSelected(true);
                        editBar.setVisibility(View.VISIBLE);
                        getActionBar().hide();
                        adapter.setSelectMode(true);
                        selectMode = true;
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                return false;
            }
        });

        refreshLayout = findViewById(R.id.swipLytMain);
        // Colour of the refresh spinner.
        refreshLayout.setColorSchemeColors(Color.parseColor("#679c00"));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                reload(BroadcastLiveRecordActivity.this);
            }
        });

        // Posting delays the first reload until the refresh layout has been attached, so the
        // spinner set inside reload is shown.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                reload(BroadcastLiveRecordActivity.this);
            }
        });
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.member_broadcastlive_records;
    }
}
