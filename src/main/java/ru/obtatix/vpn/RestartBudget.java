package ru.obtatix.vpn;

import java.util.ArrayList;
import java.util.List;

/**
 * Limits reconnects after a revoked lease the way CountryRoutePolicy limits country switches: at
 * most 3 in a sliding 10-minute window, and 30 s since the last one.
 */
final class RestartBudget {
    static final int MAX_RESTARTS = 3;
    static final long WINDOW_MS = 10 * 60_000L;
    static final long COOLDOWN_MS = 30_000L;
    private final List<Long> restarts = new ArrayList<>();

    /** Counts a restart at elapsedNow when the budget allows it. */
    synchronized boolean allow(long elapsedNow) {
        restarts.removeIf(time -> elapsedNow - time >= WINDOW_MS);
        if (restarts.size() >= MAX_RESTARTS
                || (!restarts.isEmpty() && elapsedNow - restarts.get(restarts.size() - 1) < COOLDOWN_MS)) {
            return false;
        }
        restarts.add(elapsedNow);
        return true;
    }
}
