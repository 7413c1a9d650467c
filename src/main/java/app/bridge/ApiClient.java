package app.bridge;

import android.content.Context;
import android.net.Uri;

import androidx.datastore.preferences.protobuf.SessionTokenStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

import util.StringUtils;

public abstract class ApiClient {
    public static final Object LOCK = new Object();
    public static final Set<String> ALLOWED_METHODS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("GET", "POST", "PATCH", "DELETE")));
    public static final Set<String> ALLOWED_FOLDERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("all", "inbox", "sent", "drafts", "archive", "spam", "trash")));

    /** The mail service's base URL; the talvelor.api.base system property points it elsewhere. */
    public static String baseUrl() {
        return System.getProperty("talvelor.api.base", "https://mail.service.example/api/v1");
    }

    public static String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return null;
        }
    }

    public static String checkMethod(String normalizedMethod, String expectedMethod, String query) {
        return expectedMethod.equals(normalizedMethod) && query == null
            ? null
            : "Unsupported API request";
    }

    public static boolean isValidIdPath(String path, String prefix) {
        if (!path.startsWith(prefix)) return false;
        String id = path.substring(prefix.length());
        return !StringUtils.isEmpty(id) && id.length() <= 512 && id.indexOf('/') < 0;
    }

    public static String readBody(InputStream source, long declaredLength) throws IOException, SizeLimitException {
        if (source == null) return "";
        if (declaredLength > 8_388_608L) throw new SizeLimitException();
        int initialCapacity = declaredLength > 0 ? (int) Math.min(declaredLength, 65_536L) : 8192;
        ByteArrayOutputStream output = new ByteArrayOutputStream(initialCapacity);
        byte[] buffer = new byte[16_384]; long total = 0L;
        try (InputStream input = source) {
            for (int count; (count = input.read(buffer)) != -1; ) {
                total += count;
                if (total > 8_388_608L) throw new SizeLimitException();
                output.write(buffer, 0, count);
            }
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    public static NativeResult requestWithRefresh(Context context, String method, String path, String body) {
        long epoch = PushManager.getSessionEpoch(context);
        String token = SessionTokenStore.getAccessToken(context);
        NativeResult response = request(method, path, body, token);
        if (PushManager.getSessionEpoch(context) != epoch) return sessionChangedResponse();
        if (response.code != 401 || path.startsWith("/auth/")) return response;
        synchronized (LOCK) {
            if (PushManager.getSessionEpoch(context) != epoch) return sessionChangedResponse();
            // Another request may already have refreshed the session.
            String currentToken = SessionTokenStore.getAccessToken(context);
            if (!StringUtils.isEmpty(currentToken) && !currentToken.equals(token)) {
                NativeResult retryResponse = request(method, path, body, currentToken);
                return PushManager.getSessionEpoch(context) == epoch ? retryResponse : sessionChangedResponse();
            }
            if (!currentToken.equals(token)) return sessionChangedResponse();
            String refreshToken = SessionTokenStore.getRefreshToken(context);
            if (StringUtils.isEmpty(refreshToken)) return response;
            try {
                JSONObject refreshBody = new JSONObject();
                refreshBody.put("refresh_token", refreshToken);
                NativeResult refresh = request("POST", "/auth/refresh", refreshBody.toString(), "");
                if (PushManager.getSessionEpoch(context) != epoch) return sessionChangedResponse();
                if (refresh.code >= 200 && refresh.code < 300) {
                    JSONObject payload = new JSONObject(refresh.message);
                    JSONObject data = payload.optJSONObject("data");
                    if (data != null) payload = data;
                    String accessToken = payload.optString("access_token", "");
                    String newRefreshToken = payload.optString("refresh_token", "");
                    if (!StringUtils.isEmpty(accessToken) && !StringUtils.isEmpty(newRefreshToken)) {
                        if (!PushManager.rotateTokens(context, epoch, currentToken, refreshToken, accessToken, newRefreshToken)) {
                            return sessionChangedResponse();
                        }
                        NativeResult retryResponse = request(method, path, body, accessToken);
                        if (PushManager.getSessionEpoch(context) != epoch) return sessionChangedResponse();
                        return retryResponse;
                    }
                    return new NativeResult(0, "", "The mail service returned an invalid session.");
                }
                return refresh.code == 0 || refresh.code >= 500 ? refresh : response;
            }
            catch (Exception e) {
                if (PushManager.getSessionEpoch(context) != epoch) return sessionChangedResponse();
                return new NativeResult(0, "", "The mail service returned an invalid session.");
            }
        }
    }

    public static NativeResult request(String method, String path, String body, String token) {
        String normalizedMethod = method == null ? "GET" : method.toUpperCase(Locale.ROOT);
        String validationError = null;
        if (!ALLOWED_METHODS.contains(normalizedMethod)) {
            validationError = "Unsupported API method";
        } else if (StringUtils.isEmpty(path) || path.length() > 8192 || !path.startsWith("/") || path.startsWith("//") || path.indexOf('\\') >= 0) {
            validationError = "Invalid API path";
        } else {
            URI parsedPath;
            try {
                parsedPath = new URI(path);
            } catch (Exception e) {
                validationError = "Invalid API path";
                parsedPath = null;
            }
            if (parsedPath != null) {
                String decodedPath = parsedPath.isAbsolute() || parsedPath.getRawAuthority() != null || parsedPath.getRawFragment() != null || parsedPath.getRawPath() == null ? null : Uri.decode(parsedPath.getRawPath());
                if (decodedPath == null || !parsedPath.getRawPath().equals(parsedPath.normalize().getRawPath()) || decodedPath.indexOf('\u0000') >= 0 || decodedPath.indexOf('\\') >= 0) {
                    validationError = "Invalid API path";
                } else {
                    boolean dotSegment = false;
                    for (String segment : decodedPath.split("/", -1)) {
                        if (".".equals(segment) || "..".equals(segment)) { dotSegment = true; break; }
                    }
                    String query = parsedPath.getRawQuery();
                    if (dotSegment) {
                        validationError = "Invalid API path";
                    } else if (query != null && query.getBytes(StandardCharsets.UTF_8).length > 4096) {
                        validationError = "Invalid API query";
                    } else if ("/auth/login".equals(decodedPath)) {
                        validationError = checkMethod(normalizedMethod, "POST", query);
                    } else if ("/auth/refresh".equals(decodedPath)) {
                        validationError = checkMethod(normalizedMethod, "POST", query);
                    } else if ("/auth/upgrade".equals(decodedPath)) {
                        validationError = checkMethod(normalizedMethod, "POST", query);
                    } else if ("/auth/me".equals(decodedPath)) {
                        validationError = checkMethod(normalizedMethod, "GET", query);
                    } else if ("/messages".equals(decodedPath)) {
                        boolean validList = "GET".equals(normalizedMethod);
                        if (validList && !StringUtils.isEmpty(query)) {
                            HashSet<String> names = new HashSet<>();
                            for (String pair : query.split("&", -1)) {
                                int splitAt = pair.indexOf('=');
                                if (splitAt <= 0) { validList = false; break; }
                                String name = urlDecode(pair.substring(0, splitAt));
                                String value = urlDecode(pair.substring(splitAt + 1));
                                if (name == null || value == null || !names.add(name)) { validList = false; break; }
                                if ("folder".equals(name)) {
                                    if (!ALLOWED_FOLDERS.contains(value)) { validList = false; break; }
                                } else if ("limit".equals(name)) {
                                    try {
                                        int limit = Integer.parseInt(value);
                                        if (limit < 1 || limit > 200) { validList = false; break; }
                                    } catch (NumberFormatException e) { validList = false; break; }
                                } else if (!"search".equals(name) || value.length() > 512) { validList = false; break; }
                            }
                        }
                        if (!validList) validationError = "Unsupported API request";
                    } else if ("/messages/send".equals(decodedPath)) {
                        validationError = checkMethod(normalizedMethod, "POST", query);
                    } else if (isValidIdPath(decodedPath, "/messages/")) {
                        if (!("GET".equals(normalizedMethod) || "PATCH".equals(normalizedMethod)) || query != null) validationError = "Unsupported API request";
                    } else if ("/domains".equals(decodedPath)) {
                        validationError = checkMethod(normalizedMethod, "GET", query);
                    } else if (decodedPath.startsWith("/domains/") && decodedPath.endsWith("/verify") && decodedPath.length() > 16 && !StringUtils.isEmpty(decodedPath.substring(9, decodedPath.length() - 7)) && decodedPath.substring(9, decodedPath.length() - 7).length() <= 512 && decodedPath.substring(9, decodedPath.length() - 7).indexOf('/') < 0) {
                        validationError = checkMethod(normalizedMethod, "POST", query);
                    } else if ("/users".equals(decodedPath)) {
                        validationError = checkMethod(normalizedMethod, "GET", query);
                    } else if ("/notifications".equals(decodedPath)) {
                        validationError = checkMethod(normalizedMethod, "GET", query);
                    } else if (isValidIdPath(decodedPath, "/notifications/")) {
                        validationError = checkMethod(normalizedMethod, "PATCH", query);
                    } else if ("/push/tokens".equals(decodedPath)) {
                        boolean validToken = false;
                        if ("POST".equals(normalizedMethod) && query == null) {
                            validToken = true;
                        } else if ("DELETE".equals(normalizedMethod) && !StringUtils.isEmpty(query)) {
                            String[] parts = query.split("&", -1);
                            if (parts.length == 1) {
                                int splitAt = parts[0].indexOf('=');
                                if (splitAt > 0 && "token".equals(urlDecode(parts[0].substring(0, splitAt)))) {
                                    String value = urlDecode(parts[0].substring(splitAt + 1));
                                    validToken = !StringUtils.isEmpty(value) && value.length() <= 4096;
                                }
                            }
                        }
                        if (!validToken) validationError = "Unsupported API request";
                    } else {
                        validationError = "Unsupported API request";
                    }
                }
            }
        }
        if (validationError != null) return new NativeResult(0, "", validationError);
        byte[] payload = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (payload.length > 2_097_152) return new NativeResult(0, "", "The request is too large.");
        if (payload.length > 0 && ("GET".equals(normalizedMethod) || "DELETE".equals(normalizedMethod))) {
            return new NativeResult(0, "", "Unsupported API request");
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
            connection.setRequestMethod(normalizedMethod);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(path.endsWith("/verify") ? 130000 : 35000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setUseCaches(false);
            if (!StringUtils.isEmpty(token)) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (payload.length > 0) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            }
            int statusCode = connection.getResponseCode();
            long declaredLength = connection.getContentLengthLong();
            if (declaredLength > 8_388_608L) throw new SizeLimitException();
            InputStream source = statusCode >= 200 && statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new NativeResult(statusCode, readBody(source, declaredLength), "");
        } catch (SizeLimitException e) {
            return new NativeResult(0, "", "The mail service returned too much data.");
        } catch (Exception e) {
            return new NativeResult(0, "", "The mail service is not reachable.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static NativeResult sessionChangedResponse() {
        return new NativeResult(0, "", "The session changed while the request was in progress.");
    }
}
