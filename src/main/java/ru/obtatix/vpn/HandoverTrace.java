package ru.obtatix.vpn;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Bounded in-memory trace of network handover events. Each row is a line of space-separated
 * lowercase key=value fields in the form HandoverDiagnostic.summarize reads: seq, ms, thread,
 * event and decision, then either generation and required (7 fields) or a network snapshot
 * (13 fields). Only numbers and enum names are stored, never a Network object.
 */
final class HandoverTrace {
    enum Event {
        CALLBACK_ENTRY, CALLBACK_DECISION, ROUTE_EVENT, REGISTRATION, PENDING_REPLACE,
        RECOVERY_DISPATCH, RECOVERY_READINESS, ENGINE_CONNECTED, DEFAULT_SNAPSHOT,
        DEFAULT_RECONCILE, ENGINE_ROUTE_ACK
    }

    enum Decision {
        ACTIVE_DIFFERENT, ACTIVE_NONE, ACTIVE_SAME, ACTIVE_VPN, APPLIED, AVAILABLE, CAPABILITIES,
        COALESCED, CONNECTED, DEFERRED, DISPATCH, KEEP_CURRENT, LOST, NATIVE_SKIP, NOT_READY,
        NOT_SELECTED_LOST, NO_INTERNET, QUERY_UNAVAILABLE, READINESS_ONLY, READY, REGISTERED,
        REGISTRATION_FAILED, REQUIRED, SELECTED, STALE, UNVALIDATED, VPN_SKIP
    }

    enum Source { PHYSICAL, DEFAULT, MONITOR }

    enum ThreadKind { MAIN, WORKER }

    /** The diagnostic reads at most 64 rows; older rows are dropped first. */
    static final int MAX_ROWS = 64;
    private static final ArrayDeque<String> ROWS = new ArrayDeque<>();
    private static long seq;
    private static long lastMs;

    private HandoverTrace() {
    }

    static void record(Context context, Event event, Decision decision, long generation,
                       boolean required, ThreadKind thread) {
        add(event, decision, thread, " generation=" + Math.max(0L, generation)
                + " required=" + (required ? 1 : 0));
    }

    static void observe(Context context, Event event, Decision decision, Source source,
                        boolean nativeMode, long network, long selected, int caps, long ticket,
                        long physical, long defaults, ThreadKind thread) {
        add(event, decision, thread, " source=" + name(source)
                + " mode=" + (nativeMode ? "native" : "mihomo")
                + " network=" + Math.max(0L, network)
                + " selected=" + Math.max(0L, selected)
                + " caps=" + (caps < 0 || caps > 7 ? -1 : caps)
                + " ticket=" + Math.max(0L, ticket)
                + " physical=" + Math.max(0L, physical)
                + " defaults=" + Math.max(0L, defaults));
    }

    /** The summary lines for an automatic diagnostic report; never throws. */
    static String automaticSummary(Context context) {
        try {
            return HandoverDiagnostic.summarize(text(), SystemClock.elapsedRealtime()).format();
        } catch (RuntimeException ignored) {
            return HandoverDiagnostic.unknown().format();
        }
    }

    static synchronized String text() {
        return String.join("\n", ROWS);
    }

    private static synchronized void add(Event event, Decision decision, ThreadKind thread,
                                         String tail) {
        try {
            if (event == null || decision == null || thread == null) return;
            // ms never goes back, so the summary's ordering check holds for every stored row.
            lastMs = Math.max(lastMs, SystemClock.elapsedRealtime());
            ROWS.addLast("seq=" + (++seq) + " ms=" + lastMs + " thread=" + name(thread)
                    + " event=" + name(event) + " decision=" + name(decision) + tail);
            while (ROWS.size() > MAX_ROWS) ROWS.removeFirst();
        } catch (RuntimeException ignored) {
        }
    }

    private static String name(Enum<?> value) {
        return value == null ? "" : value.name().toLowerCase(Locale.ROOT);
    }
}
