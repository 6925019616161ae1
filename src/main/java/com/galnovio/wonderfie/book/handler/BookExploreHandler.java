/*
 * Runs background loads for browsing shared albums, choosing the work by the numeric id handed to
 * createResult and returning a LoadResult whose data shape depends on that id. Two paged lists are
 * kept in fields so their paging position survives between calls on the same handler: the main
 * album list and the per-category album lists. Single-album detail is read first from the local
 * bookexplore_mstr table joined to user_mstr. It is fetched from the gateway only when that row is
 * missing or older than the caller's copy, and the server reply is written back to the table. The
 * chosen album is then upserted into becache_mstr for the current member, while category loading
 * walks every category page in one call and abuse reports go straight to the gateway.
 */
package com.galnovio.wonderfie.book.handler;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.SparseArrayCompat;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.object.BookExpCg;
import com.galnovio.wonderfie.book.store.AlbumList;
import com.galnovio.wonderfie.book.store.BookCounterCache;
import com.galnovio.wonderfie.book.store.BookExploreDb;
import com.galnovio.wonderfie.book.store.ExpAlbumList;
import com.galnovio.wonderfie.book.store.ExpCategoryList;
import com.galnovio.wonderfie.book.store.MyBookDb;
import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfiebook.R;

import common.app.base.util.StringBuilders;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookExploreHandler extends AsyncLoader {
    /**
     * Created on the first main-list load and kept for the life of this handler, so loadNextPage
     * continues from wherever earlier calls left off; a hand refresh clears it rather than
     * replacing it.
     */
    private AlbumList albumList;
    /**
     * Per-category paged lists keyed by the ExpNbr payload value, created lazily and reused so
     * each category keeps its own paging position.
     */
    private SparseArrayCompat<ExpAlbumList> expAlbumLists;

    public BookExploreHandler(Activity activity) {
        super(activity);
    }

    @Override
    public LoadResult createResult(int id, LoadOptions options) {
        LoadResult result = null;
        switch (id) {
            // Main album list. The Map payload must hold Boolean values for reset and handRefresh;
            // a missing key unboxes null and throws.
            case 2014121703 :
                if (albumList == null) {
                    albumList = new AlbumList();
                }
                Map<String, Object> map = (Map<String, Object>) options.getPayload();
                boolean autoLoadMore = (Boolean) map.get("reset");
                boolean handRefresh = (Boolean) map.get("handRefresh");
                // Clearing happens before the reload-or-next-page choice, so a hand refresh
                // discards the held pages whichever branch runs next.
                if (handRefresh) {
                    albumList.clear();
                }
                result = new LoadResult();

                List<Book> books;
                // The payload key reset is read into autoLoadMore: true reloads from the first
                // page, false asks the list for its next page.
                if (autoLoadMore) {
                    books = albumList.reload((BaseActivity) getActivity());
                } else {
                    books = albumList.loadNextPage((BaseActivity) getActivity());
                }
                // A null list is reported as a network error; an empty list is a success, with
                // hasNext taken from the list.
                if (books == null) {
                    result.setError(true);
                    result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                } else {
                    Map<String, Object> outMap = new HashMap<String, Object>();
                    outMap.put("list", books);
                    outMap.put("hasNext", albumList.hasMore());
                    result.setData(outMap);
                    // refresh user cache
                    int size = books.size();
                    List<User> users = new ArrayList<User>();
                    // Each book's owner is collected, duplicates included, so the user cache can
                    // refresh them in one call.
                    for (int i = 0; i < size; i++) {
                        users.add(books.get(i).getOwner());
                    }
                    new UserCache().refreshUsers((BaseActivity) getActivity(), users);
                }
                break;
            // Abuse report: forwards AlbumNbr and Reason from the Map payload and returns the
            // parsed server reply. Any exception while building or sending the request becomes the
            // generic unknown-error result.
            case 2015021001 :
                map = (Map<String, Object>) options.getPayload();
                String albumNbr = (String) map.get("AlbumNbr");
                String reason = (String) map.get("Reason");
                try {
                    GatewayRequest request = new GatewayRequest("album", "abuse");
                    request.addParam("AlbumNbr", albumNbr);
                    request.addParam("Reason", reason);
                    result = NetworkClient.parseServerResponse(request);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = NetworkClient.unknownErrorResult();
                }
                break;
            // Single album detail. The Bundle carries either a parcelled Book, whose number and
            // lastModified are used, or just magNbr, in which case lastModified stays -1.
            case 2015082101 :
                result = new LoadResult();
                Bundle bundle = (Bundle) options.getPayload();
                String magNbr;
                // With -1 the staleness test below is false for any stored tick of -1 or more, so
                // a magNbr-only request goes to the server only when no local row exists.
                long lastModified = -1;
                Book bookExplore = null;
                String actExpire = "";
                if (bundle.containsKey("actExpire")) {
                    actExpire = bundle.getString("actExpire");
                }

                if (bundle.containsKey("bookExplore")) {
                    bookExplore = (Book) bundle.getParcelable("bookExplore");
                    magNbr = bookExplore.getNbr();
                    lastModified = bookExplore.getLastModified();
                } else {
                    magNbr = bundle.getString("magNbr");
                }
                Map<String, Object> resultMap = new HashMap<String, Object>();
                BaseDao baseDao = new BookExploreDb();
                Cursor cursor = baseDao
                        .query("bookexplore_mstr as a left join user_mstr as b on a.bookexplore_usernbr=b.user_nbr"
                                , "a.*,b.*"
                                , "bookexplore_nbr=?"
                                , new String[]{String.valueOf(magNbr)});
                if (cursor != null) {
                    // Only the first matching row is read. When there is no row, bookExplore
                    // becomes null even if a Book came in the Bundle, which forces the server
                    // fetch below.
                    if (cursor.moveToFirst()) {
                        bookExplore = new Book();
                        bookExplore.setNbr(cursor.getString(cursor.getColumnIndex("bookexplore_nbr")));
                        bookExplore.setTitle(cursor.getString(cursor.getColumnIndex("bookexplore_name")));
                        // This mapping mirrors the server branch: the share link is stored in the
                        // thumbnail field and the share image URL in the update-time field.
                        String qrUrl = cursor.getString(cursor.getColumnIndex("bookexplore_sharelink"));
                        bookExplore.setThumbnail(qrUrl);
                        String thumbnail = cursor.getString(cursor.getColumnIndex("bookexplore_shareimageurl"));
                        bookExplore.setUpdateTime(thumbnail);
                        String pageUrlsJsonStr = cursor.getString(cursor.getColumnIndex("bookexplore_pageurls"));
                        // Malformed page JSON is logged and the page list is left unset rather
                        // than failing the load.
                        if (! TextUtils.isEmpty(pageUrlsJsonStr)) {
                            try {
                                bookExplore.setPageList(new JSONArray(pageUrlsJsonStr));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        String coverPath = cursor.getString(cursor.getColumnIndex("bookexplore_layers"));
                        bookExplore.setCoverPath(coverPath);
                        int status = cursor.getInt(cursor.getColumnIndex("bookexplore_tpl_seq"));
                        bookExplore.setStatus(status);
                        long createdAt = cursor.getLong(cursor.getColumnIndex("bookexplore_added"));
                        bookExplore.setCreatedAt(createdAt);

                        User user = new User();
                        user.setUserId(cursor.getString(cursor.getColumnIndex("bookexplore_usernbr")));
                        user.setLastLogin(cursor.getLong(cursor.getColumnIndex("bookexplore_usertick")));
                        user.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
                        // The user_photo and user_vip columns are read into the email and avatar
                        // fields; when no user_mstr row matches the left join, these come from
                        // null columns.
                        user.setEmail(cursor.getString(cursor.getColumnIndex("user_photo")));
                        user.setAvatarUrl(cursor.getString(cursor.getColumnIndex("user_vip")));
                        bookExplore.setOwner(user);

                        BookCounter counter = new BookCounter();
                        // The comment count goes to the share count and the like count to the view
                        // count, the same pairing the server branch uses.
                        counter.setShareCount(cursor.getInt(cursor.getColumnIndex("bookexplore_commentcnt")));
                        counter.setViewCount(cursor.getInt(cursor.getColumnIndex("bookexplore_likecnt")));
                        bookExplore.setCounter(counter);

                        bookExplore.setLastModified(cursor.getLong(cursor.getColumnIndex("bookexplore_tick")));
                    } else {
                        bookExplore = null;
                    }
                    cursor.close();
                } else {
                    bookExplore = null;
                }
                // Refetch when nothing is cached or the caller's copy is newer than the stored
                // tick. For example, a passed lastModified of 500 against a stored tick of 400
                // goes to the server, while 400 against 500 uses the local row.
                if (bookExplore == null || lastModified > bookExplore.getLastModified()) {
                    BaseActivity activity = (BaseActivity) getActivity();
                    Log.logDebug(BookExploreDb.class
                            , StringBuilders
                                    .of("current:")
                                    .append(System.currentTimeMillis())
                                    .toString());
                    Book serverBook = null;
                    try {
                        // The request is registered as a pending task on the activity for the
                        // duration of post, and only when an activity is present.
                        HttpRequest request = new GatewayRequest("album", "albumInfo", false);
                        request.addParam("AlbumNbr", magNbr);
                        if (activity != null) {
                            activity.addPendingTask(request);
                        }
                        request.post();
                        if (activity != null) {
                            activity.removePendingTask(request);
                        }

                        // A request error leaves serverBook null, which is reported as a network
                        // error below; a JSON parse failure is caught the same way.
                        if (! request.hasError()) {
                            JSONObject resultObj = new JSONObject(request.getResponseBody());
                            JSONObject dataObj = resultObj.getJSONObject("Data");
                            String exploreNbr = JsonUtils.getString(dataObj, "AlbumNbr", "");
                            String name = JsonUtils.getString(dataObj, "name", "");
                            String shareLink = JsonUtils.getString(dataObj, "ShareLink", "");
                            String shareImageUrl = JsonUtils.getString(dataObj, "ShareImageUrl", "");
                            String pageUrlsJson = JsonUtils.getString(dataObj, "PageUrls", "");
                            String userNbr = JsonUtils.getString(dataObj, "UserNbr", "");
                            long userTick = JsonUtils.getLong(dataObj, "UserTick", 0L);
                            // The server's added value is scaled by 1000 before it is used and
                            // stored, so a reply of 1500 is kept as 1500000.
                            long added = JsonUtils.getLong(dataObj, "added", 0L) * 1000L;
                            int likeCnt = JsonUtils.getInt(dataObj, "LikeCnt", 0);
                            int commentCnt = JsonUtils.getInt(dataObj, "CommentCnt", 0);
                            long tick = JsonUtils.getLong(dataObj, "AlbumTick", 0L);
                            String layers = JsonUtils.getString(dataObj, "layers", "");
                            int tplSeq = JsonUtils.getInt(dataObj, "TplSeq", 0);

                            serverBook = new Book();
                            serverBook.setNbr(exploreNbr);
                            serverBook.setTitle(name);
                            serverBook.setThumbnail(shareLink);
                            serverBook.setUpdateTime(shareImageUrl);
                            if (! TextUtils.isEmpty(pageUrlsJson)) {
                                serverBook.setPageList(new JSONArray(pageUrlsJson));
                            }
                            serverBook.setCoverPath(layers);
                            serverBook.setStatus(tplSeq);

                            User user = new User();
                            user.setLastLogin(userTick);
                            user.setUserId(userNbr);
                            // A cached User for this id replaces the bare one, which carries only
                            // the id and last-login tick.
                            User u = new UserCache().getUser(user.getUserId());

                            serverBook.setOwner(u == null ? user : u);
                            serverBook.setCreatedAt(added);
                            serverBook.setLastModified(tick);

                            BookCounter counter = new BookCounter();
                            counter.setViewCount(likeCnt);
                            counter.setShareCount(commentCnt);
                            serverBook.setCounter(counter);

                            // Counters are saved in BookCounterCache as well as in the table row
                            // below.
                            new BookCounterCache().saveCounter(exploreNbr, likeCnt, commentCnt);

                            ContentValues values = new ContentValues();
                            values.put("bookexplore_nbr", exploreNbr);
                            values.put("bookexplore_name", name);
                            values.put("bookexplore_sharelink", shareLink);
                            values.put("bookexplore_shareimageurl", shareImageUrl);
                            values.put("bookexplore_pageurls", pageUrlsJson);
                            values.put("bookexplore_usernbr", userNbr);
                            values.put("bookexplore_usertick", userTick);
                            values.put("bookexplore_layers", layers);
                            values.put("bookexplore_tpl_seq", tplSeq);
                            values.put("bookexplore_added", added);
                            values.put("bookexplore_likecnt", likeCnt);
                            values.put("bookexplore_commentcnt", commentCnt);
                            values.put("bookexplore_tick", tick);
                            // The whole row is rewritten from the server values, so the next load
                            // for this album can be served locally while its tick is current.
                            baseDao.replaceRow("bookexplore_mstr", values);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A failed fetch marks the result as an error but keeps any stale local album
                    // in bookExplore; that album is still cached and returned below.
                    if (serverBook == null) {
                        result.setError(true);
                        result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                    } else {
                        try {
                            // The first page image is downloaded once into the file storage root,
                            // named by the MD5 hex of its URL, so later loads reuse the file. A
                            // JSON error on the first page is only logged.
                            String front_pic = serverBook.getPageList().getString(0);
                            String cacheFile = FileStorage.rootPath() + JsonUtils.md5Hex(front_pic.getBytes());
                            File file = new File(cacheFile);
                            if (! file.exists()) {
                                FileStorage.downloadFile(front_pic, cacheFile);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // fromServer is present only when this fetch supplied the album.
                        resultMap.put("fromServer", true);
                        bookExplore = serverBook;
                    }
                }

                // 更新缓存记录中的过期时间
                BaseDao dao = new MyBookDb();
                // Upsert into the member's cache table, keyed by member number and album number.
                // Nothing is written when no album was found.
                if (bookExplore != null) {
                    ContentValues values = new ContentValues();
                    // Expiry and the home-background flag are set only when actExpire was passed,
                    // so an update without it leaves earlier values for those columns in place.
                    if (! TextUtils.isEmpty(actExpire)) {
                        values.put("becache_expire", ScreenUtils.parseDateTime(actExpire));
                        values.put("becache_ishomebg", 1);
                    }
                    try {
                        values.put("becache_front_pic", bookExplore.getPageList().getString(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    values.put("becache_images", bookExplore.getPageList().toString());
                    values.put("becache_mem_seq", MemberSession.getInstance().getUserNbr());
                    values.put("becache_name", bookExplore.getTitle());
                    // The value stored is the negated int cast of JsonUtils.letterCodeToNumber over the album
                    // number.
                    values.put("becache_bseq", - (int) JsonUtils.letterCodeToNumber(bookExplore.getNbr()));
                    values.put("becache_nbr", bookExplore.getNbr());
                    values.put("becache_time", System.currentTimeMillis());
                    // Counting first decides between update and insert, so this code keeps one row
                    // per member and album.
                    if (dao.count2("becache_mstr", "becache_mem_seq=? and becache_nbr=?", new String[]{MemberSession.getInstance().getUserNbr(), bookExplore.getNbr()}) > 0) {
                        dao.updateRow("becache_mstr", values, "becache_mem_seq=? and becache_nbr=?", new String[]{MemberSession.getInstance().getUserNbr(), bookExplore.getNbr()});
                    } else {
                        dao.insertRow("becache_mstr", values);
                    }
                }

                // explore may be null, together with the error flag, when neither the table nor
                // the server had the album.
                resultMap.put("explore", bookExplore);
                result.setData(resultMap);
                break;

            // Category list: walks every category page in one call using a fresh list, so no
            // paging state is kept between calls.
            case 2016022001 :
                ExpCategoryList expCategoryList = new ExpCategoryList();
                expCategoryList.clear();
                boolean autoRequest = true;
                boolean firstTime = true;
                List<BookExpCg> categories = new ArrayList<>();
                List<BookExpCg> bookExpCgList;

                result = new LoadResult();
                // The loop runs until hasMore is false. A null page sets the error and the break
                // leaves the loop; because data is set only after the last page, the categories
                // gathered so far are dropped.
                while (autoRequest) {
                    if (firstTime) {
                        bookExpCgList = expCategoryList.reload((BaseActivity) getActivity());
                        firstTime = false;
                    } else {
                        bookExpCgList = expCategoryList.loadNextPage((BaseActivity) getActivity());
                    }

                    if (bookExpCgList == null) {
                        result.setError(true);
                        result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                        break;
                    } else {
                        categories.addAll(bookExpCgList);
                    }

                    autoRequest = expCategoryList.hasMore();
                    if (! autoRequest) {
                        result.setData(categories);
                    }
                }
                break;

            // Per-category album list. ExpNbr defaults to 0 when absent, so such requests share
            // the entry under key 0.
            case 2016022002 :
                if (expAlbumLists == null) {
                    expAlbumLists = new SparseArrayCompat<>();
                }
                map = (Map<String, Object>) options.getPayload();
                int expNbr = JsonUtils.getInt(map, "ExpNbr", 0);
                ExpAlbumList expAlbumList = expAlbumLists.get(expNbr);
                if (expAlbumList == null) {
                    expAlbumList = new ExpAlbumList(expNbr);
                    expAlbumLists.put(expNbr, expAlbumList);
                }
                // Same reset and handRefresh handling as the main list, applied to this category's
                // list only.
                autoLoadMore = (Boolean) map.get("reset");
                handRefresh = (Boolean) map.get("handRefresh");
                if (handRefresh) {
                    expAlbumList.clear();
                }
                result = new LoadResult();

                if (autoLoadMore) {
                    books = expAlbumList.reload((BaseActivity) getActivity());
                } else {
                    books = expAlbumList.loadNextPage((BaseActivity) getActivity());
                }
                // A null list means a network error; otherwise the owners are refreshed in the
                // user cache, as for the main list.
                if (books == null) {
                    result.setError(true);
                    result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                } else {
                    Map<String, Object> outMap = new HashMap<String, Object>();
                    outMap.put("list", books);
                    outMap.put("hasNext", expAlbumList.hasMore());
                    result.setData(outMap);
                    // refresh user cache
                    int size = books.size();
                    List<User> users = new ArrayList<User>();
                    for (int i = 0; i < size; i++) {
                        users.add(books.get(i).getOwner());
                    }
                    new UserCache().refreshUsers((BaseActivity) getActivity(), users);
                }
                break;
        }
        return result;
    }
}
