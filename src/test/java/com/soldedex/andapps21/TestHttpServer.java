package com.soldedex.andapps21;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * A localhost HTTP server for tests: serves given bytes with a content type at a path, or the files of a folder,
 * 404 otherwise. While held, requests wait for release (or close) before they are answered.
 */
public class TestHttpServer implements Closeable {
    /** The port the podcasts' arrays name for the podcast host stand-in. */
    static final int PODCAST_HOST_PORT = 8765;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Path root;
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /** One permit for each request received. */
    public final Semaphore requests = new Semaphore(0);

    /** A server on a free port serving what {@link #serve} gives it. */
    public TestHttpServer() throws IOException {
        this(0, null);
    }

    /** Serves stubs/podcast-host on the podcast host's port, waiting while another test run holds the port. */
    static TestHttpServer podcastHost() throws IOException {
        for (int tries = 0; ; tries++) {
            try {
                return new TestHttpServer(PODCAST_HOST_PORT, Paths.get("stubs/podcast-host").toAbsolutePath());
            } catch (BindException e) {
                if (tries == 1200) throw e;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    private TestHttpServer(int port, Path root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            requests.release();
            try {
                gate.await();
                String path = exchange.getRequestURI().getPath();
                byte[] body = bodies.get(path);
                if (body == null && root != null) {
                    Path file = root.resolve(path.substring(1)).normalize();
                    if (file.startsWith(root) && Files.isRegularFile(file)) {
                        body = Files.readAllBytes(file);
                    }
                }
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    if (types.containsKey(path)) {
                        exchange.getResponseHeaders().set("Content-Type", types.get(path));
                    }
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Serves the bytes at the path and returns its URL. */
    public String serve(String path, byte[] body, String contentType) {
        bodies.put(path, body);
        types.put(path, contentType);
        return url(path);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void hold() {
        gate = new CountDownLatch(1);
    }

    public void release() {
        gate.countDown();
    }

    @Override
    public void close() {
        release();
        server.stop(0);
        executor.shutdownNow();
    }
}
