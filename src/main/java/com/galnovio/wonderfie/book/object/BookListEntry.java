/*
 * Holds a key, timestamp and creator for one list entry and lazily attaches a BookCommentCache.
 * All fetching, refreshing, searching and readiness checks are delegated to that cache.
 */
package com.galnovio.wonderfie.book.object;

import com.galnovio.wonderfie.book.store.BookCommentCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.sync.PagedDataCallback;

import java.util.List;

public class BookListEntry {
    private BookCommentCache detail;
    private String key;
    private long timestamp;
    private User creator;

    /**
     * Synchronized lazy creation, so concurrent first callers get the same cache.
     */
    private synchronized BookCommentCache getOrCreateDetail() {
        if (null == detail) {
            detail = new BookCommentCache();
        }
        return detail;
    }

    public boolean isReady() {
        return getOrCreateDetail().hasMore();
    }

    public void fetch(String type, PagedDataCallback<BookListEntry> callback) {
        getOrCreateDetail().refreshComments(type, callback);
    }

    public void refresh(String type, PagedDataCallback<BookListEntry> callback) {
        // refresh calls the cache's loadOlderComments, whereas fetch calls refreshComments; both
        // pass the type string through unchanged.
        getOrCreateDetail().loadOlderComments(type, callback);
    }

    public List<BookListEntry> search(String keyword) {
        // Unlike fetch and refresh, this returns its list directly rather than through a callback.
        return getOrCreateDetail().reloadComments(keyword);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getKey() {
        return key;
    }

    public User getCreator() {
        return creator;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }
}
