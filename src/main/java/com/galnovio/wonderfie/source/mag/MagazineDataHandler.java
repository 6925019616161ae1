/*
 * Serves the magazine screens from local storage and the network. Downloaded magazines are read
 * from DownloadDao with type 4, and their pages from MagDetailDao keyed by the magazine's seq, so
 * a delete removes both by that seq. Replies are LoadResults whose data is a list, a map read by
 * MagazineDetailLoadCallback, or a page index.
 */
package com.galnovio.wonderfie.source.mag;

import android.app.Activity;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.cache.CacheSession;
import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.storage.DownloadDao;
import com.galnovio.wonderfie.storage.DownloadQuery;
import com.galnovio.wonderfiesource.R;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loader for the magazine screens; each method code passed to load() picks one branch of
 * createResult. In every branch, a result with error == true carries an error message, and
 * the callbacks show that message instead of the data.
 */
public class MagazineDataHandler extends AsyncLoader {
    public MagazineDataHandler(Activity activity) {
        super(activity);
    }

    @Override
    public LoadResult createResult(int method, LoadOptions options) {
        // Stays null for a method code with no case, and null is what the caller gets back.
        LoadResult result = null;
        switch (method) {
            case 2015052102:
                result = new LoadResult();

                // Online list of type 4 entries ordered by Magazine.kSeq; when isDownloaded
                // reports false, the result is flagged with the network error message.
                DownloadQuery query = new DownloadQuery(Magazine.op, Magazine.plugin, 4);
                if (!query.isDownloaded((BaseActivity) getActivity())) {
                    result.setError(true);
                    result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                }

                List<TemplateObject> magazines = query.queryOrdered(Magazine.kSeq);
                result.setData(magazines);
                break;
            case 2015052101:
                result = new LoadResult();

                // Magazines from MagDetailSource come first, then downloaded type 4 entries, in
                // that order.
                ArrayList<TemplateObject> list = new ArrayList<>();
                list.addAll(MagDetailSource.getMagazineList());
                list.addAll(new DownloadDao().listByType(4));
                result.setData(list);
                break;
            case 2015052301:
                result = createMagazineList();
                break;
            case 2015052302:
                // Payload is the list to delete; a null list deletes nothing and a null element is
                // skipped, and either way the reply is the refreshed downloaded list.
                List<TemplateObject> mheave = (List<TemplateObject>) options.getPayload();
                if (mheave != null) {
                    BaseDao downloadDao = new DownloadDao();
                    for (int i = 0, l = mheave.size(); i < l; i++) {
                        TemplateObject magazine = mheave.get(i);
                        if (magazine != null) {
                            int magSeq = magazine.getSeq();
                            // Removes the download row whose downloaded_temp_seq matches; only
                            // Magazine instances also have their stored detail items deleted by
                            // the same seq.
                            downloadDao.delete2("downloaded_mstr", "downloaded_temp_seq=" + magSeq, null);
                            if (magazine instanceof Magazine) {
                                new MagDetailDao().deleteItemsByTemp(magSeq);
                            }
                        }
                    }
                }

                result = createMagazineList();
                break;
            case 2015052201:
                // Payload must be the Magazine; the map built here is read by
                // MagazineDetailLoadCallback under "isdl", "detailList" and "detail".
                Magazine magazine = (Magazine)options.getPayload();

                result = new LoadResult();
                HashMap<String, Object> hashMap = new HashMap<>();

                DownloadDao downloadDao = new DownloadDao();
                // Local and already downloaded magazines read their pages from MagDetailDao with
                // isdl true; any other magazine is fetched with isdl false.
                if (magazine.getType() == TemplateObject.TYPE_LOCAL || downloadDao.exists(magazine)) {
                    List<MagDetailItem> itemList = new MagDetailDao().listItems(magazine.getSeq());
                    hashMap.put("detailList", itemList);
                    hashMap.put("isdl", true);
                } else {
                    hashMap.put("isdl", false);
                    MagDetail detail = MagDetailDao.fetchMagDetail((BaseActivity) getActivity(), magazine.getSeq());
                    if (detail == null) {
                        result.setError(true);
                        result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                    } else {
                        // A detail tick newer than the fetched modifyTime marks the copy as out of
                        // date: removeExpired runs for "wftpl" / "magDetail" with 0L and the
                        // detail is fetched again. Example: tick 500 against modifyTime 400
                        // refetches, tick 400 does not.
                        if (magazine.getDetailTick() > detail.modifyTime) {
                            new CacheSession().removeExpired(
                                    0L,
                                    "wftpl",
                                    "magDetail"
                            );

                            detail = MagDetailDao.fetchMagDetail((BaseActivity) getActivity(), magazine.getSeq());
                            if (detail == null) {
                                result.setError(true);
                                result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                            }
                        }
                    }
                    // A null from either fetch leaves "detail" out of the map, and the result
                    // carries the network error.
                    if (detail != null) {
                        hashMap.put("detail", detail);
                    }
                }
                result.setData(hashMap);
                break;
            case 2015031201:
                // Pages match on pageNumber and the first match wins. Example: page numbers 3, 5,
                // 7 with wanted page 5 give index 1.
                Map<String, Object> value = (Map<String, Object>) options.getPayload();
                List<MagDetailItem> itemList = (List<MagDetailItem>)value.get("magTempList");
                MagDetailItem magDetailItem = (MagDetailItem)value.get("magDetail");

                // 0 when the page is not in the list, -1 when no page is given
                int detailPosition = 0;
                if (magDetailItem != null) {
                    for (int i = 0; i < itemList.size(); i ++) {
                        MagDetailItem mdi = itemList.get(i);
                        if (magDetailItem.pageNumber == mdi.pageNumber) {
                            detailPosition = i;
                            break;
                        }
                    }
                } else {
                    detailPosition = -1;
                }

                result = new LoadResult(detailPosition);
                break;
        }
        return result;
    }

    /**
     * Downloaded type 4 entries only; shared by the plain list case and the after-delete case, so
     * both reply in the same shape.
     */
    private LoadResult createMagazineList() {
        ArrayList<TemplateObject> magList = new ArrayList<>();
        magList.addAll(new DownloadDao().listByType(4));

        return new LoadResult(magList);
    }
}
