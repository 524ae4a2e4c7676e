package ru.obtatix.vpn;

import android.webkit.CookieManager;

/** The default cookie source of ApiClient: the WebView's cookies for the panel's origin. */
final class LegacySessionMigration {
    private LegacySessionMigration() {
    }

    static String current() {
        try {
            String cookie = CookieManager.getInstance().getCookie(ApiClient.ORIGIN);
            return cookie == null || cookie.isEmpty() ? null : cookie;
        } catch (RuntimeException | LinkageError unavailable) {
            // No WebView on this device.
            return null;
        }
    }
}
