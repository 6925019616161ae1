/*
 * Pairs a book's code, owner, local copy, path and file size with a lazily created
 * BookMessageStore. Load, reload and readiness queries are forwarded to that store, with no logic
 * of their own.
 */
package com.galnovio.wonderfie.book.object;

import com.galnovio.wonderfie.book.store.BookMessageStore;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.sync.PagedDataCallback;

public class BookDetail {
    private String code;
    private User owner;
    private MyBook localBook;
    private String localPath;
    private BookMessageStore loader;
    private long fileSize;

    /**
     * Synchronized so that concurrent first calls share one store instead of each creating one;
     * every store-backed method goes through here.
     */
    private synchronized BookMessageStore getOrCreateLoader() {
        if (null == loader) {
            loader = new BookMessageStore();
        }
        return loader;
    }

    public boolean isReady() {
        // Reports whatever the store's isHasMore returns, creating the store first if none exists
        // yet.
        return getOrCreateLoader().isHasMore();
    }

    public long getFileSize() {
        return fileSize;
    }

    public MyBook getLocalBook() {
        return localBook;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getCode() {
        return code;
    }

    public User getOwner() {
        return owner;
    }

    public void load(PagedDataCallback<BookDetail> callback) {
        getOrCreateLoader().loadNewerMessages(callback);
    }

    /**
     * reload maps to the store's loadOlderMessages, while load maps to loadNewerMessages.
     */
    public void reload(PagedDataCallback<BookDetail> callback) {
        getOrCreateLoader().loadOlderMessages(callback);
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setLocalBook(MyBook localBook) {
        this.localBook = localBook;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }
}
