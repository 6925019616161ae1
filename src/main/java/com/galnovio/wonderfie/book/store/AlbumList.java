/*
 * Pages through the albums of the "albumExp" request of "wfmember", 24 per page, through one
 * CacheSession that is created on the first load and reused for every page. toBooks turns each
 * cursor into Book objects, taking owners from UserCache and counters from BookCounterCache in one
 * batch lookup. loadNextPage advances pageIndex and updates hasMore, reload rewinds to page 0, and
 * clear drops every cached page up to pageIndex. The static fetchAlbums reads only the cached
 * first page through a separate session.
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

public class AlbumList {
    private CacheSession cache;
    /**
     * Index of the last page loaded; -1 means none, so the next loadNextPage increments it to page
     * 0.
     */
    private int pageIndex = -1;
    private int pageSize = 24;
    private boolean hasMore = true;
    private Object memberObj = new Object();
    
    private static List<Book> toBooks(CacheCursor result) {
        List<Book> books = new ArrayList<Book>();
        if (result == null) {
        	return books;
        }
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        List<String> pagelistMapKeys = new ArrayList<String>();
        // Rows are collected first so that all AlbumNbr keys can be looked up in one getCounters
        // call before any Book is built.
        while (result.moveNext()) {
            Map<String, Object>item = result.toMap();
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
                // A cached user replaces the owner built from the row entirely, so the row's
                // UserTick is kept only when the user is not cached.
                User cachedUser = userCache.getUser(owner.getUserId());
                if (cachedUser != null) {
                	owner = cachedUser;
                }
                book.setOwner(owner);
                book.setCreatedAt(JsonUtils.getLong(item, "added", 0L) * 1000L);
                book.setLastModified(JsonUtils.getLong(item, "AlbumTick", 0L));

                BookCounter bookCounter = null;
                // A counter already cached for this AlbumNbr wins over the row's counts. Otherwise
                // the row's CommentCnt and LikeCnt are used and written to the cache, so later
                // pages and reloads find them there.
                if (counterMap != null && counterMap.containsKey(book.getNbr())) {
                    bookCounter = counterMap.get(book.getNbr());
                }
                else {
                    bookCounter = new BookCounter();
                    bookCounter.setShareCount(JsonUtils.getInt(item, "CommentCnt", 0));
                    bookCounter.setViewCount(JsonUtils.getInt(item, "LikeCnt", 0));

                    BookCounterCache bookCounterCache = new BookCounterCache();
                    bookCounterCache.saveCounter(book.getNbr(), bookCounter.getViewCount(), bookCounter.getShareCount());
                }
                book.setCounter(bookCounter);
            }

            if (book != null) {
                books.add(book);
            }
        }
        
        return books;
    }

    public static List<Book> fetchAlbums() {
        HttpRequest request = null;
        try {
            request = TickRequests.createRequest("albumExp", "wfmember", true);
            CacheSession cacheSession = CacheSession.create(request, "wfmember", "albumExp");
            cacheSession.setPageSize(24);
            cacheSession.setPage(0); // always use first page

            // Reads only what the session already holds for page 0. No cached result gives an
            // empty list, and null comes back only when the request URI cannot be built.
            return toBooks(cacheSession.getCachedResult());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public List<Book> reload(BaseActivity context) {
        pageIndex = -1; // the next load starts again from the first page
        hasMore = true;

        return loadNextPage(context);
    }

    public boolean hasMore() {
        return hasMore;
    }

    public List<Book> loadNextPage(BaseActivity context) {
        synchronized (memberObj) {
            List<Book> albums = null;

            try {
                // The session is built once, so the context gets the request as a pending task
                // only on this first call.
                if (cache == null) {
                    HttpRequest request = TickRequests.createRequest("albumExp", "wfmember", true);
                    if (context != null) {
                        context.addPendingTask(request);
                    }
                    cache = CacheSession.create(request, "wfmember", "albumExp");
                    cache.setPageSize(pageSize);
                }
                
                // Incremented before loading; the failure branch below undoes it, so a retry asks
                // for the same page again.
                pageIndex++;
                cache.setPage(pageIndex);
                CacheCursor result = cache.load(null);
                if (result == null || !result.isAvailable()) {
                    // error happens
                    pageIndex--; // reset index
                    return null;
                }
                
                albums = toBooks(result);
                // A short page ends the list, e.g. 10 albums against a pageSize of 24. A full last
                // page leaves hasMore true, so one more call may return an empty list.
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
