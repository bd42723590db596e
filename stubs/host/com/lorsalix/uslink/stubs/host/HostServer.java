/*
 * Stands in for the hosts the app reaches over HTTP: one loopback server (the JDK's
 * com.sun.net.httpserver) on 127.0.0.1 at the port of AppConfig.SERVER (the system property
 * "uslink.server", default http://127.0.0.1:18080/). It serves the API server (ApiHost) at the
 * paths of AppConfig.URL_* and the object store (ObjectStore) below the path of
 * AppConfig.ossBaseUrl. One per JVM: start() may be called any number of times.
 * Robolectric loads this class once per test sandbox; starting it in one sandbox stops the
 * server another sandbox started, so the port always serves the calling sandbox's state.
 */
package com.lorsalix.uslink.stubs.host;

import com.lorsalix.uslink.AppConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class HostServer {

    /** Where the app looks for pictures named by a bare file name (DataUtils.buildImageUrl). */
    public static final String IMAGE_DIR = "UsLink/img/";

    private static final ObjectStore OSS = new ObjectStore();
    private static final Catalog CATALOG = Catalog.fromAssets();
    private static final ApiHost API = new ApiHost(CATALOG);

    /** System property (an object, shared by all class loaders) holding the running server's stop. */
    private static final String RUNNING = "uslink.host.stop";
    private static final Runnable STOP = HostServer::stop;

    private static HttpServer server;
    private static ExecutorService executor;
    private static String ossPath;

    private HostServer() {
    }

    /** Starts the server unless it runs already; returns its base URL. */
    public static synchronized String start() {
        String base = AppConfig.SERVER;
        if (server != null)
            return base;
        Object other = System.getProperties().get(RUNNING);
        if (other instanceof Runnable)
            ((Runnable) other).run();
        API.route();
        ossPath = URI.create(AppConfig.ossBaseUrl).getPath();
        putTypeIcons();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(base).getPort()), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot listen at " + base, e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "host-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", HostServer::handle);
        server.start();
        System.getProperties().put(RUNNING, STOP);
        return base;
    }

    public static synchronized void stop() {
        if (server == null)
            return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        System.getProperties().remove(RUNNING, STOP);
    }

    public static ApiHost api() {
        return API;
    }

    public static ObjectStore oss() {
        return OSS;
    }

    /** Forgets all users, codes, tokens and objects (the trade icons are put back). */
    public static synchronized void reset() {
        API.reset();
        OSS.clear();
        putTypeIcons();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (API.serves(path)) {
                byte[] in = ex.getRequestBody().readAllBytes();
                String body = in.length == 0 ? "" : AppConfig.decryptBytesToString(in);
                byte[] out = encrypt(API.answer(path, query, body));
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.getResponseHeaders().set("Cache-Control", "no-store");
                ex.sendResponseHeaders(200, out.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            } else if (path.startsWith(ossPath)) {
                OSS.handle(ex, path.substring(ossPath.length()), query);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static byte[] encrypt(String json) {
        try {
            return AppConfig.encryptToBytes(json);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Stores a round icon (one colour per trade) under each trade's icon name that has no object yet. */
    private static void putTypeIcons() {
        try {
            for (Catalog.Node type : CATALOG.types()) {
                String key = IMAGE_DIR + type.icon;
                if (OSS.contains(key))
                    continue;
                BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(Color.getHSBColor((type.icon.hashCode() & 0xff) / 255f, 0.55f, 0.85f));
                g.fillOval(0, 0, 64, 64);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                OSS.put(key, png.toByteArray());
            }
        } catch (IllegalStateException | IOException e) {
            // Without the catalog files there are no trades, so no icons either.
            System.err.println("host-server: no trade icons: " + e.getMessage());
        }
    }
}
