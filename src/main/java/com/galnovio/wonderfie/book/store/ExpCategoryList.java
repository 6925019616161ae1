/*
 * Pages through categories from the "albumExpCategory" request of "wfmember", 24 per page, using
 * one CacheSession created on the first load. toCategories maps each page's cursor into BookExpCg
 * objects. loadNextPage, reload and clear keep pageIndex and hasMore in step with the pages
 * loaded.
 */
package com.galnovio.wonderfie.book.store;

import com.galnovio.wonderfie.book.object.BookExpCg;
import com.galnovio.wonderfie.cache.CacheCursor;
import com.galnovio.wonderfie.cache.CacheSession;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.sync.TickRequests;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExpCategoryList {
    private CacheSession cache;
    private int pageIndex = -1;
    private int pageSize = 24;
    private boolean hasMore = true;
    private Object member = new Object();

    /**
     * Expects a non-null cursor; loadNextPage returns early, before calling it, when the load
     * fails.
     */
    private static List<BookExpCg> toCategories(CacheCursor result) {
        List<BookExpCg> categories = new ArrayList<BookExpCg>();
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        while (result.moveNext()) {
            items.add(result.toMap());
        }

        for (Map<String, Object> item : items) {
            BookExpCg category = new BookExpCg();
            category.setExpCount(JsonUtils.getInt(item, "ExpNbr", 0));
            category.setExpName(JsonUtils.getString(item, "ExpName", ""));
            // Each flag is true only when its field equals exactly 1. A missing field reads as 0
            // and gives false, as does any other value such as 2.
            category.setEnabled(1 == JsonUtils.getInt(item, "ListUserYn", 0));
            category.setLocked(1 == JsonUtils.getInt(item, "ListLikeYn", 0));
            category.setPrintable(1 == JsonUtils.getInt(item, "ListCmmtYn", 0));
            category.setVisible(1 == JsonUtils.getInt(item, "MarkYn", 0));

            categories.add(category);
        }

        return categories;
    }

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Does not call clearCache; it only rewinds paging and loads page 0.
     */
    public List<BookExpCg> reload(BaseActivity context) {
        pageIndex = -1; // the next load starts again from the first page
        hasMore = true;

        return loadNextPage(context);
    }

    public List<BookExpCg> loadNextPage(BaseActivity context) {
        synchronized (member) {
            List<BookExpCg> categories = null;

            try {
                if (cache == null) {
                    HttpRequest request = TickRequests.createRequest("albumExpCategory", "wfmember", true);
                    if (context != null) {
                        context.addPendingTask(request);
                    }
                    cache = CacheSession.create(request, "wfmember", "albumExpCategory");
                    cache.setPageSize(pageSize);
                }

                // Incremented before the load and undone on failure, so a failed page is asked for
                // again on the next call.
                pageIndex++;
                cache.setPage(pageIndex);
                CacheCursor result = cache.load(null);
                if (result == null || !result.isAvailable()) {
                    // error happens
                    pageIndex--; // reset index
                    return null;
                }

                categories = toCategories(result);
                // A page with fewer than 24 categories ends paging, while a full page keeps
                // hasMore true.
                if (categories.size() < pageSize) {
                	hasMore = false;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            return categories;
        }
    }

    public void clear() {
        // clear all caches
        for (int i = 0, len = pageIndex + 1; i < len; i++) {
            cache.setPage(i);
            cache.clearCache();
        }

        // reset paging
        pageIndex = -1;
        hasMore = true;
    }
}
