package com.torrodor.live.host;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for a live-streaming server (the RTMP ingest a live is pushed to): a TCP server on
 * 127.0.0.1 that takes the streams the encoder stand-in (ShadowMediaEncoder) pushes to an rtmp://
 * address and keeps what arrives: per stream its path (app/key), video size, its first 100 video
 * frames (a stream runs as long as a live) and the byte count of audio. Started by tests with
 * {@link #start(int)} and by LaunchApp with -Dstream.sink=PORT.
 */
public final class StreamSink {

    /** One pushed stream. */
    public static final class Stream {
        public volatile String path;
        public volatile int width, height, rate;
        public final List<byte[]> videoFrames = Collections.synchronizedList(new ArrayList<>());
        public volatile long audioBytes;
        public volatile long bytes;
        public volatile boolean ended;
    }

    private static StreamSink running;

    private final ServerSocket server;
    public final List<Stream> streams = new java.util.concurrent.CopyOnWriteArrayList<>();

    private StreamSink(int port) throws IOException {
        server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptLoop, "stream-sink");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the sink once per class loader (port 0: any free port) and returns it. */
    public static synchronized StreamSink start(int port) throws IOException {
        if (running == null) {
            running = new StreamSink(port);
        }
        return running;
    }

    /** For runs: with -Dstream.sink=PORT, listens on that port. */
    public static void startFromProperties() throws IOException {
        String port = System.getProperty("stream.sink");
        if (port != null) {
            System.out.println("== stream sink at " + start(Integer.parseInt(port)).url("live/key"));
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The address to push a stream to: rtmp://127.0.0.1:PORT/PATH. */
    public String url(String path) {
        return "rtmp://127.0.0.1:" + port() + "/" + path;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> read(socket), "stream-sink-reader");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The stream: its path, the size and rate, then records ('V' or 'A', timestamp, length, bytes). */
    private void read(Socket socket) {
        Stream stream = new Stream();
        streams.add(stream);
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            stream.path = in.readUTF();
            stream.width = in.readInt();
            stream.height = in.readInt();
            stream.rate = in.readInt();
            while (true) {
                int kind = in.readByte();
                in.readLong();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                stream.bytes += 13 + data.length;
                if (kind == 'V') {
                    if (stream.videoFrames.size() < 100) {
                        stream.videoFrames.add(data);
                    }
                } else {
                    stream.audioBytes += data.length;
                }
            }
        } catch (EOFException e) {
            // the encoder closed the stream
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            stream.ended = true;
        }
    }
}
