/*
 * Talks to the gateway "live" service without touching the local mylive_mstr table: one call
 * fetches a single page of the member's live list, and the other deletes lives by ID. Each public
 * method starts an AsyncTask on a newly created cached thread pool. doInBackground only posts and
 * returns the raw body, and onPostExecute parses it on the UI thread and calls exactly one
 * callback method. A null body, a RetCode other than 1 or any JSON error leads to onFailure.
 */
package com.galnovio.wonderfie.member.cache;

import android.os.AsyncTask;

import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.member.live.LiveVideo;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveRemote {
    public interface LiveListCallback {
        /**
         * The second argument is true when the server's IsFinish is 1.
         */
        void onLoaded(List<LiveVideo> videos, boolean hasMore);
        void onFailure();
    }

    public interface DeleteLiveCallback {
        void onSuccess();
        void onFailure();
    }

    private static class LoadLiveListTask extends AsyncTask {
        LiveListCallback callback;
        int page, lastTick;

        LoadLiveListTask(int page, int lastTick, LiveListCallback callback) {
            this.callback = callback;
            this.page = page;
            this.lastTick = lastTick;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String json = null;
            try {
                HttpRequest request = new GatewayRequest("live", "myLiveList", true);
                request.addParam("_page", "" + page);
                // Pages here hold 10 items, unlike the 100 used by LiveDb.syncLiveList; page and
                // lastTick are passed through as given.
                request.addParam("_pageSize", "10");
                request.addParam("_lastTick", "" + lastTick);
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
                        List<LiveVideo> videos = new ArrayList<>();
                        // Unlike the lenient JsonUtils reads in LiveDb, these getters throw on any
                        // missing field, so one incomplete item makes the whole page end in
                        // onFailure.
                        JSONArray array = response.getJSONArray("Data");
                        for (int i = 0; i < array.length(); ++i) {
                            LiveVideo video = new LiveVideo();
                            JSONObject userObject = array.getJSONObject(i);
                            video.setTitle(userObject.getString("name"));
                            video.setThumbnailUrl(userObject.getString("Image"));
                            video.setTimestamp(userObject.getLong("duration"));
                            video.setPageUrl(userObject.getString("added"));
                            video.setLiveId(userObject.getInt("liveId"));
                            video.setVideoUrl(userObject.getString("liveUrl"));
                            video.setStatus(userObject.getInt("type"));
                            videos.add(video);
                        }
                        // IsFinish is required as well; if it is absent, the call ends in
                        // onFailure even after every item parsed.
                        int finished  = response.getInt("IsFinish");
                        callback.onLoaded(videos, finished == 1);
                    } else {
                        callback.onFailure();
                    }
                }
                catch (JSONException ex) {
                    callback.onFailure();
                }
            }
        }
    }

    private static class DeleteLiveTask extends AsyncTask {
        DeleteLiveCallback callback;
        List<Integer> liveIds;

        DeleteLiveTask(List<Integer> liveIds, DeleteLiveCallback callback) {
            this.callback = callback;
            this.liveIds = liveIds;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String json = null;
            try {
                HttpRequest request = new GatewayRequest("live", "delLive", true);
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
                    // Success here changes nothing locally; LiveDb.deleteLocalLives sends the same
                    // request and also removes the local rows.
                    if (code == 1) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }
                catch (JSONException ex) {
                    callback.onFailure();
                }
            }
        }
    }

    public static void loadLiveList(int page, int lastTick, LiveListCallback callback) {
        LoadLiveListTask task = new LoadLiveListTask(page, lastTick, callback);
        // Each call builds its own task and pool, so overlapping loads run independently and their
        // callbacks may arrive in any order.
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

    public static void deleteLives(List<Integer> liveIds, DeleteLiveCallback callback) {
        DeleteLiveTask task = new DeleteLiveTask(liveIds, callback);
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }
}
