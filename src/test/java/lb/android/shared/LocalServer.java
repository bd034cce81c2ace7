package lb.android.shared;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

import lb.android.shared.network.BackgroundDownloadListener;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP server on 127.0.0.1 for the tests: records each request as "METHOD uri body", answers
 * with the bytes set for its path (else "ok"); paths under /slow wait for the gate.
 */
public class LocalServer implements AutoCloseable {
    /**
     * Handler threads append while the test thread reads, so the list must be thread-safe.
     */
    public final List<String> got = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /**
     * Completed by the test, or by `close`, to release requests held on /slow paths.
     */
    public final CompletableFuture<Object> gate = new CompletableFuture<>();
    private final HttpServer server;

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port; `url` reads the port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a request blocked on the gate from stalling the ones after it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // The URI includes any query string; a request with no body leaves a trailing space.
        got.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes()));
        if (path.startsWith("/slow")) gate.join();
        byte[] b = bodies.getOrDefault(path, "ok".getBytes());
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    public void close() {
        // Releases any held request first, so its handler thread can finish before the server
        // stops.
        gate.complete(null);
        server.stop(0);
    }

    /** A mutable list of name, value, name, value... */
    public static List<NameValuePair> pairs(String... nv) {
        List<NameValuePair> l = new ArrayList<>();
        // An odd number of arguments makes `nv[i + 1]` throw.
        for (int i = 0; i < nv.length; i += 2) l.add(new BasicNameValuePair(nv[i], nv[i + 1]));
        return l;
    }

    /** Records each callback as "action status" or "action failed". */
    public static class Answers extends BackgroundDownloadListener {
        final BlockingQueue<String> q = new LinkedBlockingQueue<>();

            public void onResponseReceived(HttpResponse r, String action) {
            q.add(action + " " + r.getStatusLine().getStatusCode());
        }

            public void onResponseFailed(Exception e, String action) {
            q.add(action + " failed");
        }

        public String next() throws InterruptedException {
            // Returns null after ten seconds without a callback, so an assertion fails instead of
            // hanging.
            return q.poll(10, TimeUnit.SECONDS);
        }
    }
}
