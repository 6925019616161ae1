/*
 * Shows every known dock model in a grid and marks the ones already in the user's saved list.
 * Tapping a cell adds that model to the saved list and closes the host activity.
 * `onActivityCreated` wires the adapter to the shared `dockItems` list, and `onResume` later
 * refills that list and notifies the adapter. The "isTitle" and "isEnd" arguments control the
 * title bar, the back button and the extra title button, which opens the manage screen.
 */
package com.galnovio.wonderfiedock.gui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.MenuEntry;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfiedock.model.DockManager;
import com.galnovio.wonderfiedock.model.DockModel;

import java.util.ArrayList;
import java.util.List;

public class DockAddFragment extends BaseFragment {

    /**
     * Row model for one grid cell. `selected` is a snapshot of whether the id was in the saved
     * list when `onResume` last ran.
     */
    private static class DockItem {
        String dockId;
        DockModel dock;
        boolean selected;

        DockItem(String dockId, DockModel dock, boolean selected) {
            this.dockId = dockId;
            this.dock = dock;
            this.selected = selected;
        }

    }

    /**
     * Owned by this fragment and shared by reference with the adapter. It is mutated in place and
     * never replaced, so the adapter always reads the current contents.
     */
    private final List<DockItem> dockItems = new ArrayList<>();
    private DockItemAdapter adapter;

    /**
     * Runs before `onResume`, so the adapter exists by the time `onResume` calls
     * `notifyDataSetChanged` on it. A tap saves the chosen id and finishes the activity, which
     * returns the user to the previous screen.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GridView gvDock = getView().findViewById(R.id.gv_dock);
        adapter = new DockItemAdapter(getContext(), dockItems);
        gvDock.setAdapter(adapter);
        gvDock.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DockItem item = (DockItem) parent.getItemAtPosition(position);
                DockManager.getInstance().addToMyModels(item.dockId);
                getActivity().finish();
            }
        });
    }

    /**
     * Rebuilds the whole list on every resume, in the order of `getModelKeys`. This way, changes
     * made on other screens show up when the user returns. Each item is marked selected by
     * checking its id against the saved list, which `loadMyModels` returns and which is treated as
     * an ArrayList.
     */
    @Override
    public void onResume() {
        super.onResume();
        synchronized (dockItems) {
            dockItems.clear();
            for (String dockId : DockManager.getInstance().getModelKeys()) {
                dockItems.add(new DockItem(
                        dockId,
                        DockManager.getInstance().getModel(dockId),
                        ((ArrayList<String>) DockManager.getInstance().loadMyModels()).contains(dockId)
                ));
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.wf_dock_activity_dock_add;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_dock_add);
    }

    /**
     * The title bar shows when there are no arguments or when "isTitle" is missing or true.
     */
    @Override
    protected boolean hasTitleBar() {
        return getArguments() == null
                || getArguments().getBoolean("isTitle", true);
    }

    /**
     * The back button appears only when arguments exist and "isEnd" is false or absent.
     */
    @Override
    protected boolean hasBackButton() {
        return getArguments() != null
                && !getArguments().getBoolean("isEnd", false);
    }

    /**
     * Same condition as the back button. The manage button is added with id 1, which matches the
     * result code that `onActivityResultCode` handles.
     */
    @Override
    public void onInitData() {
        if (getArguments() != null
                && !getArguments().getBoolean("isEnd", false)) {
            addTitleButton(
                    new MenuEntry(1,
                            getString(R.string.wf_dock_manage),
                            0)
            );
        }
    }

    /**
     * For result code 1, this opens the manage screen with "isEnd" set to true and shows a toast.
     * Any other code is ignored.
     */
    @Override
    public void onActivityResultCode(int resultCode) {
        if (resultCode == 1) {
            ActivityLaunch launch = new ActivityLaunch();
            launch.setExtras(DockManageActivity.createArguments(true));
            startActivityByClass(launch, DockManageActivity.class);
            showToastRes(R.string.ga_dock_mine);
        }
    }

    private static class DockItemAdapter extends BaseAdapter {

        private Context context;
        private List<DockItem> items;

        DockItemAdapter(Context context, List<DockItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * The position doubles as the id, because items carry no stable numeric id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled view and its tagged holder when one is given. A new row is inflated
         * only when `convertView` is null.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder viewHolder = null;

            if (convertView == null) {
                viewHolder = new ItemViewHolder();
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.wf_dock_activity_dock_add_item, parent, false);
                viewHolder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
                viewHolder.title = (TextView) convertView.findViewById(android.R.id.title);
                viewHolder.check = convertView.findViewById(R.id.iv_check);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }

            DockItem item = items.get(position);

            String resName = item.dock.getName();

            // The dock name is looked up as a string resource name in this package. If
            // `getIdentifier` finds nothing it returns 0, and the raw name is shown instead.
            int resId = context.getResources().getIdentifier(resName, "string", context.getPackageName());
            if (resId > 0) {
                viewHolder.title.setText(resId);
            } else {
                viewHolder.title.setText(item.dock.getName());
            }
            resName = item.dock.getIcon();
            viewHolder.icon.setImageResource(context.getResources().getIdentifier(resName, "drawable", context.getPackageName()));
            // The check mark reflects the `selected` snapshot, using GONE rather than INVISIBLE
            // when the item is not selected.
            viewHolder.check.setVisibility(item.selected ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }

    private static class ItemViewHolder {
        ImageView icon;
        TextView title;
        View check;
    }

}
