/*
 * Keeps the member's book tags, and the order of tagged books within each tag, in step with a
 * server-side album config. The upload direction runs on a worker that startAlbumTimer creates and
 * that calls CallBack_albumConfig. scheduleRefresh sets the volatile flag that callback checks,
 * and can wake the worker early. The download direction is syncBookTags. ensureTagsSynced runs it
 * under a lock until it has succeeded once, and records that success in the data preferences.
 * Local tags are matched to remote ones by their time value, and books are matched by their nbr.
 */
package com.galnovio.wonderfie.book.sync;

import android.content.SharedPreferences;
import android.database.Cursor;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookStats;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.book.store.BookTagStore;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.image.WorkerThread;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.MemberSession;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookTagSync {

    /**
     * Set by scheduleRefresh and cleared at the start of each upload attempt, so the timer callback
     * sends the config once per refresh request. It starts true, so the first callback uploads.
     */
    private volatile boolean modifySyncBooks = true;
    private static BookTagSync instance;
    /**
     * Stays null until startAlbumTimer passes its sync and login checks, so scheduleRefresh can
     * only wake it after that.
     */
    private WorkerThread albumTimer;
    /**
     * Serializes calls made through ensureTagsSynced, so two callers cannot run the download at
     * once and both insert the same remote tag.
     */
    private Object lock = new Object();

    private BookTagSync() {
    }

    /**
     * Sends the whole tag array as the AlbumConfig string to the mem setAlbumConfig gateway call.
     * The returned LoadResult is not examined, and any exception propagates to
     * CallBack_albumConfig, which prints it.
     */
    private void saveAlbumConfig(JSONArray jsonConfig) throws Exception {
        String albumConfig = String.valueOf(jsonConfig);
        Log.logDebug(BookTagSync.class, "album config:" + albumConfig);
        GatewayRequest gwr = new GatewayRequest("mem", "setAlbumConfig");
        gwr.addParam("AlbumConfig", jsonConfig.toString());
        NetworkClient.parseServerResponse(gwr);
    }

    /**
     * Lazily created singleton. Because the method is synchronized, concurrent first calls share
     * one instance.
     */
    public static synchronized BookTagSync getInstance() {
        if (null == instance)
            instance = new BookTagSync();
        return instance;
    }

    /**
     * Stores the chosen tag seq under tagSelected_seq in the app's data preferences. commit writes
     * it synchronously before returning.
     */
    public static void saveTagSelectedSeq(int tag_seq) {
        SharedPreferences.Editor editor = WFApp.getInstance().getDataPreferences().edit();
        editor.putInt("tagSelected_seq", tag_seq);
        editor.commit();
    }

    /**
     * Timer callback that uploads every local tag as {name, time, albums:[{nbr, byIndex}]}.
     * Neither params nor settings is read.
     */
    public void CallBack_albumConfig(Map<String, Object> params,
                                     Map<String, Object> settings) {
        if (!modifySyncBooks)
            return;
        // Cleared before building, so a failure is not retried until scheduleRefresh sets the
        // flag again, and a refresh requested during the upload is kept.
        modifySyncBooks = false;

        try {
            List<BookStats> list = new BookTagStore().getAllTags();
            // With no local tags nothing is sent, so an empty local set never replaces the server
            // config. The flag is already cleared above.
            if (list.size() != 0) {
                JSONArray jsonTag_config = new JSONArray();
                int tagSize = list.size();
                for (int i = 0; i < tagSize; i++) {
                    BookStats tag = list.get(i);
                    JSONObject jsonTag = new JSONObject();
                    // The object is added to the array before its fields are filled. The array
                    // holds that same object, so the later puts still appear in the upload.
                    jsonTag_config.put(jsonTag);
                    jsonTag.put("name", tag.getLabel());
                    // time is the value syncBookTags later matches against the local tag_time to
                    // find this tag.
                    jsonTag.put("time", tag.getLastReadAt());
                    JSONArray jsonBooks = new JSONArray();
                    jsonTag.put("albums", jsonBooks);
                    // The tag's getProgress value is passed as the argument that selects its
                    // books. A null result leaves this tag's albums array empty.
                    List<MyBook> books = new BookDatabase()
                            .listBooksByTagWithNbr(tag.getProgress());
                    if (null != books) {
                        int bookSize = books.size();
                        for (int j = 0; j < bookSize; j++) {
                            MyBook book = books.get(j);
                            JSONObject jsonBook = new JSONObject();
                            jsonBooks.put(jsonBook);
                            jsonBook.put("nbr", book.getNbr());
                            // byIndex carries the book's getPageCount value. syncBookTags compares
                            // it with the local tag_byIndex column.
                            jsonBook.put("byIndex", book.getPageCount());
                        }
                    }
                }

                saveAlbumConfig(jsonTag_config);
            }
        } catch (Exception e) {
            // Any failure, local or network, is only printed. Because the flag was cleared above,
            // the next attempt waits until scheduleRefresh sets it again.
            e.printStackTrace();
        }
    }

    /**
     * 0:false 1:no config or success 2:local updated apply Album_config
     *
     * @return integer
     */
    public int syncBookTags() {
        // Returns 0 when the gateway reports an error or when anything throws, including a missing
        // name, time or albums key. It returns 2 once a non-empty config has been walked, whether
        // or not any tag actually changed.
        try {
            GatewayRequest gwr = new GatewayRequest("mem", "getAlbumConfig");
            LoadResult lr = NetworkClient.parseServerResponse(gwr);
            if (!lr.hasError()) {
                JSONObject jsonResp = (JSONObject) lr.getData();
                String albumConfig = jsonResp.getString("AlbumConfig");
                JSONArray jsonTag_config = new JSONArray(albumConfig);
                if (jsonTag_config.length() == 0)
                    return 1;

                BookTagStore store = new BookTagStore();
                int tagSize = jsonTag_config.length();
                for (int i = 0; i < tagSize; i++) {
                    boolean isLocalUpdated = false;
                    JSONObject jsonTag = jsonTag_config.getJSONObject(i);
                    // The remote time is the key that joins remote and local tags: the local
                    // tag_seq is looked up by a tag_time equal to it, and -1 marks no match.
                    long remote_tag_time = jsonTag.getLong("time");
                    int local_tag_seq = -1;
                    Cursor cursor = store.query("book_tag_mstr", "tag_seq",
                            "tag_time=?",
                            new String[]{String.valueOf(remote_tag_time)});
                    if (null != cursor) {
                        if (cursor.moveToFirst()) {
                            local_tag_seq = cursor.getInt(cursor
                                    .getColumnIndex("tag_seq"));
                        }
                        cursor.close();
                    }
                    // No local tag has this time, so one is created with the remote name and time
                    // and then queried again for its new seq. A newly created tag always goes
                    // through the rebuild below.
                    if (local_tag_seq == -1) {
                        store.addTag(jsonTag.getString("name"), remote_tag_time);
                        cursor = store.query("book_tag_mstr", "tag_seq",
                                "tag_time=?",
                                new String[]{String.valueOf(remote_tag_time)});
                        if (null != cursor) {
                            if (cursor.moveToFirst()) {
                                local_tag_seq = cursor.getInt(cursor
                                        .getColumnIndex("tag_seq"));
                            }
                            cursor.close();
                        }
                        isLocalUpdated = true;
                    }

                    // A tag with an empty albums array keeps whatever book rows it already has
                    // locally; only the tag itself is ensured.
                    JSONArray jsonBooks = jsonTag.getJSONArray("albums");
                    if (null == jsonBooks || jsonBooks.length() == 0)
                        continue;
                    int bookSize = jsonBooks.length();
                    BookDatabase myBookStore = new BookDatabase();
                    // For an existing tag, the rebuild is triggered by the first remote book that
                    // is absent locally, or whose stored tag_byIndex differs from the remote
                    // byIndex. A missing row reads as -1 and so always differs.
                    if (!isLocalUpdated) {
                        for (int j = 0; j < bookSize; j++) {
                            JSONObject jsonBook = jsonBooks.getJSONObject(j);
                            String book_nbr = jsonBook.getString("nbr");
                            if (!myBookStore.existsByNbr(book_nbr)) {
                                isLocalUpdated = true;
                                break;
                            }

                            int remote_tag_byIndex = jsonBook
                                    .getInt("byIndex");
                            cursor = store.query(
                                    "book_tag_det",
                                    "tag_byIndex",
                                    "tag_seq=? and book_nbr=?",
                                    new String[]{String.valueOf(local_tag_seq),
                                            String.valueOf(book_nbr)});
                            int local_tag_byIndex = -1;
                            if (null != cursor) {
                                if (cursor.moveToFirst()) {
                                    local_tag_byIndex = cursor.getInt(cursor
                                            .getColumnIndex("tag_byIndex"));
                                }
                                cursor.close();
                            }
                            if (local_tag_byIndex != remote_tag_byIndex) {
                                isLocalUpdated = true;
                                break;
                            }
                        }
                    }

                    // Rebuild: the remote books replace the tag's rows that have an nbr, while the
                    // local-only books are kept and renumbered below them.
                    if (isLocalUpdated) {
                        List<MyBook> books = myBookStore
                                .listBooksByTagWithoutNbr(local_tag_seq);
                        try {
                            // A failed delete is only printed, and the inserts below still run.
                            store.delete2("book_tag_det",
                                    "tag_seq=? and book_nbr!=''",
                                    new String[]{String.valueOf(local_tag_seq)});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        int oldBookSize = 0;
                        if (null != books)
                            oldBookSize = books.size();

                        // Remote books take indices counting down from bookSize + oldBookSize, and
                        // local-only books take oldBookSize down to 1. With 3 remote and 2
                        // local-only books, startIndex is 5, so the remote books get 5, 4 and 3
                        // and the local ones get 2 and 1.
                        int startIndex = bookSize + oldBookSize;
                        for (int j = 0; j < bookSize; j++) {
                            JSONObject jsonBook = jsonBooks.getJSONObject(j);
                            String book_nbr = jsonBook.getString("nbr");
                            Book book = myBookStore.getBookByNbr(book_nbr);
                            // A remote nbr with no local book is skipped, and its index is left
                            // unused.
                            if (null != book) {
                                store.insertBookTag(local_tag_seq, startIndex - j,
                                        book_nbr, book.getBookId());
                            }
                        }

                        for (int j = 0; j < oldBookSize; j++) {
                            MyBook book = books.get(j);
                            store.updateBookTagIndex(local_tag_seq,
                                    book.getBookId(), oldBookSize - j);
                        }
                    }
                }
                return 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Marks the config for upload on the next timer pass. With is_dirty, an existing timer is
     * woken at once; otherwise the flag waits for a pass the timer makes on its own.
     */
    public void scheduleRefresh(boolean is_dirty) {
        modifySyncBooks = true;
        if (is_dirty && null != albumTimer)
            albumTimer.wakeUp();
    }

    @SuppressWarnings("static-access")
    public void startAlbumTimer() {
        // Nothing starts unless sync is enabled and a member is logged in; in that case albumTimer
        // stays null.
        if (!NetworkClient.isSyncEnabled()
                || !MemberSession.getInstance().isLogin()) {
            return;
        }

        if (null == albumTimer) {
            // getWorker is static, so calling it through the still-null field does not throw. The
            // annotation suppresses the warning about that call.
            albumTimer = albumTimer.getWorker("applog");
            albumTimer.setCallback(this, "CallBack_albumConfig");
            // The wait passed here is 60 * 24 * 60 = 86400.
            albumTimer.setWaitMinutes(60 * 24 * 60);
            albumTimer.setNeedNetwork(true);
            albumTimer.startWorker();
        }
        // Every call, including the first, wakes the worker. Because modifySyncBooks starts true,
        // the first pass uploads.
        albumTimer.wakeUp();
    }

    /**
     * Returns true if a download has succeeded before (booktag_syncFinished is 1) or succeeds now.
     * A result of 1 or 2 sets that flag, so later calls skip the network. A result of 0 leaves the
     * flag unset, so the next call tries again.
     */
    public boolean ensureTagsSynced() {
        synchronized (lock) {
            SharedPreferences prefs = WFApp.getInstance().getDataPreferences();
            boolean isSyncFinished = prefs.getInt("booktag_syncFinished", 0) == 1;
            if (!isSyncFinished) {
                int syncState = syncBookTags();
                if (syncState != 0) {
                    SharedPreferences.Editor editor = WFApp.getInstance().getDataPreferences()
                            .edit();
                    editor.putInt("booktag_syncFinished", 1);
                    editor.commit();
                }
                return syncState != 0;
            }
            return true;
        }
    }
}
