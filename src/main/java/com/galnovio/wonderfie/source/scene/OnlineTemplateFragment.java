/*
 * Shows a pull-to-refresh grid of online templates fetched through a plugin loader. Once the
 * activity is created, it wires the refresh layout to the grid and posts an initial load. Each
 * pull runs a download query reload and then loads again. loadTemplates packs op and type into the
 * load options and hands the result to TemplateListCallback, which fills this fragment's templates
 * and adapter fields. op and type must be set before the view is created, because every load reads
 * them.
 */
package com.galnovio.wonderfie.source.scene;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.download.DownloadManager;
import com.galnovio.wonderfie.plugin.PluginHandler;
import com.galnovio.wonderfie.storage.DownloadQuery;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;

import java.util.List;

public class OnlineTemplateFragment extends BaseFragment {
    CustomGridRefreshLayout refreshLayout;
    GridViewWithHeaderAndFooter gridView;
    /**
     * Created on the first load and reused for every later refresh.
     */
    private AsyncLoader requestManager;
    List<TemplateObject> templates;
    TemplateGridAdapter adapter;
    private String op;
    int type;

    public void setOp(String val){
        op = val;
    }

    public void setType(int val){
        type = val;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refreshLayout = (CustomGridRefreshLayout) getView().findViewById(R.id.pr_scene);
        gridView = ((GridViewWithHeaderAndFooter) getView().findViewById(R.id.gv_scene));
        refreshLayout.setLoadMoreEnabled(false);
        refreshLayout.attachGridView(gridView);
        // Image loading keeps running during normal scrolling but pauses while the grid is flung.
        refreshLayout.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(com.nostra13.universalimageloader.core.ImageLoader.getInstance(), false, true));

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showToastRes(com.galnovio.wonderfiesource.R.string.ga_pulltorefresh);
                // The query reload uses the same op and type that the following load sends, plus
                // the scene plugin name.
                new DownloadQuery(op, Scene.plugin, type).reload();
                loadTemplates(OnlineTemplateFragment.this);
            }
        });

        // Posted so setRefreshing runs after the layout is attached. The spinner stays on until
        // TemplateListCallback turns it off.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadTemplates(OnlineTemplateFragment.this);
            }
        });
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.template_scene;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the view and list references; the adapter and loader fields are kept.
        refreshLayout = null;
        gridView = null;
        templates = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen pauses every download in the shared manager, not only the ones
        // started here.
        DownloadManager.getInstance().pauseAll();
    }

    static void loadTemplates(OnlineTemplateFragment fragment) {
        Bundle args = new Bundle();
        args.putString("op", fragment.op);
        args.putInt("type", fragment.type);

        LoadOptions options = new LoadOptions(args);
        // Set on every call, the initial load included, so first display and pull-to-refresh
        // request data the same way.
        options.setForceRefresh(true);
        if (fragment.requestManager == null) {
            fragment.requestManager = new PluginHandler(fragment.getActivity());
        }
        // The callback holds this fragment and writes its templates, adapter and refresh state
        // when the load ends.
        fragment.requestManager.load(20141171, options, new TemplateListCallback(fragment));
    }
}
