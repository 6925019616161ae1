/*
 * Screen for managing downloaded magazine templates: it loads them into a selectable grid, and its
 * menu selects all or deletes the selected ones through MagazineDataHandler. After a delete it
 * broadcasts the refresh action that MagazineTemplateActivity listens for, then either closes when
 * nothing is left or shows the remaining templates. updateAdapter refills one shared list so the
 * adapter created on the first load keeps working.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.storage.DownloadDao;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.util.ArrayList;
import java.util.List;

public class MagazineTemplateManagerActivity extends BaseActivity {

    private GridView gridView;
    private List<TemplateObject> templates;
    private MagazineManagerAdapter adapter;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_template_magazine_manager);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_source_manage);
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.template_magazine_manager;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete menu only appears when at least one row of downloaded_mstr has
        // downloaded_type 4.
        if (new DownloadDao().count2("downloaded_mstr", "downloaded_type=4", null) > 0) {
            getMenuInflater().inflate(R.menu.temp_delete, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Always returns false, whichever item was chosen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_selectall) {
            showToastRes(R.string.ga_select_all);
            if (adapter != null) {
                adapter.selectAll();
            }
        } else if (item.getItemId() == R.id.action_delete) {
            // Without an adapter or a selection the delete does nothing.
            List<TemplateObject> selectedItems = adapter == null ? null : adapter.getSelectedItems();
            if (selectedItems == null || selectedItems.size() == 0) {
                return false;
            }

            // The selected templates travel in the load options, with a loading indicator shown
            // during the delete.
            LoadOptions option = new LoadOptions(selectedItems);
            option.setForceRefresh(true);
            option.setShowLoading(true);
            new MagazineDataHandler(this).load(2015052302, option, new LoadCallback() {
                @Override
                public void onLoaded(LoadResult result) {
                    adapter.clearSelection();
                    showToastRes(R.string.ga_delete);

                    WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.mag.temp.refresh", null);

                    List<TemplateObject> data = (List<TemplateObject>) result.getData();
                    // No templates left means nothing to manage, so the screen closes.
                    if (data == null || data.size() == 0) {
                        finish();
                        return;
                    }

                    updateAdapter(MagazineTemplateManagerActivity.this, data);
                }
            });
        }

        return false;
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        gridView = (GridView) findViewById(R.id.gv_temp);
        gridView.setEmptyView(findViewById(R.id.ll_nodata));

        ((TextView) findViewById(R.id.tv_nodata)).setTextColor(0xffffffff);

        LoadOptions option = new LoadOptions();
        option.setForceRefresh(true);
        new MagazineDataHandler(this).load(2015052301, option, new MagazineTemplateManagerCallback(this));
    }

    /**
     * Clears and refills the same templates list instead of replacing it, since the adapter holds
     * that list; the adapter is created and attached only on the first call.
     */
    static void updateAdapter(MagazineTemplateManagerActivity activity, List<TemplateObject> data) {
        if (activity.templates == null) {
            activity.templates = new ArrayList<>();
        } else {
            activity.templates.clear();
        }

        if (data != null) {
            activity.templates.addAll(data);
        }

        if (activity.adapter == null) {
            activity.adapter = new MagazineManagerAdapter(activity, activity.templates);
            activity.gridView.setAdapter(activity.adapter);
        } else {
            activity.adapter.notifyDataSetChanged();
        }
    }
}
