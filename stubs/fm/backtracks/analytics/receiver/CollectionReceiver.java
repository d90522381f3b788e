// Stand-in for the analytics collection server that trackers upload events to: a small receiver on
// 127.0.0.1 (the JDK's HttpServer) that accepts the SDK's POSTs, un-gzips a gzip body, and hands back
// what arrived: path, headers and JSON.
package fm.backtracks.analytics.receiver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public final class CollectionReceiver implements AutoCloseable {

    /** One upload as it arrived. */
    public static final class Request {
        public final String path;
        public final Headers headers;
        public final String json;

        Request(String path, Headers headers, String json) {
            this.path = path;
            this.headers = headers;
            this.json = json;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        @Override
        public String toString() {
            return "POST " + path + " " + new TreeMap<>(headers) + "\n" + json;
        }
    }

    private final HttpServer server;
    private final BlockingQueue<Request> received = new LinkedBlockingQueue<>();

    /** Listens on 127.0.0.1 at this port; 0 takes any free port. */
    public CollectionReceiver(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The next upload to arrive, or null when none arrives within the timeout. */
    public Request next(long timeoutMs) throws InterruptedException {
        return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        Headers headers = exchange.getRequestHeaders();
        InputStream body = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(headers.getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        String json = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        received.add(new Request(exchange.getRequestURI().getPath(), headers, json));
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
