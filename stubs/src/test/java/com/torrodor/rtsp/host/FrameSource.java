package com.torrodor.rtsp.host;

import com.galnovio.wonderfie.image.ConfigManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the plug-in camera's video stream: an HTTP server on 127.0.0.1 that serves its
 * frames as MJPEG (multipart/x-mixed-replace, one JPEG part every 100 ms) at /camera.mjpg. The frame
 * is the camera test picture (camera/face_frame.jpg of the test resources). {@link #pointApp()} sets
 * the app's stream address ([Gw] plugInCameraUrl) to it; LaunchApp starts it with -Dframe.source=PORT
 * (0: any free port). {@link #stop()} ends the stream as a camera switched off does.
 */
public final class FrameSource {
    private static FrameSource running;

    private final HttpServer server;
    public final byte[] frame;
    private volatile boolean on = true;

    private FrameSource(int port) throws IOException {
        try (InputStream in = FrameSource.class.getClassLoader().getResourceAsStream("camera/face_frame.jpg")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            frame = out.toByteArray();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 8);
        server.createContext("/camera.mjpg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                while (on) {
                    out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    out.write(frame);
                    out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // the player went away
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "frame-source");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the source once per class loader (port 0: any free port) and returns it. */
    public static synchronized FrameSource start(int port) throws IOException {
        if (running == null) {
            running = new FrameSource(port);
        }
        return running;
    }

    /** For runs: with -Dframe.source=PORT, serves the stream and points the app at it. */
    public static void startFromProperties() throws IOException {
        String port = System.getProperty("frame.source");
        if (port != null) {
            System.out.println("== plug-in camera stream at " + start(Integer.parseInt(port)).pointApp().url());
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/camera.mjpg";
    }

    /** Sets the app's stream address to this source. */
    public FrameSource pointApp() {
        ConfigManager.getInstance().getSection("Gw").setProperty("plugInCameraUrl", url());
        return this;
    }

    /** Ends the streams and the server. */
    public static synchronized void stop() {
        if (running != null) {
            running.on = false;
            running.server.stop(0);
            running = null;
        }
    }
}
