/*
 * Gets a Google account and a title and privacy choice, creates a YouTube live broadcast and RTMP
 * stream, and returns them to the caller as a LiveActionYt result. The state field picks which
 * panel showInputView shows; each panel is inflated into contentLayout on first use, and showPanel
 * swaps it in and tracks the visible one in shownState. startBroadcast checks the title, prepares
 * an OAuth2 credential for the chosen account and runs CreateBroadcastTask, which inserts a
 * broadcast, inserts a stream, binds the two and fills liveAction. On success the activity
 * finishes with liveAction as its result; on a recoverable Google error it opens a resolution
 * screen with request code 1001 or 1002, and onActivityResult retries startBroadcast when that
 * screen returns OK. signInHelper is created in onPreCreate and every sign-in path goes through
 * it.
 */
package com.torrodor.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.dialog.RotationController;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.torrodor.hohemstudiox.R;
import com.torrodor.live.LiveActionYt;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.gui.BindMobileDialog;
import com.galnovio.wonderfie.member.thirdpart.api.GoogleLoginManager;
import com.galnovio.wonderfie.source.font.FontHelper;
import com.galnovio.wonderfie.view.MyImageView;

import java.util.Arrays;

public class CreateYtLiveActivity extends CreateLiveBaseActivity {

    /**
     * OAuth2 scopes passed as a list to usingOAuth2 when startBroadcast first builds the
     * credential.
     */
    private static final String[] YOUTUBE_SCOPES = new String[]{"https://www.googleapis.com/auth/youtube", "https://www.googleapis.com/auth/youtube.force-ssl"};

    // Panel states: 0 login, 1 account start, 2 broadcast input
    short state = 0;
    /**
     * State whose panel is currently visible; showPanel compares it with state to know which panel
     * to hide. It starts at 0 to match the login panel shown first.
     */
    private short shownState = 0;

    /**
     * Created lazily by showInputView; collects the account name, title and privacy code, then the
     * chat ID, URLs and IDs the broadcast task writes, and is the extra finishWithResult returns.
     */
    private LiveActionYt liveAction;
    private GoogleLoginManager signInHelper;
    /**
     * Built on the first startBroadcast and reused afterwards; its selected account name is set
     * again on every start.
     */
    private GoogleAccountCredential credential;

    /**
     * Set by restoreAccount or onAccountSelected; startBroadcast and the state 1 panel dereference
     * it, so they require it to be set first.
     */
    private GoogleSignInAccount account;

    /**
     * Panels and privacy marks, each null until showInputView inflates the panel that holds it.
     */
    private View loginView,
            inputView,
            startView,
            publicOption,
            friendOption,
            privateOption;

    private MyImageView photoView;
    private TextView titleText;
    EditText titleInput;

    /**
     * Accepts the account only when it is non-null and member login is either optional or already
     * done; otherwise nothing changes. On acceptance it jumps straight to the input panel.
     */
    final void onAccountSelected(GoogleSignInAccount googleSignInAccount) {
        if (googleSignInAccount != null && (NetworkClient.isMemberLoginOptional() || MemberSession.getInstance().isLogin())) {
            account = googleSignInAccount;
            state = 2;
            showInputView();
        }
    }

    final void startBroadcast() {
        String title = titleInput.getText().toString();
        // An empty title shows a 1.5 second tip and moves focus to the field instead of starting.
        if (TextUtils.isEmpty(title)) {
            showTip(null, getString(R.string.gw_live_yt_tip_no_title), 0, 1500);
            titleInput.requestFocus();
            return;
        }
        liveAction.setAccountName(account.getEmail());
        liveAction.setTitle(title);
        // The credential keeps an exponential back-off for retries; it is built only once per
        // activity.
        if (credential == null) {
            credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(YOUTUBE_SCOPES)).setBackOff(new ExponentialBackOff());
        }
        credential.setSelectedAccountName(account.getEmail());
        // Passing this activity as the task's context lets the progress indicator and error
        // dialogs attach to it.
        new CreateBroadcastTask(this, credential).execute();
    }

    /**
     * Sign-in is delegated to the login manager; its outcome comes back through
     * GoogleSignInCallback bound to this activity.
     */
    static void startSignIn(CreateYtLiveActivity activity) {
        activity.signInHelper.requestSignIn(new GoogleSignInCallback(activity));
    }

    /**
     * Shows a progress indicator first, then runs GoogleAccountFetchRunnable for the account on a
     * new thread rather than on the calling thread.
     */
    static void signInWithAccount(CreateYtLiveActivity activity, GoogleSignInAccount account) {
        WFApp.getInstance().showProgressWithFlag(activity, null, null, false, true);
        new Thread(new GoogleAccountFetchRunnable(activity, account)).start();
    }

    /**
     * Keeps the manager's saved account only if the device account manager still knows its email;
     * otherwise it signs out. With no saved account the field is left as it was.
     */
    private void restoreAccount() {
        GoogleSignInAccount account = signInHelper.getSignedInAccount();
        if (account != null) {
            if (new GoogleAccountManager(this).getAccountByName(account.getEmail()) != null) {
                this.account = account;
            } else
                signInHelper.signOut();
        }
    }

    /**
     * Signs out and shows the state 0 panel, which checks the account again through
     * restoreAccount.
     */
    static void resetToLogin(CreateYtLiveActivity activity) {
        activity.signInHelper.signOut();
        activity.state = 0;
        activity.showInputView();
    }

    /**
     * Stores the privacy code (0 public, 1 private, 2 friend, as the click listeners pass) on
     * liveAction, then refreshes the marks, which read it back through getPrivacy.
     */
    static void setPrivacy(CreateYtLiveActivity activity, int privacy) {
        activity.liveAction.setPrivacy(privacy);
        activity.updatePrivacyOptions();
    }

    /**
     * Clears all three marks, then selects the one matching the stored code; a code outside 0 to 2
     * leaves none selected.
     */
    private void updatePrivacyOptions() {
        publicOption.setSelected(false);
        friendOption.setSelected(false);
        privateOption.setSelected(false);
        switch (liveAction.getPrivacy()) {
            case 0:
                publicOption.setSelected(true);
                break;
            case 1:
                privateOption.setSelected(true);
                break;
            case 2:
                friendOption.setSelected(true);
                break;
        }
    }

    /**
     * Callers must set state to match the view they pass, since state decides what shownState
     * becomes. Example: shownState 0 and state 2 show inputView, hide loginView and set shownState
     * to 2; with equal states nothing is hidden.
     */
    private void showPanel(View show) {
        show.setVisibility(View.VISIBLE);
        if (state != shownState) {
            View hide = null;
            switch (shownState) {
                case 0:
                    hide = loginView;
                    break;
                case 1:
                    hide = startView;
                    break;
                case 2:
                    hide = inputView;
                    break;
            }
            if (hide != null)
                hide.setVisibility(View.GONE);
            shownState = state;
        }
    }

    /**
     * The config value must be exactly "true" to force binding; cancelling the bind dialog signs
     * out of Google and marks the member logged out, so the screen cannot go on unbound.
     */
    @Override
    protected void checkMemberBinding() {
        if ("true".equals(ConfigManager.getInstance().getString("Member", "forceBindMobile")) && !MemberSession.getInstance().isMobileBound()) {
            BindMobileDialog dialog = new BindMobileDialog(this);
            dialog.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    signInHelper.signOut();
                    MemberSession.getInstance().markLoggedOut();
                }
            });
            dialog.show2();
        } else {
            super.checkMemberBinding();
        }
    }

    @Override
    protected void showInputView() {
        // liveAction is built only once and gets the activity's handler before any panel uses it.
        if (liveAction == null) {
            liveAction = new LiveActionYt();
            liveAction.setHandler(handler);
        }
        switch (state) {
            case 0:
                restoreAccount();
                // Stays on the login panel when no account was restored, or when Google Plus login
                // is enabled and the member is not all of: logged in, logged in by googleplus,
                // under forced binding and mobile bound. An account with Google Plus disabled, or
                // with all four true, skips ahead to input.
                if (account == null || (NetworkClient.isGooglePlusEnabled() && !(MemberSession.getInstance().isLogin() && MemberSession.getInstance().getLoginType().equals("googleplus") && "true".equals(ConfigManager.getInstance().getString("Member", "forceBindMobile")) && MemberSession.getInstance().isMobileBound()))) {
                    if (loginView == null) {
                        loginView = LayoutInflater.from(this).inflate(R.layout.gw_create_live_yt_login, contentLayout, false);
                        contentLayout.addView(loginView);
                        loginView.findViewById(android.R.id.closeButton).setOnClickListener(new YtBackClickListener(this));
                        loginView.findViewById(android.R.id.button1).setOnClickListener(new CreateYtLiveMainClickListener(this));
                    }
                    showPanel(loginView);
                    break;
                } else {
                    // The recursive call with state 2 shows the input panel, and showPanel then
                    // hides the login panel if it was the one on screen.
                    state = 2;
                    showInputView();

                    break;
                }
            // Account panel, filled from the account each time it is shown.
            case 1:
                if (startView == null) {
                    startView = LayoutInflater.from(this).inflate(R.layout.gw_create_live_yt_start, contentLayout, false);
                    contentLayout.addView(startView);
                    startView.findViewById(android.R.id.closeButton).setOnClickListener(new CreateYtLiveRunClickListener(this));
                    titleText = (TextView) startView.findViewById(android.R.id.text1);
                    photoView = (MyImageView) startView.findViewById(R.id.iv_photo);
                    // measure(0, 0) uses unspecified specs so the view reports its wanted size
                    // before layout; half that width on every corner rounds it, e.g. a 96 px wide
                    // view gets 48 px radii.
                    photoView.measure(0, 0);
                    int halfWidth = photoView.getMeasuredWidth() / 2;
                    photoView.setCornerRadii(halfWidth, halfWidth, halfWidth, halfWidth);
                    startView.findViewById(android.R.id.button1).setOnClickListener(new CreateYtLiveModeClickListener(this));
                    startView.findViewById(android.R.id.button2).setOnClickListener(new CreateYtLiveOptionClickListener(this));
                }
                titleText.setText(account.getDisplayName());
                // An empty URL is passed when account.getPhotoUrl() is null.
                new ImageLoader().displayImage(account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : "", photoView, null);
                showPanel(startView);
                break;
            case 2:
                if (inputView == null) {
                    inputView = LayoutInflater.from(this).inflate(R.layout.gw_create_live_yt_input, contentLayout, false);
                    contentLayout.addView(inputView);
                    inputView.findViewById(android.R.id.closeButton).setOnClickListener(new CreateYtLiveStartClickListener(this));
                    inputView.findViewById(android.R.id.button1).setOnClickListener(new YtStartClickListener(this));
                    inputView.findViewById(R.id.publicGroup).setOnClickListener(new YtPublicClickListener(this));
                    inputView.findViewById(R.id.privateGroup).setOnClickListener(new YtPrivateClickListener(this));
                    inputView.findViewById(R.id.friendGroup).setOnClickListener(new YtFriendClickListener(this));
                    publicOption = inputView.findViewById(R.id.ivPublicSelect);
                    friendOption = inputView.findViewById(R.id.ivFriendSelect);
                    privateOption = inputView.findViewById(R.id.ivPrivateSelect);
                    titleInput = (EditText) inputView.findViewById(android.R.id.edit);
                    titleInput.setOnEditorActionListener(new YtEditorActionListener(this));
                    titleInput.addTextChangedListener(new YtTitleWatcher(this));
                }
                // The marks are refreshed on every show so a reused panel matches the code stored
                // on liveAction.
                updatePrivacyOptions();
                showPanel(inputView);
                break;
        }
    }

    @Override
    protected boolean shouldRotateUi() {
        return false;
    }

    /**
     * Every result goes to the sign-in manager first. Codes 1001 and 1002 are those the broadcast
     * task's onCancelled launched; an OK result retries the whole broadcast creation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        signInHelper.handleSignInResult(requestCode, data);
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    startBroadcast();
                }
                break;
            case 1002:
                if (resultCode == RESULT_OK) {
                    startBroadcast();
                }
                break;
        }
    }

    /**
     * Only the request code reaches the sign-in manager; grant results are not read here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        signInHelper.handlePermissionResult(requestCode);
    }

    /**
     * Clears the image memory cache, returns liveAction keyed by LiveActionYt's canonical class
     * name, and finishes with no transition animation.
     */
    public void finishWithResult() {
        ImageLoader.clearMemoryCache();
        Intent intent = new Intent();
        intent.putExtra(LiveActionYt.class.getCanonicalName(), liveAction);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Makes the YouTube API calls on AsyncTask's background thread and writes results straight
     * into the outer liveAction. Any exception is kept in error and the task cancels itself, so
     * AsyncTask calls onCancelled instead of onPostExecute.
     */
    private class CreateBroadcastTask extends AsyncTask<Void, Void, LiveBroadcast> {
        private YouTube youTube = null;
        private Context context;
        private Exception error = null;

        CreateBroadcastTask(Context context, GoogleAccountCredential credential) {
            this.context = context;
            // The API root URL comes from config rather than the library default, and the
            // application name from the app's ApplicationInfo.
            youTube = new com.google.api.services.youtube.YouTube.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
                    .setRootUrl(ConfigManager.getInstance().getString("Gw", "youtubeRootUrl")).setApplicationName(WFApp.getInstance().getApplicationInfo().name).build();
        }

        /**
         * Shows an indeterminate progress indicator on the UI thread before the calls start.
         */
        protected void onPreExecute() {
            WFApp.getInstance().showOrUpdateProgress(context, null, 0f, false, true, null);
        }

        @Override
        protected LiveBroadcast doInBackground(Void... params) {
            try {
                // Create a snippet with title and scheduled start time.
                LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
                broadcastSnippet.setTitle(liveAction.getTitle());
                // The scheduled start time is the moment the task runs.
                broadcastSnippet.setScheduledStartTime(new DateTime(System.currentTimeMillis()));

                // Create LiveBroadcastStatus with privacy status.
                LiveBroadcastStatus status = new LiveBroadcastStatus();
                // The stored privacy code is converted into the status value sent with the
                // broadcast.
                status.setPrivacyStatus(LiveActionYt.privacyFromCode(liveAction.getPrivacy()));

                LiveBroadcast broadcast = new LiveBroadcast();
                broadcast.setSnippet(broadcastSnippet);
                broadcast.setStatus(status);

                // The part list decides which sections the response carries; the returned snippet
                // supplies the live chat ID.
                LiveBroadcast returnedBroadcast = youTube.liveBroadcasts().insert("snippet,status,contentDetails", broadcast).execute();
                liveAction.setLiveChatId(returnedBroadcast.getSnippet().getLiveChatId());

                LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
                streamSnippet.setTitle(liveAction.getTitle());

                CdnSettings cdnSettings = new CdnSettings();
                // Variable resolution and frame rate with RTMP ingestion; the response then
                // carries the ingestion address and stream name used below.
                cdnSettings.setResolution("variable");
                cdnSettings.setFrameRate("variable");
                cdnSettings.setIngestionType("rtmp");

                LiveStream stream = new LiveStream();
                stream.setKind("youtube#liveStream");
                stream.setSnippet(streamSnippet);
                stream.setCdn(cdnSettings);

                LiveStream returnedStream = youTube.liveStreams().insert("snippet,cdn", stream).execute();
                // The play URL is the ingestion address and stream name joined by a slash, e.g.
                // address A and name K give A/K.
                liveAction.setPlayUrl(returnedStream.getCdn().getIngestionInfo().getIngestionAddress() + "/" + returnedStream.getCdn().getIngestionInfo().getStreamName());

                // Binding attaches the new stream to the broadcast; the bound broadcast's
                // contentDetails gives the stream ID stored below.
                YouTube.LiveBroadcasts.Bind liveBroadcastBind = youTube.liveBroadcasts().bind(returnedBroadcast.getId(), "id,contentDetails");
                liveBroadcastBind.setStreamId(returnedStream.getId());
                returnedBroadcast = liveBroadcastBind.execute();

                // The watch URL and broadcast ID both come from the bound broadcast's ID.
                liveAction.setWatchUrl("https://www.youtube.com/watch?v=" + returnedBroadcast.getId());
                liveAction.setBroadcastId(returnedBroadcast.getId());
                liveAction.setStreamId(returnedBroadcast.getContentDetails().getBoundStreamId());

                return returnedBroadcast;

            } catch (Exception e) {
                e.printStackTrace();
                error = e;
                cancel(true);
            }
            return null;
        }

        /**
         * Reached only when no exception occurred; it closes the progress indicator and finishes
         * with liveAction whatever the response value.
         */
        @Override
        protected void onPostExecute(LiveBroadcast response) {
            WFApp.getInstance().dismissProgress();
            finishWithResult();
        }

        /**
         * Maps the stored error to a response: a Play Services problem shows the platform error
         * dialog with request 1002, a recoverable auth error launches its consent intent with
         * 1001, a JSON API error shows a message, and anything else a tip with the exception
         * message.
         */
        @Override
        protected void onCancelled() {
            WFApp.getInstance().dismissProgress();
            if (error != null) {
                if (error instanceof GooglePlayServicesAvailabilityIOException) {
                    int connectionStatusCode = ((GooglePlayServicesAvailabilityIOException) error).getConnectionStatusCode();
                    GoogleApiAvailability.getInstance().getErrorDialog(CreateYtLiveActivity.this, connectionStatusCode, 1002, null).show();
                } else if (error instanceof UserRecoverableAuthIOException) {
                    CreateYtLiveActivity.this.startActivityForResult(((UserRecoverableAuthIOException) error).getIntent(), 1001);
                } else if (error instanceof GoogleJsonResponseException) {
                    GoogleJsonError details = ((GoogleJsonResponseException) error).getDetails();
                    String err = null;
                    // A 403 whose message matches one of two known texts, ignoring case, gets a
                    // localized explanation with a help choice; any other JSON error falls through
                    // to a tip.
                    if (details != null && details.getCode() == 403) {
                        String msg = details.getMessage();
                        if ("The user is not enabled for live streaming.".equalsIgnoreCase(msg)) {
                            err = getString(R.string.gw_live_yt_err_not_enabled);
                        } else if ("The user is blocked from live streaming.".equalsIgnoreCase(msg)) {
                            err = getString(R.string.gw_live_yt_err_blocked);
                        }
                    }
                    if (err != null) {
                        CreateYtLiveActivity activity = CreateYtLiveActivity.this;
                        String goAuth = getString(R.string.gw_live_yt_go_auth);
                        Runnable openHelp = new Runnable() {
                            @Override
                            public void run() {
                                FontHelper.openUrl(CreateYtLiveActivity.this, "https://support.google.com/youtube/answer/171664");
                            }
                        };
                        String cancel = getString(android.R.string.cancel);
                        Runnable doNothing = new Runnable() {
                            @Override
                            public void run() {

                            }
                        };
                        // The rotation dialog is created once and reused; an open one is dismissed
                        // before the new content is shown at the current UI rotation.
                        if (activity.orientationController == null) {
                            activity.orientationController = new RotationController(activity, R.layout.custom_rotate_dialog);
                        } else {
                            activity.orientationController.dismiss();
                        }
                        activity.orientationController.setRotation(activity.uiRotation);
                        // The positive choice opens the help page; the negative one only closes
                        // the dialog.
                        activity.orientationController.show(null, err, goAuth, openHelp, cancel, doNothing);
                    } else {
                        // Prefers the API's own message and falls back to the exception's message
                        // when there is none.
                        String msg = details != null ? details.getMessage() : null;
                        if (msg == null) {
                            msg = this.error.getMessage();
                        }
                        CreateYtLiveActivity.this.showTip(null, msg, 0, 1500);
                    }
                } else {
                    CreateYtLiveActivity.this.showTip(null, error.getMessage(), 0, 1500);
                }
            }
        }
    }

    /**
     * signInHelper is created here, before the panels, callbacks and result handlers that use it.
     */
    @Override
    protected void onPreCreate(Bundle savedInstanceState) {
        super.onPreCreate(savedInstanceState);
        signInHelper = new GoogleLoginManager(this);
    }

    /**
     * Only a googleplus member session treats the manager's signed-in account as selected;
     * onAccountSelected ignores a null account.
     */
    @Override
    public void onUiRefresh() {
        if ("googleplus".equalsIgnoreCase(MemberSession.getInstance().getLoginType())) {
            onAccountSelected(signInHelper.getSignedInAccount());
        }
    }

}
