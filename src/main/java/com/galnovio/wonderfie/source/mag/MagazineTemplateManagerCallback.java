/*
 * Passes the list from a load straight to the manager activity's adapter update. The data is used
 * as is, without looking at hasError, so whatever getData returns, null included, is handed on.
 */
package com.galnovio.wonderfie.source.mag;

import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.util.List;

class MagazineTemplateManagerCallback implements com.galnovio.wonderfie.loader.LoadCallback {
    final MagazineTemplateManagerActivity activity;

    MagazineTemplateManagerCallback(MagazineTemplateManagerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoaded(LoadResult loadResult) {

        List<TemplateObject> magList = (List<TemplateObject>)loadResult.getData();
        MagazineTemplateManagerActivity.updateAdapter(activity, magList);
    }
}
