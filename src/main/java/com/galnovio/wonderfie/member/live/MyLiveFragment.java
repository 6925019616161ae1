/*
 * Lists live recordings held locally in LiveDb, using the same BroadcastLiveRecordAdapter and
 * long-press select mode as the broadcast record screen. Selection here goes through the
 * fragment's edit action bar. onActivityCreated builds the list, fills it from the database at
 * once and, on the first call, starts a LiveRefreshRunnable on a new thread. enterSelectMode and
 * exitSelectMode switch the adapter's select mode and the selectMode flag together, and
 * MyLiveMenuCallback is the edit bar they install. selectedItems is replaced by the adapter's map
 * once the adapter exists.
 */
package com.galnovio.wonderfie.member.live;

import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.member.cache.LiveDb;
import com.galnovio.wonderfie.source.font.FontHelper;

import java.util.ArrayList;
import java.util.List;

public class MyLiveFragment extends BaseFragment {
    ListView listView;
    BroadcastLiveRecordAdapter adapter;
    LiveDb dataSource;

    private TextView emptyView;
    private boolean selectMode = false;
    private final List<LiveVideo> items = new ArrayList<>();
    LongSparseArray<LiveVideo> selectedItems = new LongSparseArray<>();
    /**
     * Makes sure the refresh thread starts only once per fragment instance. The flag is not saved,
     * so a recreated fragment starts another.
     */
    boolean loaded = false;

    /**
     * Opens the edit action bar with a close icon, marks the long-pressed row and puts its video
     * in the selection under its liveId. It then turns on select mode in the adapter and here, and
     * rebinds the rows.
     */
    static void enterSelectMode(MyLiveFragment fragment, View view, LiveVideo item) {
        final int closeIconRes = R.drawable.basic_ic_title_close;
        BaseFragment.EditActionBar myLiveMenuCallback = new MyLiveMenuCallback(fragment);
        myLiveMenuCallback.setEditIcon(closeIconRes);
        fragment.enterEditMode(myLiveMenuCallback);
        View ivSelect = view.findViewById(R.id.ivSelect);
        fragment.selectedItems.put(item.liveId, item);
        ivSelect.setSelected(true);
        fragment.adapter.setSelectMode(true);
        fragment.selectMode = true;
        fragment.adapter.notifyDataSetChanged();
    }

    /**
     * Rereads the whole list from dataSource on each call, so it needs the dataSource, emptyView
     * and adapter set up in onActivityCreated. The empty view follows the count, and the selection
     * is always cleared.
     */
    final void refreshList() {
        synchronized (items) {
            items.clear();
            items.addAll(dataSource.getLiveList());
            if (items.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            selectedItems.clear();
            adapter.setRecords(items);
        }
    }

    /**
     * Undoes enterSelectMode on the adapter, the flag and the selection, and leaves the action bar
     * untouched.
     */
    static void exitSelectMode(MyLiveFragment fragment) {
        fragment.adapter.setSelectMode(false);
        fragment.selectMode = false;
        fragment.selectedItems.clear();
        fragment.adapter.notifyDataSetChanged();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_live_videos);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dataSource = new LiveDb();
        listView = getView().findViewById(android.R.id.list);
        emptyView = getView().findViewById(R.id.tv_nodata);
        adapter = new BroadcastLiveRecordAdapter(getActivity());
        selectedItems = adapter.getSelectedItems();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object itemObject = parent.getAdapter().getItem(position);
                if (itemObject instanceof LiveVideo) {
                    LiveVideo video = (LiveVideo) itemObject;
                    // Selection is keyed by the video's liveId, the same key that enterSelectMode
                    // uses, so toggling a long-pressed row removes the right entry.
                    if (selectMode) {
                        View ivSelect = view.findViewById(R.id.ivSelect);
                        if (ivSelect.isSelected()) {
                            ivSelect.setSelected(false);
                            selectedItems.remove(video.liveId);
                        } else {
                            ivSelect.setSelected(true);
                            selectedItems.put(video.liveId, video);
                        }
                    } else {
                        FontHelper.openUrl(getActivity(), video.videoUrl);
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Object itemObject = parent.getAdapter().getItem(position);
                if (itemObject instanceof LiveVideo) {
                    // A long press is consumed only when it starts select mode. During select mode
                    // it returns false.
                    if (!selectMode) {
                        LiveVideo video = (LiveVideo) itemObject;
                        MyLiveFragment.enterSelectMode(MyLiveFragment.this, view, video);
                        return true;
                    }
                }
                return false;
            }
        });
        // The immediate database read fills the list before the background refresh finishes.
        refreshList();
        if (!loaded) {
            loaded = true;
            new Thread(new LiveRefreshRunnable(this)).start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ImageLoader.clearMemoryCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.wf_live_mine;
    }

    @Override
    protected boolean hasTitleBar() {
        return true;
    }
}
