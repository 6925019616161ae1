/*
 * Keeps a per-member local SQLite cache of album messages in bookmsg_mstr and serves it to a list
 * UI in pages of pageSize rows. Each page read joins every message row to user_mstr for the user
 * in bookmsg_userNbr, and to BookDatabase for its local book. loadNewerMessages and
 * loadOlderMessages run on worker threads: they read the cache, ask a lazily built TickSync to
 * fetch from the server, and post results to the callback's Handler. The TickListener methods
 * write incoming rows into the table and delete removed ones. loadFirstPage resets offset to 0 and
 * each page read advances it, so older-page calls continue from where the last read stopped. Two
 * static helpers check and clear the unread flag of album notifications in MessageStore's apn_mstr
 * table.
 */
package com.galnovio.wonderfie.book.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.BookDetail;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.push.message.MessageStore;
import com.galnovio.wonderfie.sync.PagedDataCallback;
import com.galnovio.wonderfie.sync.TickListener;
import com.galnovio.wonderfie.sync.TickSync;
import com.galnovio.wonderfie.log2.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookMessageStore extends BaseDao implements TickListener {
    /**
     * Row limit of every page query; it is bound as the LIMIT parameter and is also the size a
     * page must reach for hasMore to stay true.
     */
    private int pageSize = 20;
    /**
     * Number of cache rows already read since the last loadFirstPage; it is advanced by
     * queryMessagePage and concatenated into the OFFSET clause.
     */
    private int offset = 0;
    /**
     * Set by updateHasMore, or by loadOlderMessages from the syncer, and read through isHasMore;
     * worker threads write it without synchronization.
     */
    private boolean hasMore = true;
    private TickSync albumSyncer;

    @Override
    protected void init() {
        // Walks the table from its stored schema version up to 108. A fresh install (0) creates
        // the table and records 100, the next pass turns upgrading off, and the pass after that
        // records 108. A stored 100–107 skips creation and jumps to 108. At 108 or above the loop
        // does not run.
        int version = getDbVersion("bookmsg_mstr");
        // the first passes run the schema steps, the last one stores the final version
        boolean upgrading = true;
        while (version < 108) {
            Log.logDebug(BookMessageStore.class, "version:" + version);
            if (upgrading) {
                if (version < 100) {
                    StringBuffer sql = new StringBuffer();
                    sql.append("create table IF NOT EXISTS ");
                    sql.append("bookmsg_mstr");
                    sql.append("(");
                    sql.append("bookmsg_seq").append(" INTEGER PRIMARY KEY,");
                    sql.append("bookmsg_nbr").append(" varchar NOT NULL default '',");
                    sql.append("bookmsg_mem_seq").append(" varchar NOT NULL default '',");
                    sql.append("bookmsg_type").append(" varchar NOT NULL default '',");
                    sql.append("bookmsg_content").append(" varchar NOT NULL default '',");
                    sql.append("bookmsg_added").append(" long NOT NULL default 0,");
                    sql.append("bookmsg_userNbr").append(" varchar NOT NULL default '',");
                    sql.append("bookmsg_userTick").append(" long NOT NULL default 0");
                    sql.append(")");
                    execSql(sql.toString());
                    setDbVersion(100, "bookmsg_mstr");
                    version = 100;
                    // Loops again with version 100 so the remaining steps are checked before the
                    // final version is written.
                    continue;
                }
                upgrading = false;
                continue;
            }
            setDbVersion(108, "bookmsg_mstr");
            break;
        }

        SQLiteDatabase.releaseMemory();
    }


    public static void markAlbumMsgsRead() {
        BaseDao dao = new MessageStore();

        ContentValues values = new ContentValues();
        values.put("apn_isread", 1);
        // Only rows of the current member that have type wfAlbum and are still unread are flipped
        // to read. Other notification types and other members are left untouched.
        dao.updateRow("apn_mstr", values, "apn_mem_seq='" + MemberSession.getInstance().getUserNbr() + "' and apn_isread=0 and apn_type='wfAlbum'", null);
        SQLiteDatabase.releaseMemory();

        // Broadcast after the update so listeners re-read the unread state.
        WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.book.msg", null);
    }

    /**
     * Built on first use and shared by both load methods; synchronized so that two worker threads
     * cannot each create their own TickSync. This store is passed as its listener.
     */
    private synchronized TickSync getAlbumSyncer() {
        if (albumSyncer == null) {
            albumSyncer = new TickSync("album", this);

        }
        return albumSyncer;
    }

    /**
     * A page counts as full only when its list size equals pageSize exactly. A null list, or a
     * page shortened because rows without a local book were skipped, sets hasMore to false.
     */
    private void updateHasMore(List<BookDetail> objects) {
        if (objects != null && objects.size() == pageSize) {
            hasMore = true;
        } else {
            hasMore = false;
        }
    }

    /**
     * Counts the cached rows in the next page window (current offset, up to pageSize) without
     * building objects and without moving offset. loadOlderMessages uses it to decide whether the
     * cache alone can fill a page.
     */
    private int countPageRows() {
        int ret = 0;

        String orderBy = "bookmsg_mem_seq='" + MemberSession.getInstance().getUserNbr() + "' order by " + "bookmsg_seq" + " desc limit ? offset " + offset;
        Cursor cursor = query("bookmsg_mstr", "bookmsg_seq", orderBy, new String[]{String.valueOf(pageSize)});
        if (cursor != null) {
            ret = cursor.getCount();
            cursor.close();
        }

        return ret;
    }

    private List<BookDetail> queryMessagePage() {
        String orderBy = "bookmsg_mem_seq='" + MemberSession.getInstance().getUserNbr() + "' order by " + "bookmsg_seq" + " desc limit ? offset " + offset;
        // Left join, so a message whose user is not in user_mstr still appears, with null user
        // columns.
        Cursor cursor = query("bookmsg_mstr as a left join user_mstr as b on a.bookmsg_userNbr=b.user_nbr", "a.*,b.*", orderBy, new String[]{String.valueOf(pageSize)});
        List<BookDetail> ret = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = new ArrayList<BookDetail>();
                BookDatabase bkdb = new BookDatabase();
                do {
                    BookDetail msg = new BookDetail();
                    // A row is kept only when BookDatabase finds the book by bookmsg_nbr;
                    // otherwise the row is dropped from the result but still counted in the offset
                    // advance below.
                    MyBook bk = bkdb.getBookByNbr(cursor.getString(cursor.getColumnIndex("bookmsg_nbr")));
                    if (bk != null) {
                        msg.setLocalBook(bk);

                        cursor.getInt(cursor.getColumnIndex("bookmsg_seq"));
                        msg.setLocalPath(cursor.getString(cursor.getColumnIndex("bookmsg_content")));
                        // bookmsg_added is stored through setFileSize, and the user columns below
                        // are copied into the User setters in the pairing shown; readers of
                        // BookDetail and User must use the same mapping.
                        msg.setFileSize(cursor.getLong(cursor.getColumnIndex("bookmsg_added")));
                        msg.setCode(cursor.getString(cursor.getColumnIndex("bookmsg_type")));

                        User user = new User();
                        user.setUserId(cursor.getString(cursor.getColumnIndex("bookmsg_userNbr")));
                        user.setLastLogin(cursor.getLong(cursor.getColumnIndex("bookmsg_userTick")));
                        user.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
                        user.setEmail(cursor.getString(cursor.getColumnIndex("user_photo")));
                        user.setAvatarUrl(cursor.getString(cursor.getColumnIndex("user_vip")));
                        msg.setOwner(user);
                        ret.add(msg);
                    }
                } while (cursor.moveToNext());
                // Advances by all rows the cursor returned, not by the number kept. For example,
                // 20 rows with 3 missing books give a list of 17 and move offset by 20.
                offset += cursor.getCount();
            }
            cursor.close();
        }

        // Sends the owners of the page to UserCache so their cached user data can be refreshed.
        if (ret != null && ret.size() > 0 && ret.size() != 0) {
            ArrayList<User> users = new ArrayList<User>();
            for (int i = 0; i < ret.size(); i++) {
                users.add(ret.get(i).getOwner());
            }

            new UserCache().refreshUsers(null, users);
        }

        // Null when the window had no rows, as opposed to an empty list when all rows were
        // skipped.
        return ret;
    }

    /**
     * The query already filters on apn_isread=0, so any returned row makes isRead false and the
     * method returns true. No row, or a null cursor, returns false.
     */
    public static boolean hasUnreadAlbumMsg() {
        boolean isRead = true;
        BaseDao dao = new MessageStore();
        String where = "apn_mem_seq='" + MemberSession.getInstance().getUserNbr() + "' and " + "apn_type" + "='" + "wfAlbum" + "' and apn_isread=0";
        Cursor cursor = dao.query("apn_mstr", "apn_isread", where, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                isRead = cursor.getInt(cursor.getColumnIndex("apn_isread")) == 1;
            } else {
                isRead = true;
            }

            cursor.close();
        }

        return !isRead;
    }

    /**
     * Restarts paging from the newest cached message, ordered by bookmsg_seq descending.
     */
    public List<BookDetail> loadFirstPage() {
        offset = 0;
        return queryMessagePage();
    }

    /**
     * Callback must be non-null, since its Handler is read before the thread starts. Emits
     * onDataAppended for the cached page (only if there is a Handler), then onLoadFailed or
     * onDataLoaded depending on the fetch, and always onLoadFinished from the finally block, even
     * after a failure or an early return.
     */
    public void loadNewerMessages(final PagedDataCallback<BookDetail> callback) {
        final Handler uiHandler = callback.getHandler();
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (uiHandler != null) {
                        final List<BookDetail> objects = loadFirstPage();
                        updateHasMore(objects);
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onDataAppended(objects);
                                }
                            }
                        });
                    }

                    // The tick name carries the member number, so each member keeps a separate
                    // sync position.
                    getAlbumSyncer().setTickName("bookmsg_mstr" + "_" + MemberSession.getInstance().getUserNbr());
                    boolean ok;
                    // Blocking network fetch; this is why the work runs off the UI thread.
                    ok = getAlbumSyncer().fetchNewer("msgNewList", null);
                    if (!ok) {
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onLoadFailed();
                                    }
                                }
                            });
                        }
                        return;
                    }

                    // Reads the cache again from offset 0, so the posted page reflects whatever
                    // the fetch stored.
                    final List<BookDetail> objects = loadFirstPage();
                    updateHasMore(objects);
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onDataLoaded(objects);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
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
        });
        th.start();
    }

    /**
     * Same callback contract as loadNewerMessages, but continues from the current offset. It goes
     * to the server only when fewer than pageSize cached rows remain. For example, at offset 40
     * with 55 cached rows, 15 remain, so older rows are fetched before the page is read.
     */
    public void loadOlderMessages(final PagedDataCallback<BookDetail> callback) {
        final Handler uiHandler = callback.getHandler();
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (countPageRows() < pageSize) {
                        getAlbumSyncer().setTickName("bookmsg_mstr" + "_" + MemberSession.getInstance().getUserNbr());
                        boolean ok;
                        ok = getAlbumSyncer().fetchOlder("msgOldList", null);
                        if (!ok) {
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onLoadFailed();
                                        }
                                    }
                                });
                            }
                            return;
                        }

                        // After a fetch, whether more pages exist comes from the syncer rather
                        // than from the page size.
                        hasMore = getAlbumSyncer().hasNext();
                        final List<BookDetail> objects = queryMessagePage();
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        // A page read after a fetch is delivered through
                                        // onDataLoaded, while a page served from the cache alone
                                        // goes through onDataAppended.
                                        callback.onDataLoaded(objects);
                                    }
                                }
                            });
                        }
                    } else {
                        // Enough cached rows exist for a full page, so more is assumed to exist.
                        hasMore = true;
                        final List<BookDetail> objects = queryMessagePage();
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onDataAppended(objects);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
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
        });
        th.start();
    }

    public boolean isHasMore() {
        return hasMore;
    }

    @Override
    public void onNextSynced(Map<String, String> map) {
        // Passes an empty where clause to delete2 for bookmsg_mstr, with no member filter.
        delete2("bookmsg_mstr", "", null);
    }

    @Override
    public void onDataReceived(Map<String, String> map, JSONObject jdata) {
        // Each entry of Rows becomes one row keyed by MsgSeq, the table's primary key, and tagged
        // with the current member. Missing fields fall back to the defaults given to JsonUtils.
        if (jdata.has("Rows")) {
            try {
                JSONArray jlist = jdata.getJSONArray("Rows");
                if (jlist != null && jlist.length() != 0) {
                    for (int j = 0, jlen = jlist.length(); j < jlen; j++) {
                        // A per-row try lets one malformed entry be skipped while the rest are
                        // still stored.
                        try {
                            JSONObject jrow = jlist.getJSONObject(j);
                            ContentValues values = new ContentValues();
                            values.put("bookmsg_seq", JsonUtils.getInt(jrow, "MsgSeq", 0));
                            values.put("bookmsg_mem_seq", MemberSession.getInstance().getUserNbr());
                            values.put("bookmsg_type", JsonUtils.getString(jrow, "Type", ""));
                            values.put("bookmsg_nbr", JsonUtils.getString(jrow, "AlbumNbr", ""));
                            values.put("bookmsg_content", JsonUtils.getString(jrow, "Msg", ""));
                            // Scaled by 1000 before storage, so a value of 5 is stored as 5000.
                            values.put("bookmsg_added", JsonUtils.getLong(jrow, "added", 0L) * 1000L);
                            values.put("bookmsg_userNbr", JsonUtils.getString(jrow, "UserNbr", ""));
                            values.put("bookmsg_userTick", JsonUtils.getLong(jrow, "UserTick", 0L));
                            replaceRow("bookmsg_mstr", values);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDeletedItems(JSONArray jlist) {
        // Builds one IN clause from the deleted sequence numbers; for example, [3,7] gives
        // bookmsg_seq in (3,7). An empty array deletes nothing.
        if (jlist.length() != 0) {
            String inlist = "";
            inlist = "bookmsg_seq" + " in (";
            for (int j = 0, jlen = jlist.length(); j < jlen; j++) {
                try {
                    inlist += jlist.getInt(j);
                    if (j != jlen - 1) {
                        inlist += ",";
                    } else {
                        inlist += ")";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            delete2("bookmsg_mstr", inlist, null);
        }
    }

}
