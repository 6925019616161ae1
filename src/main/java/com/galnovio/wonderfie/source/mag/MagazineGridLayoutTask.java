/*
 * Loads the online magazine list and, once it arrives, binds it to the activity's grid and sizes
 * the grid to fit every row. It runs as a Runnable against MagazineTemplateActivity, sharing its
 * gridView and gridAdapter fields.
 */
package com.galnovio.wonderfie.source.mag;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;

import java.util.List;

import common.app.base.util.Logs;

class MagazineGridLayoutTask implements Runnable {
    final MagazineTemplateActivity activity;

    MagazineGridLayoutTask(MagazineTemplateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final TextView noDataView = (TextView) activity.findViewById(R.id.tv_nodata);
        noDataView.setTextColor(Color.WHITE);

        LoadOptions options = new LoadOptions();
        options.setForceRefresh(true);

        MagazineDataHandler handler = new MagazineDataHandler(activity);
        handler.load(2015052102, options, new com.galnovio.wonderfie.loader.LoadCallback() {
            @Override
            public void onLoaded(LoadResult loadResult) {
                activity.findViewById(R.id.ll_loading).setVisibility(View.GONE);

                // An error shows only its message in the no-data text, and the grid keeps whatever
                // adapter it had.
                if (loadResult.hasError()) {
                    noDataView.setText(loadResult.getMessage());
                } else {
                    List<com.galnovio.wonderfie.template.object.TemplateObject> magazineList = (List<com.galnovio.wonderfie.template.object.TemplateObject>) loadResult.getData();
                    activity.gridAdapter = new MagazineOnlineAdapter(activity, magazineList, MagazineTemplateActivity.getImageLoader(activity));
                    activity.gridView.setAdapter(activity.gridAdapter);

                    // 10 dp converted to pixels, used as the gap between rows in the height sum.
                    int colPadding = JsonUtils.dpToPx(activity.getApplicationContext(), 10.0F);
                    //重设gridview高度
                    GridView gridView = activity.gridView;
                    ListAdapter listAdapter = gridView.getAdapter();
                    if (listAdapter == null) {
                        return;
                    }
                    int totalHeight = 0;
                    // Four items per row, with rows rounded up. Example: 9 items give 9 / 4 = 2
                    // rows, plus one for the remainder, so 3 rows.
                    int nItem = 4;
                    int count = listAdapter.getCount();
                    if (count == 0) {
                        return;
                    }
                    int showRow = (count / nItem);
                    if (count % nItem != 0) {
                        showRow += 1;
                    }
                    Logs.i("list rows:", showRow, JsonUtils.class);
                    // Only the first item is measured, and its height stands for every row;
                    // measure(0, 0) passes unspecified specs, so it reports its natural height.
                    View listItem = listAdapter.getView(0, null, gridView);
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight() * showRow;
                    // Gaps sit between rows only. Example: 3 rows of 200 px with 30 px gaps and 16
                    // px padding top and bottom give 600 + 60 + 32 = 692 px.
                    totalHeight += Math.max(0, showRow - 1) * colPadding;
                    totalHeight += gridView.getPaddingTop();
                    totalHeight += gridView.getPaddingBottom();
                    ViewGroup.LayoutParams params = gridView.getLayoutParams();
                    params.height = totalHeight;
                }
            }
        });
    }
}
