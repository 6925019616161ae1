/*
 * Runs a live video on the Facebook Graph API for the signed-in user or for a set target id. It
 * creates the video, polls its status, changes its privacy, reads reactions and comments, ends or
 * deletes the video, and lists the user's accounts and open groups. Network work runs off the main
 * thread, in AsyncTasks or plain threads. Results come back through callbacks, either from
 * onPostExecute or posted to the inherited handler. The video calls read videoId, which only
 * createLiveVideo or the Parcel constructor sets, so one of those must come first. reinitialize
 * clears the per-session fields before a new session.
 */
package com.torrodor.live;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.facebook.AccessToken;
import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.image.JsonUtils;
import app.analytics.GaEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session object whose Parcel form carries every field except the reaction map and the fetch
 * thread, which start empty after unparceling.
 */
public class LiveActionFb extends LiveSession implements Parcelable {
    /**
     * Graph ids and tokens. pageToken, when set, replaces accessToken in the video calls (see
     * getActiveToken), and nextPageUrl holds where reaction paging left off.
     */
    private String userId, pageToken, accessToken, pageId, groupId, videoId, nextPageUrl;
    /**
     * Reactions seen so far, keyed by user id in insertion order. setViewers uses it to avoid
     * listing the same entry twice, and setConnectListener and reinitialize clear it.
     */
    private LinkedHashMap<String, LiveItem> reactionsById = new LinkedHashMap<>();
    /**
     * privacy must stay one of SELF, ALL_FRIENDS or EVERYONE for getPrivacy to return a known value.
     */
    private String privacy = "EVERYONE";
    /**
     * Chooses the analytics value in setLiveCallback, with page ahead of group. setPrivacy clears
     * both for any code other than -1.
     */
    private boolean pagePrivacy, groupPrivacy;
    /**
     * Non-null while a reaction fetch runs, so setViewers ignores calls until that fetch finishes
     * and nulls it.
     */
    private Thread fetchThread;

    /**
     * Standard Parcelable factory; createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<LiveActionFb> CREATOR = new Creator<LiveActionFb>() {
        @Override
        public LiveActionFb createFromParcel(Parcel source) {
            return new LiveActionFb(source);
        }

        @Override
        public LiveActionFb[] newArray(int size) {
            return new LiveActionFb[size];
        }
    };

    public LiveActionFb() {}

    /** The Graph API's base address (setting [Gw] facebookGraphUrl). */
    static String graphUrl() {
        // Ids are appended straight to this value, so it must end with a path separator for the
        // URLs built here to be valid.
        return com.galnovio.wonderfie.image.ConfigManager.getInstance().getString("Gw", "facebookGraphUrl");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field
     * means changing both methods together.
     */
    protected LiveActionFb(Parcel source) {
        userId = source.readString();
        pageToken = source.readString();
        accessToken = source.readString();
        pageId = source.readString();
        groupId = source.readString();
        videoId = source.readString();
        title = source.readString();
        roomId = source.readString();
        elapsedTime = source.readLong();
        privacy = source.readString();
        nextPageUrl = source.readString();
        playUrl = source.readString();
        coverPath = source.readString();
        pagePrivacy = source.readInt() == 1;
        groupPrivacy = source.readInt() == 1;
    }

    /**
     * True when no target id was set, in which case createLiveVideo posts to the signed-in user
     * and adds the privacy parameter.
     */
    static boolean hasNoUserId(LiveActionFb fb) {
        return TextUtils.isEmpty(fb.userId);
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setPageToken(String pageToken) {
        this.pageToken = pageToken;
    }

    /**
     * A page token, when present, wins over the user token. For example, after setPageToken("p")
     * the video calls use "p", and null or "" falls back to accessToken.
     */
    private String getActiveToken() {
        return TextUtils.isEmpty(pageToken) ? accessToken : pageToken;
    }

    public void setPagePrivacy(boolean pagePrivacy) {
        this.pagePrivacy = pagePrivacy;
    }

    public void setGroupPrivacy(boolean groupPrivacy) {
        this.groupPrivacy = groupPrivacy;
    }

    /**
     * Fetches the latest comments once per call. The token is read now, so a later setPageToken
     * does not change this request.
     */
    @Override
    public void setUserListListener(final UserListListener callback) {
        new LoadCommentsTask(videoId, getActiveToken(), callback).executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Uses the user token even when a page token is set.
     */
    public void loadGroups(GroupsCallback callback) {
        new LoadGroupsTask(accessToken, callback).executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Blocking GET of the video object, which callers in this class run on background threads.
     * Returns the status field, or null when the body does not parse as JSON.
     */
    public String getVideoStatus() {
        String url = graphUrl() + videoId + "?access_token=" + getActiveToken();
        HttpRequest request = new HttpRequest(url);
        request.get();
        String json = request.getResponseBody();
        try {
            return JsonUtils.getString(new JSONObject(json), "status", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts a poller and records the privacy analytics event right away, without waiting for the
     * poll result.
     */
    @Override
    public void setLiveCallback(final LiveCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String status;
                // Poll once a second while the status is unknown or still unpublished
                do {
                    // An interrupt only cuts the current wait short; polling carries on.
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    status = getVideoStatus();
                    // LIVE ends the loop with success, posted to the handler so the callback runs
                    // on the handler's thread.
                    if ("LIVE".equalsIgnoreCase(status)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess();
                            }
                        });
                        return;
                    }
                } while (status == null || "UNPUBLISHED".equalsIgnoreCase(status));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(0);
                    }
                });
            }
        }).start();
        // Page beats group, which beats the privacy string. For example, groupPrivacy true with
        // privacy SELF reports the group value.
        GaEvents.trackLivePrivacy(pagePrivacy ? com.torrodor.ui.R.string.ga_live_privacy_page
                : groupPrivacy ? com.torrodor.ui.R.string.ga_live_privacy_group
                : "ALL_FRIENDS".equalsIgnoreCase(privacy) ? com.torrodor.ui.R.string.ga_live_privacy_friend
                : "SELF".equalsIgnoreCase(privacy) ? com.torrodor.ui.R.string.ga_live_privacy_self
                : com.torrodor.ui.R.string.ga_live_privacy_everyone);
    }

    /**
     * Checks the status once, on a new thread, and reports the result on the handler thread.
     */
    @Override
    public void setRecordListener(final RecordListener callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String status = getVideoStatus();
                // With no handler the result is dropped and the listener is never called.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Unpublished or live reports state false, a failed lookup reports
                            // progress 0, and any other status reports state true.
                            if ("UNPUBLISHED".equalsIgnoreCase(status) || "LIVE".equalsIgnoreCase(status)) {
                                callback.onStateChanged(false);
                            } else if (status == null) {
                                callback.onProgress(0);
                            } else {
                                callback.onStateChanged(true);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Uses the user token, as loadGroups does.
     */
    public void loadAccounts(AccountsCallback callback) {
        new LoadAccountsTask(accessToken, callback).executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Falls back to the SDK's current token, which must exist when userId is empty.
     */
    private String resolveUserId() {
        return TextUtils.isEmpty(userId) ? AccessToken.getCurrentAccessToken().getUserId() : userId;
    }

    /**
     * Fills videoId, title and playUrl for the other calls; see CreateLiveVideoTask.
     */
    public void createLiveVideo(LiveVideoCallback callback) {
        new CreateLiveVideoTask(callback).executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Clears the reaction cache, then POSTs end_live_video for the current video. On the handler
     * thread it reports onConnected and logs elapsedTime, whatever the response was.
     */
    @Override
    public void setConnectListener(final ConnectListener listener) {
        reactionsById.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // end_live_video goes in the query string while the token is sent as a request
                // parameter.
                HttpRequest request = new HttpRequest(graphUrl() + videoId + "?end_live_video=true");
                request.addParam("access_token", getActiveToken());
                request.post();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnected();
                        GaEvents.trackLiveFbClose(elapsedTime);
                    }
                });
            }
        }).start();
    }

    /**
     * Delegates to the Facebook SDK's check of the current token.
     */
    private boolean isTokenActive() {
        return AccessToken.isCurrentAccessTokenActive();
    }

    /**
     * Works only with an active SDK token: it takes a fresh user token and clears per-session
     * fields. privacy, videoId and playUrl keep their values.
     */
    public void reinitialize(ResetCallback callback) {
        if (isTokenActive()) {
            accessToken = AccessToken.getCurrentAccessToken().getToken();
            roomId = "";
            elapsedTime = 0;
            pageToken = null;
            userId = null;
            pageId = null;
            groupId = null;
            title = null;
            pagePrivacy = false;
            groupPrivacy = false;
            reactionsById.clear();
            nextPageUrl = null;
            coverPath = null;
            callback.onSuccess();
        } else {
            callback.onFailure(0);
        }
    }

    /**
     * Sends an HTTP DELETE for the current video through CheckSuccessTask.
     */
    @Override
    public void setStartListener(final StartListener callback) {
        new CheckSuccessTask(videoId, getActiveToken(), callback).executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Passes code as the single execute argument, which SetPrivacyTask reads as params[0] and maps
     * the same way setPrivacy does.
     */
    @Override
    public void startStream(int code, StopListener callback) {
        new SetPrivacyTask(videoId, getActiveToken(), callback).executeOnExecutor(Executors.newCachedThreadPool(), code);
    }

    @Override
    public void setPrivacy(int code) {
        // A code of 1 means SELF, 2 means ALL_FRIENDS, and every other value, including -1,
        // means EVERYONE. Only -1 keeps the page and group flags; any other value clears them.
        privacy = code != 1 ? code != 2 ? "EVERYONE" : "ALL_FRIENDS" : "SELF";

        if (code != -1) {
            pagePrivacy = false;
            groupPrivacy = false;
        }
    }

    /**
     * Loads one page of reactions per call and appends new entries to viewers. Calls made while a
     * fetch is running do nothing.
     */
    @Override
    public void setViewers(final List<LiveItem> viewers) {
        if (fetchThread == null) {
            fetchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The first call, or one made after paging ran out, builds the page-one URL
                    // with limit 15. Later calls follow the stored next link.
                    String url = TextUtils.isEmpty(nextPageUrl) ? graphUrl() + videoId
                            + "/reactions?limit=15&access_token=" + getActiveToken() : nextPageUrl;
                    HttpRequest request = new HttpRequest(url);
                    request.get();
                    String body = request.getResponseBody();
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        JSONArray array = jsonObject.getJSONArray("data");

                        // A next link is kept for the following call, and paging without next
                        // resets to null so the next call starts again at page one. A response
                        // without paging leaves nextPageUrl as it was.
                        if (jsonObject.has("paging")) {
                            JSONObject pagingObject = jsonObject.getJSONObject("paging");
                            if (pagingObject.has("next")) {
                                nextPageUrl = pagingObject.getString("next");
                            } else {
                                nextPageUrl = null;
                            }
                        }

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            // getString throws when id, name or type is missing, which stops
                            // processing of this page at that item.
                            String userId = object.getString("id"), userName = object.getString("name"),
                                    userType = object.getString("type");
                            LiveItem result = null;
                            // An entry is added when the id is unseen, or when the stored item's
                            // name field differs from this reaction's type. For example, with a
                            // stored name field of LIKE, another LIKE is skipped and a LOVE is
                            // added.
                            if (!reactionsById.containsKey(userId) || !userType.equals(reactionsById.get(userId).name)) {
                                result = new LiveItem(userId, userName, userType);
                            }
                            if (result != null) {
                                reactionsById.put(userId, result);
                                // Locks viewers while adding. Once it holds 1000 items, new
                                // entries still go into reactionsById but are not listed.
                                synchronized (viewers) {
                                    if (viewers.size() < 1000) {
                                        viewers.add(result);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs even after a JSON error, so the next setViewers call can start a new
                    // fetch.
                    fetchThread = null;
                }
            });
            fetchThread.start();
        }
    }

    /**
     * Returns the id set by setPageId, or null.
     */
    @Override
    public String getStatusText() {
        return pageId;
    }

    /**
     * Returns the id set by setGroupId, or null.
     */
    @Override
    public String getDeviceModel() {
        return groupId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public int getPrivacy() {
        // This is the reverse of the mapping in setPrivacy. Any string other than the three
        // known ones gives -1.
        int type = -1;
        switch (privacy) {
            case "SELF":
                type = 1;
                break;
            case "ALL_FRIENDS":
                type = 2;
                break;
            case "EVERYONE":
                type = 0;
                break;
        }
        return type;
    }

    @Override
    public int getSourceType() {
        return 0;
    }

    /**
     * True when no userId is set, which is when createLiveVideo targets the signed-in user.
     */
    @Override
    public boolean isLive() {
        return TextUtils.isEmpty(userId);
    }

    /**
     * Returns a layout resource id from this module's R.
     */
    @Override
    public int getMode() {
        return R.layout.gw_main_live_privacy;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isPaused() {
        return true;
    }

    @Override
    public boolean isRecordingEnabled() {
        return false;
    }

    @Override
    public boolean isRunning() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor; booleans are written as 1 or 0 ints.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(pageToken);
        dest.writeString(accessToken);
        dest.writeString(pageId);
        dest.writeString(groupId);
        dest.writeString(videoId);
        dest.writeString(title);
        dest.writeString(roomId);
        dest.writeLong(elapsedTime);
        dest.writeString(privacy);
        dest.writeString(nextPageUrl);
        dest.writeString(playUrl);
        dest.writeString(coverPath);
        dest.writeInt(pagePrivacy ? 1 : 0);
        dest.writeInt(groupPrivacy ? 1 : 0);
    }

    public interface GroupsCallback {
        void onGroupsLoaded(List<FbGroup> groups);
    }

    public interface AccountsCallback {
        void onAccountsLoaded(List<FbAccount> accounts);
    }

    /**
     * CreateLiveVideoTask calls onFailure with code 0 and a null url.
     */
    public interface LiveVideoCallback {
        void onSuccess();

        void onFailure(int code, String url);
    }

    public interface ResetCallback {
        void onSuccess();

        void onFailure(int code);
    }

    /**
     * Static, so it holds no reference to the session, only the token copied when it was created.
     */
    private static class LoadAccountsTask extends AsyncTask<Void, Void, List> {
        AccountsCallback callback;
        String accessToken;

        LoadAccountsTask(String token, AccountsCallback callback) {
            accessToken = token;
            this.callback = callback;
        }

        @Override
        protected List doInBackground(Void... params) {
            // Starts from the signed-in user's accounts edge and requests each account's
            // access_token along with name, picture, id and category.
            String url = graphUrl() + AccessToken.getCurrentAccessToken().getUserId()
                    + "/accounts?fields=name,picture,id,access_token,category" + "&access_token=" + accessToken;
            List<FbAccount> results = new ArrayList<>();
            // One request per loop. Any JSON error ends the loop and keeps what was collected so
            // far.
            while (URLUtil.isNetworkUrl(url)) {
                HttpRequest request = new HttpRequest(url);
                request.get();
                String json = request.getResponseBody();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("data")) {
                        JSONArray subArray = jsonObject.getJSONArray("data");
                        int length = subArray.length();
                        for (int i = 0; i < length; i++) {
                            // Entries without an id are skipped, and an empty string is passed as
                            // the default for each field read.
                            String pageId = JsonUtils.getString(subArray.getJSONObject(i), "id", "");
                            if (!TextUtils.isEmpty(pageId)) {
                                String name = JsonUtils.getString(subArray.getJSONObject(i), "name", "");
                                String token = JsonUtils.getString(subArray.getJSONObject(i), "access_token", "");

                                String pictureUrl = "";
                                if (subArray.getJSONObject(i).has("picture")) {
                                    JSONObject pictureObj = subArray.getJSONObject(i).getJSONObject("picture");
                                    if (pictureObj.has("data")) {
                                        pictureUrl = JsonUtils.getString(pictureObj.getJSONObject("data"), "url", "");
                                    }
                                }
                                results.add(new FbAccount(pageId, token, name, pictureUrl));
                            }
                        }
                    }

                    // The next url comes from paging.cursors.after. Another request is made only
                    // when that value is a network URL; otherwise the loop ends.
                    url = "";
                    if (jsonObject.has("paging")) {
                        JSONObject pagingObject = jsonObject.getJSONObject("paging");
                        if (pagingObject.has("cursors")) {
                            url = JsonUtils.getString(pagingObject.getJSONObject("cursors"), "after", "");
                        }
                    }
                } catch (JSONException e) {
                    break;
                }
            }
            return results;
        }

        @Override
        protected void onPostExecute(List accounts) {
            super.onPostExecute(accounts);
            // Runs on the main thread with the collected list, which is empty when nothing parsed.
            callback.onAccountsLoaded(accounts);
        }
    }

    /**
     * Same paging loop as LoadAccountsTask, run over the user's groups edge.
     */
    private static class LoadGroupsTask extends AsyncTask<Void, Void, List> {
        GroupsCallback callback;
        String accessToken;

        LoadGroupsTask(String token, GroupsCallback callback) {
            accessToken = token;
            this.callback = callback;
        }

        @Override
        protected List doInBackground(Void... params) {
            String url = graphUrl() + AccessToken.getCurrentAccessToken().getUserId()
                    + "/groups?fields=name,picture,id,access_token,category,privacy" + "&access_token=" + accessToken;
            List<FbGroup> results = new ArrayList<>();
            while (URLUtil.isNetworkUrl(url)) {
                HttpRequest request = new HttpRequest(url);
                request.get();
                String json = request.getResponseBody();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("data")) {
                        JSONArray subArray = jsonObject.getJSONArray("data");
                        int length = subArray.length();
                        for (int i = 0; i < length; i++) {
                            // Keeps only groups whose privacy is OPEN, ignoring case; for example,
                            // CLOSED and SECRET groups are dropped.
                            if ("OPEN".equalsIgnoreCase(JsonUtils.getString(subArray.getJSONObject(i), "privacy", ""))) {
                                String groupId = JsonUtils.getString(subArray.getJSONObject(i), "id", "");
                                if (!TextUtils.isEmpty(groupId)) {
                                    String name = JsonUtils.getString(subArray.getJSONObject(i), "name", "");
                                    String pictureUrl = "";
                                    if (subArray.getJSONObject(i).has("picture")) {
                                        JSONObject pictureObj = subArray.getJSONObject(i).getJSONObject("picture");
                                        if (pictureObj.has("data")) {
                                            pictureUrl = JsonUtils.getString(pictureObj.getJSONObject("data"), "url", "");
                                        }
                                    }
                                    results.add(new FbGroup(groupId, name, pictureUrl));
                                }
                            }
                        }
                    }

                    url = "";
                    if (jsonObject.has("paging")) {
                        JSONObject pagingObject = jsonObject.getJSONObject("paging");
                        if (pagingObject.has("cursors")) {
                            url = JsonUtils.getString(pagingObject.getJSONObject("cursors"), "after", "");
                        }
                    }
                } catch (JSONException e) {
                    break;
                }
            }
            return results;
        }

        @Override
        protected void onPostExecute(List groups) {
            super.onPostExecute(groups);
            callback.onGroupsLoaded(groups);
        }
    }

    /**
     * Non-static because it reads and writes the session's videoId, title, privacy and roomId.
     */
    private class CreateLiveVideoTask extends AsyncTask<Void, Void, String> {
        LiveVideoCallback callback;

        CreateLiveVideoTask(LiveVideoCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Posts to the live_videos edge of the set userId, or of the signed-in user when none
            // is set.
            String url = graphUrl() + resolveUserId() + "/live_videos";
            HttpRequest request = new HttpRequest(url);
            request.addParam("access_token", getActiveToken());
            // Privacy is sent as JSON such as {"value":"SELF"}, and only when no userId is set.
            if (hasNoUserId(LiveActionFb.this)) {
                JSONObject privacyJson = new JSONObject();
                try {
                    privacyJson.put("value", privacy);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                request.addParam("privacy", privacyJson.toString());
            }
            // roomId is sent as the video description.
            request.addParam("description", roomId);
            request.setBodyFormat(1);
            request.post();
            String json = request.getResponseBody(), streamUrl = null, token = getActiveToken();
            try {
                JSONObject jsonObject = new JSONObject(json);
                // If the response lacks these keys, streamUrl stays null.
                streamUrl = jsonObject.getString("secure_stream_url");
                videoId = jsonObject.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A second request reads the video's permalink to build title.
            url = graphUrl() + videoId + "?fields=permalink_url&access_token=" + getActiveToken();
            request = new HttpRequest(url);
            request.get();
            json = request.getResponseBody();
            try {
                JSONObject jsonObject = new JSONObject(json);
                String permalinkUrl = JsonUtils.getString(jsonObject, "permalink_url", "");
                if (!TextUtils.isEmpty(permalinkUrl)) {
                    title = "https://www.facebook.com" + permalinkUrl;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Success needs a non-empty title; without one the stream URL is dropped and null is
            // returned.
            return TextUtils.isEmpty(title) ? null : streamUrl;
        }

        @Override
        protected void onPostExecute(String streamLink) {
            // Sets playUrl on the main thread, to null on failure, before the callback runs.
            playUrl = streamLink;
            if (TextUtils.isEmpty(streamLink)) {
                callback.onFailure(0, null);
            } else {
                callback.onSuccess();
            }
        }
    }

    /**
     * Updates the video's privacy with a POST, reporting onStopped when the request has no error
     * and onStopFailed(0) otherwise.
     */
    private static class SetPrivacyTask extends AsyncTask<Integer, Void, Boolean> {
        StopListener callback;
        String accessToken, videoId;

        SetPrivacyTask(String id, String token, StopListener callback) {
            videoId = id;
            accessToken = token;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            Map<String, String> map = new HashMap<>();
            // The caller must pass the privacy code as the single execute parameter. It uses the same
            // mapping as setPrivacy.
            int code = params[0];
            String privacy = code != 1 ? code != 2 ? "EVERYONE" : "ALL_FRIENDS" : "SELF";
            JSONObject privacyJson = new JSONObject();
            try {
                privacyJson.put("value", privacy);
            } catch (Exception e) {
                e.printStackTrace();
            }
            map.put("privacy", privacyJson.toString());
            String url = graphUrl() + videoId;
            HttpRequest request = new HttpRequest(url);
            request.addParam("access_token", accessToken);
            // Sends the privacy JSON as a request parameter next to the token.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                request.addParam(entry.getKey(), entry.getValue());
            }
            request.post();
            // Success means only that HttpRequest flagged no error; the response body is not read.
            return request.hasError() == false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                callback.onStopped();
            } else {
                callback.onStopFailed(0);
            }
        }
    }

    /**
     * Deletes the video with HTTP DELETE. It reports onStarted, and logs the delete analytics
     * event, only when the response's success field reads true.
     */
    private static class CheckSuccessTask extends AsyncTask<Void, Void, Boolean> {
        StartListener callback;
        String accessToken, videoId;

        CheckSuccessTask(String id, String token, StartListener callback) {
            videoId = id;
            accessToken = token;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String url = graphUrl() + videoId + "?access_token=" + accessToken;
            HttpRequest request = new HttpRequest(url);
            request.delete();
            String json = request.getResponseBody();
            boolean isSuccess = false;
            try {
                JSONObject jsonObject = new JSONObject(json);
                // A missing field or a non-JSON body leaves isSuccess false.
                isSuccess = "true".equalsIgnoreCase(jsonObject.getString("success"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                callback.onStarted();
                GaEvents.trackLiveFbDelete();
            } else {
                callback.onStartFailed(0);
            }
        }
    }

    /**
     * Reads up to 15 of the newest comments on the video.
     */
    private static class LoadCommentsTask extends AsyncTask<Void, Void, List> {
        UserListListener callback;
        String accessToken, videoId;

        LoadCommentsTask(String id, String token, UserListListener callback) {
            videoId = id;
            accessToken = token;
            this.callback = callback;
        }

        @Override
        protected List doInBackground(Void... params) {
            String url = graphUrl() + videoId + "/comments?order=reverse_chronological"
                    + "&limit=15" + "&access_token=" + accessToken;
            HttpRequest request = new HttpRequest(url);
            request.get();
            String body = request.getResponseBody();
            // Stays null when the body or its data array cannot be read, which onPostExecute
            // reports as onCountChanged(0).
            List<FbComment> list = null;
            try {
                JSONObject jsonObject = new JSONObject(body);
                JSONArray array = jsonObject.getJSONArray("data");
                list = new ArrayList<>();
                for (int i = 0, size = array.length(); i < size; i++) {
                    JSONObject object = array.getJSONObject(i);
                    String id = object.getString("id"), message = object.getString("message"), fromId = "", fromName = "", fromPic = "";
                    if (object.has("from")) {
                        JSONObject fromObject = object.getJSONObject("from");
                        fromId = fromObject.getString("id");
                        fromName = fromObject.getString("name");
                        // The picture URL is built from the commenter id; comments without from
                        // keep empty author fields.
                        fromPic = "http://graph.facebook.com/" + fromId + "/picture?type=small";
                    }
                    list.add(new FbComment(id, message, fromId, fromName, fromPic));
                }
                // The API returns newest first and this reverses to oldest first; for example, c3,
                // c2, c1 becomes c1, c2, c3.
                Collections.reverse(list);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List result) {
            super.onPostExecute(result);
            if (result != null) {
                callback.onUsersChanged(result);
            } else {
                callback.onCountChanged(0);
            }
        }
    }
}
