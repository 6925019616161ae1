package com.galnovio.lib.restream.host;

import app.analytics.AppConfig;
import app.analytics.RestreamConfig;
import app.gateway.host.GatewayStub;

import com.galnovio.wonderfie.image.ConfigManager;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for Restream's OAuth login page, guide page and REST API, served under /restream by the
 * gateway stand-in's HTTP server, from its own data: one member with two channels (YouTube and
 * Twitch), the platform list, channel enable and title, the stream key and the ingest server (by
 * default the stream sink's rtmp://127.0.0.1:PORT/live). The login page signs that member in at once
 * and redirects to the redirect address with a code; the token exchange checks the client id and
 * secret. The guide page (/restream/guide) is plain text on how to stream through Restream.
 * Started by tests with {@link #start(GatewayStub, String)} and by LaunchApp with -Drestream.stub=true
 * (with the gateway stand-in and -Dstream.sink=PORT).
 */
public final class RestreamStub {
    public static final String CLIENT_ID = "stub-client", CLIENT_SECRET = "stub-secret";
    public static final String REDIRECT_URI = "http://127.0.0.1/restream/callback";
    public static final String STREAM_KEY = "re_4711_stubkey";

    private static RestreamStub running;

    private final GatewayStub gateway;
    /** The ingest server's RTMP address. */
    public volatile String ingest;
    /** Channel id -> enabled, and -> the title last set. */
    public final Map<Integer, Boolean> enabled = new ConcurrentHashMap<>();
    public final Map<Integer, String> titles = new ConcurrentHashMap<>();
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    private RestreamStub(GatewayStub gateway, String ingest) {
        this.gateway = gateway;
        this.ingest = ingest;
        enabled.put(101, true);
        enabled.put(102, true);
        gateway.serve("/restream/", this::handle);
    }

    public static synchronized RestreamStub start(GatewayStub gateway, String ingest) {
        if (running == null) {
            running = new RestreamStub(gateway, ingest);
        }
        running.ingest = ingest;
        return running;
    }

    /** For runs: with -Drestream.stub=true, on the running gateway stand-in, ingest at -Dstream.sink. */
    public static void startFromProperties() throws IOException {
        if (Boolean.getBoolean("restream.stub") && Boolean.getBoolean("gateway.stub")) {
            String sink = System.getProperty("stream.sink", "1935");
            start(GatewayStub.start(0), "rtmp://127.0.0.1:" + sink + "/live").pointApp();
        }
    }

    /** Points the settings at this stand-in: the API, login and guide addresses, the client id, secret and redirect. */
    public RestreamStub pointApp() {
        String base = "http://" + gateway.address() + "/restream";
        ConfigManager.getInstance().getSection("Gw").setProperty("restreamApiUrl", base);
        ConfigManager.getInstance().getSection("Gw").setProperty("restreamLoginUrl", base + "/login");
        RestreamConfig config = AppConfig.getInstance().getRestreamConfig();
        config.clientId = CLIENT_ID;
        config.clientSecret = CLIENT_SECRET;
        config.redirectUri = REDIRECT_URI;
        config.guideUrl = base + "/guide";
        return this;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/restream".length());
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        try {
            if (path.equals("/guide")) {
                reply(ex, 200, "<html><body><h1>How to use Restream</h1><p>Log in with your Restream account, pick the"
                        + " channels to stream to, give the live a title and start it.</p></body></html>");
                return;
            }
            if (path.equals("/login")) {
                if (!CLIENT_ID.equals(q.get("client_id")) || !"code".equals(q.get("response_type"))) {
                    reply(ex, 400, "<html><body>Unknown application</body></html>");
                    return;
                }
                String code = UUID.randomUUID().toString();
                codes.add(code);
                ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "?code=" + code + "&state="
                        + java.net.URLEncoder.encode(q.getOrDefault("state", ""), "UTF-8"));
                ex.sendResponseHeaders(302, -1);
                ex.close();
                return;
            }
            if (path.equals("/oauth/token")) {
                token(ex, form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !accessTokens.contains(auth.replace("Bearer ", ""))) {
                reply(ex, 401, new JSONObject().put("error", "unauthorized").toString());
                return;
            }
            if (path.equals("/v2/platform/all")) {
                reply(ex, 200, new JSONArray().put(new JSONObject().put("id", 5).put("name", "YouTube"))
                        .put(new JSONObject().put("id", 1).put("name", "Twitch")).toString());
            } else if (path.equals("/v2/user/channel/all")) {
                reply(ex, 200, new JSONArray().put(channel(101, 5, "Ann Live")).put(channel(102, 1, "ann_plays")).toString());
            } else if (path.startsWith("/v2/user/channel/") && "PATCH".equals(ex.getRequestMethod())) {
                int id = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
                enabled.put(id, new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getBoolean("active"));
                reply(ex, 200, "{}");
            } else if (path.startsWith("/v2/user/channel-meta/") && "PATCH".equals(ex.getRequestMethod())) {
                int id = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
                titles.put(id, new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getString("title"));
                reply(ex, 200, "{}");
            } else if (path.equals("/v2/user/streamKey")) {
                // Every caller gets the same fixed key, unlike Restream, which returns the
                // signed-in account's own stream key.
                reply(ex, 200, new JSONObject().put("streamKey", STREAM_KEY).toString());
            } else if (path.equals("/v2/server/all")) {
                // The whole server list here is one entry, the ingest address last given to start,
                // unlike Restream, which lists its many regional ingest servers.
                reply(ex, 200, new JSONArray().put(new JSONObject().put("id", 1).put("name", "Local").put("rtmpUrl", ingest)).toString());
            } else {
                reply(ex, 404, "{}");
            }
        } catch (JSONException e) {
            reply(ex, 400, "{}");
        }
    }

    private JSONObject channel(int id, int platform, String name) throws JSONException {
        return new JSONObject().put("id", id).put("streamingPlatformId", platform).put("displayName", name)
                .put("enabled", enabled.get(id));
    }

    /** The code or refresh-token grant, for this client only. */
    private void token(HttpExchange ex, Map<String, String> f) throws IOException {
        String basic = "Basic " + Base64.getEncoder().encodeToString((CLIENT_ID + ":" + CLIENT_SECRET).getBytes(StandardCharsets.UTF_8));
        boolean granted = basic.equals(ex.getRequestHeaders().getFirst("Authorization"))
                && ("authorization_code".equals(f.get("grant_type")) ? codes.remove(f.get("code"))
                : "refresh_token".equals(f.get("grant_type")) && refreshTokens.contains(f.get("refresh_token")));
        if (!granted) {
            reply(ex, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.add(access);
        refreshTokens.add(refresh);
        reply(ex, 200, "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
                + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html" : "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new ConcurrentHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
