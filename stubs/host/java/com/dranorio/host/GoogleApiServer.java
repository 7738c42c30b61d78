/*
 * Stand-in for Google's Drive v3 and Gmail v1 servers: one small HTTP server on 127.0.0.1 and a
 * free port, reached through the SendMessage.GOOGLE_API_ROOT setting. It keeps Drive files in a
 * folder (list with the app's q forms, resumable upload, download, delete) and keeps every mail
 * sent through Gmail's users.messages.send.
 */
package com.dranorio.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class GoogleApiServer {

    /** One stored Drive file. */
    public static final class DriveFile {
        public final String id, name, mimeType;
        public final long createdTime;

        DriveFile(String id, String name, String mimeType, long createdTime) {
            this.id = id;
            this.name = name;
            this.mimeType = mimeType;
            this.createdTime = createdTime;
        }
    }

    private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*(=|contains)\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(\\w+))\\s*");
    private final HttpServer server;
    private final Path folder;
    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private final List<String> mails = new ArrayList<>();
    private int nextId;
    private long lastCreated;
    private boolean storageFull;

    private GoogleApiServer() throws IOException {
        folder = Files.createTempDirectory("drive");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, error(e.toString()));
            } finally {
                exchange.close();
            }
        });
    }

    public static GoogleApiServer start() {
        try {
            GoogleApiServer api = new GoogleApiServer();
            api.server.start();
            return api;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void clear() {
        files.clear();
        uploads.clear();
        mails.clear();
    }

    /** Stores a file as if it had been uploaded at that time. */
    public synchronized DriveFile put(String name, String mimeType, byte[] content, long createdTime) throws IOException {
        String id = "f" + (++nextId);
        Files.write(folder.resolve(id), content);
        DriveFile file = new DriveFile(id, name, mimeType, createdTime);
        files.put(id, file);
        return file;
    }

    /** While set, uploads are refused as Drive refuses them when the storage quota is used up. */
    public synchronized void setStorageFull(boolean full) {
        storageFull = full;
    }

    public synchronized List<DriveFile> files() {
        return new ArrayList<>(files.values());
    }

    public byte[] content(DriveFile file) throws IOException {
        return Files.readAllBytes(folder.resolve(file.id));
    }

    /** The sent mails, as the MIME text that the app built. */
    public synchronized List<String> mails() {
        return new ArrayList<>(mails);
    }

    /**
     * No Authorization header is checked here, while the real Google APIs answer 401 to a call
     * without a valid token; the path alone picks the route, so any user id fits the Gmail send
     * path.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(exchange.getRequestBody()).readAllBytes() : exchange.getRequestBody().readAllBytes();

        if (path.matches("/gmail/v1/users/[^/]+/messages/send") && method.equals("POST")) {
            String raw = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("raw").getAsString();
            mails.add(new String(Base64.getUrlDecoder().decode(raw), StandardCharsets.UTF_8));
            JsonObject sent = new JsonObject();
            sent.addProperty("id", "m" + mails.size());
            sent.addProperty("threadId", "t" + mails.size());
            send(exchange, 200, sent);
        } else if (path.equals("/upload/drive/v3/files") && storageFull) {
            send(exchange, 403, error("The user's Drive storage quota has been exceeded."));
        } else if (path.equals("/upload/drive/v3/files") && method.equals("POST") && "resumable".equals(query.get("uploadType"))) {
            JsonObject metadata = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            String type = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
            metadata.addProperty("mimeType", type == null ? "application/octet-stream" : type);
            String session = "u" + (uploads.size() + 1);
            uploads.put(session, metadata);
            exchange.getResponseHeaders().add("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + session);
            send(exchange, 200, new JsonObject());
        } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
            JsonObject metadata = uploads.remove(query.get("upload_id"));
            lastCreated = Math.max(lastCreated + 1, System.currentTimeMillis());
            send(exchange, 200, json(put(metadata.get("name").getAsString(), metadata.get("mimeType").getAsString(), body, lastCreated)));
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (DriveFile file : files.values()) {
                if (matches(file, query.getOrDefault("q", ""))) list.add(json(file));
            }
            JsonObject result = new JsonObject();
            result.add("files", list);
            send(exchange, 200, result);
        } else if (path.startsWith("/drive/v3/files/") && files.containsKey(path.substring(16))) {
            DriveFile file = files.get(path.substring(16));
            if (method.equals("DELETE")) {
                files.remove(file.id);
                Files.deleteIfExists(folder.resolve(file.id));
                exchange.sendResponseHeaders(204, -1);
            } else if ("media".equals(query.get("alt"))) {
                byte[] content = content(file);
                exchange.sendResponseHeaders(200, content.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(content);
                }
            } else {
                send(exchange, 200, json(file));
            }
        } else {
            send(exchange, 404, error("Not found: " + method + " " + path));
        }
    }

    /** Drive's q: name =, name contains, mimeType =, trashed =, joined by and. */
    private static boolean matches(DriveFile file, String q) {
        // Drive's q also has or, not, parentheses and fields such as modifiedTime; here any other
        // field never matches, trashed = true matches nothing, and a term outside TERM throws,
        // giving a 500 where Drive answers 400.
        if (q.trim().isEmpty()) return true;
        for (String term : q.split("(?i)\\s+and\\s+")) {
            Matcher m = TERM.matcher(term);
            if (!m.matches()) throw new IllegalArgumentException("Invalid query: " + q);
            String value = m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(4);
            String field = m.group(1);
            boolean ok = field.equals("name") ? (m.group(2).equals("=") ? file.name.equals(value) : file.name.contains(value))
                    : field.equals("mimeType") ? file.mimeType.equals(value)
                    : field.equals("trashed") && value.equals("false");
            if (!ok) return false;
        }
        return true;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /**
     * createdTime is always written and the fields parameter is ignored; Drive v3 leaves
     * createdTime out unless fields asks for it.
     */
    private static JsonObject json(DriveFile file) {
        JsonObject object = new JsonObject();
        object.addProperty("id", file.id);
        object.addProperty("name", file.name);
        object.addProperty("mimeType", file.mimeType);
        object.addProperty("createdTime", Instant.ofEpochMilli(file.createdTime).toString());
        return object;
    }

    /**
     * Google's error body also carries code and an errors array with a reason such as
     * storageQuotaExceeded; here only message is set.
     */
    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject result = new JsonObject();
        result.add("error", error);
        return result;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
