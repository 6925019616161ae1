/*
 * Shows the user's saved docks as a vertical list of icon-and-title rows, each with a delete
 * control, or a no-data message when none are saved. Each onResume calls reloadDocks, which reads
 * the saved names from DockManager, pairs each with its model and inflates one row per item into
 * the container. Deleting a row removes its name from the saved models and reloads the whole list.
 * When the fragment gets arguments whose isEnd flag is false, an add button with id 1 appears in
 * the title bar, and onActivityResultCode starts DockAddActivity for code 1.
 */
package com.galnovio.wonderfiedock.gui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

public class DockManageFragment extends BaseFragment {

    /**
     * Pairs a saved dock name with the model DockManager returned for it; equality compares names
     * only, ignoring the model.
     */
    private static class DockItem {
        String name;
        DockModel info;

        DockItem(String name, DockModel info) {
            this.name = name;
            this.info = info;
        }

        @Override
        public boolean equals(Object obj) {
            if(obj instanceof DockItem) {
                return this.name.equals(((DockItem) obj).name);
            } else {
                return false;
            }
        }
    }

    private TextView noDataView;
    private ScrollView outerScrollView;
    private LinearLayout dockContainer;

    /**
     * Rebuilt from scratch on each reload; both reload phases lock on this list.
     */
    private final List<DockItem> dockItems = new ArrayList<>();

    /**
     * Inflates one row without attaching it, because the caller adds it; icon and title come from
     * the item's model.
     */
    private View createItemView(final DockItem item) {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        View convertView = inflater
                .inflate(R.layout.wf_dock_activity_dock_manage_item, this.dockContainer, false);
        ImageView iconView = (ImageView) convertView
                .findViewById(android.R.id.icon);
        Context ctx = this.getContext();
        String iconStr = item.info.getIcon();
        // getIdentifier returns 0 when the icon name matches no drawable in this package.
        int iconId = ctx.getResources()
                .getIdentifier(iconStr, "drawable", ctx.getPackageName());
        iconView.setImageResource(iconId);
        ctx = this.getContext();
        String nameStr = item.info.getName();
        // The name is either a string resource key or literal text
        int nameId = ctx.getResources()
                .getIdentifier(nameStr, "string", ctx.getPackageName());
        // A zero id means no string resource matched, so the raw name is shown as the title.
        if(nameId > 0) {
            ((TextView) convertView.findViewById(
                    android.R.id.title)).setText(nameId);
        } else {
            ((TextView) convertView.findViewById(
                    android.R.id.title)).setText(item.info.getName());
        }
        View removeBtn = convertView.findViewById(R.id.tv_del);
        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved name, not the model, identifies what is removed; reloading redraws
                // every row rather than dropping just this view.
                DockManager.getInstance().removeFromMyModels(item.name);
                DockManageFragment.this.reloadDocks();
            }
        });
        return convertView;
    }

    /**
     * Two phases: rebuild dockItems from the saved names, then replace every row view and switch
     * between the scroll list and the no-data text. Uses the views looked up in onActivityCreated.
     */
    private void reloadDocks() {
        synchronized(this.dockItems) {
            this.dockItems.clear();
            List<String> myDockNames = DockManager.getInstance()
                    .loadMyModels();
            for(String mdn: myDockNames) {
                DockModel dm = DockManager.getInstance().getModel(mdn);
                // Rows appear in the order loadMyModels returns the names.
                this.dockItems.add(new DockItem(mdn, dm));
            }
        }

        synchronized(this.dockItems) {
            this.dockContainer.removeAllViews();
            if(this.dockItems.size() > 0) {
                for(DockItem di: this.dockItems) {
                    View item = this.createItemView(di);
                    this.dockContainer.addView(item);
                }
                this.outerScrollView.setVisibility(View.VISIBLE);
                this.noDataView.setVisibility(View.GONE);
            } else {
                // Empty list: hide the scroll view and show the no-data text instead.
                this.outerScrollView.setVisibility(View.GONE);
                this.noDataView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected String getTitleText() {
        return this.getString(R.string.wf_dock_mine);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These lookups must come before reloadDocks touches the views; the fragment lifecycle
        // calls onActivityCreated before onResume.
        this.noDataView = ((TextView) this.getView().findViewById(R.id.tv_nodata));
        this.outerScrollView = (ScrollView) this.getView().findViewById(R.id.sv_outer);
        this.dockContainer = (LinearLayout) this.getView().findViewById(R.id.ll_dock);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up saved-model changes made while this fragment was not
        // in front.
        this.reloadDocks();
    }

    @Override
    public void onInitData() {
        // Without arguments, or with isEnd true, no add button is added.
        if(this.getArguments() != null) {
            boolean isEnd = this.getArguments().getBoolean("isEnd", false);
            if(!isEnd) {
                this.addTitleButton(new MenuEntry(1,
                        this.getString(R.string.wf_dock_add),
                        R.drawable.wf_dock_ic_menu_add));
            }
        }
    }

    @Override
    public void onActivityResultCode(int requestCode) {
        // 1 is the id the add title button is created with in onInitData.
        if(requestCode == 1) {
            ActivityLaunch ar = new ActivityLaunch();
            ar.setExtras(DockAddActivity.createArguments(true));
            this.startActivityByClass(ar, DockAddActivity.class);
            this.showToastRes(R.string.ga_dock_add);
        }
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.wf_dock_activity_dock_manage;
    }

    @Override
    protected boolean hasTitleBar() {
        return true;
    }
}
