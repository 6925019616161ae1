/*
 * Blocking calls go through call, which needs a stored access token. send then builds a GET or
 * PATCH with a Bearer header, and execute maps every 2xx status to OK. On a 401, renew posts the
 * refresh token to the token endpoint; token stores the returned tokens and refresh reads them
 * back into the fields. The status of the token request is kept per thread, so call logs out only
 * when the endpoint refused and not when the network failed. Each Async method runs its calls on a
 * new thread and posts the result back through mainHandler.
 */
package com.galnovio.lib.restream;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.galnovio.lib.restream.vo.Channel;
import com.galnovio.lib.restream.vo.Platform;
import com.galnovio.wonderfie.image.ConfigManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of Restream's REST API for the member's own account: OAuth tokens (kept in the preferences
 * "restream"), the platform and channel lists, enabling channels and their titles, and the RTMP
 * ingest address with the member's stream key. The API and login addresses are the settings
 * [Gw] restreamApiUrl and restreamLoginUrl. Calls ending in Async answer on the main thread; the
 * others block and must run off it.
 */
public class RestreamApi {

    /** Result of an Async call: the response, and the data (null unless the code is 10000). */
    public interface OnResultListener<T> {
        /**
         * Always called on the main thread through deliver.
         */
        void onResult(RestreamResponse response, T result);
    }

    /**
     * token and exchangeCode write the tokens under this name, and refresh and logout read or
     * clear it.
     */
    static final String PREFS = "restream";

    private final Context context;
    private final String clientId, clientSecret, redirectUri;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each thread sees only the status of its own last token request, so Async calls running side
     * by side do not read each other's result. The value is null until the thread has made a
     * request.
     */
    private static final ThreadLocal<Integer> lastTokenCode = new ThreadLocal<>();
    private String accessToken, refreshToken;

    public RestreamApi(Context context, String clientId, String clientSecret, String redirectUri) {
        // The application context is kept so that a long-lived instance does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        refresh();
    }

    /**
     * The setting is read again on every use, so a changed setting applies to the next request.
     */
    static String setting(String name) {
        return ConfigManager.getInstance().getString("Gw", name);
    }

    /** The OAuth login page that RestreamLoginActivity opens. */
    public static String loginUrl() {
        return setting("restreamLoginUrl");
    }

    /**
     * Only the access token is looked at; a stored refresh token on its own still counts as
     * needing login.
     */
    public boolean isNeedLogin() {
        return TextUtils.isEmpty(accessToken);
    }

    /** Reads the tokens again (after RestreamLoginActivity stored new ones). */
    public void refresh() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        accessToken = prefs.getString("accessToken", null);
        refreshToken = prefs.getString("refreshToken", null);
    }

    /** Forgets the login; the next use asks for it again. */
    public void logout() {
        // commit writes synchronously, so the refresh after it reads both tokens as gone.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        refresh();
    }

    public RestreamResponse getPlatforms() {
        RestreamResponse response = call("GET", "/v2/platform/all", null);
        // The body must be a JSON array of platform objects. A parse error replaces the HTTP
        // result with a -1 response.
        if (response.getCode() == RestreamResponse.OK) {
            try {
                List<Platform> platforms = new ArrayList<>();
                JSONArray array = new JSONArray(response.getBody());
                for (int i = 0; i < array.length(); i++) {
                    platforms.add(new Platform(array.getJSONObject(i)));
                }
                response.setPlatforms(platforms);
            } catch (JSONException e) {
                return new RestreamResponse(-1, null);
            }
        }
        return response;
    }

    public void getChannelsAsync(final OnResultListener<List<Channel>> listener) {
        // Each call starts its own thread and makes its blocking request there.
        new Thread(() -> {
            RestreamResponse response = call("GET", "/v2/user/channel/all", null);
            List<Channel> channels = null;
            if (response.getCode() == RestreamResponse.OK) {
                try {
                    channels = new ArrayList<>();
                    JSONArray array = new JSONArray(response.getBody());
                    for (int i = 0; i < array.length(); i++) {
                        channels.add(new Channel(array.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    // A body that cannot be parsed gives the listener code -1 and null data, never
                    // a partial list.
                    response = new RestreamResponse(-1, null);
                    channels = null;
                }
            }
            deliver(listener, response, channels);
        }).start();
    }

    public RestreamResponse enableChannel(int channelId, boolean enabled) {
        try {
            // JSONObject.put declares JSONException, so the catch is needed to compile. It maps
            // any such error to -1.
            return call("PATCH", "/v2/user/channel/" + channelId, new JSONObject().put("active", enabled));
        } catch (JSONException e) {
            return new RestreamResponse(-1, null);
        }
    }

    public RestreamResponse updateChannelTitle(int channelId, String title) {
        try {
            return call("PATCH", "/v2/user/channel-meta/" + channelId, new JSONObject().put("title", title));
        } catch (JSONException e) {
            return new RestreamResponse(-1, null);
        }
    }

    /** The address to push the stream to: the ingest server's RTMP URL and the member's stream key. */
    public void getRtmpUrlAsync(final OnResultListener<String> listener) {
        new Thread(() -> {
            String url = null;
            // The stream key is fetched first, and only when that succeeds is the server list
            // fetched.
            RestreamResponse response = call("GET", "/v2/user/streamKey", null);
            if (response.getCode() == RestreamResponse.OK) {
                RestreamResponse servers = call("GET", "/v2/server/all", null);
                try {
                    if (servers.getCode() == RestreamResponse.OK) {
                        String key = new JSONObject(response.getBody()).getString("streamKey");
                        // The first server in the list is used. An empty list makes
                        // getJSONObject(0) throw, which ends as -1.
                        String rtmp = new JSONArray(servers.getBody()).getJSONObject(0).getString("rtmpUrl");
                        url = rtmp + (rtmp.endsWith("/") ? "" : "/") + key;
                    }
                    // After a successful key request, the listener gets the server list's
                    // response, so its code reflects the second request.
                    response = servers;
                } catch (JSONException e) {
                    response = new RestreamResponse(-1, null);
                }
            }
            deliver(listener, response, url);
        }).start();
    }

    private <T> void deliver(final OnResultListener<T> listener, final RestreamResponse response, final T data) {
        // The listener must not be null; it runs later on the main thread.
        mainHandler.post(() -> listener.onResult(response, data));
    }

    /** An API call with the access token; on 401 the token is renewed once, and a refused renewal logs out. */
    private RestreamResponse call(String method, String path, JSONObject body) {
        if (isNeedLogin()) {
            // Without a token no request is sent. A local 401 lets callers treat it like an
            // expired login.
            return new RestreamResponse(401, null);
        }
        RestreamResponse response = send(method, path, body);
        if (response.getCode() == 401) {
            // The request is retried only once, with the renewed token.
            if (renew()) {
                response = send(method, path, body);
            } else if (TextUtils.isEmpty(refreshToken) || isTokenRefused()) {
                logout();
            }
        }
        return response;
    }

    private RestreamResponse send(String method, String path, JSONObject body) {
        String url = setting("restreamApiUrl") + path;
        HttpRequestBase request;
        // Only PATCH carries a body, so a PATCH call needs a non-null body. Every other method is
        // sent as a GET.
        if ("PATCH".equals(method)) {
            HttpPatch patch = new HttpPatch(url);
            patch.setEntity(new StringEntity(body.toString(), StandardCharsets.UTF_8));
            patch.setHeader("Content-Type", "application/json");
            request = patch;
        } else {
            request = new HttpGet(url);
        }
        request.setHeader("Authorization", "Bearer " + accessToken);
        return execute(request);
    }

    private static RestreamResponse execute(HttpRequestBase request) {
        try {
            HttpResponse response = new DefaultHttpClient().execute(request);
            int status = response.getStatusLine().getStatusCode();
            String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            // Any 2xx maps to OK: 204 with no entity gives OK and "". Other statuses keep their
            // HTTP code, and an IOException gives -1 with a null body.
            return new RestreamResponse(status / 100 == 2 ? RestreamResponse.OK : status, text);
        } catch (IOException e) {
            return new RestreamResponse(-1, null);
        }
    }

    /** A new access token from the refresh token. */
    private synchronized boolean renew() {
        // This stops before any request when there is no refresh token. After a stored renewal the
        // fields are read again, and it is true only when an access token is now present.
        // synchronized makes threads renew one at a time on this instance.
        return !TextUtils.isEmpty(refreshToken)
                && token(context, clientId, clientSecret, "grant_type=refresh_token&refresh_token=" + encode(refreshToken))
                && !isNeedLoginAfterRefresh();
    }

    private static boolean isTokenRefused() {
        Integer code = lastTokenCode.get();
        // For example, a 400 or 401 from the token endpoint counts as refused, while -1 and 5xx do
        // not.
        return code != null && code >= 400 && code < 500;
    }

    private boolean isNeedLoginAfterRefresh() {
        refresh();
        return isNeedLogin();
    }

    /** Exchanges the login's authorization code for tokens and stores them; false when refused. */
    public static boolean exchangeCode(Context context, String clientId, String clientSecret, String redirectUri, String code) {
        // This is static, so it can run before any RestreamApi exists; the tokens go straight to
        // the preferences.
        return token(context, clientId, clientSecret, "grant_type=authorization_code&redirect_uri="
                + encode(redirectUri) + "&code=" + encode(code));
    }

    private static boolean token(Context context, String clientId, String clientSecret, String form) {
        HttpPost post = new HttpPost(setting("restreamApiUrl") + "/oauth/token");
        // The client credentials are sent as HTTP Basic auth: clientId:clientSecret in Base64 with
        // no line breaks.
        post.setHeader("Authorization", "Basic " + Base64.encodeToString(
                (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        post.setHeader("Content-Type", "application/x-www-form-urlencoded");
        post.setEntity(new StringEntity(form, StandardCharsets.UTF_8));
        RestreamResponse response = execute(post);
        // The code is recorded before the status check, so failed requests are seen by
        // isTokenRefused too.
        lastTokenCode.set(response.getCode());
        if (response.getCode() != RestreamResponse.OK) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(response.getBody());
            // access_token must be present, or JSONException gives false. When refresh_token is
            // missing the value is null, and putString with null removes the stored refresh token.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("accessToken", json.getString("access_token"))
                    .putString("refreshToken", json.optString("refresh_token", null)).commit();
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    static String encode(String value) {
        try {
            // A null value encodes as "". UTF-8 is supported on every Java platform, so the catch
            // does not fire in practice.
            return java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
