package mailservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the mail service's REST API (https://mail.service.example/api/v1), which can't be had
 * here: an HTTP server on 127.0.0.1 with in-memory accounts, messages, domains and push tokens. It
 * also serves the app's update feed and APK.
 */
public final class MailServiceStandIn {
    private static final class Account {
        final String password;
        final List<JSONObject> messages = new ArrayList<>();
        final Map<String, JSONObject> domains = new LinkedHashMap<>();
        final Set<String> pushTokens = new LinkedHashSet<>();

        Account(String password) {
            this.password = password;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private int nextId;
    private JSONObject update;
    private byte[] apk;

    private MailServiceStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts on a free port of 127.0.0.1. */
    public static MailServiceStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        MailServiceStandIn service = new MailServiceStandIn(server);
        server.createContext("/api/v1/", service::handle);
        server.start();
        return service;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addAccount(String email, String password) {
        accounts.put(email, new Account(password));
    }

    /** Puts a message in the account's inbox and returns its id. */
    public synchronized String deliver(String email, String sender, String subject, String body, boolean read) {
        JSONObject message = new JSONObject();
        String id = "msg-" + (++nextId);
        try {
            message.put("id", id).put("folder", "inbox").put("sender", sender).put("subject", subject)
                .put("body", body).put("is_read", read);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        accounts.get(email).messages.add(0, message);
        return id;
    }

    public synchronized void setDomain(String email, String id, String name, String status) {
        try {
            accounts.get(email).domains.put(id, new JSONObject().put("id", id).put("name", name).put("status", status));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every access token of the account stops working; its refresh token still works. */
    public synchronized void expireAccessTokens(String email) {
        accessTokens.values().removeIf(email::equals);
    }

    public synchronized Set<String> pushTokens(String email) {
        return new LinkedHashSet<>(accounts.get(email).pushTokens);
    }

    /** Serves this APK as the update to versionCode, with its real SHA-256. */
    public synchronized void serveUpdate(int versionCode, byte[] file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(file)) {
            hex.append(String.format("%02x", value));
        }
        serveUpdate(versionCode, file, hex.toString());
    }

    public synchronized void serveUpdate(int versionCode, byte[] file, String sha256) throws JSONException {
        apk = file;
        update = new JSONObject().put("version_code", versionCode).put("sha256", sha256)
            .put("url", baseUrl() + "/app/update.apk");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status;
        Object answer;
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/v1".length());
            String method = exchange.getRequestMethod();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (path.equals("/app/update") || path.equals("/app/update.apk")) {
                if (update == null) {
                    status = 404;
                    answer = error("No update");
                } else {
                    status = 200;
                    answer = path.endsWith(".apk") ? apk : update;
                }
            } else if (path.equals("/auth/login") && method.equals("POST")) {
                Account account = accounts.get(body.optString("email"));
                if (account == null || !account.password.equals(body.optString("password"))) {
                    status = 401;
                    answer = error("Invalid email or password");
                } else {
                    status = 200;
                    answer = session(body.optString("email"));
                }
            } else if (path.equals("/auth/refresh") && method.equals("POST")) {
                String email = refreshTokens.remove(body.optString("refresh_token"));
                status = email == null ? 401 : 200;
                answer = email == null ? error("Invalid refresh token") : session(email);
            } else {
                String email = accessTokens.get(bearer(exchange));
                if (email == null) {
                    status = 401;
                    answer = error("Unauthorized");
                } else {
                    Account account = accounts.get(email);
                    status = 200;
                    answer = authenticated(account, email, method, path, query, body);
                    if (answer == null) {
                        status = 404;
                        answer = error("Not found");
                    } else if (answer instanceof Integer) {
                        status = (Integer) answer;
                        answer = new byte[0];
                    }
                }
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = error("Bad request");
        }
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[]
            ? "application/vnd.android.package-archive" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /** The answer to a call with a valid access token: JSON, a bare status, or null for 404. */
    private Object authenticated(Account account, String email, String method, String path,
            Map<String, String> query, JSONObject body) throws JSONException {
        if (path.equals("/auth/me")) {
            return new JSONObject().put("data", new JSONObject().put("email", email));
        }
        if (path.equals("/messages")) {
            String folder = query.getOrDefault("folder", "inbox");
            String search = query.getOrDefault("search", "").toLowerCase(Locale.ROOT);
            int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
            JSONArray list = new JSONArray();
            for (JSONObject message : account.messages) {
                if (list.length() < limit && (folder.equals("all") || folder.equals(message.getString("folder")))
                        && (message.getString("sender") + " " + message.getString("subject"))
                            .toLowerCase(Locale.ROOT).contains(search)) {
                    list.put(message);
                }
            }
            return new JSONObject().put("data", list);
        }
        if (path.startsWith("/messages/")) {
            String id = path.substring("/messages/".length());
            for (JSONObject message : account.messages) {
                if (message.getString("id").equals(id)) {
                    return new JSONObject().put("data", message);
                }
            }
            return null;
        }
        if (path.equals("/domains")) {
            return new JSONObject().put("data", new JSONArray(account.domains.values()));
        }
        if (path.equals("/push/tokens") && method.equals("POST")) {
            account.pushTokens.add(body.getString("token"));
            return 201;
        }
        if (path.equals("/push/tokens") && method.equals("DELETE")) {
            return account.pushTokens.remove(query.get("token")) ? 204 : null;
        }
        return null;
    }

    private JSONObject session(String email) throws JSONException {
        String access = "at-" + UUID.randomUUID();
        String refresh = "rt-" + UUID.randomUUID();
        accessTokens.put(access, email);
        refreshTokens.put(refresh, email);
        return new JSONObject().put("data", new JSONObject().put("access_token", access).put("refresh_token", refresh));
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int splitAt = pair.indexOf('=');
                if (splitAt > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, splitAt), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(splitAt + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
