/*
 * Mirrors the signed-in member's live recordings in the SQLite table mylive_mstr and drives the
 * gateway "live" service that creates and deletes them. addLive and deleteLocalLives start
 * AsyncTasks that post in the background and report to a callback on the UI thread. A successful
 * add runs syncLiveList to pull the new entry into the table rather than inserting it directly. A
 * successful delete removes the matching rows and stamps a localTick in the "mylive" preferences.
 * syncLiveList walks the server list 100 entries at a time, keeping page, tick and finish flag per
 * user in the data preferences, and getLiveList reads the rows back for the current user.
 */
package com.galnovio.wonderfie.member.cache;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.live.LiveVideo;

import common.app.base.util.Logs;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveDb extends BaseDao {
    /**
     * Outcome of addLive, delivered on the UI thread from onPostExecute.
     */
    public interface AddLiveCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Outcome of deleteLocalLives, delivered on the UI thread; onSuccess comes only after the
     * local rows are removed.
     */
    public interface LocalDeleteCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Matches the owner as well, so only the session user's row with that live sequence is
     * deleted.
     */
    private void removeLive(int liveSeq) {
        delete2("mylive_mstr", "mylive_mem_seq=? and mylive_seq=?", new String[]{
                MemberSession.getInstance().getUserNbr(),
                String.valueOf(liveSeq)
        });
    }

    /**
     * Maps LiveVideo fields onto the columns as the code pairs them: the timestamp goes to
     * mylive_duration, the status to mylive_type and the page URL string to mylive_added. Rows are
     * keyed by liveId, the primary key.
     */
    private void saveLive(LiveVideo video) {
        ContentValues cv = new ContentValues();
        cv.put("mylive_seq", video.getLiveId());
        cv.put("mylive_mem_seq", MemberSession.getInstance().getUserNbr());
        cv.put("mylive_name",  video.getTitle());
        cv.put("mylive_image", video.getThumbnailUrl());
        cv.put("mylive_duration", video.getTimestamp());
        cv.put("mylive_live_url", video.getVideoUrl());
        cv.put("mylive_type", video.getStatus());
        cv.put("mylive_added", video.getPageUrl());
        replaceRow("mylive_mstr", cv);
    }

    @Override
    protected void init() {
        // Same upgrade ladder as the follow table. Below 100 the table is created and 100
        // recorded, the next pass clears flag, and the pass after that records 108; a stored 108
        // or above skips the loop.
        int version = getDbVersion("mylive_mstr");
        // true while upgrade steps remain; once false the latest version is stored
        boolean flag = true;
        while (version < 108)
        {
            Logs.i("version:", version, LiveDb.class);
            if (!flag) {
                setDbVersion(108, "mylive_mstr");
                break;
            }
            if (version < 100) {
                StringBuffer sb = new StringBuffer();
                sb.append("create table IF NOT EXISTS ");
                sb.append("mylive_mstr");
                sb.append("(");
                sb.append("mylive_seq");
                sb.append(" int PRIMARY KEY,");

                sb.append("mylive_mem_seq");
                sb.append(" varchar NOT NULL default '',");

                sb.append("mylive_name");
                sb.append(" varchar NOT NULL default '',");

                sb.append("mylive_image");
                sb.append(" varchar NOT NULL default '',");

                sb.append("mylive_duration");
                sb.append(" int NOT NULL default 0,");

                sb.append("mylive_live_url");
                sb.append(" varchar NOT NULL default '',");

                sb.append("mylive_type");
                sb.append(" int NOT NULL default 0,");

                // mylive_added is a text column, so getLiveList orders it as strings; for
                // yyyy-MM-dd values that order matches date order.
                sb.append("mylive_added");
                sb.append(" varchar NOT NULL default 0)");

                execSql(sb.toString());
                setDbVersion(100, "mylive_mstr");
                version = 100;
            } else {
                flag = false;
            }
        }

        SQLiteDatabase.releaseMemory();
    }

    /**
     * Returns at once; the upload and the follow-up sync run on a newly created cached thread
     * pool, and callback receives the outcome on the UI thread.
     */
    public static void addLive(String title, int status, long duration,
                               String videoUrl, String imageUrl, AddLiveCallback callback) {
        AddLiveTask task = new AddLiveTask(title, status, duration, videoUrl, imageUrl, callback);
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Deletes on the server first; local rows are removed only after the server answers RetCode 1.
     */
    public static void deleteLocalLives(List<Integer> liveIds, LocalDeleteCallback callback) {
        DeleteLocalLivesTask task = new DeleteLocalLivesTask(liveIds, callback);
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

    private static class AddLiveTask extends AsyncTask {
        LiveVideo live;
        AddLiveCallback callback;

        /**
         * imageUrl is kept as the thumbnail and later handed to addFile under the name Image; the
         * page URL field is reused to carry the creation day.
         */
        AddLiveTask(String title, int status, long duration, String videoUrl, String imageUrl, AddLiveCallback callback) {
            live = new LiveVideo();
            live.setTitle(title);
            live.setStatus(status);
            live.setTimestamp(duration);
            live.setThumbnailUrl(imageUrl);
            live.setVideoUrl(videoUrl);
            // Locale.US keeps the yyyy-MM-dd digits in ASCII whatever the device locale, so the
            // value sorts and transmits consistently.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            live.setPageUrl(sdf.format(new Date()));
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                HttpRequest request = new GatewayRequest("live", "addLive", true);
                request.addParam("name", live.getTitle());
                request.addParam("type", String.valueOf(live.getStatus()));
                request.addParam("duration", String.valueOf(live.getTimestamp()));
                request.addParam("added", live.getPageUrl());
                request.addParam("liveUrl", live.getVideoUrl());
                // The thumbnail is attached with addFile under the name Image, next to the text
                // parameters above.
                request.addFile(live.getThumbnailUrl(), "Image");
                request.post();

                String json = request.getResponseBody();
                JSONObject response = new JSONObject(json);
                int code = JsonUtils.getInt(response, "RetCode", 0);
                // A missing RetCode reads as 0 and counts as failure.
                if (code == 1) {

                    // sync the local live list
                    LiveDb liveDb = new LiveDb();
                    // syncLiveList runs on this worker thread, so the caller's onSuccess fires
                    // only after the local table was refreshed. Its int result is ignored, and
                    // true is returned even if that sync stops early.
                    liveDb.syncLiveList();
                    return true;
                }
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boxed Boolean on every path, so the cast holds; any false,
            // including the caught exceptions above, reaches onFailure.
            Boolean value = (Boolean)result;
            if (value != null && value.booleanValue()) {
                callback.onSuccess();

            } else {
                callback.onFailure();
            }
        }
    }

    private static class DeleteLocalLivesTask extends AsyncTask {
        LocalDeleteCallback callback;
        List<Integer> liveIds;

        DeleteLocalLivesTask(List<Integer> liveIds, LocalDeleteCallback callback) {
            this.callback = callback;
            this.liveIds = liveIds;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // json stays null when the URI cannot be built or the response body is null, and
            // onPostExecute reports either case as failure.
            String json = null;
            try {
                HttpRequest request = new GatewayRequest("live", "delLive", true);
                // All IDs go in a single liveId parameter joined with commas, so one request
                // covers the whole list.
                request.addParam("liveId", JsonUtils.joinList(liveIds, ","));
                request.post();
                json = request.getResponseBody();
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(Object result) {
            String json = (String)result;
            if (json == null) {
                callback.onFailure();
            } else {
                try {
                    JSONObject response = new JSONObject(json);
                    int code = response.getInt("RetCode");
                    if (code == 1) {
                        // Local removal runs on the UI thread in onPostExecute, with one delete
                        // per ID, and only after RetCode 1.
                        LiveDb liveDb = new LiveDb();
                        for (Integer liveId : liveIds) {
                            liveDb.removeLive(liveId);
                        }

                        // apply writes asynchronously. This localTick lives in the "mylive" file,
                        // apart from the mylive_tick_ sync key in the data preferences.
                        WFApp.getInstance().getSharedPreferences("mylive", Context.MODE_PRIVATE)
                                .edit().putLong("localTick", System.currentTimeMillis()).apply();
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                } catch (JSONException ex) {
                    callback.onFailure();
                }
            }
        }
    }

    public ArrayList<LiveVideo> getLiveList() {
        ArrayList<LiveVideo> localLives = new ArrayList<>();
        // Ordering by mylive_added and then mylive_seq puts the newest day first and, within one
        // day, the higher live sequence first.
        Cursor c = queryOrdered("mylive_mstr", "*", "mylive_mem_seq=?", new String[]{
                MemberSession.getInstance().getUserNbr()
        }, "mylive_added desc,mylive_seq desc");
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    LiveVideo video = new LiveVideo();
                    // Columns are looked up by name, so the order of the * projection does not
                    // matter; each goes back into the same LiveVideo field saveLive took it from.
                    video.setLiveId(c.getInt(c.getColumnIndex("mylive_seq")));
                    video.setTitle(c.getString(c.getColumnIndex("mylive_name")));
                    video.setThumbnailUrl(c.getString(c.getColumnIndex("mylive_image")));
                    video.setVideoUrl(c.getString(c.getColumnIndex("mylive_live_url")));
                    video.setPageUrl(c.getString(c.getColumnIndex("mylive_added")));
                    video.setTimestamp(c.getLong(c.getColumnIndex("mylive_duration")));
                    video.setStatus(c.getInt(c.getColumnIndex("mylive_type")));
                    localLives.add(video);

                } while (c.moveToNext());
            }
            c.close();
        }
        return localLives;
    }

    /**
     * Returns 1 if any row was deleted or written during this call, 0 if the run finished with no
     * changes, and -1 if it stopped before finishing without changes. For example, one finished
     * page with empty Deleted and Data gives 0, while a run that saves two rows and then hits a
     * request error gives 1.
     */
    public int syncLiveList() {
        int result = -1;
        boolean finish = false;
        SharedPreferences preferences = WFApp.getInstance().getDataPreferences();
        // Cleared first, so the finish flag reads false while a run is in progress or after a run
        // that stopped early.
        preferences.edit().putBoolean("mylive_finish_" + MemberSession.getInstance().getUserNbr(), false).apply();
        int page = preferences.getInt("mylive_page_" + MemberSession.getInstance().getUserNbr(), 0);
        int lastTick = preferences.getInt("mylive_tick_" + MemberSession.getInstance().getUserNbr(), 0);
        int newTick = lastTick;
        do {
            try {
                HttpRequest request = new GatewayRequest("live", "myLiveList", true);
                request.addParam("_page", String.valueOf(page));
                request.addParam("_pageSize", String.valueOf(100));
                // As in the follow sync, lastTick stays fixed for every page of this run and only
                // page advances.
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
                            JSONArray array = JsonUtils.getJsonArray(response, "Deleted");
                            for (int i = 0, len = array.length(); i < len; ++i) {
                                removeLive(array.getInt(i));
                                result = 1;
                            }
                            array = JsonUtils.getJsonArray(response, "Data");
                            for (int i = 0, len = array.length(); i < len; ++i) {
                                JSONObject child = array.getJSONObject(i);
                                if (child != null) {
                                    // Entries lacking type or liveId are skipped and do not set
                                    // result; other missing fields become empty strings or 0.
                                    if (child.has("type") && child.has("liveId")) {
                                        LiveVideo video = new LiveVideo();
                                        video.setTitle(JsonUtils.getString(child, "name", ""));
                                        video.setThumbnailUrl(JsonUtils.getString(child, "Image", ""));
                                        video.setTimestamp(JsonUtils.getInt(child, "duration", 0));
                                        video.setPageUrl(JsonUtils.getString(child, "added", ""));
                                        video.setLiveId(JsonUtils.getInt(child, "liveId", 0));
                                        video.setVideoUrl(JsonUtils.getString(child, "liveUrl", ""));
                                        video.setStatus(JsonUtils.getInt(child, "type", 0));
                                        saveLive(video);
                                        result = 1;
                                    }
                                }
                            }

                            SharedPreferences.Editor editor = preferences.edit();
                            if (finish) {
                                editor.putBoolean("mylive_finish_" + MemberSession.getInstance().getUserNbr(), true);
                                editor.putInt("mylive_tick_" + MemberSession.getInstance().getUserNbr(), newTick).apply();
                                // result stays 1 if any page changed rows; only an unchanged run
                                // turns -1 into 0 here.
                                if (result == -1) result = 0;
                                page = 0;
                            }
                            else {
                                ++page;
                            }
                            editor.putInt("mylive_page_" + MemberSession.getInstance().getUserNbr(), page);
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
                } else {
                    break;
                }
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
                break;
            }
        } while (!finish && MemberSession.getInstance().isLogin());
        return result;
    }
}
