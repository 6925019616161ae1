/*
 * Handles a magazine template's download button. On download it stores the template and its page
 * list and broadcasts a refresh; on use it opens image selection; and it lists the page images to
 * fetch. It reads detailInfo and detailItems, which MagazineDetailLoadCallback sets on the detail
 * activity.
 */
package com.galnovio.wonderfie.source.mag;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.download.DownloadManager;
import com.galnovio.wonderfie.download.TemplateDownloadButton;
import com.galnovio.wonderfie.storage.DownloadDao;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.util.ArrayList;

class MagazineDetailSaveCallback implements TemplateDownloadButton.TemplateDownloadListener {
    final MagazineTemplateDetailActivity activity;

    MagazineDetailSaveCallback(MagazineTemplateDetailActivity outer) {
        activity = outer;
    }

    @Override
    public void onTemplateDownload(TemplateObject template) {
        if (activity.detailInfo != null) {
            // "Rows" is removed from the detail's own extras map before the rest is copied into
            // the template's row data.
            activity.detailInfo.extras.remove("Rows");
            template.getRowData().putAll(activity.detailInfo.extras);
        }
        new DownloadDao().save(template);
        new MagDetailDao().saveItems(template.getSeq(), activity.detailItems);

        WFApp app = WFApp.getInstance();
        app.broadcastAction("com.galnovio.wonderfie.action.mag.temp.refresh", null);
    }

    @Override
    public void onTemplateUse(TemplateObject template) {
        MagazineTemplateDetailActivity.openImageSelect(activity);
    }

    @Override
    public boolean isTemplateReady() {
        return false;
    }

    @Override
    public DownloadManager.DownloadInfo getDownloadManager() {
        DownloadManager.DownloadInfo downloadInfo = new DownloadManager.DownloadInfo();
        downloadInfo.totalSize = activity.detailInfo.createTime;

        ArrayList<String> files = new ArrayList<>();
        // Three names per page, in the order left image, right image, cover; five pages give
        // fifteen entries, with any null image added as null.
        for (int i = 0, l = activity.detailItems.size(); i < l; i++) {
            MagDetailItem item = activity.detailItems.get(i);
            files.add((String) item.leftImage);
            files.add((String) item.rightImage);
            files.add((String) item.cover);
        }

        downloadInfo.fileNames = files;

        return downloadInfo;
    }
}
