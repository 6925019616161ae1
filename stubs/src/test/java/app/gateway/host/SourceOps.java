package app.gateway.host;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the template store's and the star pages' servers, on the gateway stand-in's port:
 * the scene list (cache op wftpl/sceneList, rows with the fields Scene reads), the scene pictures
 * under /files/ (a picture is drawn from its name: "name-RRGGBB.png"; any other name is 404), and the
 * star list page at /star/index.html (config.ini [Star] url) whose pictures call the app's JS bridge,
 * JsInterface.gotoDetail, with the entry's JSON (star_name, img-l, img-origin, png).
 */
public final class SourceOps implements GatewayStub.Ops {

    /** One star of the page: its name and colour. */
    public static final class Star {
        final String name;
        final String rgb;

        public Star(String name, String rgb) {
            this.name = name;
            this.rgb = rgb;
        }
    }

    public final List<Star> stars = new CopyOnWriteArrayList<>();
    /** How many file requests were answered 404. */
    public final java.util.concurrent.atomic.AtomicInteger missing = new java.util.concurrent.atomic.AtomicInteger();

    SourceOps(GatewayStub stub) {
        stub.serve("/files/", this::file);
        stub.serve("/star/", this::star);
        stars.add(new Star("Star One", "d04040"));
        stars.add(new Star("Star Two", "4060d0"));
        GatewayStub.Table scenes = stub.table("wftpl", "sceneList")
                .column("SceneSeq", "int").column("CategorySeq", "int").column("name", "varchar")
                .column("img", "varchar").column("img_bg", "varchar").column("img_front", "varchar")
                .column("fsize", "int").column("price", "varchar");
        String files = "http://" + stub.address() + "/files/";
        addScene(scenes, files, 1, "Beach", "3080c0");
        addScene(scenes, files, 2, "Forest", "30a040");
        GatewayStub.Table magazines = stub.table("wftpl", "magList").column("MagSeq", "int").column("CategorySeq", "int")
                .column("name", "varchar").column("price", "varchar").column("imgCover", "varchar")
                .column("byIndex", "int").column("DetailTick", "int");
        GatewayStub.Table detail = stub.table("wftpl", "magDetail").column("MagSeq", "int").column("CategorySeq", "int")
                .column("name", "varchar").column("price", "varchar").column("DetailTick", "int").column("DefaultTitles", "varchar")
                .column("ShareMsgs", "varchar").column("fsize", "int").column("FixYn", "int").column("Rows", "varchar");
        detail.detail = true;
        addMagazine(magazines, detail, files, 1, "Holiday", "c08030");
        addMagazine(magazines, detail, files, 2, "Winter", "4080c0");
    }

    /** A scene row whose pictures are under files (this server draws them; fsize is what they weigh). */
    public static void addScene(GatewayStub.Table table, String files, int seq, String name, String rgb) {
        String base = files + "scene" + seq + "-";
        table.put(seq, seq, 1, name, base + "thumb-" + rgb + ".png", base + "bg-" + rgb + ".png",
                base + "front-" + rgb + ".png", png(rgb, 320, false).length + png(rgb, 320, true).length, "0");
    }

    /**
     * A magazine template: its list row and its detail (two pages, each a cover, a background and a
     * front picture that this server draws, and its photo slots: "position", a JSON array of
     * {l, t, w, h} in a 640-wide page; the cover has one, the inside page two). Its titles and share
     * messages are JSON arrays. The detail op answers its one detail row.
     */
    public static void addMagazine(GatewayStub.Table list, GatewayStub.Table detail, String files, int seq, String name, String rgb) {
        String base = files + "mag" + seq + "-";
        list.put(seq, seq, 1, name, "0", base + "thumb-" + rgb + ".png", 0, 1);
        org.json.JSONArray rows = new org.json.JSONArray();
        String[] slots = {"[{\"l\":40,\"t\":40,\"w\":560,\"h\":560}]",
                "[{\"l\":20,\"t\":40,\"w\":290,\"h\":560},{\"l\":330,\"t\":40,\"w\":290,\"h\":560}]"};
        long size = 0;
        try {
            for (int page = 0; page < 2; page++) {
                rows.put(new JSONObject().put("CoverYn", page == 0 ? 1 : 0).put("img_s", base + page + "-cover-" + rgb + ".png")
                        .put("img_bg", base + page + "-bg-" + rgb + ".png").put("img_front", base + page + "-front-" + rgb + ".png")
                        .put("position", slots[page]));
                size += png(rgb, 320, false).length * 2L + png(rgb, 320, true).length;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String titles = new org.json.JSONArray().put(name).toString();
        detail.put(seq, seq, 1, name, "0", 1, titles, titles, size, 0, rows.toString());
    }

    @Override
    public JSONObject answer(GatewayStub stub, String fun, String op, Map<String, String> p) throws JSONException {
        return null;
    }

    /** A square picture of the colour; with a cut-out, a disc of it on a transparent ground. */
    static byte[] png(String rgb, int size, boolean cutOut) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Integer.parseInt(rgb, 16)));
        if (cutOut) {
            g.fillOval(size / 4, size / 8, size / 2, size * 3 / 4);
        } else {
            g.fillRect(0, 0, size, size);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** /files/NAME-RRGGBB.png: thumbnails and backgrounds are squares, fronts and star PNGs cut-outs. */
    private void file(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(".*-([0-9a-f]{6})\\.png").matcher(path);
        if (!m.matches()) {
            missing.incrementAndGet();
            send(ex, 404, null, null);
            return;
        }
        boolean cutOut = path.contains("front") || path.contains("cut");
        send(ex, 200, "image/png", png(m.group(1), path.contains("thumb") ? 96 : 320, cutOut));
    }

    /** The star list page, each picture calling the app's bridge with its entry. */
    private void star(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().endsWith("/index.html")) {
            send(ex, 404, null, null);
            return;
        }
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        StringBuilder page = new StringBuilder("<html><body><h1>Stars</h1>\n");
        for (int i = 0; i < stars.size(); i++) {
            Star s = stars.get(i);
            String files = host + "/files/star" + i + "-";
            String entry;
            try {
                entry = new JSONObject().put("star_name", s.name).put("img-l", files + "large-" + s.rgb + ".png")
                        .put("img-origin", files + "origin-" + s.rgb + ".png").put("png", files + "cut-" + s.rgb + ".png").toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            page.append("<a href=\"#\" onclick=\"JsInterface.gotoDetail('").append(entry.replace("\"", "&quot;"))
                    .append("')\"><img src=\"").append(files).append("thumb-").append(s.rgb).append(".png\" alt=\"")
                    .append(s.name).append("\"></a>\n");
        }
        send(ex, 200, "text/html", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
