// Stand-in for the remote content hosts that the shipped playlists name (podcast feed, remote
// tracks, a live stream's server): a small HTTP server on this machine that serves the files of one
// folder, streams a live track and answers the stream's 7.html with figures from its own state.
// Runs reach it through the JVM's proxy settings, so the app's URLs stay as they are.
package com.mivorio.dev879000.app1042425;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

public class ContentServer {
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;
    private final HttpServer server;
    private final File root;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private String songTitle = "";

    public ContentServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Points the JVM's http proxy at this server, so every http:// host is served from here. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/7.html")) {
            String body;
            synchronized (this) {
                // Stream status is always 1 and bitrate always 128, whatever file is served; a
                // SHOUTCAST server reports its source's real state and bitrate.
                body = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                        + uniqueListeners.size() + "," + BITRATE + "," + songTitle;
            }
            send(exchange, 200, "text/html",
                    ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(root, path);
        if (file.isDirectory()) {
            // A directory is a live stream: its first audio file is played to each listener.
            File[] tracks = file.listFiles((dir, name) -> !name.endsWith(".html"));
            if (tracks == null || tracks.length == 0) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            synchronized (this) {
                currentListeners++;
                peakListeners = Math.max(peakListeners, currentListeners);
                uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
                songTitle = tracks[0].getName().replaceFirst("\\.[^.]*$", "");
            }
            try {
                // Sends the file once and ends, whereas a real live stream keeps sending.
                send(exchange, 200, "audio/mpeg", Files.readAllBytes(tracks[0].toPath()));
            } finally {
                synchronized (this) {
                    currentListeners--;
                }
            }
        } else if (file.isFile()) {
            send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml") || name.endsWith(".rss")) return "application/rss+xml";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
