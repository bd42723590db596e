/*
 * Stands in for the app's object store (the OSS bucket behind AppConfig.ossBaseUrl, used by
 * api/OssClient and by every picture the app loads by URL): objects kept in memory, one bucket.
 * PUT, GET and HEAD of ossBaseUrl + key; POST ossBaseUrl + "?delete" with the XML key list;
 * GET ossBaseUrl + "?prefix=..&marker=..&max-keys=.." lists keys in a ListBucketResult.
 * Signatures (Date, Authorization) are not checked.
 */
package com.lorsalix.uslink.stubs.host;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Keeps every object in one key-sorted map in memory, cloning bytes on put and get so stored data
 * cannot change through a caller's array; handle sends bucket-level requests to multi-delete or
 * listing and key-level requests to PUT, GET or HEAD, while put, contains and clear let HostServer
 * fill and empty the store directly.
 */
public class ObjectStore {

    private final TreeMap<String, byte[]> objects = new TreeMap<>();

    public synchronized void put(String key, byte[] data) {
        objects.put(key, data.clone());
    }

    /** The object's bytes, or null when there is none under this key. */
    public synchronized byte[] get(String key) {
        byte[] data = objects.get(key);
        return data == null ? null : data.clone();
    }

    public synchronized boolean contains(String key) {
        return objects.containsKey(key);
    }

    public synchronized void clear() {
        objects.clear();
    }

    /** Answers one request; key is the path below ossBaseUrl ("" for the bucket itself). */
    void handle(HttpExchange ex, String key, Map<String, String> query) throws IOException {
        String method = ex.getRequestMethod();
        if (key.isEmpty() && "POST".equals(method) && query.containsKey("delete")) {
            Document doc;
            try {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
            } catch (Exception e) {
                error(ex, 400, "MalformedXML");
                return;
            }
            // With <Quiet>true</Quiet> the reply lists no deleted keys.
            NodeList quiet = doc.getElementsByTagName("Quiet");
            boolean verbose = quiet.getLength() == 0 || !"true".equalsIgnoreCase(quiet.item(0).getTextContent().trim());
            NodeList keys = doc.getElementsByTagName("Key");
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DeleteResult>");
            synchronized (this) {
                for (int i = 0; i < keys.getLength(); i++) {
                    String k = keys.item(i).getTextContent();
                    objects.remove(k);
                    if (verbose)
                        xml.append("<Deleted><Key>").append(escape(k)).append("</Key></Deleted>");
                }
            }
            send(ex, 200, "application/xml", xml.append("</DeleteResult>").toString().getBytes(StandardCharsets.UTF_8), null);
        } else if (key.isEmpty() && "GET".equals(method)) {
            send(ex, 200, "application/xml", list(query).getBytes(StandardCharsets.UTF_8), null);
        } else if (key.isEmpty()) {
            error(ex, 405, "MethodNotAllowed");
        } else if ("PUT".equals(method)) {
            byte[] data = ex.getRequestBody().readAllBytes();
            put(key, data);
            send(ex, 200, null, new byte[0], etag(data));
        } else if ("GET".equals(method) || "HEAD".equals(method)) {
            byte[] data = get(key);
            if (data == null) {
                error(ex, 404, "NoSuchKey");
                return;
            }
            // Content-Type here comes only from the key's extension, whatever type the PUT sent,
            // whereas OSS returns the type stored with the object.
            send(ex, 200, contentType(key), data, etag(data));
        } else {
            error(ex, 405, "MethodNotAllowed");
        }
    }

    private synchronized String list(Map<String, String> query) {
        String prefix = query.containsKey("prefix") ? query.get("prefix") : "";
        String marker = query.containsKey("marker") ? query.get("marker") : "";
        int maxKeys = query.containsKey("max-keys") ? Integer.parseInt(query.get("max-keys")) : 100;
        maxKeys = Math.max(1, Math.min(maxKeys, 1000));

        StringBuilder contents = new StringBuilder();
        String last = null;
        boolean truncated = false;
        int count = 0;
        for (Map.Entry<String, byte[]> entry : objects.tailMap(marker, false).entrySet()) {
            if (!entry.getKey().startsWith(prefix))
                continue;
            if (count == maxKeys) {
                truncated = true;
                break;
            }
            last = entry.getKey();
            count++;
            contents.append("<Contents><Key>").append(escape(last)).append("</Key><ETag>")
                    .append(escape(etag(entry.getValue()))).append("</ETag><Size>")
                    .append(entry.getValue().length).append("</Size></Contents>");
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult>");
        xml.append("<Prefix>").append(escape(prefix)).append("</Prefix>");
        xml.append("<Marker>").append(escape(marker)).append("</Marker>");
        xml.append("<MaxKeys>").append(maxKeys).append("</MaxKeys>");
        xml.append("<IsTruncated>").append(truncated).append("</IsTruncated>");
        if (truncated)
            xml.append("<NextMarker>").append(escape(last)).append("</NextMarker>");
        return xml.append(contents).append("</ListBucketResult>").toString();
    }

    private static void error(HttpExchange ex, int status, String code) throws IOException {
        // Error bodies here carry only the Code element, whereas OSS error replies also include
        // Message, RequestId and HostId.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code></Error>";
        send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8), null);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, String etag) throws IOException {
        if (type != null)
            ex.getResponseHeaders().set("Content-Type", type);
        if (etag != null)
            ex.getResponseHeaders().set("ETag", etag);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static String contentType(String key) {
        String lower = key.toLowerCase();
        if (lower.endsWith(".png"))
            return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg"))
            return "image/jpeg";
        if (lower.endsWith(".gif"))
            return "image/gif";
        return "application/octet-stream";
    }

    /** The quoted upper-case hex MD5 of the bytes, as OSS gives it. */
    static String etag(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
                sb.append(String.format("%02X", b));
            return sb.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
