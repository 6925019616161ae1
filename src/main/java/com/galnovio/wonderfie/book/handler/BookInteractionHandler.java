/*
 * Runs background loads for the current member's interactions with one album, chosen by the id
 * passed to createResult: fetching its like and comment counters, posting a comment, and toggling
 * the member's like. Each action calls the gateway and, on success, updates the matching local
 * store: BookCounterCache, BookCommentCache, BookLikeDao or UserCountCache. Successful comment and
 * like changes also expire the albumCount cache entry in the wfmember group, so those counts are
 * reloaded later.
 */
package com.galnovio.wonderfie.book.handler;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.store.BookCommentCache;
import com.galnovio.wonderfie.book.store.BookCounterCache;
import com.galnovio.wonderfie.book.store.BookLikeDao;
import com.galnovio.wonderfie.cache.CacheSession;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.cache.UserCountCache;
import com.galnovio.wonderfie.member.object.LiveStats;
import com.galnovio.wonderfiebook.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookInteractionHandler extends AsyncLoader {

    public BookInteractionHandler(Activity activity) {
        super(activity);
    }

    @Override
    public LoadResult createResult(int id, LoadOptions options) {
        LoadResult result = null;
        switch (id) {
            // Counter fetch, with the album number String as the payload. The gateway is called
            // only on a cache miss, and the result always carries null data and no error flag,
            // even when the request fails.
            case 2015092801 :
                result = new LoadResult();
                String albumNbr = (String) options.getPayload();
                BaseActivity activity = (BaseActivity) getActivity();
                if (new BookCounterCache().getCounter(albumNbr, true) == null) {
                    try {
                        HttpRequest request = new GatewayRequest("album", "getCounter");
                        if (activity != null) {
                            activity.addPendingTask(request);
                        }
                        request.addParam("nbrs", albumNbr);
                        request.post();
                        if (activity != null) {
                            activity.removePendingTask(request);
                        }

                        if (! request.hasError()) {
                            JSONObject resultObj = new JSONObject(request.getResponseBody());
                            JSONArray rows = resultObj.getJSONArray("Rows");
                            if (rows != null && rows.length() > 0) {
                                JSONObject row = rows.getJSONObject(0);
                                // The cached entry uses the number echoed in the first returned
                                // row, not the requested one; any further rows are ignored.
                                albumNbr = row.getString("AlbumNbr");
                                BookCounter bookCounter = new BookCounter();
                                // LikeCnt becomes the view count and CommentCnt the share count,
                                // the same pairing the explore handler uses.
                                bookCounter.setViewCount(row.getInt("LikeCnt"));
                                bookCounter.setShareCount(row.getInt("CommentCnt"));
                                new BookCounterCache().saveCounter(albumNbr, bookCounter.getViewCount(), bookCounter.getShareCount());
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                result.setData(null);
                break;
            // Add comment: the Bundle holds comment and albumNbr. On success the server's CmmtSeq
            // becomes the local row key, so a reply with the same seq replaces that row.
            case 2015092802 :
                Bundle bundle = (Bundle) options.getPayload();
                String comment = bundle.getString("comment");
                albumNbr = bundle.getString("albumNbr");
                BookCommentCache bookCommentCache = new BookCommentCache();
                try {
                    GatewayRequest request = new GatewayRequest("album", "addComment", true);
                    request.addParam("AlbumNbr", albumNbr);
                    request.addParam("Comment", comment);
                    result = NetworkClient.parseServerResponse(request);
                    if (! result.hasError()) {
                        JSONObject reply = (JSONObject) result.getData();
                        int seq = reply.getInt("CmmtSeq");
                        ContentValues values = new ContentValues();
                        values.put("bookcmt_seq", seq);
                        values.put("bookcmt_nbr", albumNbr);
                        values.put("bookcmt_comment", comment);
                        values.put("bookcmt_added", System.currentTimeMillis());
                        values.put("bookcmt_userNbr", MemberSession.getInstance().getUserNbr());
                        // The server reply gives no user tick, so 0 is stored.
                        values.put("bookcmt_userTick", 0);
                        bookCommentCache.replaceRow("bookcmt_mstr", values);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including a missing CmmtSeq in the reply, replaces the result
                    // with the generic unknown-error result.
                    result = NetworkClient.unknownErrorResult();
                }
                // After a successful post, the albumCount entry is expired and the result data is
                // swapped from the server reply to the reloaded comment list for this album.
                if (! result.hasError()) {
                    new CacheSession().removeExpired(0L, "wfmember", "albumCount");
                    result.setData(bookCommentCache.reloadComments(albumNbr));
                }
                break;
            // Like toggle, with the Book as the payload. A local like record for the album means
            // an unlike; otherwise a like is sent.
            case 2015092803 :
                result = new LoadResult();
                Book book = (Book) options.getPayload();
                albumNbr = book.getNbr();
                BookLikeDao likeDao = new BookLikeDao();
                boolean succeed = false;
                if (likeDao.hasLike(albumNbr)) {
                    activity = (BaseActivity) getActivity();
                    try {
                        Cursor cursor = likeDao.query("booklike_mstr", "booklike_seq", "booklike_albumnbr=? and booklike_mem_seq=?", new String[]{
                                albumNbr, MemberSession.getInstance().getUserNbr()});
                        // If no local row matches this member, likeSeq stays 0 and is still sent
                        // to delLike.
                        int likeSeq = 0;
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                likeSeq = cursor.getInt(cursor.getColumnIndex("booklike_seq"));
                            }
                            cursor.close();
                        }

                        GatewayRequest request = new GatewayRequest("album", "delLike");
                        request.addParam("LikeSeq", String.valueOf(likeSeq));
                        if (activity != null) {
                            activity.addPendingTask(request);
                        }
                        LoadResult rtn = NetworkClient.parseServerResponse(request);
                        if (activity != null) {
                            activity.removePendingTask(request);
                        }
                        if (! rtn.hasError()) {
                            // The local record and the cached like count change only after the
                            // server accepts. A stats entry missing from UserCountCache is left
                            // alone.
                            likeDao.deleteLike(albumNbr);

                            UserCountCache userCountCache = new UserCountCache();
                            String userNbr = MemberSession.getInstance().getUserNbr();
                            LiveStats liveStats = userCountCache.getUserCount(userNbr);
                            if (liveStats != null) {
                                // Decrements by one, so a cached count of 7 becomes 6; nothing
                                // stops it going below zero.
                                liveStats.setLikeCount(liveStats.getLikeCount() - 1);
                                userCountCache.saveUserCount(userNbr, liveStats);
                            }
                            succeed = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    activity = (BaseActivity) getActivity();
                    try {
                        GatewayRequest request = new GatewayRequest("album", "addLike");
                        request.addParam("AlbumNbr", book.getNbr());
                        if (activity != null) {
                            activity.addPendingTask(request);
                        }

                        LoadResult rtn = NetworkClient.parseServerResponse(request);
                        if (activity != null) {
                            activity.removePendingTask(request);
                        }
                        if (! rtn.hasError()) {
                            JSONObject jb = (JSONObject) rtn.getData();
                            int likeSeq = jb.getInt("LikeSeq");
                            // The server's LikeSeq is stored so a later unlike can send it. The
                            // owner's id and last-login tick come from the Book, which must have
                            // an owner.
                            likeDao.saveLike(likeSeq, book.getNbr(), book.getUpdateTime(), book.getLastModified(), 0L, book.getOwner().getUserId(), book.getOwner().getLastLogin());

                            UserCountCache userCountCache = new UserCountCache();
                            String userNbr = MemberSession.getInstance().getUserNbr();
                            LiveStats liveStats = userCountCache.getUserCount(userNbr);
                            if (liveStats != null) {
                                liveStats.setLikeCount(liveStats.getLikeCount() + 1);
                                userCountCache.saveUserCount(userNbr, liveStats);
                            }
                            succeed = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A rejected request or any exception leaves succeed false and yields the generic
                // network error.
                if (! succeed) {
                    result.setError(true);
                    result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                } else {
                    new CacheSession().removeExpired(0L, "wfmember", "albumCount");
                    // Data is the like state after the toggle, read back from the local table:
                    // true after a like, false after an unlike.
                    result.setData(likeDao.hasLike(albumNbr));
                }
                break;
        }
        return result;
    }

}
