package app.gateway.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stands in for the font store's server, on the gateway stand-in's port: the font list (cache op
 * wonderfie/fontList, rows with the fields Font reads: seq, name, icon, file, fsize, byIndex) and the
 * font files under /fonts/. The one font, "Slab", is a copy of a font the machine has (the
 * ArbutusSlab TrueType file that the Android framework jar on the test class path carries).
 */
public final class FontOps implements GatewayStub.Ops {

    private static final String SOURCE = "/fonts/ArbutusSlab-Regular.ttf";

    FontOps(GatewayStub stub) {
        stub.serve("/fonts/", this::file);
        byte[] font = read();
        GatewayStub.Table fonts = stub.table("wonderfie", "fontList").column("seq", "int").column("name", "varchar")
                .column("icon", "varchar").column("file", "varchar").column("fsize", "int").column("byIndex", "int");
        if (font != null) {
            fonts.put(1, 1, "Slab", "", "http://" + stub.address() + "/fonts/Slab.ttf", font.length, 1);
        }
    }

    @Override
    public JSONObject answer(GatewayStub stub, String fun, String op, Map<String, String> p) {
        return null;
    }

    private static byte[] read() {
        try (InputStream in = FontOps.class.getResourceAsStream(SOURCE)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private void file(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestURI().getPath().equals("/fonts/Slab.ttf") ? read() : null;
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
