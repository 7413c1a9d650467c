/*
 * Confines the WebView to the https origin appshell.example, serving each request on it from the
 * app's bundled www assets and refusing everything else. onPageStarted clears the activity's
 * pageReady flag. onPageFinished pushes insets after every page, but sets pageReady, sends the
 * motion preference and posts a pending-message dispatch only for the shell's root page.
 * shouldInterceptRequest turns the URL path into an asset path and checks it with isSafeAssetPath.
 * It answers with the asset stream, a 404 when the asset cannot be opened, or a 403 from
 * blockedResponse, while shouldOverrideUrlLoading cancels navigation away from the origin.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvelor.app.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import util.StringUtils;

public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Cleared at each page start, so the activity treats the page as not ready until
        // onPageFinished confirms the shell page loaded.
        activity.pageReady = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Runs before the origin check, so insets are pushed after any page finishes, not only the
        // shell page.
        activity.pushInsetsToWeb();
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (!"https".equals(uri.getScheme())
                || !"appshell.example".equals(uri.getHost())
                || (!"/".equals(path) && !"/index.html".equals(path))) {
            return;
        }
        activity.pageReady = true;
        activity.dispatchMotionPreference();
        // Posted rather than called, so the pending message is dispatched on a later pass of the
        // view's message queue, after this callback returns.
        view.post(new MainActivityTask(activity, 1));
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri requested = request.getUrl();
        if (!"https".equals(requested.getScheme()) || !"appshell.example".equals(requested.getHost())) {
            return blockedResponse();
        }

        String path = requested.getPath();
        // A missing path or "/" maps to index.html; otherwise the leading slash is dropped, so
        // /js/app.js becomes js/app.js under www/.
        String assetPath = path == null || "/".equals(path)
            ? "index.html"
            : path.substring(1);
        if (!isSafeAssetPath(assetPath)) {
            return blockedResponse();
        }

        try {
            InputStream stream = activity
                .getAssets()
                .open("www/" + assetPath);
            // The opened stream is handed to the response for WebView to read, with the MIME type
            // chosen from the file extension.
            return new WebResourceResponse(mimeType(assetPath), "UTF-8", stream);
        } catch (IOException missing) {
            return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                404,
                "Not Found",
                null,
                new ByteArrayInputStream(new byte[0])
            );
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Returning true cancels the navigation, so only https links on the app's own host load
        // inside the WebView.
        return !"https".equals(url.getScheme()) || !"appshell.example".equals(url.getHost());
    }

    // Rejects empty, absolute, traversal and otherwise unexpected asset paths.
    private static boolean isSafeAssetPath(String assetPath) {
        if (StringUtils.isEmpty(assetPath)
                || assetPath.startsWith("/")
                || assetPath.contains("\\")
                || assetPath.contains("\0")) {
            return false;
        }
        // A limit of -1 keeps trailing empty segments, so "css/" and "a//b" are rejected along
        // with "." and ".." segments.
        for (String segment : assetPath.split("/", -1)) {
            if (StringUtils.isEmpty(segment)
                    || ".".equals(segment)
                    || "..".equals(segment)) {
                return false;
            }
        }
        // The final whitelist passes "img/logo.png" but fails "img/logo%20a.png" on the '%'.
        return assetPath.matches("[A-Za-z0-9_./-]+");
    }

    /**
     * Matches by suffix only and is case-sensitive, so "LOGO.PNG" falls through to
     * application/octet-stream.
     */
    public static String mimeType(String path) {
        if (path.endsWith(".html")) {
            return "text/html";
        }
        if (path.endsWith(".js")) {
            return "application/javascript";
        }
        if (path.endsWith(".css")) {
            return "text/css";
        }
        if (path.endsWith(".png")) {
            return "image/png";
        }
        if (path.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (path.endsWith(".json")) {
            return "application/json";
        }
        if (path.endsWith(".woff2")) {
            return "font/woff2";
        }
        return "application/octet-stream";
    }

    /**
     * A 403 marked no-store so the refusal is not cached; it is used for both foreign origins and
     * unsafe paths.
     */
    public static WebResourceResponse blockedResponse() {
        return new WebResourceResponse(
            "text/plain",
            "UTF-8",
            403,
            "Blocked",
            Collections.singletonMap("Cache-Control", "no-store"),
            new ByteArrayInputStream(new byte[0])
        );
    }
}
