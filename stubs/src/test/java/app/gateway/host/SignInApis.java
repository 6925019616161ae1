package app.gateway.host;

import com.galnovio.wonderfie.image.ConfigManager;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the sign-in providers' web APIs that the app calls itself, on the gateway stand-in's
 * server: Weibo's user API (/sina/2/, config.ini [Sina] apiUrl), Twitter's OAuth 1.0a and REST API
 * (/twitter/, for the real twitter4j library: its settings, the system properties twitter4j.*, are
 * pointed here), Instagram's OAuth page and user API (/instagram/, [Instagram] authUrl and apiUrl) and
 * WeChat's code exchange and user API (/wechat/sns/, [Wechat] apiUrl; the WeChat SDK stand-in's codes are
 * "local-NAME", the openid "wx-NAME").
 * The user who signs in on a provider's page is the local test account that a run or test names with
 * -Dstub.signin.account=NAME; without it the page says the sign-in was cancelled. Signatures are not
 * checked; access tokens are "local-NAME".
 */
final class SignInApis {

    /** Twitter request and access tokens -> the account they stand for. */
    private final Map<String, String> twitterTokens = new ConcurrentHashMap<>();

    SignInApis(GatewayStub stub) {
        String base = "http://" + stub.address();
        ConfigManager.getInstance().getSection("Sina").setProperty("apiUrl", base + "/sina/2/");
        java.util.Properties instagram = ConfigManager.getInstance().getSection("Instagram");
        if (instagram != null) {
            instagram.setProperty("authUrl", base + "/instagram/oauth/authorize/");
            instagram.setProperty("apiUrl", base + "/instagram/v1/");
        }
        java.util.Properties wechat = ConfigManager.getInstance().getSection("Wechat");
        if (wechat != null) {
            wechat.setProperty("apiUrl", base + "/wechat/sns/");
        }
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "/twitter/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "/twitter/oauth/authorize");
        System.setProperty("twitter4j.oauth.authenticationURL", base + "/twitter/oauth/authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "/twitter/oauth/access_token");
        System.setProperty("twitter4j.restBaseURL", base + "/twitter/1.1/");

        // Whatever uid the request gives is echoed back as the id, and the gender is always "f",
        // whoever the token names.
        stub.serve("/sina/2/users/show.json", ex -> {
            Map<String, String> q = query(ex);
            String name = account(q.get("access_token"));
            reply(ex, name == null ? 401 : 200, "application/json", json(() -> name == null
                    ? new JSONObject().put("error", "invalid_access_token")
                    : new JSONObject().put("id", q.get("uid")).put("name", name).put("gender", "f").put("avatar_large", "")));
        });

        stub.serve("/twitter/oauth/request_token", ex -> {
            String token = "req-" + java.util.UUID.randomUUID();
            twitterTokens.put(token, "");
            reply(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=s&oauth_callback_confirmed=true");
        });
        stub.serve("/twitter/oauth/authenticate", ex -> signInPage(ex, query(ex).get("oauth_token"), base));
        stub.serve("/twitter/oauth/access_token", ex -> {
            Map<String, String> oauth = oauthHeader(ex);
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher verifier = Pattern.compile("oauth_verifier=([^&]*)").matcher(form);
            String name = twitterTokens.get(verifier.find() ? URLDecoder.decode(verifier.group(1), StandardCharsets.UTF_8)
                    : String.valueOf(oauth.get("oauth_verifier")));
            if (name == null || !twitterTokens.containsKey(String.valueOf(oauth.get("oauth_token")))) {
                reply(ex, 401, "text/plain", "Invalid request token");
                return;
            }
            reply(ex, 200, "text/plain", "oauth_token=local-" + name + "&oauth_token_secret=s&user_id="
                    + twitterId(name) + "&screen_name=" + name);
        });
        // users/show.json answers only for the signed-in account's own user_id and gives 404 for
        // anyone else, where Twitter returns any public user's profile.
        stub.serve("/twitter/1.1/", ex -> {
            String name = account(oauthHeader(ex).get("oauth_token"));
            String path = ex.getRequestURI().getPath();
            if (name == null) {
                reply(ex, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
            } else if (path.endsWith("/account/verify_credentials.json")
                    || path.endsWith("/users/show.json") && String.valueOf(twitterId(name)).equals(query(ex).get("user_id"))) {
                reply(ex, 200, "application/json", json(() -> new JSONObject().put("id", twitterId(name))
                        .put("id_str", String.valueOf(twitterId(name))).put("name", name).put("screen_name", name)
                        .put("profile_image_url", "").put("profile_image_url_https", "")
                        .put("created_at", "Mon Jan 01 00:00:00 +0000 2024")));
            } else {
                reply(ex, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
            }
        });

        // There is no login or consent form: the named account is signed in at once, and the token
        // comes back in the redirect's fragment.
        stub.serve("/instagram/oauth/authorize/", ex -> {
            String name = System.getProperty("stub.signin.account", "");
            if (name.isEmpty()) {
                reply(ex, 200, "text/html", "<html><body>Sign-in cancelled</body></html>");
                return;
            }
            ex.getResponseHeaders().set("Location", query(ex).get("redirect_uri") + "#access_token=local-" + name);
            reply(ex, 302, "text/html", "");
        });
        stub.serve("/instagram/v1/users/self", ex -> {
            String name = account(query(ex).get("access_token"));
            reply(ex, 200, "application/json", json(() -> name == null
                    ? new JSONObject().put("meta", new JSONObject().put("code", 400)).put("error_message", "The access_token provided is invalid.")
                    : new JSONObject().put("meta", new JSONObject().put("code", 200)).put("data", new JSONObject()
                    .put("id", String.valueOf(twitterId(name))).put("username", name).put("profile_picture", ""))));
        });

        // The appid, secret and grant_type that WeChat requires alongside the code are not read;
        // any code of the form local-NAME is accepted.
        stub.serve("/wechat/sns/oauth2/access_token", ex -> {
            String name = account(query(ex).get("code"));
            reply(ex, 200, "application/json", json(() -> name == null
                    ? new JSONObject().put("errcode", 40029).put("errmsg", "invalid code")
                    : new JSONObject().put("access_token", "local-" + name).put("expires_in", 7200).put("openid", "wx-" + name)));
        });
        stub.serve("/wechat/sns/userinfo", ex -> {
            Map<String, String> q = query(ex);
            String name = account(q.get("access_token"));
            reply(ex, 200, "application/json", json(() -> name == null || !("wx-" + name).equals(q.get("openid"))
                    ? new JSONObject().put("errcode", 40003).put("errmsg", "invalid openid")
                    : new JSONObject().put("openid", "wx-" + name).put("nickname", name).put("sex", 0).put("headimgurl", "")));
        });
    }

    /** Twitter's sign-in page: the test account signs in at once and is sent on with a verifier. */
    private void signInPage(HttpExchange ex, String requestToken, String base) throws IOException {
        String name = System.getProperty("stub.signin.account", "");
        if (name.isEmpty() || requestToken == null || !twitterTokens.containsKey(requestToken)) {
            reply(ex, 200, "text/html", "<html><body>Sign-in cancelled</body></html>");
            return;
        }
        String verifier = "v-" + java.util.UUID.randomUUID();
        twitterTokens.put(verifier, name);
        ex.getResponseHeaders().set("Location", base + "/twitter/callback?oauth_token=" + requestToken + "&oauth_verifier=" + verifier);
        reply(ex, 302, "text/html", "");
    }

    static long twitterId(String name) {
        return name.hashCode() & 0x7fffffffL;
    }

    /** The account a stand-in token "local-NAME" stands for. */
    private static String account(String token) {
        return token != null && token.startsWith("local-") ? token.substring("local-".length()) : null;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** The fields of an "Authorization: OAuth k="v", ..." header. */
    private static Map<String, String> oauthHeader(HttpExchange ex) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        while (m.find()) {
            fields.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private interface JsonMaker {
        JSONObject make() throws JSONException;
    }

    private static String json(JsonMaker maker) throws IOException {
        try {
            return maker.make().toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
