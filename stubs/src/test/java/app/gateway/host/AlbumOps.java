package app.gateway.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway stand-in's social album ops, from the public albums, likes, comments, messages and
 * reports it keeps in memory: album/albumInfo, album/getCounter, album/addLike, album/delLike,
 * album/addComment, album/abuse, the tick lists album/albumNewList|OldList (a user's albums),
 * likeNewList|OldList (a user's likes), commentNewList|OldList (an album's comments),
 * msgNewList|OldList (the signed-in member's album messages: a comment or a like on one of the
 * member's albums, also pushed to the phone the member is signed in on) and follow/albumNewList|OldList (albums of the users the member follows). A public
 * album is listed in explore: the cache ops wfmember/albumExpCategory (one category, "All") and
 * wfmember/albumExpByNbr. Its pages are served back at /albums/NBR/INDEX.jpg.
 */
public final class AlbumOps implements GatewayStub.Ops {

    /** The explore category every public album is listed in. */
    public static final int CATEGORY = 1;
    private static final int PAGE = 30;

    /** One public album. */
    public static final class Album {
        public String nbr, owner, name, layers = "";
        public long added;
        public final List<byte[]> pages = new ArrayList<>();
    }

    /** nbr -> album. */
    public final Map<String, Album> albums = new ConcurrentHashMap<>();
    /** Likes {LikeSeq, AlbumNbr, UserNbr, tick, deleted tick}, comments {CmmtSeq, AlbumNbr, UserNbr, Comment,
     * tick}, messages {MsgSeq, to UserNbr, Type, AlbumNbr, Msg, from UserNbr, tick, added (s)}, reports
     * {AlbumNbr, Reason, UserNbr}. */
    public final List<Object[]> likes = new ArrayList<>(), comments = new ArrayList<>(), messages = new ArrayList<>();
    public final List<String[]> reports = Collections.synchronizedList(new ArrayList<>());
    private final GatewayStub stub;
    private int nextNbr = 9000;
    private long tick;

    AlbumOps(GatewayStub stub) {
        this.stub = stub;
        stub.table("wfmember", "albumExpCategory").column("ExpNbr", "int").column("ExpName", "varchar")
                .column("ListUserYn", "int").column("ListLikeYn", "int").column("ListCmmtYn", "int").column("MarkYn", "int")
                .put(CATEGORY, CATEGORY, "All", 1, 1, 1, 0);
        stub.table("wfmember", "albumExpByNbr/" + CATEGORY).column("AlbumNbr", "varchar").column("ShareImageUrl", "varchar")
                .column("UserNbr", "varchar").column("UserTick", "int").column("added", "int").column("AlbumTick", "int")
                .column("CommentCnt", "int").column("LikeCnt", "int");
        stub.serve("/albums/", ex -> {
            String[] parts = ex.getRequestURI().getPath().split("/");
            Album album = parts.length > 3 ? albums.get(parts[2]) : null;
            int index = album == null ? -1 : Integer.parseInt(parts[3].replace(".jpg", ""));
            if (index < 0 || index >= album.pages.size()) {
                ex.sendResponseHeaders(404, -1);
            } else {
                byte[] page = album.pages.get(index);
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
            }
            ex.close();
        });
    }

    /** Makes a member's album public under a new number: kept with its pages and listed in explore. */
    public synchronized Album publish(String owner, String name, List<byte[]> pages) {
        return publish(String.valueOf(nextNbr++), owner, name, "", pages);
    }

    /** Makes the album of this number public (again): kept with its pages and listed in explore. */
    public synchronized Album publish(String nbr, String owner, String name, String layers, List<byte[]> pages) {
        Album a = albums.computeIfAbsent(nbr, k -> new Album());
        a.nbr = nbr;
        a.owner = owner;
        a.name = name;
        a.layers = layers == null ? "" : layers;
        a.added = a.added == 0 ? System.currentTimeMillis() / 1000 : a.added;
        a.pages.clear();
        a.pages.addAll(pages);
        list(a);
        return a;
    }

    /** Takes the album out of explore (made private or deleted). */
    public synchronized void withdraw(String nbr) {
        if (albums.remove(nbr) != null) {
            GatewayStub.Table table = stub.table("wfmember", "albumExpByNbr/" + CATEGORY);
            synchronized (table) {
                table.rows.removeIf(r -> (Integer) r[0] == Integer.parseInt(nbr));
            }
        }
    }

    /** Lists (again) the album in explore with its counts. */
    private void list(Album a) {
        stub.table("wfmember", "albumExpByNbr/" + CATEGORY).put(Integer.parseInt(a.nbr), a.nbr, url(a, 0), a.owner, 0,
                a.added, ++tick, count(comments, a.nbr, -1), count(likes, a.nbr, 4));
    }

    private String url(Album a, int page) {
        return "http://" + stub.address() + "/albums/" + a.nbr + "/" + page + ".jpg";
    }

    private static int count(List<Object[]> rows, String nbr, int deletedAt) {
        int n = 0;
        for (Object[] r : rows) {
            n += nbr.equals(r[1]) && (deletedAt < 0 || (Long) r[deletedAt] == 0) ? 1 : 0;
        }
        return n;
    }

    /** mem/userInfo's counts of this area: the albums the user has uploaded and the likes the user stands by. */
    synchronized void count(String user, JSONObject into) throws JSONException {
        int albumCnt = 0, likeCnt = 0;
        for (Album album : albums.values()) {
            albumCnt += user.equals(album.owner) ? 1 : 0;
        }
        for (Object[] like : likes) {
            likeCnt += user.equals(like[2]) && (Long) like[4] == 0 ? 1 : 0;
        }
        into.put("AlbumCnt", albumCnt).put("LikeCnt", likeCnt);
    }

    /** The UserNbr of the member whose logininfo the request carries, or "". */
    private String member(Map<String, String> p) throws JSONException {
        String info = p.getOrDefault("logininfo", "");
        String[] account = info.startsWith("{") ? stub.accounts.get(new JSONObject(info).optString("userid")) : null;
        return account == null ? "" : account[2];
    }

    private JSONObject album(Album a) throws JSONException {
        return new JSONObject().put("AlbumNbr", a.nbr).put("AlbumTick", a.added).put("ShareImageUrl", url(a, 0))
                .put("added", a.added).put("UserNbr", a.owner).put("UserTick", 0);
    }

    /** A message to the album's owner, kept for the msg lists and pushed to the owner's phone. */
    private void message(String to, String type, String nbr, String text, String from) throws JSONException {
        if (!to.equals(from)) {
            messages.add(new Object[]{(long) messages.size() + 1, to, type, nbr, text, from, ++tick, System.currentTimeMillis() / 1000});
            String[] user = stub.users.get(from);
            stub.push.push(to, new JSONObject().put("T", "wfAlbum").put("R", nbr)
                    .put("alert", (user == null ? from : user[0]) + ("C".equals(type) ? ": " + text : " likes " + albums.get(nbr).name)));
        }
    }

    @Override
    public synchronized JSONObject answer(GatewayStub stub, String fun, String op, Map<String, String> p) throws JSONException {
        String me = member(p);
        Album a = albums.get(p.getOrDefault("AlbumNbr", ""));
        if ("follow".equals(fun) && op.startsWith("album")) {
            List<Object[]> rows = new ArrayList<>();
            for (Album album : albums.values()) {
                if (follows(me, album.owner)) {
                    rows.add(new Object[]{album.added, album(album), 0L});
                }
            }
            return tickList(op, p, rows, 0);
        }
        if (!"album".equals(fun)) {
            return null;
        }
        switch (op) {
            case "albumInfo": {
                if (a == null) {
                    return GatewayStub.fail("no album");
                }
                JSONArray urls = new JSONArray();
                for (int i = 0; i < a.pages.size(); i++) {
                    urls.put(url(a, i));
                }
                return GatewayStub.ok().put("Data", album(a).put("name", a.name).put("ShareLink", url(a, 0))
                        .put("PageUrls", urls).put("LikeCnt", count(likes, a.nbr, 4))
                        .put("CommentCnt", count(comments, a.nbr, -1)).put("layers", a.layers).put("TplSeq", 0));
            }
            case "getCounter": {
                JSONArray rows = new JSONArray();
                for (String nbr : p.getOrDefault("nbrs", "").split(",")) {
                    if (albums.containsKey(nbr)) {
                        rows.put(new JSONObject().put("AlbumNbr", nbr).put("LikeCnt", count(likes, nbr, 4))
                                .put("CommentCnt", count(comments, nbr, -1)));
                    }
                }
                return GatewayStub.ok().put("Rows", rows);
            }
            case "addLike":
                if (a == null || me.isEmpty()) {
                    return GatewayStub.fail("no album or not signed in");
                }
                likes.add(new Object[]{(long) likes.size() + 1, a.nbr, me, ++tick, 0L});
                message(a.owner, "L", a.nbr, "", me);
                list(a);
                return GatewayStub.ok().put("LikeSeq", likes.size());
            case "delLike":
                for (Object[] like : likes) {
                    if (String.valueOf(like[0]).equals(p.get("LikeSeq")) && me.equals(like[2])) {
                        like[4] = ++tick;
                        list(albums.get((String) like[1]));
                    }
                }
                return GatewayStub.ok();
            case "addComment":
                if (a == null || me.isEmpty()) {
                    return GatewayStub.fail("no album or not signed in");
                }
                comments.add(new Object[]{(long) comments.size() + 1, a.nbr, me, p.getOrDefault("Comment", ""), ++tick});
                message(a.owner, "C", a.nbr, p.getOrDefault("Comment", ""), me);
                list(a);
                return GatewayStub.ok().put("CmmtSeq", comments.size());
            case "abuse":
                if (a == null) {
                    return GatewayStub.fail("no album");
                }
                reports.add(new String[]{a.nbr, p.getOrDefault("Reason", ""), me});
                return GatewayStub.ok().put("Msg", "reported");
            default:
                break;
        }
        List<Object[]> rows = new ArrayList<>();
        if (op.startsWith("albumNew") || op.startsWith("albumOld")) {
            for (Album album : albums.values()) {
                if (album.owner.equals(p.get("UserNbr"))) {
                    rows.add(new Object[]{album.added, album(album), 0L});
                }
            }
        } else if (op.startsWith("like")) {
            for (Object[] like : likes) {
                Album album = albums.get((String) like[1]);
                if (like[2].equals(p.get("UserNbr"))) {
                    rows.add(new Object[]{like[3], album(album).put("LikeSeq", like[0]), like[4], like[0]});
                }
            }
        } else if (op.startsWith("comment")) {
            for (Object[] c : comments) {
                if (c[1].equals(p.get("AlbumNbr"))) {
                    rows.add(new Object[]{c[4], new JSONObject().put("CmmtSeq", c[0]).put("Comment", c[3])
                            .put("added", c[4]).put("UserNbr", c[2]).put("UserTick", 0), 0L});
                }
            }
        } else if (op.startsWith("msg")) {
            for (Object[] m : messages) {
                if (m[1].equals(me)) {
                    rows.add(new Object[]{m[6], new JSONObject().put("MsgSeq", m[0]).put("Type", m[2]).put("AlbumNbr", m[3])
                            .put("Msg", m[4]).put("added", m[7]).put("UserNbr", m[5]).put("UserTick", 0), 0L});
                }
            }
        } else {
            return null;
        }
        return tickList(op, p, rows, tick);
    }

    /** Whether the member follows the user (the member ops' follows: {seq, follower, followed, tick, deleted}). */
    private boolean follows(String me, String user) {
        for (GatewayStub.Ops ops : stub.ops) {
            if (ops instanceof MemberOps) {
                for (long[] f : ((MemberOps) ops).follows) {
                    if (String.valueOf(f[1]).equals(me) && String.valueOf(f[2]).equals(user) && f[4] == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A tick list: NewList gives the rows newer than Tick (newest first, one page) and the deleted ones,
     * OldList the page older than Tick. rows: {tick, row, deleted tick[, deleted key]}.
     */
    private JSONObject tickList(String op, Map<String, String> p, List<Object[]> rows, long max) throws JSONException {
        boolean newer = op.endsWith("NewList");
        long since = Long.parseLong(p.getOrDefault("Tick", "0"));
        List<Object[]> page = new ArrayList<>();
        JSONArray deleted = new JSONArray();
        for (Object[] r : rows) {
            long t = (Long) r[0];
            if ((Long) r[2] == 0 && (newer ? t > since : t < since)) {
                page.add(r);
            } else if (newer && (Long) r[2] > since) {
                deleted.put(r.length > 3 ? r[3] : r[1]);
            }
        }
        page.sort((x, y) -> Long.compare((Long) y[0], (Long) x[0]));
        JSONArray data = new JSONArray();
        long min = since;
        for (Object[] r : page.subList(0, Math.min(PAGE, page.size()))) {
            data.put(r[1]);
            min = (Long) r[0];
        }
        for (Object[] r : rows) {
            max = Math.max(max, (Long) r[0]);
        }
        JSONObject reply = GatewayStub.ok().put("Rows", data).put("Deleted", deleted).put("IsNext", page.size() > PAGE ? 1 : 0);
        if (!newer || since == 0 || page.size() > PAGE) {
            reply.put("TickMin", min);
        }
        return newer ? reply.put("TickMax", max) : reply;
    }
}
