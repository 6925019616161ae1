/*
 * Fills the magazine detail screen from the map the detail load returns. It then either arms the
 * download button for a downloaded magazine or starts the template download.
 */
package com.galnovio.wonderfie.source.mag;

import android.view.View;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.loader.LoadResult;

import java.util.List;
import java.util.Map;

class MagazineDetailLoadCallback implements com.galnovio.wonderfie.loader.LoadCallback {
    final MagazineTemplateDetailActivity activity;

    MagazineDetailLoadCallback(MagazineTemplateDetailActivity outer) {
        activity = outer;
    }

    @Override
    public void onLoaded(LoadResult loadResult) {
        activity.findViewById(R.id.ll_loading).setVisibility(View.GONE);
        activity.findViewById(R.id.ll_content).setVisibility(View.VISIBLE);
        // On error only the message is shown, and the grid gets no adapter.
        if (loadResult.hasError()) {
            activity.noDataText.setText(loadResult.getMessage());
        } else {
            activity.gridView.setEmptyView(activity.findViewById(R.id.ll_nodata));

            Map<String, Object> map = (Map<String, Object>) loadResult.getData();
            // In the map built by MagazineDataHandler's detail case, isdl is always set, while
            // "detail" exists only on the fetched path and "detailList" only on the downloaded
            // path, so one of the two supplies detailItems.
            boolean isdl = (Boolean) map.get("isdl");
            activity.detailInfo = (MagDetail) map.get("detail");
            if (activity.detailInfo != null) {
                // A name from the fetched detail fills in only when the magazine has none.
                if (activity.magazine.getName() == null) {
                    activity.magazine.setName(activity.detailInfo.name);
                }
                activity.detailItems = activity.detailInfo.items;
            } else {
                activity.detailItems = (List<MagDetailItem>) map.get("detailList");
            }

            MagazineDetailAdapter adapter = new MagazineDetailAdapter(activity, activity.detailItems);
            activity.gridView.setAdapter(adapter);

            if (isdl) {
                MagazineTemplateDetailActivity.applyDownloadedState(activity);
                activity.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no pages there is nothing to pick images for, so the click does
                        // nothing.
                        if (activity.detailItems == null || activity.detailItems.size() == 0) {
                            return;
                        }
                        MagazineTemplateDetailActivity.openImageSelect(activity);
                    }
                });
            } else {
                MagazineTemplateDetailActivity.downloadTemplate(activity);
            }
        }
    }
}
