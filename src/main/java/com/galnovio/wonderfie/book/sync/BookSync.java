/*
 * Mirrors the current user's album list from the server into the local book database and home
 * list, and deletes books on both sides. syncAll checks a per-user finished flag in preferences
 * and, if it is unset, runs syncPage from page 0. syncPage requests pages with the saved tick,
 * removes books the server reports as deleted, and inserts or updates newer entries. It recurses
 * until the server reports IsFinish, then stores the new tick, and syncAll marks the user as
 * synced and starts BookDownloader. deleteBooks asks the server to delete by nbr first and removes
 * the books locally only when that request succeeds.
 */
package com.galnovio.wonderfie.book.sync;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.book.store.HomeBookDao;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookSync {

    /**
     * Created lazily by the synchronized getInstance, so every caller shares one instance and
     * therefore one lock.
     */
    private static BookSync instance;

    private BookSync() {
        lock = new Object();
    }

    public static synchronized BookSync getInstance() {
        if (instance == null) instance = new BookSync();
        return instance;
    }

    /**
     * Monitor held for the whole of syncAll, so two threads never run a page walk or write the
     * finished flag at the same time.
     */
    private Object lock;

    /**
     * The key is suffixed with the user nbr, so each user has a separate flag; user "42" gives
     * "book_syncFinished_42", and a value of 1 means a full pass has completed.
     */
    private static String getSyncFinishedKey() {
        return "book_syncFinished_" + MemberSession.getInstance().getUserNbr();
    }

    /**
     * Sets the flag to 0 so the next syncAll walks the pages again; the saved tick is left as it
     * is, so that walk stays incremental.
     */
    public static void resetSyncFlag() {
        SharedPreferences.Editor editor = WFApp.getInstance().getDataPreferences().edit();
        editor.putInt(getSyncFinishedKey(), 0);
        editor.commit();
    }

    /**
     * 与服务器同步
     */
    public boolean syncAll() {
        synchronized (lock) {
            // Once the flag is 1, syncAll returns true without any network request.
            boolean finished = WFApp.getInstance().getDataPreferences().getInt(getSyncFinishedKey(), 0) == 1;
            if (!finished) {
                // 还未完成当前用户的同步
                finished = syncPage(0);
                if (finished) {
                    // 完成了当前用户的同步，记录
                    SharedPreferences.Editor editor = WFApp.getInstance().getDataPreferences().edit();
                    // finished is always true inside this branch, so 1 is written.
                    editor.putInt(getSyncFinishedKey(), finished ? 1 : 0);
                    editor.commit();
                    // Downloads start only after a complete pass, not after each page.
                    BookDownloader.getInstance().startDownload();
                }
            }
            // False means a request error or an exception; the flag stays 0, so the next call
            // starts again from page 0.
            return finished;
        }
    }

    /**
     * 根据页数同步
     * @return true:完成此次同步
     */
    private boolean syncPage(int page) {
        // Each call handles one page and calls itself for the next, so the recursion depth equals
        // the number of pages the server returns.
        try {
            Log.logDebug(getClass(), "page:" + page);
            // 请求Server
            GatewayRequest request = new GatewayRequest("album", "getMyList");
            request.addParam("_page", String.valueOf(page));
            // This is the tick stored after the last completed pass, or an empty string if no pass
            // has completed for this user.
            String syncTick = WFApp.getInstance().getDataPreferences().getString(getTickKey(), "");
            request.addParam("_lastTick", syncTick);
            LoadResult loadResult = NetworkClient.parseServerResponse(request);

            // When the response has an error, control falls through to return false.
            if (!loadResult.hasError()) {
                // 数据同步：0，网络错误或未完成；1，未完成，继续请求下一页；2，同步完成
                int morePage = 1;
                JSONObject result = (JSONObject) loadResult.getData();
                BookDatabase database = new BookDatabase();
                // 删除服务器上的已删项
                JSONArray deletedNbrs = result.getJSONArray("Deleted");
                int nbrCount = deletedNbrs.length();
                ArrayList<MyBook> deletedBooks = new ArrayList<MyBook>();
                for (int i = 0; i < nbrCount; i++) {
                    String nbr = deletedNbrs.getString(i);
                    // Only nbrs that exist locally are deleted and passed on to HomeBookDao.
                    MyBook book = database.getBookByNbr(nbr);
                    if (book != null) {
                        database.deleteBook(book);
                        deletedBooks.add(book);
                    }
                }
                new HomeBookDao().removeBooks(deletedBooks);
                // 同步创建的相册
                JSONArray books = result.getJSONArray("Data");
                int count = books.length();
                // An empty Data array goes to the else branch, which sets morePage to 2 without
                // reading IsFinish or saving a tick, so the sync counts as finished.
                if (count > 0) {
                    String userNbr = MemberSession.getInstance().getUserNbr();
                    for (int i = 0; i < count; i++) {
                        // The per-entry try lets one malformed book be skipped without abandoning
                        // the rest of the page.
                        try {
                            JSONObject book = books.getJSONObject(i);
                            Log.logInfo(getClass(), book.toString());
                            String tick = JsonUtils.getString(book, "tick", "");
                            String nbr = JsonUtils.getString(book, "nbr", "");
                            MyBook dbBook = database.getBookByNbr(nbr);
                            String dbTick = database.getBookTick(nbr);
                            // This is a lexicographic String comparison: server tick "1002"
                            // against stored "1001" is processed, while an equal or smaller tick
                            // skips the entry.
                            if (tick.compareTo(dbTick) <= 0) {
                                Log.logDebug(getClass(), "the newest version");
                                continue;
                            }
                            // A missing PageUrls throws into the per-entry catch, and an empty
                            // array leaves the local book untouched.
                            JSONArray pageUrlsJson = book.getJSONArray("PageUrls");
                            if (pageUrlsJson != null && pageUrlsJson.length() > 0) {
                                // 需要更新或插入
                                String name = JsonUtils.getString(book, "name", "");
                                String shareImageUri = JsonUtils.getString(book, "ShareImageUrl", "");
                                String image = JsonUtils.getString(book, "config", "");
                                String tag = JsonUtils.getString(book, "tag", "");
                                String shareUrl = JsonUtils.getString(book, "ShareLink", "");
                                // addedTime is read in seconds and stored in milliseconds, so 1500
                                // becomes 1500000; when it is absent or 0, the "added" string is
                                // parsed instead.
                                long datetime = JsonUtils.getLong(book, "addedTime", 0L) * 1000L;
                                if (datetime == 0) {
                                    String datetimeStr = JsonUtils.getString(book, "added", "");
                                    if (!TextUtils.isEmpty(datetimeStr)) datetime = ScreenUtils.parseDateTime(datetimeStr);
                                }
                                // Defaults to 1, so a book counts as public unless the server
                                // sends another value.
                                int isPublic = JsonUtils.getInt(book, "PublicStat", 1);
                                JSONObject attachments = null;
                                // AttachUrls is optional; a value that is not an object leaves
                                // attachments null.
                                if (book.has("AttachUrls")) {
                                    try {
                                        attachments = book.getJSONObject("AttachUrls");
                                    } catch (JSONException e) {}
                                }
                                // A new nbr is inserted with its full page URL list; an existing
                                // book only has its metadata updated, and its page URLs are not
                                // passed.
                                if (dbBook == null) {
                                    // 插入
                                    try {
                                        ArrayList<String> pageUrls = new ArrayList<String>();
                                        int urlCount = pageUrlsJson.length();
                                        for (int j = 0; j < urlCount; j++) {
                                            String url = pageUrlsJson.getString(j);
                                            pageUrls.add(url);
                                        }
                                        String layers = JsonUtils.getString(book, "layers", "");
                                        int tplSeq = JsonUtils.getInt(book, "TplSeq", 0);
                                        database.insertSharedBook(name, pageUrls, image, layers, tplSeq, 0, nbr, shareUrl, shareImageUri, tick, tag, datetime, userNbr, isPublic == 1, attachments);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // 继续下一个
                                    }
                                } else {
                                    // 选择性更新列表中的数据
                                    database.updateBookInfo(dbBook, nbr, shareUrl, shareImageUri, tick, name, tag, datetime, false, isPublic == 1, attachments);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // 保存Tick
                    int isFinish = JsonUtils.getInt(result, "IsFinish", 1);
                    // The tick is saved only after the last page, so a failure partway through
                    // restarts the next sync from the old tick.
                    if (isFinish == 0) morePage = 1;
                    else {
                        morePage = 2;
                        String newTick = JsonUtils.getString(result, "Tick", "");
                        SharedPreferences.Editor editor = WFApp.getInstance().getDataPreferences().edit();
                        editor.putString(getTickKey(), newTick);
                        editor.commit();
                    }
                } else {
                    morePage = 2;
                }
                // Example: if pages 0 and 1 return IsFinish 0 and page 2 returns 1, syncPage(0)
                // calls (1), which calls (2), and true is passed back up the chain.
                return morePage == 1 ? syncPage(page + 1) : morePage == 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The key is suffixed with the user nbr, matching the finished flag, so each user keeps a
     * separate tick.
     */
    private String getTickKey() {
        return "book_sync_list_tick_" + MemberSession.getInstance().getUserNbr();
    }

    /**
     * Server ids come from getNbr. Books without one are left out of the request but still
     * deleted locally if the request succeeds.
     */
    public LoadResult deleteBooks(List<MyBook> books) {
        LoadResult loadResult = null;
        try {
            // Builds a comma-separated list, so nbrs "a" and "b" become "a,b".
            String nbrs = "";
            if (books != null) {
                int count = books.size();
                for (int i = 0; i < count; i++) {
                    String nbr = books.get(i).getNbr();
                    if (!TextUtils.isEmpty(nbr)) {
                        nbrs += nbr;
                        if (i != count - 1) nbrs += ",";
                    }
                }
            }

            // If no book has an nbr, no request is sent, and this fresh LoadResult decides whether
            // the local deletion runs.
            loadResult = new LoadResult();
            if (!TextUtils.isEmpty(nbrs)) {
                GatewayRequest request = new GatewayRequest("album", "delByNbrs");
                request.addParam("nbrs", nbrs);
                loadResult = NetworkClient.parseServerResponse(request);
            }

            // Local rows and home entries are removed only when the server call did not fail; a
            // null list skips this step.
            if (!loadResult.hasError() && books != null) {
                BookDatabase database = new BookDatabase();
                int count = books.size();
                for (int i = 0; i < count; i++) {
                    database.deleteBook(books.get(i));
                }
                new HomeBookDao().removeBooks(books);
            }
        } catch (Exception e) {
            // Any exception replaces the result with NetworkClient's unknown-error result, even if
            // the server deletion had already succeeded.
            e.printStackTrace();
            loadResult = NetworkClient.unknownErrorResult();
        }
        return loadResult;
    }

}
