/*
 * Keeps a per-user SQLite copy of the accounts the signed-in member follows, and changes it
 * alongside the gateway "follow" service. follow and unfollow each post one request. Only on
 * RetCode 1, with a session still logged in, do they change the local table, adjust cached counts
 * in UserCountCache and stamp a local tick in the "myFollow" preferences. syncFollows pages
 * through the server list 100 entries at a time, applying deletions and writing returned rows. It
 * keeps its page, tick and finish flag in the app data preferences under keys suffixed with the
 * user number. Every read and delete is filtered by the current session's user number, so rows
 * stored for other accounts on the device are not read or removed here.
 */
package com.galnovio.wonderfie.member.cache;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.object.LiveStats;

import common.app.base.util.Logs;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table myfollow_mstr holds one row per follow, keyed by the server's follow sequence. It also
 * stores the owner's user number in myfollow_mem_seq, the followed user's number in myfollow_nbr
 * and a time value in myfollow_added.
 */
public class FollowDb extends BaseDao {
    /**
     * Deletes by follow sequence but also matches the owner, so a sequence stored under another
     * account on the device is left alone.
     */
    private void removeFollow(int followSeq) {
        delete2("myfollow_mstr", "myfollow_mem_seq=? and myfollow_seq=?", new String[]{
            MemberSession.getInstance().getUserNbr(),
            String.valueOf(followSeq)
        });
    }

    /**
     * Writes one follow row through replaceRow, where myfollow_seq is the table's primary key and
     * the owner is always the current session user. added is whatever the caller passes: follow
     * gives seconds since the epoch, and syncFollows gives the server's "added" value or 0.
     */
    private void saveFollow(int followSeq, String userNbr, int added) {
        ContentValues cv = new ContentValues();
        cv.put("myfollow_seq", followSeq);
        cv.put("myfollow_mem_seq", MemberSession.getInstance().getUserNbr());
        cv.put("myfollow_nbr", userNbr);
        cv.put("myfollow_added", added);
        replaceRow("myfollow_mstr", cv);
    }

    /**
     * Returns the wall-clock millis of the last successful local follow change, or 0 if none was
     * ever saved. This value is stored apart from the sync tick kept in the data preferences.
     */
    public static long getLocalTick() {
        SharedPreferences preferences = WFApp.getInstance().getSharedPreferences("myFollow", Context.MODE_PRIVATE);
        return preferences.getLong("localTick", 0);
    }

    public static void saveLocalTick() {
        SharedPreferences preferences = WFApp.getInstance().getSharedPreferences("myFollow", Context.MODE_PRIVATE);
        // commit writes synchronously, so the stamp is stored before follow or unfollow returns
        // true.
        preferences.edit().putLong("localTick", System.currentTimeMillis()).commit();
    }

    @Override
    protected void init() {
        // Upgrade trace: a stored version of 50 creates the table and records 100. The next pass
        // finds nothing below 100 and clears flag, and the pass after that records 108 and leaves.
        // A stored 100 to 107 takes two passes, and 108 or more skips the loop.
        int version = getDbVersion("myfollow_mstr");
        // true while upgrade steps remain; once false the latest version is stored
        boolean flag = true;
        while (version < 108) {
            Logs.i("version:", version, FollowDb.class);
            if (!flag) {
                setDbVersion(108, "myfollow_mstr");
                break;
            }
            if (version < 100) {
                // IF NOT EXISTS keeps this step harmless when the table is already present but the
                // recorded version is lower.
                StringBuffer sb = new StringBuffer();
                sb.append("create table IF NOT EXISTS ").append("myfollow_mstr").append("(")
                        .append("myfollow_seq").append(" int PRIMARY KEY,");
                sb.append("myfollow_mem_seq").append(" varchar NOT NULL default '',")
                        .append("myfollow_nbr").append(" varchar NOT NULL default '',");
                sb.append("myfollow_added").append(" int NOT NULL default 0)");
                execSql(sb.toString());
                setDbVersion(100, "myfollow_mstr");
                version = 100;
            } else {
                flag = false;
            }
        }

        // releaseMemory asks SQLite to free memory it does not need once setup is done.
        SQLiteDatabase.releaseMemory();
    }

    public boolean unfollow(BaseActivity activity, String userNbr) {
        // If no local row pairs the session user with userNbr, followSeq stays 0 and the delete
        // request is still sent with FollowSeq 0.
        int followSeq = 0;
        Cursor c = query("myfollow_mstr", "myfollow_seq", "myfollow_mem_seq=? and myfollow_nbr=?",
                new String[]{MemberSession.getInstance().getUserNbr(), userNbr});
        if (c != null) {
            if (c.moveToFirst()) {
                followSeq = c.getInt(0);
            }
            c.close();
        }

        boolean flag = false;
        try {
            HttpRequest request = new GatewayRequest("follow", "delFollow", true);
            request.addParam("FollowSeq", String.valueOf(followSeq));
            // The request is listed among the activity's pending tasks only while post runs; with
            // a null activity it is sent untracked.
            if (activity != null) {
                activity.addPendingTask(request);
            }
            request.post();
            if (activity != null) {
                activity.removePendingTask(request);
            }
            // Local state changes only when the request reported no error and a session is still
            // logged in after post returns.
            if (!request.hasError() && MemberSession.getInstance().isLogin()) {
                try {
                    String json = request.getResponseBody();
                    JSONObject response = new JSONObject(json);
                    int code = response.getInt("RetCode");
                    if (code == 1) {
                        // The row is removed by the sequence read above, then each cached count
                        // drops by one. For example, a view count of 10 on the unfollowed user
                        // becomes 9, and the current user's like count falls by one as well; users
                        // with no cached LiveStats are skipped.
                        removeFollow(followSeq);

                        // update the counts of the unfollowed user
                        UserCountCache userCountCache = new UserCountCache();
                        LiveStats userCount = userCountCache.getUserCount(userNbr);
                        if (userCount != null) {
                            userCount.setViewCount(userCount.getViewCount() - 1);
                            userCountCache.saveUserCount(userNbr, userCount);
                        }

                        // update the counts of the current user
                        String myUserNbr = MemberSession.getInstance().getUserNbr();
                        userCount = userCountCache.getUserCount(myUserNbr);
                        if (userCount != null) {
                            userCount.setLikeCount(userCount.getLikeCount() - 1);
                            userCountCache.saveUserCount(myUserNbr, userCount);
                        }

                        // The millis stamp is written only on a successful unfollow, so failures
                        // leave getLocalTick unchanged.
                        saveLocalTick();
                        flag = true;
                    }
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
        }
        return flag;
    }

    public boolean follow(BaseActivity activity, String userNbr) {
        try {
            HttpRequest request = new GatewayRequest("follow", "addFollow", true);
            request.addParam("UserNbr", userNbr);
            if (activity != null) {
                activity.addPendingTask(request);
            }
            request.post();
            if (activity != null) {
                activity.removePendingTask(request);
            }
            if (!request.hasError() && MemberSession.getInstance().isLogin()) {
                try {
                    String json = request.getResponseBody();
                    JSONObject response = new JSONObject(json);
                    int code = response.getInt("RetCode");
                    if (code == 1) {
                        // A missing FollowSeq reads as 0, and a non-positive sequence counts as
                        // failure: nothing is stored and false is returned even though RetCode was
                        // 1.
                        int followSeq = JsonUtils.getInt(response, "FollowSeq", 0);
                        if (followSeq > 0) {
                            // added is whole seconds since the epoch, e.g. 12,345 ms becomes 12,
                            // which fits the int column and lets getFollowNumbers sort newest
                            // first.
                            saveFollow(followSeq, userNbr, (int) (System.currentTimeMillis() / 1000));

                            // update the counts of the followed user
                            UserCountCache userCountCache = new UserCountCache();
                            LiveStats userCount = userCountCache.getUserCount(userNbr);
                            if (userCount != null) {
                                // Mirror of unfollow: the followed user's view count and the
                                // current user's like count each rise by one, skipped where no
                                // LiveStats is cached.
                                userCount.setViewCount(userCount.getViewCount() + 1);
                                userCountCache.saveUserCount(userNbr, userCount);
                            }

                            // update the counts of the current user
                            String myUserNbr = MemberSession.getInstance().getUserNbr();
                            userCount = userCountCache.getUserCount(myUserNbr);
                            if (userCount != null) {
                                userCount.setLikeCount(userCount.getLikeCount() + 1);
                                userCountCache.saveUserCount(myUserNbr, userCount);
                            }

                            saveLocalTick();
                            return true;
                        }
                    }
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public ArrayList<String> getFollowNumbers() {
        // Returns followed user numbers for the session user, newest myfollow_added first. The
        // list is empty when this user has no rows or the cursor is null.
        ArrayList<String> userNbrs = new ArrayList<>();
        Cursor c = queryOrdered("myfollow_mstr", "myfollow_nbr", "myfollow_mem_seq=?", new String[]{
                MemberSession.getInstance().getUserNbr()
        }, "myfollow_added desc");
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    userNbrs.add(c.getString(0));
                } while (c.moveToNext());
            }
            c.close();
        }
        return userNbrs;
    }

    public boolean isFollowing(String userNbr) {
        boolean flag = false;
        // count(*) yields one row, so the result is true only when at least one row pairs the
        // session user with userNbr.
        Cursor c = query("myfollow_mstr", "count(*)", "myfollow_mem_seq=? and myfollow_nbr=?", new String[]{
                MemberSession.getInstance().getUserNbr(),
                userNbr
        });
        if (c != null) {
            if (c.moveToFirst()) {
                flag = (c.getInt(0) > 0);
            }
            c.close();
        }
        return flag;
    }

    /**
     * Returns true only when a page reports IsFinish 1 during this call. The saved page lets an
     * interrupted sync resume where it stopped. Every page of one run is requested with the same
     * lastTick, the one saved at the last finished run.
     */
    public boolean syncFollows() {
        boolean finish = false;
        boolean success = false;

        SharedPreferences preferences = WFApp.getInstance().getDataPreferences();
        // The finish flag is cleared before any request, so it reads false until a run completes.
        preferences.edit().putBoolean("myfollow_finish_" + MemberSession.getInstance().getUserNbr(), false).commit();
        int page = preferences.getInt("myfollow_page_" + MemberSession.getInstance().getUserNbr(), 0);
        int lastTick = preferences.getInt("myfollow_tick_" + MemberSession.getInstance().getUserNbr(), 0);
        int newTick = lastTick;
        // A request that reports an error ends the loop, and the saved page is requested again by
        // the next sync. A RetCode other than 1, bad JSON, or a bad URI also ends the loop early.
        do {
            try {
                HttpRequest request = new GatewayRequest("follow", "myFollowList", true);
                request.addParam("_page", String.valueOf(page));
                // Page size is fixed at 100; lastTick is not advanced between pages of a run, only
                // page is.
                request.addParam("_pageSize", String.valueOf(100));
                request.addParam("_lastTick", String.valueOf(lastTick));
                request.post();
                if (!request.hasError() && MemberSession.getInstance().isLogin()) {
                    try {
                        String json = request.getResponseBody();
                        JSONObject response = new JSONObject(json);
                        int code = response.getInt("RetCode");
                        if (code == 1) {
                            finish = JsonUtils.getInt(response, "IsFinish", 0) == 1;
                            newTick = JsonUtils.getInt(response, "Tick", 0);
                            // Deletions are applied before Data, so a sequence that appears in
                            // both lists ends up present in the table.
                            JSONArray array = JsonUtils.getJsonArray(response, "Deleted");
                            for (int i = 0, len = array.length(); i < len; ++i) {
                                removeFollow(array.getInt(i));
                            }
                            array = JsonUtils.getJsonArray(response, "Data");
                            for (int i = 0, len = array.length(); i < len; ++i) {
                                JSONObject child = array.getJSONObject(i);
                                if (child != null) {
                                    // Missing fields fall back to 0 or an empty string, and such
                                    // rows are still written.
                                    int followSeq = JsonUtils.getInt(child, "FollowSeq", 0);
                                    String userNbr = JsonUtils.getString(child, "UserNbr", "");
                                    int added = JsonUtils.getInt(child, "added", 0);
                                    saveFollow(followSeq, userNbr, added);
                                }
                            }

                            SharedPreferences.Editor editor = preferences.edit();
                            if (finish) {
                                success = true;
                                editor.putBoolean("myfollow_finish_" + MemberSession.getInstance().getUserNbr(), true);
                                // The new tick is stored only at finish; this editor is committed
                                // here and again below together with the reset page.
                                editor.putInt("myfollow_tick_" + MemberSession.getInstance().getUserNbr(), newTick).commit();
                                page = 0;
                            }
                            else {
                                // At finish the page is reset to 0, so the next sync starts
                                // from the first page with the new tick.
                                ++page;
                            }
                            editor.putInt("myfollow_page_" + MemberSession.getInstance().getUserNbr(), page);
                            editor.commit();
                        }
                        else
                        {
                            break;
                        }
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
                else {
                    break;
                }
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
                break;
            }
        } while (!finish && MemberSession.getInstance().isLogin());
        return success;
    }
}
