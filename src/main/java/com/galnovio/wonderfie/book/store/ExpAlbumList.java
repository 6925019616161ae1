/*
 * Pages through the albums of the "albumExpByNbr" request of "wfmember", sending the expNbr given
 * to the constructor as the ExpNbr parameter. One CacheSession is created on the first load and
 * reused for every page of 24. toBooks turns each cursor into Book objects, filling owners from
 * UserCache and counters from BookCounterCache. loadNextPage advances pageIndex and updates
 * hasMore, reload rewinds to page 0, clear drops the cached pages, and fetchExpBooks reads only
 * the cached first page through its own session.
 */
package com.galnovio.wonderfie.book.store;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.cache.CacheCursor;
import com.galnovio.wonderfie.cache.CacheSession;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.sync.TickRequests;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 改调用的是albumExpByNbr接口
 *
 */
public class ExpAlbumList {
    private CacheSession cache;
    /**
     * Last page loaded, or -1 when none. loadNextPage increments it before loading, so the first
     * load asks for page 0.
     */
    private int pageIndex = -1;
    private int pageSize = 24;
    private boolean hasMore = true;
    private Object memberObj = new Object();
    /**
     * Sent as ExpNbr with each request and fixed for the life of the list, so a different ExpNbr
     * needs a new instance.
     */
    private int expNbr;

    public ExpAlbumList(int expNbr) {
        this.expNbr = expNbr;
    }

    private static List<Book> toBooks(CacheCursor result) {
        List<Book> books = new ArrayList<Book>();
        if (result == null) {
            return books;
        }
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        List<String> pagelistMapKeys = new ArrayList<String>();
        // All rows are read first, so that their AlbumNbr keys go to BookCounterCache in a single
        // getCounters call.
        while (result.moveNext()) {
            Map<String, Object> item = result.toMap();
            pagelistMapKeys.add(JsonUtils.getString(item, "AlbumNbr", ""));
            items.add(item);
        }

        Map<String, BookCounter> counterMap = null;
        if (pagelistMapKeys.size() > 0) {
            BookCounterCache bookCounterCache = new BookCounterCache();
            counterMap = bookCounterCache.getCounters(pagelistMapKeys, true);
        }

        for (Map<String, Object> item : items) {
            Book book = null;
            if (item != null) {
                book = new Book();
                book.setNbr(JsonUtils.getString(item, "AlbumNbr", ""));
                book.setUpdateTime(JsonUtils.getString(item, "ShareImageUrl", ""));
                User owner = new User();
                owner.setUserId(JsonUtils.getString(item, "UserNbr", ""));
                owner.setLastLogin(JsonUtils.getLong(item, "UserTick", 0L));
                UserCache userCache = new UserCache();
                // When the user is cached, the cached User replaces the one built from the row,
                // dropping the row's UserTick.
                User cachedUser = userCache.getUser(owner.getUserId());
                if (cachedUser != null) {
                    owner = cachedUser;
                }
                book.setOwner(owner);
                // The "added" value is multiplied by 1000, e.g. 1500 becomes 1500000.
                book.setCreatedAt(JsonUtils.getLong(item, "added", 0L) * 1000L);
                book.setLastModified(JsonUtils.getLong(item, "AlbumTick", 0L));

                BookCounter bookCounter = null;
                // Cached counters take priority. Only on a miss are the row's CommentCnt (as share
                // count) and LikeCnt (as view count) used, and they are then saved to the cache
                // for later loads.
                if (counterMap != null && counterMap.containsKey(book.getNbr())) {
                    bookCounter = counterMap.get(book.getNbr());
                } else {
                    bookCounter = new BookCounter();
                    bookCounter.setShareCount(JsonUtils.getInt(item, "CommentCnt", 0));
                    bookCounter.setViewCount(JsonUtils.getInt(item, "LikeCnt", 0));

                    BookCounterCache bookCounterCache = new BookCounterCache();
                    bookCounterCache.saveCounter(book.getNbr(), bookCounter.getViewCount(),
                            bookCounter.getShareCount());
                }
                book.setCounter(bookCounter);
            }

            if (book != null) {
                books.add(book);
            }
        }

        return books;
    }


    public List<Book> reload(BaseActivity context) {
        pageIndex = -1; // the next load starts again from the first page
        hasMore = true;

        return loadNextPage(context);
    }

    /**
     * 拉取用于显示最原始的精选的图书，不走分页逻辑处理
     */
    public List<Book> fetchExpBooks() {
        HttpRequest request = null;
        try {
            request = TickRequests.createRequest("albumExpByNbr", "wfmember", true);
            request.addParam("ExpNbr", String.valueOf(expNbr));
            CacheSession cacheSession = CacheSession.create(request, "wfmember", "albumExpByNbr");
            cacheSession.setPageSize(pageSize);
            cacheSession.setPage(0); // always use first page

            // Nothing is loaded here. With no cached result the list is empty, and null is
            // returned only if the request URI is invalid.
            return toBooks(cacheSession.getCachedResult());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public List<Book> loadNextPage(BaseActivity context) {
        synchronized (memberObj) {
            List<Book> albums = null;

            try {
                // The session is built only once, so expNbr is read, and the context gets the
                // pending request, only on the first load.
                if (cache == null) {
                    HttpRequest request = TickRequests.createRequest("albumExpByNbr", "wfmember", true);
                    request.addParam("ExpNbr", String.valueOf(expNbr));
                    if (context != null) {
                        context.addPendingTask(request);
                    }
                    cache = CacheSession.create(request, "wfmember", "albumExpByNbr");
                    cache.setPageSize(pageSize);
                }
                
                pageIndex++;
                cache.setPage(pageIndex);
                CacheCursor result = cache.load(null);
                // On failure pageIndex is rolled back, so the next call retries the same page, and
                // null is returned.
                if (result == null || !result.isAvailable()) {
                    // error happens
                    pageIndex--; // reset index
                    return null;
                }
                
                albums = toBooks(result);
                // E.g. 10 albums against a pageSize of 24 ends the list. A full final page leaves
                // hasMore true, so the next call may return an empty list.
                if (albums.size() < pageSize) {
                	hasMore = false;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            return albums;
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
