/*
 * Extracts the obtatix_session value from a Cookie-style header and compares sessions between two
 * headers.
 */
package ru.obtatix.vpn;

import java.util.Objects;

final class SessionCookies {
    /**
     * A header with two obtatix_session entries, or one whose value is not 16 to 128 ASCII letters
     * or digits, yields null rather than picking one.
     */
    static String session(String header) {
        if (header == null) return null;
        String value = null;
        // Each part is trimmed, so in "a=1; obtatix_session=..." the value is found after the
        // space.
        for (String part : header.split(";")) {
            final String trimmed = part.trim();
            if (!trimmed.startsWith("obtatix_session=")) continue;
            final String candidate = trimmed.substring("obtatix_session=".length());
            if (!candidate.matches("[A-Za-z0-9]{16,128}") || value != null) return null;
            value = candidate;
        }
        return value;
    }

    static boolean same(String left, String right) {
        // Two headers that both lack a valid session compare equal here, since both sides are
        // null.
        return Objects.equals(session(left), session(right));
    }

    static boolean renewal(String currentHeader, String refreshedHeader) {
        // The refreshed header must begin with the cookie itself, with no leading space or other
        // cookie before it. It must also carry the same valid value as the current header.
        if (
            refreshedHeader == null
                || refreshedHeader.length() > 4096
                || !refreshedHeader.startsWith("obtatix_session=")
        ) return false;
        final String current = session(currentHeader);
        return current != null && current.equals(session(refreshedHeader));
    }
}
