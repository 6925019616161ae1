/*
 * Keeps the current member's followed albums in the bookfollow_mstr table and serves them to a UI
 * in pages of pageSize rows. A TickSync helper pulls server data and calls back onNextSynced,
 * onDataReceived and onDeletedItems, which clear, insert and delete rows. refreshAsync and
 * loadNextPage run on new threads, read pages through queryBooks and post results to the
 * callback's Handler. The read offset and the hasMore flag are instance state shared by those
 * threads: reloadBooks resets the offset and each page read advances it, so loadNextPage continues
 * from where the last refresh or page left off.
 */
package com.galnovio.wonderfie.book.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.sync.PagedDataCallback;
import com.galnovio.wonderfie.sync.TickListener;
import com.galnovio.wonderfie.sync.TickSync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookFollowDao extends BaseDao implements TickListener {
    /**
     * Created lazily by followHelper(), so always reach it through that method; the field stays
     * null until the first call.
     */
    private TickSync followHelper;
    private int pageSize = 30;
    private int offset = 0;
    private boolean hasMore = true;
    /**
     * Read once at construction, so an instance keeps working for the member who was signed in
     * then; every query and write below is filtered by this value.
     */
    private String memberSeq = MemberSession.getInstance().getUserNbr();

    public BookFollowDao() {
        // The tick name includes the member number, so each member's sync position is kept apart.
        followHelper().setTickName("bookfollow_mstr_" + memberSeq);
    }

    /**
     * Synchronized so that concurrent first calls from the constructor and the worker threads
     * share one helper.
     */
    private synchronized TickSync followHelper() {
        if (followHelper == null) {
            followHelper = new TickSync("follow", this);
        }
        return followHelper;
    }

    @Override
    protected void init() {
        // From version 0 the loop creates the table and records 100, then turns createTable off on
        // the next pass, then records 108 and stops. A stored version from 100 to 107 skips
        // creation and goes straight to 108, and IF NOT EXISTS leaves an existing table as it is.
        int toVersion = 108;
        int version = getDbVersion("bookfollow_mstr");
        boolean createTable = true;
        while (version < toVersion) {
            Log.logDebug(BookFollowDao.class, "version:" + version);
            if (createTable) {
                if (version < 100) {
                    StringBuffer sql = new StringBuffer("create table IF NOT EXISTS ");
                    sql.append("bookfollow_mstr").append("(");
                    sql.append("bookfollow_seq").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
                    sql.append("bookfollow_nbr").append(" varchar NOT NULL default '',");
                    sql.append("bookfollow_mem_seq").append(" varchar NOT NULL default '',");
                    sql.append("bookfollow_added").append(" long NOT NULL default 0,");
                    sql.append("bookfollow_shareimageurl").append(" varchar NOT NULL default '',");
                    sql.append("bookfollow_albumtick").append(" long NOT NULL default 0,");
                    sql.append("bookfollow_user_nbr").append(" varchar not null default '')");
                    execSql(sql.toString());
                    version = 100;
                    setDbVersion(version, "bookfollow_mstr");
                    continue;
                }
                createTable = false;
                continue;
            }
            version = toVersion;
            setDbVersion(version, "bookfollow_mstr");
        }
        SQLiteDatabase.releaseMemory();
    }

    /**
     * Sets hasMore from whether the last read returned a full page: with pageSize 30, 30 rows
     * gives true, while 12 rows or null gives false. A full page can still be the last one, and
     * the next read then returns nothing.
     */
    static void updateHasMore(BookFollowDao self, List<Book> books) {
        if (books != null && books.size() == self.pageSize) {
            self.hasMore = true;
        } else {
            self.hasMore = false;
        }
    }

    static int countFollowed(BookFollowDao self) {
        int r = 0;
        // Counts how many rows the next page would hold, using the same filter, order and window
        // as queryBooks at the current offset, capped at pageSize. The offset is joined into the
        // text while the limit is bound as an argument. Example: with 75 rows and offset 60 the
        // count is 15.
        String selection = "bookfollow_mem_seq=? order by bookfollow_added desc limit ? offset " + self.offset;
        String[] args = new String[]{self.memberSeq, String.valueOf(self.pageSize)};
        Cursor cursor = self.query("bookfollow_mstr", "bookfollow_seq", selection, args);
        if (cursor != null) {
            r = cursor.getCount();
            cursor.close();
        }
        return r;
    }

    /**
     * Reads one page at the current offset. Returns null, not an empty list, when no row is found.
     * Book fields carry follow data: nbr holds the album number, updateTime the share image
     * URL and lastModified the album tick.
     */
    private List<Book> queryBooks() {
        String selection = "bookfollow_mem_seq=? order by bookfollow_added desc limit ? offset " + this.offset;
        String[] args = new String[]{this.memberSeq, String.valueOf(this.pageSize)};
        Cursor cursor = this.query("bookfollow_mstr", "*", selection, args);
        List<Book> list = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                list = new ArrayList<Book>();
                List<User> unloadedUsers = new ArrayList<User>();
                do {
                    Book book = new Book();
                    book.setBookId(cursor.getInt(cursor.getColumnIndex("bookfollow_seq")));
                    book.setNbr(cursor.getString(cursor.getColumnIndex("bookfollow_nbr")));
                    book.setUpdateTime(cursor.getString(cursor.getColumnIndex("bookfollow_shareimageurl")));
                    book.setLastModified(cursor.getLong(cursor.getColumnIndex("bookfollow_albumtick")));

                    User user = new User();
                    user.setUserId(cursor.getString(cursor.getColumnIndex("bookfollow_user_nbr")));
                    // Owners found in UserCache are used as they are; the others keep a bare User
                    // with only the id and are collected for the batch refresh below.
                    User cached = new UserCache().getUser(user.getUserId());
                    if (cached != null) {
                        user = cached;
                    } else {
                        unloadedUsers.add(user);
                    }
                    book.setOwner(user);

                    list.add(book);
                } while (cursor.moveToNext());
                // Users not cached locally yet are fetched in one batch.
                new UserCache().refreshUsers(null, unloadedUsers);
                // Advancing by the rows actually read makes the next call continue after them;
                // when nothing is found the offset stays unchanged.
                this.offset += list.size();
            }
            cursor.close();
        }
        return list;
    }

    public List<Book> reloadBooks() {
        // Starts over from the first page; refreshAsync calls this for the local read and again
        // after a successful sync.
        this.offset = 0;
        return queryBooks();
    }

    @Override
    public void onNextSynced(Map<String, String> params) {
        // Removes every stored follow of this member; rows come back only through onDataReceived.
        this.delete2("bookfollow_mstr", "bookfollow_mem_seq=?",
                new String[]{memberSeq});
    }

    @Override
    public void onDataReceived(Map<String, String> params, JSONObject response) {
        // Each entry of Rows becomes a new row for this member, and missing fields take the
        // defaults given to JsonUtils. A row that fails is skipped while the others go on, and a
        // failure reading Rows itself is dropped.
        if (response.has("Rows")) {
            try {
                JSONArray rows = response.getJSONArray("Rows");
                if (rows != null && rows.length() != 0) {
                    int count = rows.length();
                    for (int i = 0; i < count; i++) {
                        try {
                            JSONObject album = rows.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put("bookfollow_mem_seq", this.memberSeq);
                            values.put("bookfollow_nbr", JsonUtils.getString(album, "AlbumNbr", ""));
                            values.put("bookfollow_albumtick", JsonUtils.getLong(album, "AlbumTick", 0L));
                            values.put("bookfollow_shareimageurl", JsonUtils.getString(album, "ShareImageUrl", ""));
                            // The received added value is multiplied by 1000, so 1500 is stored as
                            // 1500000.
                            values.put("bookfollow_added", JsonUtils.getLong(album, "added", 0L) * 1000L);
                            values.put("bookfollow_user_nbr", JsonUtils.getString(album, "UserNbr", ""));
                            insertRow("bookfollow_mstr", values);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onDeletedItems(JSONArray ids) {
        // Builds one placeholder per id, so three ids give "bookfollow_nbr in (?,?,?)" with the
        // arguments memberSeq followed by the three ids. Only this member's rows with those album
        // numbers are deleted, and an empty array deletes nothing.
        if (ids.length() != 0) {
            int count = ids.length();
            String where = "bookfollow_mem_seq=? and bookfollow_nbr in (";
            List<String> args = new ArrayList<String>();
            args.add(memberSeq);
            for (int i = 0; i < count; i++) {
                try {
                    args.add(ids.getString(i));
                    where += "?";
                    if (i != count - 1) {
                        where += ",";
                    } else {
                        where += ")";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            this.delete2("bookfollow_mstr", where, args.toArray(new String[0]));
        }
    }

    public void clearFollows() {
        this.delete2("bookfollow_mstr", "bookfollow_mem_seq=?", new String[]{memberSeq});
        // Clears the helper's tick state as well as the stored rows.
        followHelper().clearTicks();
    }

    public void refreshAsync(final PagedDataCallback<Book> callback) {
        // Every callback post goes through this Handler; with a null Handler the work still runs
        // but nothing is reported.
        final Handler handler = callback.getHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Show the locally stored page first, then sync with the server.
                    if (handler != null) {
                        // The first page from local storage is posted through onDataAppended
                        // before the network call, so the UI shows stored data at once. This read
                        // happens only when there is a Handler to report to.
                        final List<Book> list = reloadBooks();
                        updateHasMore(BookFollowDao.this, list);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onDataAppended(list);
                                }
                            }
                        });
                    }

                    // When fetchNewer returns false, only onLoadFailed is posted and no new page
                    // is read.
                    if (!followHelper().fetchNewer("albumNewList", null)) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onLoadFailed();
                                    }
                                }
                            });
                        }
                    } else {
                        // After a successful fetch the page is read again from offset 0 and sent
                        // through onDataLoaded. When that page is short, hasMore falls back to the
                        // helper's hasNext, so more server pages can still be offered.
                        final List<Book> list = reloadBooks();
                        updateHasMore(BookFollowDao.this, list);
                        if (!hasMore) {
                            hasMore = followHelper().hasNext();
                        }
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onDataLoaded(list);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                } finally {
                    // Posted last, so on the Handler's queue onLoadFinished comes after whichever
                    // result was posted above, also when an exception was thrown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onLoadFinished();
                                }
                            }
                        });
                    }
                }
            }
        })
        .start();
    }

    /**
     * The window is counted first. A full page is read and appended. When fewer than pageSize
     * rows remain, they are read and appended, then an empty list goes to onDataLoaded and hasMore
     * turns false.
     */
    public void loadNextPage(final PagedDataCallback<Book> callback) {
        final Handler handler = callback.getHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Example with pageSize 30 and 75 stored rows: at offset 30 the count is 30,
                    // so a full page is appended and hasMore stays true. At offset 60 the count is
                    // 15, so those 15 are appended, an empty list is loaded and hasMore turns
                    // false.
                    int nextListCount = countFollowed(BookFollowDao.this);
                    Log.logDebug(getClass(), "next list count:" + nextListCount);
                    if (nextListCount < pageSize) {

                        hasMore = false;
                        final List<Book> rest = queryBooks();
                        final List<Book> list = new ArrayList<Book>();
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        if (rest != null) {
                                            // queryBooks returns null when no row is left, and
                                            // then only the empty onDataLoaded is sent.
                                            callback.onDataAppended(rest);
                                        }
                                        callback.onDataLoaded(list);
                                    }
                                }
                            });
                        }
                    } else {
                        hasMore = true;
                        final List<Book> list = queryBooks();
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onDataAppended(list);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onLoadFinished();
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Reflects the last page read by refreshAsync or loadNextPage; it is true before any read.
     */
    public boolean hasMore() {
        return hasMore;
    }
}
