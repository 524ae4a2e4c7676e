/*
 * Waits until a probe succeeds inside one absolute deadline, fixed once from now() plus the
 * budget. Each round derives the probe's timeouts from the time left. After a failed probe it
 * pauses in slices of at most 100 ms, for up to 500 ms. check() runs around every probe and pause
 * slice, so anything it throws ends the wait at once. Running out of time throws BudgetExpired.
 */
package ru.obtatix.vpn;

import java.io.IOException;

/**
 * Bounded startup probing: probes repeatedly until one succeeds or the absolute
 * deadline passes. Every delay is clipped to that same deadline.
 */
final class StartupProbe {
    static final long TOTAL_MILLIS = 25_000L;

    interface Attempt {
        long now();
        void check() throws Exception;
        boolean probe(int connectMs, int totalMs) throws Exception;
        void pause(long millis) throws Exception;
    }

    static final class BudgetExpired extends IOException {
        BudgetExpired(String message) { super(message); }
    }

    static void await(Attempt attempt) throws Exception {
        await(attempt, TOTAL_MILLIS);
    }

    static void await(Attempt attempt, long totalBudgetMillis) throws Exception {
        long deadline = Math.addExact(attempt.now(), totalBudgetMillis);
        while (attempt.now() < deadline) {
            attempt.check();
            int remaining = (int) Math.min(7_500L, deadline - attempt.now());
            if (remaining <= 0) break;
            // The connect timeout keeps back a fifth of the time left, capped at 1.5 s: 7500 ms
            // gives 6000 and 1000 ms gives 800, and it never drops below 1 ms.
            int timeout = Math.max(1, Math.min(6_000, remaining - Math.min(1_500, remaining / 5)));
            boolean reachable = false;
            try {
                reachable = attempt.probe(timeout, remaining);
            } catch (IOException ignored) {
                // A failed probe counts as not yet reachable.
            }
            attempt.check();
            // A success that arrives after the deadline is treated as expired.
            if (attempt.now() >= deadline) break;
            if (reachable) return;
            long backoffDeadline = Math.min(deadline, attempt.now() + 500L);
            while (attempt.now() < backoffDeadline) {
                attempt.check();
                attempt.pause(Math.min(100L, backoffDeadline - attempt.now()));
            }
        }
        attempt.check();
        throw new BudgetExpired("VPN-сервер пока не подтвердил подключение. " +
                "Повторите подключение через несколько секунд.");
    }
}
