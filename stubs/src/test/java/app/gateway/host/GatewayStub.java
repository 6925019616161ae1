package app.gateway.host;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.image.ConfigManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's server: a small HTTP server on 127.0.0.1 (JDK HttpServer) with its data in
 * memory. It answers the gateway discovery at /gateway.php (config.ini [Domain] url), the gateway
 * service at /service.php (form POSTs with Fun/op; JSON replies with RetCode) and crash reports at
 * /bugreport.php ([BugReport] BugReportUrl). Service ops: version (newer build on offer), cache
 * (dictionary with version and columns, list, detail and incremental "tick" paging) and cache/inform,
 * mem/userInfo (the op the app's UserCache and UserCountCache ask; the first commit names no op for
 * them), mem/login against {@link #accounts}. Each login hands out a new logininfo; a request that
 * still carries an account's earlier one (the account has signed in elsewhere since) gets RetCode
 * 999, the kick-out.
 * Started by tests with {@link #start(int)} and by LaunchApp with -Dgateway.stub=true.
 */
public final class GatewayStub {

    /** One cacheable op: its dictionary and its rows. */
    public static final class Table {
        public String version = "1";
        public boolean detail;
        public boolean incremental;
        public final JSONArray columns = new JSONArray();
        /** Rows in the order they were added: key, tick, column values. */
        public final List<Object[]> rows = new ArrayList<>();

        public Table column(String name, String type) {
            columns.put(new JSONArray().put(name).put(name).put(type));
            return this;
        }

        /** Adds or replaces the row with this key, stamped with the next tick. */
        public synchronized Table put(int key, Object... values) {
            rows.removeIf(r -> (Integer) r[0] == key);
            rows.add(new Object[]{key, ++tickCounter, new JSONArray(java.util.Arrays.asList(values))});
            return this;
        }

        long tickCounter;
    }

    /** One area's service ops (kept in its own file beside this one): its answer, or null when not its op. */
    public interface Ops {
        JSONObject answer(GatewayStub stub, String fun, String op, Map<String, String> p) throws JSONException;
    }

    private static GatewayStub running;

    /** The areas' ops, asked in order after the ops above. */
    public final List<Ops> ops = new java.util.concurrent.CopyOnWriteArrayList<>();

    private final HttpServer server;
    /** The push ops (apn/register, msg/msglist) and their messages. */
    public final PushOps push = new PushOps();
    /** The album ops and the albums uploaded. */
    public final BookOps books;
    /** The brand op (brand/gwappUrl) and its addresses. */
    public final BrandOps brand = new BrandOps();
    /** plugin + "/" + op -> table. */
    public final Map<String, Table> tables = new ConcurrentHashMap<>();
    /** UserNbr -> {name, photo, vip}; mem/userInfo counts the user's albums, follows and likes. */
    public final Map<String, String[]> users = new ConcurrentHashMap<>();
    /** userid -> {password, name, UserNbr}. */
    public final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    /** userid -> the logininfo of its latest login. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** userid -> the member's further meminfo fields (photo, BindMobile, ...) that a login hands back too. */
    public final Map<String, JSONObject> memInfo = new ConcurrentHashMap<>();
    /** Params of every service request, in order of arrival. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    /** Crash reports received (their form fields). */
    public final List<Map<String, String>> crashReports = Collections.synchronizedList(new ArrayList<>());
    /** The build on offer: a client whose ver is lower gets RetCode 2 (optional update). */
    public volatile int latestVersion = 0;
    public volatile String displayVersion = "";
    public volatile long informTick = 0;

    private GatewayStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        books = new BookOps(this);
        server.start();
        // each area's ops register here, one line each
        ops.add(new SourceOps(this));
        ops.add(new MemberOps(this));
        ops.add(new LiveOps());
        ops.add(push);
        ops.add(books);
        ops.add(brand);
        ops.add(new AlbumOps(this));
        ops.add(new FontOps(this));

    }

    /** Starts the server once per class loader (port 0: any free port) and returns it. */
    public static synchronized GatewayStub start(int port) throws IOException {
        if (running == null) {
            running = new GatewayStub(port);
        }
        return running;
    }

    /** The server started in this class loader, or null. */
    public static synchronized GatewayStub running() {
        return running;
    }

    /** For runs: with -Dgateway.stub=true, starts on the port that config.ini's [Domain] gateway names. */
    public static void startFromProperties() throws IOException {
        if (Boolean.getBoolean("gateway.stub")) {
            String gateway = ConfigManager.getInstance().getString("Domain", "gateway");
            start(Integer.parseInt(gateway.substring(gateway.lastIndexOf(':') + 1))).pointApp()
                    .latestVersion = Integer.getInteger("gateway.latestVersion", 0); // the build on offer
        }
    }

    /** host:port of the server. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Points the app's settings at this server (config.ini [Domain] and [BugReport], whatever port it
     * runs on) and forgets the gateway found before. Also stores the push client id that the push
     * service keeps after it registers (preferences "apn"): the gateway client signs with it and
     * sends nothing without it.
     */
    public GatewayStub pointApp() {
        Properties domain = ConfigManager.getInstance().getSection("Domain");
        domain.setProperty("url", "http://" + address() + "/gateway.php");
        domain.setProperty("gateway", address());
        domain.setProperty("uploadServer", new JSONArray().put(address()).toString());
        ConfigManager.getInstance().getSection("BugReport").setProperty("BugReportUrl", "http://" + address() + "/bugreport.php");
        ConfigManager.getInstance().getSection("Star").setProperty("url", "http://" + address() + "/star/index.html");
        WFApp.getInstance().getSharedPreferences("apn", 0).edit().putString("rabbitmq_clientID", PushOps.CLIENT_ID).commit();
        WFApp.getInstance().getDataPreferences().edit().remove("gateway").commit();
        GatewayRequest.getInstance().clearGateway();
        return this;
    }

    /** Starts a new session of the member: its logininfo, which makes any earlier one stale. */
    public String newSession(String userId) throws JSONException {
        String info = new JSONObject().put("userid", userId).put("key", java.util.UUID.randomUUID().toString()).toString();
        sessions.put(userId, info);
        return info;
    }

    /** Serves other paths (files, pages, other APIs) from the same server. */
    public void serve(String path, com.sun.net.httpserver.HttpHandler handler) {
        server.createContext(path, handler);
    }

    public Table table(String plugin, String op) {
        return tables.computeIfAbsent(plugin + "/" + op, k -> new Table());
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(readAll(ex.getRequestBody()), type.substring(type.indexOf("boundary=") + 9), p);
        } else {
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        }
        String path = ex.getRequestURI().getPath();
        String reply;
        try {
            if (path.endsWith("/gateway.php")) {
                reply = new JSONObject().put("AppServer", address()).put("HTTPS", "off")
                        .put("UploadServer", new JSONArray().put(address())).toString();
            } else if (path.endsWith("/bugreport.php")) {
                crashReports.add(p);
                reply = "ok";
            } else if (path.endsWith("/service.php")) {
                requests.add(p);
                reply = service(p).toString();
            } else {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = ascii(reply).getBytes(StandardCharsets.ISO_8859_1);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject service(Map<String, String> p) throws JSONException {
        String fun = p.getOrDefault("Fun", "");
        String op = p.getOrDefault("op", "");
        if (p.getOrDefault("chk", "").length() != 6) {
            return fail("check failed");
        }
        String loginInfo = p.getOrDefault("logininfo", "");
        if (!loginInfo.isEmpty()) {
            String userId = loginInfo.startsWith("{") ? new JSONObject(loginInfo).optString("userid") : "";
            if (!loginInfo.equals(sessions.get(userId))) {
                return new JSONObject().put("RetCode", 999);
            }
            push.phones.put(p.getOrDefault("devCode", ""), accounts.get(userId)[2]);
        }
        if ("mem".equals(fun) && "login".equals(op)) {
            String userId = p.getOrDefault("userid", "");
            String[] account = accounts.get(userId);
            if (account == null || !account[0].equals(p.get("passwd"))) {
                return fail("wrong account or password");
            }
            String info = newSession(userId);
            JSONObject mem = new JSONObject(memInfo.getOrDefault(userId, new JSONObject()).toString())
                    .put("userid", userId).put("name", account[1]).put("UserNbr", account[2]);
            return ok().put("logininfo", info).put("meminfo", mem.toString());
        }
        if ("version".equals(op)) {
            int ver = Integer.parseInt(p.getOrDefault("ver", "0"));
            if (ver >= latestVersion) {
                return new JSONObject().put("RetCode", 0);
            }
            return new JSONObject().put("RetCode", 2).put("version", String.valueOf(latestVersion))
                    .put("displayVersion", displayVersion).put("versionInfo", "Build " + latestVersion)
                    .put("upgradeUrl", "http://" + address() + "/download");
        }
        if ("cache".equals(fun) && "inform".equals(op)) {
            return ok().put("InformTick", String.valueOf(informTick)).put("Data", new JSONArray());
        }
        if ("cache".equals(fun)) {
            Table t = tables.get(p.getOrDefault("plugin", "") + "/" + op + (p.containsKey("ExpNbr") ? "/" + p.get("ExpNbr") : ""));
            return t == null ? fail("unknown op " + op) : cache(t, p);
        }
        if ("mem".equals(fun) && "userInfo".equals(op)) {
            JSONArray data = new JSONArray();
            for (String nbr : p.getOrDefault("UserNbrs", "").split(",")) {
                String[] u = users.get(nbr);
                if (u != null) {
                    JSONObject user = new JSONObject().put("UserNbr", nbr).put("name", u[0]).put("photo", u[1]).put("vip", u[2]);
                    for (Ops area : ops) {
                        if (area instanceof AlbumOps) {
                            ((AlbumOps) area).count(nbr, user);
                        } else if (area instanceof MemberOps) {
                            ((MemberOps) area).count(nbr, user);
                        }
                    }
                    data.put(user);
                }
            }
            return ok().put("Data", data);
        }
        for (Ops area : ops) {
            JSONObject reply = area.answer(this, fun, op, p);
            if (reply != null) {
                return reply;
            }
        }
        return fail("unknown op " + fun + "/" + op);
    }

    /** Dictionary check, then the rows: whole list, the asked key's detail (none: empty), or the page of rows newer than _lastTick. */
    private static JSONObject cache(Table t, Map<String, String> p) throws JSONException {
        synchronized (t) {
            if (!t.version.equals(p.get("_version"))) {
                JSONObject dict = new JSONObject().put("version", t.version).put("columns", t.columns.toString())
                        .put("isDetail", t.detail ? "1" : "0").put("isIncrement", t.incremental ? "1" : "0")
                        .put("loginRequired", "0");
                return new JSONObject().put("RetCode", 2).put("Dict", dict);
            }
            JSONObject reply = ok().put("Tick", t.tickCounter).put("Expire", "3600");
            if (t.detail) {
                String key = p.get(t.columns.getJSONArray(0).getString(0)); // the key, named as the first column
                Object[] row = t.rows.stream().filter(r -> String.valueOf(r[0]).equals(key)).findFirst().orElse(null);
                return reply.put("Key", row == null ? 0 : row[0]).put("Data", row == null ? "" : row[2].toString());
            }
            long lastTick = parseLong(p.get("_lastTick"));
            List<Object[]> rows = new ArrayList<>();
            for (Object[] r : t.rows) {
                if (!t.incremental || (Long) r[1] > lastTick) {
                    rows.add(r);
                }
            }
            rows.sort((a, b) -> Long.compare((Long) a[1], (Long) b[1]));
            int page = (int) parseLong(p.get("_page"));
            int size = Math.max(1, (int) parseLong(p.getOrDefault("_pageSize", "20")));
            JSONArray data = new JSONArray();
            for (int i = page * size; i < Math.min(rows.size(), (page + 1) * size); i++) {
                data.put(new JSONObject().put("key", rows.get(i)[0]).put("data", rows.get(i)[2].toString()));
            }
            if (t.incremental && (page + 1) * size >= rows.size()) {
                reply.put("IncrementFinish", 1);
            }
            return reply.put("Data", data);
        }
    }

    public static JSONObject ok() throws JSONException {
        return new JSONObject().put("RetCode", 1);
    }

    public static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("RetCode", 0).put("Msg", msg);
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /** The client reads replies as ISO-8859-1: anything beyond ASCII goes as a JSON escape. */
    private static String ascii(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return b.toString();
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** A multipart form's fields; a file's bytes go in as an ISO-8859-1 string. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> into) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (head < 0 || !name.find() || name.start() > head) {
                continue;
            }
            String value = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            into.put(name.group(1), part.substring(0, head).contains("filename=") ? value
                    : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
