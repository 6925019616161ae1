/*
 * Applies a finished template load to its fragment: it stops the refresh spinner, replaces the
 * list contents and creates or refreshes the grid adapter.
 */
package com.galnovio.wonderfie.source.scene;

import android.widget.Toast;

import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

class TemplateListCallback implements LoadCallback {

    final OnlineTemplateFragment fragment;

    TemplateListCallback(OnlineTemplateFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onLoaded(LoadResult result) {

        // An error only shows a toast. The list is still cleared below, so a failed load with no
        // data leaves the grid empty.
        if(result.hasError()){
            Toast.makeText(fragment.getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
        }

        fragment.refreshLayout.setRefreshing(false);
        // The existing list is cleared rather than replaced because the adapter holds a reference
        // to it.
        if(fragment.templates == null){
            fragment.templates = new ArrayList<>();
        }else {
            fragment.templates.clear();
        }

        List<TemplateObject> templates = (List<TemplateObject>) result.getData();
        if(templates != null){
            fragment.templates.addAll(templates);
        }

        // The first result creates and attaches the adapter; later results only notify it.
        if(fragment.adapter == null){
            fragment.adapter = new TemplateGridAdapter(fragment.getActivity(), fragment.templates, fragment.type);
            fragment.gridView.setAdapter(fragment.adapter);
        }else {
            fragment.adapter.notifyDataSetChanged();
        }
    }
}
