/*
 * Keeps at most one cookie, csrf and username record, handed back only for a matching cookie under
 * sixty seconds after it was observed; any null or empty field on put clears it.
 */
package ru.obtatix.vpn;

final class ConnectionAuthCache {
    private volatile Entry entry;

    void put(String cookie, String csrf, String username, long observed) {
        if (cookie == null || cookie.isEmpty() || csrf == null || csrf.isEmpty()
                || username == null || username.isEmpty()) {
            entry = null;
            return;
        }
        entry = new Entry(cookie, csrf, username, observed);
    }

    Entry get(String cookie, long now) {
        Entry value = entry;
        // A clock going backwards also misses; observed 1000 hits through now 60999 and misses at
        // 61000.
        if (value == null || !value.cookie.equals(cookie) || now < value.observed
                || now - value.observed >= 60_000L) return null;
        return value;
    }

    void clear() { entry = null; }

    static final class Entry {
        final String cookie;
        final String csrf;
        final String username;
        final long observed;

        Entry(String cookie, String csrf, String username, long observed) {
            this.cookie = cookie; this.csrf = csrf; this.username = username;
            this.observed = observed;
        }
    }
}
