package ru.obtatix.vpn;

/**
 * Schedules tunnel probes after a grace period and trips after a streak of
 * consecutive failed probes.
 */
final class TunnelWatchdog {
    static final long GRACE_MS = 15_000L;
    static final long EVERY_MS = 15_000L;
    static final int FAILS_TO_TRIP = 3;

    interface Probe {
        boolean ok();
    }

    private long next;
    private int fails;

    synchronized void reset(long now) {
        next = now + GRACE_MS;
        fails = 0;
    }

    private synchronized boolean due(long now) {
        if (now < next) return false;
        // The next probe is scheduled from the time this one becomes due.
        next = now + EVERY_MS;
        return true;
    }

    private synchronized boolean record(boolean ok, long now) {
        if (ok) {
            fails = 0;
            return false;
        }
        // Trips on the third consecutive failure and then starts a new streak. With a 15 s grace
        // and 15 s spacing, the earliest trip is 45 s after reset.
        if (++fails < FAILS_TO_TRIP) return false;
        fails = 0;
        next = now + EVERY_MS;
        return true;
    }

    /**
     * Not synchronized, so the probe runs without holding the lock. Only a RuntimeException counts
     * as a failure; an Error propagates.
     */
    boolean observe(long now, Probe main) {
        if (!due(now)) return false;
        boolean ok = false;
        try {
            ok = main.ok();
        } catch (RuntimeException ignored) {
            // A throwing probe counts as a failure.
        }
        return record(ok, now);
    }
}
