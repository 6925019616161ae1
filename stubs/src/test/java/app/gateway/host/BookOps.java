package app.gateway.host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway stand-in's album ops, from the albums it keeps in memory: album/add and album/update
 * (the album's name, tag, layers, public flag and the page files it asks for), album/upload and
 * album/uploadCover (the multipart "Upload" file of an album, kept as its bytes), album/stat (done once
 * every asked page has arrived), album/getMyList (the signed-in member's albums with their page URLs),
 * album/delByNbrs and album/setPublicByNbrs. Uploaded pages are served back at /album/NBR/NAME. A complete
 * public album is what explore lists (AlbumOps), under its own number; made private or deleted, it leaves.
 */
public final class BookOps implements GatewayStub.Ops {

    /** One album: its fields and its files (name -> bytes; null until uploaded). */
    public static final class Album {
        public String nbr, owner, name, tag, layers, tplSeq;
        public boolean isPublic, deleted;
        public long tick;
        public final Map<String, byte[]> pages = new LinkedHashMap<>();
        public byte[] cover;
    }

    /** nbr -> album. */
    public final Map<String, Album> albums = new ConcurrentHashMap<>();
    private final GatewayStub stub;
    private int nextNbr = 5000;
    private long tick = 1;

    BookOps(GatewayStub stub) {
        this.stub = stub;
        stub.serve("/album/", ex -> {
            String[] parts = ex.getRequestURI().getPath().split("/");
            Album album = parts.length > 3 ? albums.get(parts[2]) : null;
            byte[] page = album == null ? null : album.pages.get(parts[3]);
            if (page == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
            }
            ex.close();
        });
    }

    /** The UserNbr of the member whose logininfo the request carries, or "". */
    private String member(Map<String, String> p) throws JSONException {
        String info = p.getOrDefault("logininfo", "");
        String[] account = info.startsWith("{") ? stub.accounts.get(new JSONObject(info).optString("userid")) : null;
        return account == null ? "" : account[2];
    }

    /** Lists the album in explore while it is public, not deleted and has all its pages; else takes it out. */
    private void explore(Album a) {
        for (GatewayStub.Ops ops : stub.ops) {
            if (ops instanceof AlbumOps && a.isPublic && !a.deleted && !a.pages.containsValue(null)) {
                ((AlbumOps) ops).publish(a.nbr, a.owner, a.name, a.layers, new ArrayList<>(a.pages.values()));
            } else if (ops instanceof AlbumOps) {
                ((AlbumOps) ops).withdraw(a.nbr);
            }
        }
    }

    private JSONObject done(Album a) throws JSONException {
        JSONArray urls = new JSONArray();
        for (String name : a.pages.keySet()) {
            urls.put("http://" + stub.address() + "/album/" + a.nbr + "/" + name);
        }
        String first = urls.length() > 0 ? urls.getString(0) : "";
        return GatewayStub.ok().put("stat", 1).put("nbr", a.nbr).put("name", a.name).put("tag", a.tag)
                .put("ShareLink", "http://" + stub.address() + "/album/" + a.nbr).put("ShareImageUrl", first)
                .put("tick", String.valueOf(a.tick)).put("addedTime", a.tick).put("PageUrls", urls)
                .put("layers", a.layers).put("TplSeq", a.tplSeq).put("PublicStat", a.isPublic ? 1 : 0)
                .put("config", "").put("AttachUrls", new JSONObject());
    }

    @Override
    public synchronized JSONObject answer(GatewayStub stub, String fun, String op, Map<String, String> p) throws JSONException {
        if (!"album".equals(fun)) {
            return null;
        }
        Album a = albums.get(p.getOrDefault("nbr", ""));
        switch (op) {
            case "add":
            case "update": {
                if ("add".equals(op)) {
                    a = new Album();
                    a.nbr = String.valueOf(nextNbr++);
                    a.owner = member(p);
                    a.tplSeq = p.getOrDefault("tpl_seq", "");
                    albums.put(a.nbr, a);
                } else if (a == null) {
                    return GatewayStub.fail("no album " + p.get("nbr"));
                }
                a.name = p.getOrDefault("name", a.name);
                a.tag = p.getOrDefault("tag", a.tag);
                a.layers = p.getOrDefault("layers", a.layers);
                a.isPublic = "1".equals(p.get("public_yn"));
                a.tick = tick++;
                if (!p.containsKey("img_req")) {
                    return GatewayStub.ok();
                }
                JSONArray asked = new JSONArray(p.get("img_req"));
                JSONArray files = new JSONArray();
                Map<String, byte[]> pages = new LinkedHashMap<>();
                for (int i = 0; i < asked.length(); i++) {
                    String name = asked.getJSONObject(i).getString("fname");
                    pages.put(name, a.pages.get(name));
                    files.put(name);
                }
                a.pages.clear();
                a.pages.putAll(pages);
                explore(a);
                return a.pages.containsValue(null)
                        ? GatewayStub.ok().put("nbr", a.nbr).put("stat", 0).put("files", files).put("attach", new JSONArray())
                        : done(a);
            }
            case "upload":
            case "uploadCover": {
                String file = p.get("Upload");
                if (a == null || file == null) {
                    return GatewayStub.fail("no album or file");
                }
                byte[] bytes = file.getBytes(StandardCharsets.ISO_8859_1);
                if ("uploadCover".equals(op)) {
                    a.cover = bytes;
                } else {
                    for (Map.Entry<String, byte[]> page : a.pages.entrySet()) {
                        if (page.getValue() == null) {
                            page.setValue(bytes);
                            explore(a);
                            break;
                        }
                    }
                }
                return GatewayStub.ok();
            }
            case "stat":
                return a == null || a.pages.containsValue(null) ? GatewayStub.fail("not complete") : done(a);
            case "getMyList": {
                String me = member(p);
                long since = Long.parseLong(p.getOrDefault("_lastTick", "0").isEmpty() ? "0" : p.get("_lastTick"));
                JSONArray data = new JSONArray();
                JSONArray deleted = new JSONArray();
                for (Album album : albums.values()) {
                    if (album.owner.equals(me) && album.tick > since && !album.pages.containsValue(null)) {
                        if (album.deleted) {
                            deleted.put(album.nbr);
                        } else {
                            data.put(done(album));
                        }
                    }
                }
                return GatewayStub.ok().put("Data", data).put("Deleted", deleted).put("IsFinish", 1).put("Tick", String.valueOf(tick));
            }
            case "delByNbrs":
            case "setPublicByNbrs":
                for (String nbr : p.getOrDefault("nbrs", "").split(",")) {
                    Album album = albums.get(nbr);
                    if (album != null) {
                        album.deleted |= "delByNbrs".equals(op);
                        album.isPublic = "1".equals(p.get("public_yn"));
                        album.tick = tick++;
                        explore(album);
                    }
                }
                return GatewayStub.ok();
            default:
                return null;
        }
    }
}
