/*
 * Checks a newline-separated trace of space-separated key=value rows and reduces it to a Summary
 * holding readiness, engine mode, caps, age and outcome. summarize walks the rows in order. Any
 * malformed, duplicated or out-of-order row makes it return the all-UNKNOWN summary from
 * unknown(). A registration or dispatch row resets progress. A monitor readiness row on the worker
 * thread records readiness and its time, and a later connected row upgrades the outcome. After the
 * last row, the age bucket is derived from that readiness time and nowMs.
 */
package ru.obtatix.vpn;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds a closed, identifier-free result from the bounded handover trace.  It
 * never returns raw lines or event vocabulary outside this fixed whitelist.
 */
final class HandoverDiagnostic {
    private enum Age { UNKNOWN, LT5S, LT30S, LT120S, STALE }

    private enum Readiness { UNKNOWN, READY, NOT_READY }

    private enum Outcome { UNKNOWN, WAITING, CONNECTED }

    private enum Mode { UNKNOWN, NATIVE, MIHOMO }

    /** A fail-closed value that never exposes input text. */
    static final class Summary {
        private Readiness readiness = Readiness.UNKNOWN;
        private Mode mode = Mode.UNKNOWN;
        private Age age = Age.UNKNOWN;
        private Outcome outcome = Outcome.UNKNOWN;
        /**
         * -1 marks no capability value; accepted trace values are -1 or 0 through 7.
         */
        private int caps = -1;

        String format() {
            return "handover_readiness=" + readiness
                    + "\nhandover_mode=" + mode
                    + "\nhandover_caps=" + caps
                    + "\nhandover_age=" + age
                    + "\nhandover_outcome=" + outcome;
        }
    }

    /**
     * Each call returns a fresh instance, so summarize can fill in its fields without affecting
     * other results.
     */
    static Summary unknown() {
        Summary summary = new Summary();
        summary.readiness = Readiness.UNKNOWN;
        summary.mode = Mode.UNKNOWN;
        summary.caps = -1;
        summary.age = Age.UNKNOWN;
        summary.outcome = Outcome.UNKNOWN;
        return summary;
    }

    static Summary summarize(String traceText, long nowMs) {
        Summary invalid = unknown();
        if (traceText == null || traceText.isEmpty() || traceText.length() > 16384 || nowMs < 0) return invalid;
        // The limit of -1 keeps trailing empty strings, so a trailing newline yields an empty row,
        // which fails the key=value check and rejects the whole trace.
        String[] rows = traceText.split("\n", -1);
        if (rows.length > 64) return invalid;
        long readyAt = -1;
        long lastMs = -1;
        long lastSeq = -1;
        Summary summary = unknown();
        try {
            for (String row : rows) {
                Map<String, String> fields = new HashMap<>();
                for (String token : row.split(" ", -1)) {
                    String[] pair = token.split("=", -1);
                    // A duplicate key makes put return the earlier value, which rejects the trace;
                    // values must be 1 to 40 lowercase letters, digits, underscores or hyphens.
                    if (pair.length != 2 || pair[0].isEmpty() || !pair[1].matches("[a-z0-9_-]{1,40}") || fields.put(pair[0], pair[1]) != null) return unknown();
                }
                long seq = number(fields.get("seq"));
                long ms = number(fields.get("ms"));
                // seq must strictly increase while ms may repeat; for example seq 5 followed by
                // seq 5 is rejected, but ms 100 followed by ms 100 is accepted.
                if (seq <= lastSeq || ms < lastMs || ms > nowMs) return unknown();
                String thread = fields.get("thread");
                String event = fields.get("event");
                String decision = fields.get("decision");
                if (!"main".equals(thread) && !"worker".equals(thread)) return unknown();
                // The results are discarded: valueOf only checks the name, and an unknown name or
                // a missing key throws an exception that the catch below turns into unknown().
                HandoverTrace.Event.valueOf(event.toUpperCase(Locale.ROOT));
                HandoverTrace.Decision.valueOf(decision.toUpperCase(Locale.ROOT));
                boolean hasSnapshot = fields.containsKey("source");
                if (hasSnapshot) {
                    // Thirteen fields means exactly the five common keys plus source, mode,
                    // network, selected, ticket, physical, defaults and caps, since each of these
                    // is checked below.
                    if (fields.size() != 13) return unknown();
                    HandoverTrace.Source.valueOf(fields.get("source").toUpperCase(Locale.ROOT));
                    if (!"native".equals(fields.get("mode")) && !"mihomo".equals(fields.get("mode"))) return unknown();
                    for (String key : new String[] {"network", "selected", "ticket", "physical", "defaults"})
                        number(fields.get(key));
                    if (!fields.get("caps").matches("-1|[0-7]")) return unknown();
                } else if (fields.size() == 7) {
                    number(fields.get("generation"));
                    if (!"0".equals(fields.get("required")) && !"1".equals(fields.get("required"))) return unknown();
                } else return unknown();
                if ("registration".equals(event) || ("recovery_dispatch".equals(event)
                        && "dispatch".equals(decision))) {
                    // A new registration or dispatch discards any earlier
                    // readiness result.
                    readyAt = -1;
                    summary = unknown();
                }
                if ("recovery_readiness".equals(event)) {
                    // Readiness must come from the monitor on the worker thread;
                    // native mode reports caps=-1, a ready Mihomo reports caps=3.
                    if (!hasSnapshot
                            || !"monitor".equals(fields.get("source"))
                            || !"worker".equals(thread)) return unknown();
                    boolean ready = "ready".equals(decision);
                    if (!ready && !"not_ready".equals(decision)) return unknown();
                    int caps = Integer.parseInt(fields.get("caps"));
                    boolean nativeMode = "native".equals(fields.get("mode"));
                    // A Mihomo row that is not ready may carry any caps value from -1 to 7.
                    if ((nativeMode && caps != -1) || (!nativeMode && ready && caps != 3)) return unknown();
                    summary = unknown();
                    summary.readiness = ready ? Readiness.READY : Readiness.NOT_READY;
                    summary.mode = nativeMode ? Mode.NATIVE : Mode.MIHOMO;
                    summary.caps = caps;
                    summary.outcome = Outcome.WAITING;
                    readyAt = ms;
                }
                // Because of readyAt, a connected row that comes before any readiness row since
                // the last reset is ignored rather than rejected.
                if (readyAt >= 0 && "engine_connected".equals(event) && "connected".equals(decision)) {
                    if (summary.readiness != Readiness.READY) return unknown();
                    summary.outcome = Outcome.CONNECTED;
                }
                lastSeq = seq;
                lastMs = ms;
            }
        } catch (RuntimeException ex) {
            return unknown();
        }
        // A trace with no readiness row after the last reset gives no result.
        if (readyAt < 0) return unknown();
        long elapsed = nowMs - readyAt;
        // For example, readiness at 1000 ms and nowMs 121000 gives 120000 ms elapsed, so the
        // result is STALE and every other field is UNKNOWN.
        if (elapsed >= 120_000) {
            Summary stale = unknown();
            stale.age = Age.STALE;
            return stale;
        }
        // 4999 ms maps to LT5S and 5000 ms to LT30S.
        summary.age = elapsed < 5_000 ? Age.LT5S : elapsed < 30_000 ? Age.LT30S : Age.LT120S;
        return summary;
    }

    private static long number(String text) {
        // Only canonical decimals without leading zeros pass; a 19-digit value above
        // Long.MAX_VALUE makes parseLong throw, and summarize catches that as well.
        if (text == null || !text.matches("0|[1-9][0-9]{0,18}")) throw new IllegalArgumentException();
        return Long.parseLong(text);
    }
}
