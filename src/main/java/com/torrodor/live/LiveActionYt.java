/*
 * Drives a YouTube live broadcast through the YouTube Data API. Each listener-taking method, and
 * startStream, builds the API client on first use and launches one AsyncTask on a new cached
 * thread pool. The broadcast id, stream id, chat id and account name are copied into the tasks
 * when they are created, so they must be set through the setters or the Parcel constructor first.
 * StartStreamTask waits for the stream to go active and moves the broadcast to testing and then
 * live. The other tasks end, re-privatise, query, delete, or read chat for the broadcast. Any
 * exception in a task's background work cancels it, so the listener's failure callback runs in
 * place of its success callback.
 */
package com.torrodor.live;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageAuthorDetails;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log2.Log;

import app.analytics.GaEvents;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

public class LiveActionYt extends LiveSession implements Parcelable {

    /**
     * These are the privacyStatus strings sent to the API. The privacy field always holds one of
     * them unless a Parcel supplied something else.
     */
    private static final String PRIVACY_EVERYONE = "public";
    private static final String PRIVACY_FRIENDS = "unlisted";
    private static final String PRIVACY_SELF = "private";

    /**
     * Ends the broadcast by transitioning it to complete and then polling until the lifecycle
     * reports complete. timeoutMs is never used as a limit; it is only handed to the close event
     * in onPostExecute.
     */
    private static class CompleteBroadcastTask extends AsyncTask<Void, Void, Boolean> {
        YouTube youTube;

        String broadcastId;
        LiveSession.ConnectListener callback;
        long timeoutMs;

        CompleteBroadcastTask(YouTube youTube, String broadcastId, long timeoutMs, ConnectListener callback) {
            this.youTube = youTube;
            this.broadcastId = broadcastId;
            this.timeoutMs = timeoutMs;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                completeBroadcast();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // Calling cancel inside doInBackground makes AsyncTask run onCancelled instead of
                // onPostExecute, so the listener sees onConnectFailed(0). Every task in this class
                // ends its failures this way.
                cancel(true);
            }
            return false;
        }

        @Override
        protected void onCancelled() {
            callback.onConnectFailed(0);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // This runs only when doInBackground returned true, because the false path always
            // cancels first.
            callback.onConnected();
            GaEvents.trackLiveYtClose(timeoutMs);
        }

        private boolean completeBroadcast() throws IOException {
            final String STATE_COMPLETE = "complete";
            // A broadcast that is already complete skips both the transition request and the poll
            // loop.
            if(hasStatus(STATE_COMPLETE)) {
                return true;
            }
            youTube.liveBroadcasts().transition(STATE_COMPLETE, broadcastId, "status").execute();
            // This polls once a second with no limit on attempts. An interrupt is logged and the
            // loop goes on, so only an exception from the status query ends the wait early.
            while (!hasStatus(STATE_COMPLETE)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        private boolean hasStatus(String status) throws IOException {
            // Only the id and status parts are requested, and the first returned item is taken as
            // the broadcast. A null or empty list gives false, so an id the API does not return
            // never matches.
            LiveBroadcastListResponse bl = youTube.liveBroadcasts().list("id,status")
                    .setId(broadcastId)
                    .execute();
            List<LiveBroadcast> items = bl.getItems();
            if (items != null && items.size() > 0) {
                LiveBroadcast lb = items.get(0);
                if (lb != null) {
                    Log.logDebug(CompleteBroadcastTask.class, new StringBuilder().append("tomLiveLifeCycleStatus:").append(lb.getStatus().getLifeCycleStatus()).toString());
                    return lb.getStatus().getLifeCycleStatus().equals(status);
                }
            }
            return false;
        }
    }

    /**
     * Applies a privacy code to the broadcast. The integer passed to executeOnExecutor is mapped
     * by privacyFromCode. Success calls onStopped; any exception calls onStopFailed(0).
     */
    private static class PrivacyTask extends AsyncTask<Integer, Void, Boolean> {
        YouTube youTube;

        String broadcastId;
        LiveSession.StopListener callback;

        PrivacyTask(YouTube youTube, String broadcastId, StopListener callback) {
            this.youTube = youTube;
            this.broadcastId = broadcastId;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            try {
                // integers[0] is the code that startStream passed in, for example 2, which becomes
                // "unlisted".
                return updatePrivacy(privacyFromCode(integers[0]));
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }
            return false;
        }

        @Override
        protected void onCancelled() {
            callback.onStopFailed(0);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            callback.onStopped();
        }

        private boolean updatePrivacy(String privacy) throws IOException {
            // The update body carries only the id and status.privacyStatus, and it is sent with
            // part "status".
            LiveBroadcast liveBroadcast = new LiveBroadcast();
            liveBroadcast.setId(broadcastId);
            LiveBroadcastStatus liveBroadcastStatus = new LiveBroadcastStatus();
            liveBroadcastStatus.setPrivacyStatus(privacy);
            liveBroadcast.setStatus(liveBroadcastStatus);
            youTube.liveBroadcasts().update("status", liveBroadcast).execute();
            return true;
        }
    }

    /**
     * Reports through onStateChanged whether the broadcast lifecycle is outside the six listed
     * states. For example, "live" matches, so the listener gets false. "complete" matches none, so
     * it gets true. A broadcast that is not returned at all also gives true.
     */
    private static class BroadcastStatusTask extends AsyncTask<Void, Void, Boolean> {
        YouTube youTube;

        String broadcastId;
        LiveSession.RecordListener callback;

        BroadcastStatusTask(YouTube youTube, String broadcastId, LiveSession.RecordListener callback) {
            this.youTube = youTube;
            this.broadcastId = broadcastId;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                final String STATE_CREATED = "created";
                final String STATE_LIVE = "live";
                final String STATE_LIVE_STARTING = "liveStarting";
                final String STATE_READY = "ready";
                final String STATE_TESTING = "testing";
                final String STATE_TEST_STARTING = "testStarting";
                return !matchesLifeCycle(STATE_CREATED, STATE_LIVE, STATE_LIVE_STARTING, STATE_READY, STATE_TEST_STARTING, STATE_TESTING);
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }
            return false;
        }

        @Override
        protected void onCancelled() {
            // On failure the record listener gets onProgress(0) rather than any state change.
            callback.onProgress(0);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            callback.onStateChanged(result);
        }

        private boolean matchesLifeCycle(String... statuses) throws IOException {
            LiveBroadcastListResponse bl = youTube.liveBroadcasts().list("id,status")
                    .setId(broadcastId)
                    .execute();
            List<LiveBroadcast> items = bl.getItems();
            if (items != null && items.size() > 0) {
                LiveBroadcast lb = items.get(0);
                if (lb != null) {
                    Log.logDebug(BroadcastStatusTask.class, new StringBuilder().append("tomLiveLifeCycleStatus:").append(lb.getStatus().getLifeCycleStatus()).toString());
                    // The loop returns on the first match, so the order of the statuses does not
                    // change the result.
                    for (String status: statuses) {
                        if (lb.getStatus().getLifeCycleStatus().equals(status)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Deletes the broadcast. Success calls onStarted and records the delete event; any exception
     * calls onStartFailed(0).
     */
    private static class DeleteBroadcastTask extends AsyncTask<Void, Void, Boolean> {
        YouTube youTube;

        String broadcastId;
        StartListener callback;

        DeleteBroadcastTask(YouTube youTube, String broadcastId, StartListener callback) {
            this.youTube = youTube;
            this.broadcastId = broadcastId;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                return deleteBroadcast();
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }
            return false;
        }

        @Override
        protected void onCancelled() {
            callback.onStartFailed(0);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            callback.onStarted();
            GaEvents.trackLiveYtDelete();
        }

        private boolean deleteBroadcast() throws IOException {
            youTube.liveBroadcasts().delete(broadcastId)
                    .execute();
            return true;
        }
    }

    /**
     * Fetches the chat messages for chatId once and turns each one with display content into an
     * FbComment built from the message id, display text, author channel id, author name and
     * profile image URL.
     */
    private static class ChatMessagesTask extends AsyncTask<Void, Void, List<FbComment>> {
        YouTube youTube;

        String chatId;
        LiveSession.UserListListener callback;

        ChatMessagesTask(YouTube youTube, String chatId, UserListListener callback) {
            this.youTube = youTube;
            this.chatId = chatId;
            this.callback = callback;
        }

        @Override
        protected List<FbComment> doInBackground(Void... voids) {
            try {
                return fetchChatMessages();
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }
            // A null result is reached only after cancel. onPostExecute still guards against null
            // and reports a count of 0 in that case.
            return null;
        }

        @Override
        protected void onCancelled() {
            // Failure reports a count of 0, the same signal onPostExecute sends for a null list.
            callback.onCountChanged(0);
        }

        @Override
        protected void onPostExecute(List<FbComment> comments) {
            if (comments != null) {
                callback.onUsersChanged(comments);
            } else {
                callback.onCountChanged(0);
            }
        }

        private List<FbComment> fetchChatMessages() throws IOException {
            LiveChatMessageListResponse messages =
                    youTube.liveChatMessages().list(this.chatId, "snippet, authorDetails").execute();

            List<FbComment> comments = new ArrayList<>();
            List<LiveChatMessage> items = messages.getItems();
            // Messages whose snippet says they have no display content are skipped, so the
            // returned list can be shorter than the response.
            for (LiveChatMessage msg : items) {
                LiveChatMessageSnippet snippet = msg.getSnippet();
                if (!snippet.getHasDisplayContent()) {
                    continue;
                }
                LiveChatMessageAuthorDetails authorDetails = msg.getAuthorDetails();
                comments.add(new FbComment(msg.getId(), snippet.getDisplayMessage(), authorDetails.getChannelId(), authorDetails.getDisplayName(), authorDetails.getProfileImageUrl()));
            }
            return comments;
        }
    }

    /**
     * Starts the broadcast in order: refuse a broadcast that is already complete, wait for the
     * stream to go active, then transition to testing and then live. Progress is reported to the
     * LiveCallback as a step number and a stage text.
     */
    private static class StartStreamTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * These counters are read and written only in onProgressUpdate, which AsyncTask runs on
         * the main thread, so the worker thread never touches them.
         */
        private int progress = 0;
        private int maxProgress = 0;

        YouTube youTube;

        String broadcastId;
        String streamId;
        LiveSession.LiveCallback callback;

        StartStreamTask(YouTube youTube, String broadcastId, String streamId, LiveCallback callback) {
            this.youTube = youTube;
            this.broadcastId = broadcastId;
            this.streamId = streamId;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                return runStartSequence();
            }catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }
            return false;
        }

        @Override
        protected void onCancelled() {
            callback.onFailure(0);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            callback.onSuccess();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // A bare publishProgress() advances one step. One value sets the step. Two values also
            // set the cap, clamped to 100. For example, publishProgress(1, 5) gives step 1 with
            // cap 5. Each later poll adds 1 but stops at 5 until publishProgress(6, 17) raises the
            // cap.
            if (values == null || values.length == 0) {
                progress++;
            } else {
                if (values.length > 0) {
                    progress = values[0];
                }
                if (values.length == 2) {
                    maxProgress = values[1];
                    if (maxProgress > 100) {
                        maxProgress = 100;
                    }
                }
            }
            // The cap keeps open-ended polling from running the step into the next stage's band.
            if (progress > maxProgress) {
                progress = maxProgress;
            }
            String text = "";
            // The text follows the step band: up to 5 is waiting for the stream, 6 to 17 is
            // testing, 18 to 23 is going live, and anything higher leaves the text empty.
            if (progress <= 5) {
                text = WFApp.getInstance().getString(com.torrodor.ui.R.string.gw_live_yt_start_stream);
            } else if (progress <= 17) {
                text = WFApp.getInstance().getString(com.torrodor.ui.R.string.gw_live_yt_start_testing);
            } else if (progress <= 23) {
                text = WFApp.getInstance().getString(com.torrodor.ui.R.string.gw_live_yt_start_living);
            }
            // The listener's onError carries progress here, not an error: 23 is the top of the
            // last band, followed by the current step and the stage text.
            callback.onError(23, progress, text);
        }

        private boolean runStartSequence() throws IOException {
            // A completed broadcast cannot be started again. The plain IOException is caught in
            // doInBackground, which cancels the task and leads to onFailure(0).
            if(hasLifeCycleStatus("complete")) {
                throw new IOException();
            }

            publishProgress(1, 5);
            // Polls the stream every 10 seconds until it reports "active", with no timeout. A cancel
            // interrupts the wait and ends the task through doInBackground's catch.
            while(!hasStreamStatus("active")) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    throw new InterruptedIOException();
                }
                publishProgress();
            }
            // Testing uses steps 6 to 17 and going live uses 18 to 22, so each stage's polls stay
            // inside its own band.
            publishProgress(6, 17);
            goTesting();

            publishProgress(18, 22);
            goLive();
            publishProgress(23);
            return true;
        }

        private boolean hasLifeCycleStatus(String status) throws IOException {
            LiveBroadcastListResponse bl = youTube.liveBroadcasts().list("id,status")
                    .setId(broadcastId)
                    .execute();
            List<LiveBroadcast> items = bl.getItems();
            if (items != null && items.size() > 0) {
                LiveBroadcast lb = items.get(0);
                if (lb != null) {
                    Log.logDebug(StartStreamTask.class, new StringBuilder().append("tomLiveLifeCycleStatus:").append(lb.getStatus().getLifeCycleStatus()).toString());
                    return lb.getStatus().getLifeCycleStatus().equals(status);
                }
            }
            return false;
        }

        private boolean hasStreamStatus(String status) throws IOException {
            // This mirrors hasLifeCycleStatus but queries the stream resource by streamId and
            // compares its streamStatus.
            LiveStreamListResponse sl = youTube.liveStreams().list("id,status")
                    .setId(streamId)
                    .execute();
            List<LiveStream> items = sl.getItems();
            if (items != null && items.size() > 0) {
                LiveStream sl_ = items.get(0);
                if (sl_ != null) {
                    Log.logDebug(StartStreamTask.class, new StringBuilder().append("tomLiveStreamStatus:").append(sl_.getStatus().getStreamStatus()).toString());
                    return sl_.getStatus().getStreamStatus().equals(status);
                }
            }
            return false;
        }

        private boolean goTesting() throws IOException {
            final String STATE_TESTING = "testing";
            // A broadcast that is already testing or live skips the testing transition. When it is
            // already live, goLive then finds it live and also returns without a request.
            if(hasLifeCycleStatus(STATE_TESTING) || hasLifeCycleStatus("live")) {
                return true;
            }

            // The transition is requested once, and then the lifecycle is polled every 10 seconds.
            // An interrupt from cancel(true) becomes an InterruptedIOException, which cancels the
            // task through doInBackground's catch.
            youTube.liveBroadcasts().transition(STATE_TESTING, broadcastId, "status").execute();
            publishProgress();
            while (!hasLifeCycleStatus(STATE_TESTING)) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    throw new InterruptedIOException();
                }
                publishProgress();
            }
            return true;
        }

        private boolean goLive() throws IOException {
            final String STATE_LIVE = "live";
            if(hasLifeCycleStatus(STATE_LIVE)) {
                return true;
            }

            // This is the same request-then-poll pattern as goTesting, with the same 10-second
            // interval and the same interrupt handling.
            youTube.liveBroadcasts().transition(STATE_LIVE, broadcastId, "status").execute();
            publishProgress();
            while (!hasLifeCycleStatus(STATE_LIVE)) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    throw new InterruptedIOException();
                }
                publishProgress();
            }

            return true;
        }
    }

    /**
     * Maps the UI privacy code: 1 is private, 2 is unlisted, and any other value, including 0, is
     * public. getPrivacy does the reverse mapping.
     */
    public static String privacyFromCode(int code) {
        String privacy = PRIVACY_EVERYONE;
        switch (code) {
            case 2:
                privacy = PRIVACY_FRIENDS;
                break;
            case 1:
                privacy = PRIVACY_SELF;
                break;
        }
        return privacy;
    }

    /**
     * These are the OAuth scopes the credential requests for the selected account.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/youtube", "https://www.googleapis.com/auth/youtube.force-ssl"};
    /**
     * The task is kept so that setConnectListener can interrupt a start sequence that is still
     * running before it ends the broadcast.
     */
    private StartStreamTask streamTask;
    /**
     * The default is public until setPrivacy or the Parcel constructor changes it.
     */
    private String privacy = PRIVACY_EVERYONE;
    private String accountName;
    private String streamId;
    private String broadcastId;
    private String liveChatId;

    YouTube youTube;

    public LiveActionYt() {
    }

    /**
     * The client is built only once and reused afterwards, so accountName must be set before the
     * first call that reaches this method. The credential retries token fetches with exponential
     * back-off. The API root URL comes from ConfigManager under "Gw" and "youtubeRootUrl".
     */
    private void initYouTube() {
        if (youTube == null) {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(WFApp.getInstance(), Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff())
            ;
            credential.setSelectedAccountName(accountName);
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            youTube = new YouTube.Builder(
                    transport, jsonFactory, credential)
                    .setRootUrl(com.galnovio.wonderfie.image.ConfigManager.getInstance().getString("Gw", "youtubeRootUrl"))
                    .setApplicationName(WFApp.getInstance().getApplicationInfo().name)
                    .build();
        }
    }

    @Override
    public int getMode() {
        return R.layout.gw_create_live_yt_privacy;
    }

    @Override
    public int getPrivacy() {
        // The result stays -1 only if privacy holds a string other than the three constants.
        int state = -1;
        switch (privacy) {
            case PRIVACY_EVERYONE:
                state = 0;
                break;
            case PRIVACY_FRIENDS:
                state = 2;
                break;
            case PRIVACY_SELF:
                state = 1;
                break;
        }
        return state;
    }
    @Override
    public String getStatusText() {
        return null;
    }
    @Override
    public String getDeviceModel() { return null; }
    @Override
    public int getSourceType() { return 1; }

    @Override
    public boolean isLive() {
        return true;
    }
    @Override
    public boolean isPaused() {
        return true;
    }
    @Override
    public boolean isReady() {
        return false;
    }
    @Override
    public boolean isRunning() {
        return true;
    }

    @Override
    public void setConnectListener(ConnectListener connectListener) {
        initYouTube();
        // cancel(true) interrupts the start task's sleep. It ends with onFailure(0) on its
        // LiveCallback, and the completion task below starts without waiting for it.
        if (streamTask != null && !streamTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            streamTask.cancel(true);
            streamTask = null;
        }
        // elapsedTime reaches the task only as the value logged by the close event. Every call
        // creates its own thread pool, so tasks started by different calls can run at the same
        // time.
        new CompleteBroadcastTask(youTube, broadcastId, elapsedTime, connectListener).executeOnExecutor(Executors.newCachedThreadPool());
    }

    @Override
    public void startStream(int privacy, StopListener stopListener) {
        initYouTube();
        // The parameter privacy is the integer code and shadows the field. The stored privacy
        // string is left unchanged here.
        new PrivacyTask(youTube, broadcastId, stopListener).executeOnExecutor(Executors.newCachedThreadPool(), privacy);
    }

    @Override
    public void setLiveCallback(LiveCallback liveCallback) {
        initYouTube();
        // The reference is stored so that a later setConnectListener can cancel this run.
        streamTask = new StartStreamTask(youTube, broadcastId, streamId, liveCallback);
        streamTask.executeOnExecutor(Executors.newCachedThreadPool());

        // The analytics label follows the stored privacy string, compared ignoring case. Any value
        // that is neither unlisted nor private counts as everyone.
        int resId = com.torrodor.ui.R.string.ga_live_privacy_everyone;
        if (PRIVACY_FRIENDS.equalsIgnoreCase(privacy)) {
            resId = com.torrodor.ui.R.string.ga_live_privacy_friend;
        } else if (PRIVACY_SELF.equalsIgnoreCase(privacy)) {
            resId = com.torrodor.ui.R.string.ga_live_privacy_self;
        }
        GaEvents.trackLiveYtOpen(resId);
    }

    @Override
    public void setViewers(List<LiveItem> viewers) {
        // ignore
    }

    @Override
    public void setPrivacy(int code) {
        // Only the mapped string is stored locally; no API request is made here.
        this.privacy = privacyFromCode(code);
    }

    /**
     * The ids and account name set here are read when a task is created, so they must be set
     * before the listener-taking calls.
     */
    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
    public void setLiveChatId(String liveChatId) {
        this.liveChatId = liveChatId;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }
    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }
    @Override
    public void setRecordListener(RecordListener recordListener) {
        initYouTube();
        new BroadcastStatusTask(youTube, broadcastId, recordListener).executeOnExecutor(Executors.newCachedThreadPool());
    }
    @Override
    public void setStartListener(StartListener startListener) {
        initYouTube();
        new DeleteBroadcastTask(youTube, broadcastId, startListener).executeOnExecutor(Executors.newCachedThreadPool());
    }
    @Override
    public void setUserListListener(UserListListener userListListener) {
        initYouTube();
        new ChatMessagesTask(youTube, liveChatId, userListListener).executeOnExecutor(Executors.newCachedThreadPool());
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The first five writes match LiveActionRestream's layout for the base fields, and the
        // five class-specific fields follow. The Parcel constructor below must read the values in
        // exactly this order.
        dest.writeString(this.title);
        dest.writeString(this.roomId);
        dest.writeLong(this.elapsedTime);
        dest.writeString(this.playUrl);
        dest.writeString(this.coverPath);
        dest.writeString(this.privacy);
        dest.writeString(this.accountName);
        dest.writeString(this.broadcastId);
        dest.writeString(this.streamId);
        dest.writeString(this.liveChatId);
    }

    protected LiveActionYt(Parcel in) {
        this.title = in.readString();
        this.roomId = in.readString();
        this.elapsedTime = in.readLong();
        this.playUrl = in.readString();
        this.coverPath = in.readString();
        this.privacy = in.readString();
        this.accountName = in.readString();
        this.broadcastId = in.readString();
        this.streamId = in.readString();
        this.liveChatId = in.readString();
    }

    /**
     * Android uses this CREATOR to rebuild a LiveActionYt from a Parcel through the protected
     * constructor.
     */
    public static final Creator<LiveActionYt> CREATOR = new Creator<LiveActionYt>() {
        @Override
        public LiveActionYt createFromParcel(Parcel source) {
            return new LiveActionYt(source);
        }

        @Override
        public LiveActionYt[] newArray(int size) {
            return new LiveActionYt[size];
        }
    };
}
