/*
 * Tracks main-frame navigations of one web document at a time to decide which load error to show
 * and whether it may be retried once. Callbacks carrying any other document id are ignored. Each
 * new navigation raises a counter and clears the failure, completion and retry flags, while
 * redirects only change the current URL and method. The first failure of a navigation is stored,
 * stamped with its document and navigation numbers.
 */
package ru.obtatix.vpn;

final class WebDocumentErrors {
    enum Kind {HTTP, NETWORK, TIMEOUT, TLS}

    static final class Failure {
        final long document;
        final long navigation;
        final String url;
        final Kind kind;
        /**
         * True only when both the failed request and the navigation's recorded method are GET.
         */
        final boolean retryGet;

        Failure(long document, long navigation, String url, Kind kind, boolean retryGet) {
            this.document = document;
            this.navigation = navigation;
            this.url = url;
            this.kind = kind;
            this.retryGet = retryGet;
        }
    }

    private long document;
    private long navigation;
    private String current = "";
    private String method = "";
    private Failure failure;
    private boolean complete;
    private boolean retryPending;

    void begin(long document, String url) {
        // Document ids must strictly increase: begin(5, ...) after begin(5, ...) throws.
        if (document <= this.document || url == null || url.isEmpty()) throw new IllegalArgumentException();
        this.document = document;
        advance(url, "GET");
    }

    private void advance(String url, String method) {
        // Stops the counter from wrapping, which would let a stale Failure match a new navigation.
        if (navigation == Long.MAX_VALUE) throw new IllegalStateException();
        navigation++;
        current = url;
        this.method = method == null ? "" : method;
        failure = null;
        retryPending = false;
        complete = false;
    }

    void requested(long document, String url, String method, boolean redirect) {
        if (document != this.document || url == null || url.isEmpty()) return;
        if (redirect) {
            // Follows the current navigation without starting a new one
            if (failure == null) {
                current = url;
                this.method = method == null ? "" : method;
            }
            return;
        }
        if (failure != null) return;
        // A different URL, or any request after the page finished, opens a new navigation;
        // repeating the current URL mid-load keeps it.
        if (complete || !url.equals(current)) advance(url, method);
    }

    void started(long document, String url) {
        if (document != this.document || url == null || url.isEmpty() || failure != null) return;
        if (!complete && url.equals(current)) return;
        advance(url, "");
    }

    Failure failed(long document, String url, boolean main, String method, Kind kind) {
        if (document != this.document || !main || kind == null || url == null || current.isEmpty()) return null;
        // A POST after completion is taken as a new navigation before the URL comparison below.
        if (complete && "POST".equals(method)) advance(url, method);
        if (!url.equals(current)) {
            if (!complete || !"POST".equals(method)) return null;
            advance(url, method);
        }
        // A navigation reports its first failure only, so it is shown and retried once.
        if (complete || failure != null) return null;
        retryPending = false;
        failure = new Failure(this.document, navigation, url, kind,
                "GET".equals(method) && "GET".equals(this.method));
        return failure;
    }

    Failure failure() {
        return failure;
    }

    boolean refreshGet() {
        // Here method is the field, the current navigation's method.
        return failure == null && complete && "GET".equals(method);
    }

    boolean finished(long document, String url) {
        if (document != this.document || url == null || !url.equals(current)
                || current.isEmpty() || failure != null) return false;
        // Only the current URL finishing without a failure marks completion.
        complete = true;
        retryPending = false;
        return true;
    }

    boolean retryCurrent(Failure observed) {
        // Compares identity, so a Failure from an earlier navigation or document is rejected.
        return observed != null && failure == observed && observed.document == document
                && observed.navigation == navigation && observed.retryGet && !retryPending;
    }

    boolean retryStarted(Failure observed) {
        if (!retryCurrent(observed)) return false;
        // Blocks a second retry until a new navigation or finished() clears the flag.
        retryPending = true;
        return true;
    }
}
