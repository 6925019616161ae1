/*
 * Screen listing local magazine templates in a horizontal list and online ones in a grid.
 * readArguments finds the views, attaches click listeners, loads local templates through
 * MagazineDataHandler and posts MagazineGridLayoutTask after 300 ms to set up the grid. A
 * "com.galnovio.wonderfie.action.mag.temp.refresh" broadcast, which the manager screen sends after
 * deleting, reloads the local list and redraws the grid. Lists that take a loader from
 * getImageLoader share one lazily created ImageLoader.
 */
package com.galnovio.wonderfie.source.mag;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.download.DownloadManager;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.view.horizontallist.HListView;

import java.util.ArrayList;
import java.util.List;

public class MagazineTemplateActivity extends BaseActivity {

    private ImageLoader imageLoader;

    /**
     * Creates the loader on first use with the magazine temp directory and a gray placeholder,
     * then hands the same instance to every later caller.
     */
    static ImageLoader getImageLoader(MagazineTemplateActivity activity) {
        if (activity.imageLoader == null) {
            activity.imageLoader = new ImageLoader(FileStorage.magTempDir(), new ColorDrawable(Color.GRAY), true);
        }

        return activity.imageLoader;
    }

    private TextView localTitle;
    private HListView localList;
    private List<TemplateObject> localTemplates;
    private MagazineLocalAdapter localAdapter;
    GridView gridView;

    MagazineOnlineAdapter gridAdapter;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_template_magazine);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_source_magazine_title);
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.template_magazine;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.temp_manager, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_manager) {
            startActivityByClass(null, MagazineTemplateManagerActivity.class);
        }

        return false;
    }

    /**
     * Leaving the screen drops decoded images from memory and pauses every running download.
     */
    @Override
    protected void onPause() {
        super.onPause();

        ImageLoader.clearMemoryCache();
        DownloadManager.getInstance().pauseAll();
    }

    /**
     * Redraws both lists on return so state changed while the screen was hidden shows up; either
     * adapter may still be null if its load has not finished.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
        }

        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void registerFilters(IntentFilter filter) {
        // This action is the only one onBroadcastReceived acts on.
        addFilterAction("com.galnovio.wonderfie.action.mag.temp.refresh", filter);
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        localTitle = (TextView) findViewById(R.id.tv_local);
        localList = (HListView) findViewById(R.id.lv_local);
        gridView = (GridView) findViewById(R.id.gv_list);

        localList.setOnItemClickListener(new MagazineItemClickListener(this));
        loadLocalTemplates();

        gridView.setOnItemClickListener(new MagazineDownloadClickListener(this));
        gridView.setEmptyView(findViewById(R.id.ll_nodata));

        // The grid setup runs 300 ms later through a Handler on the thread that called
        // readArguments.
        new Handler().postDelayed(new MagazineGridLayoutTask(this), 300);
    }

    /**
     * Forces a refresh on every call. The callback refills the same localTemplates list in place,
     * so the adapter created on the first load keeps seeing it; later loads also scroll to the
     * last entry.
     */
    private void loadLocalTemplates() {
        LoadOptions option = new LoadOptions();
        option.setForceRefresh(true);
        new MagazineDataHandler(this).load(2015052101, option, new LoadCallback() {
            @Override
            public void onLoaded(LoadResult result) {
                if (localTemplates == null) {
                    localTemplates = new ArrayList<>();
                } else {
                    localTemplates.clear();
                }
                List<TemplateObject> data = (List<TemplateObject>) result.getData();
                if (data != null) {
                    localTemplates.addAll(data);
                }

                if (localAdapter == null) {
                    localAdapter = new MagazineLocalAdapter(MagazineTemplateActivity.this, localTemplates, getImageLoader(MagazineTemplateActivity.this));
                    localList.setAdapter(localAdapter);
                } else {
                    localAdapter.notifyDataSetChanged();
                    if (data != null) {
                        // Scrolls the horizontal list so the last template sits at the left edge.
                        localList.setSelectionFromLeft(data.size() - 1, 0);
                    }
                }

                // The title shows the template count, and is left unchanged when the load returns
                // no data.
                if (data != null) {
                    localTitle.setText(getString(R.string.wf_source_local) + "(" + localTemplates.size() + ")");
                }
            }
        });
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        if ("com.galnovio.wonderfie.action.mag.temp.refresh".equals(intent.getAction())) {
            loadLocalTemplates();
            // The grid's adapter is taken to be a MagazineOnlineAdapter; the checks skip the
            // redraw when the grid has not been set up yet.
            if (gridView != null && gridView.getAdapter() != null) {
                ((MagazineOnlineAdapter) gridView.getAdapter()).notifyDataSetChanged();
            }
        }
    }
}
