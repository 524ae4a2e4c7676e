/*
 * Answers one fixed stylesheet path on the service origin with a bundled asset, and builds a
 * script that links that stylesheet into client pages. The script's link points at servicePrefix
 * plus STYLESHEET_PATH, which is the only request intercept serves. The two meet only when given
 * the same prefix.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class NativeClientTheme {
    static final String ASSET_PATH = "web/native-client-theme-r11.css";
    static final String STYLESHEET_PATH =
            "/static/obtatix-native-client-theme-"
            + "8483e298409916379ee4e20e48f412d992faac2d98f7dc842d2d4c484328fda4.css";

    private NativeClientTheme() {}

    private static int port(Uri url) {
        return url.getPort() == -1 ? 443 : url.getPort();
    }

    static boolean matchesStylesheetRequest(WebResourceRequest request, String servicePrefix) {
        // Only subresource GETs qualify. The URL must be https on the service host
        // (case-insensitive) and port, with no user info, query or fragment, and its encoded path
        // must equal STYLESHEET_PATH exactly.
        if (request == null || request.isForMainFrame() || !"GET".equals(request.getMethod())) {
            return false;
        }
        Uri url = request.getUrl();
        Uri service = Uri.parse(servicePrefix);
        return url != null && "https".equals(service.getScheme()) && "https".equals(url.getScheme())
                && service.getHost() != null && service.getHost().equalsIgnoreCase(url.getHost())
                && port(url) == port(service) && url.getUserInfo() == null
                && STYLESHEET_PATH.equals(url.getEncodedPath()) && url.getQuery() == null
                && url.getFragment() == null;
    }

    static WebResourceResponse intercept(Context context, WebResourceRequest request, String servicePrefix) {
        if (!matchesStylesheetRequest(request, servicePrefix)) {
            return null;
        }
        Map<String, String> headers = new HashMap<>();
        // no-store stops the WebView from caching the answer, and nosniff holds it to the declared
        // text/css type.
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        try {
            return new WebResourceResponse(
                    "text/css", "UTF-8", 200, "OK", headers,
                    context.getAssets().open(ASSET_PATH));
        } catch (IOException exception) {
            // An empty 503 is returned instead of null, because null would let the WebView fetch
            // the path from the network.
            return new WebResourceResponse(
                    "text/css", "UTF-8", 503, "Local theme unavailable", headers,
                    new ByteArrayInputStream(new byte[0]));
        }
    }

    /**
     * Tariff-app pages lose the theme marker and any legacy link. Other pages are themed only when
     * the path is a listed prefix or that prefix without its slash, such as /cabinet or /cabinet/x
     * but not /cabinetx, and the body lacks owner-panel.
     */
    static String script(String servicePrefix, boolean darkNavigationBar) {
        String theme = darkNavigationBar ? "dark" : "light";
        String origin = servicePrefix;
        // quote turns each value into an escaped JavaScript string literal. The script does
        // nothing unless location.origin equals servicePrefix exactly, so a prefix with a path or
        // trailing slash never matches. href is reassigned only when it differs, so the stylesheet
        // is not requested again needlessly.
        return "(function(){"
                + "if(location.origin!==" + JSONObject.quote(origin) + ")return;"
                + "var root=document.documentElement;if(!root)return;"
                + "root.setAttribute('data-obtatix-theme'," + JSONObject.quote(theme) + ");"
                + "root.style.colorScheme=" + JSONObject.quote(theme) + ";"
                + "if(root.hasAttribute('data-obtatix-tariff-app')){"
                + "root.removeAttribute('data-obtatix-native-client-theme');"
                + "var legacy=document.getElementById('obtatix-native-client-theme-r11-link');"
                + "if(legacy&&legacy.tagName==='LINK')legacy.remove();"
                + "return;}"
                + "var path=location.pathname;"
                + "var prefixes=['/payments/','/cabinet/','/connection/','/rules/','/profile/',"
                + "'/devices/','/messages/','/support/','/auth/accounts/'];"
                + "var client=prefixes.some(function(prefix){return path===prefix.slice(0,-1)||"
                + "path.indexOf(prefix)===0;});"
                + "if(!client||!document.body||document.body.classList.contains('owner-panel')){"
                + "root.removeAttribute('data-obtatix-native-client-theme');return;}"
                + "var id='obtatix-native-client-theme-r11-link';"
                + "var link=document.getElementById(id);"
                + "if(link&&link.tagName!=='LINK')return;"
                + "if(!link){link=document.createElement('link');link.id=id;link.rel='stylesheet';"
                + "(document.head||root).appendChild(link);}"
                + "var href=" + JSONObject.quote(origin + STYLESHEET_PATH) + ";"
                + "if(link.href!==href)link.href=href;"
                + "root.setAttribute('data-obtatix-native-client-theme','r11');"
                + "})()";
    }
}
