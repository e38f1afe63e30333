package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside servers the app talks to: a file host and a SHOUTcast-style live
 * stream, on 127.0.0.1. Tests and runs start it; nothing of the app ships it.
 * <ul>
 * <li>{@code /files/<name>}: the file of that name in the folder it is given (404 when missing);</li>
 * <li>{@code /stream}: an endless audio/mpeg stream, counted while its connection is open;</li>
 * <li>{@code /7.html}: the stream's status line, "current,status,peak,max,unique,bitrate,title",
 * computed from its own state (status 1: the stream always has its source).</li>
 * </ul>
 */
public final class StubServer {

    /** The port the app's playlist data names. */
    public static final int DEFAULT_PORT = 8765;
    public static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final int bitrate;
    private final Map<String, Integer> listeners = new HashMap<>();
    private volatile String title = "";
    private int current;
    private int peak;

    /** Starts on the given port (0 = any free one), waiting up to 30 s for it to be free. */
    public static StubServer start(int port, File folder, int bitrate) throws IOException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                return new StubServer(port, folder, bitrate);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    private StubServer(int port, File folder, int bitrate) throws IOException {
        this.folder = folder;
        this.bitrate = bitrate;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
        server.setExecutor(executor);
        server.createContext("/files/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    /** The title the stream is playing now. */
    public void setTitle(String title) {
        this.title = title;
    }

    public synchronized int getCurrentListeners() {
        return current;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = current + ",1," + peak + "," + MAX_LISTENERS + ","
                    + listeners.size() + "," + bitrate + "," + title;
        }
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes("UTF-8"));
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            listeners.merge(client, 1, Integer::sum);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Unlike a real stream, these frames are zero bytes, not decodable MPEG audio. Only
            // the rate follows the bitrate: 128 kbps gives 1600 bytes every 100 ms.
            byte[] frame = new byte[Math.max(1, bitrate * 1000 / 8 / 10)];
            while (!executor.isShutdown()) {
                out.write(frame);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (this) {
                current--;
                if (listeners.merge(client, -1, Integer::sum) == 0)
                    listeners.remove(client);
            }
            exchange.close();
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3"))
            return "audio/mpeg";
        if (lower.endsWith(".wav"))
            return "audio/wav";
        if (lower.endsWith(".m3u"))
            return "audio/x-mpegurl";
        if (lower.endsWith(".pls"))
            return "audio/x-scpls";
        if (lower.endsWith(".html"))
            return "text/html";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
