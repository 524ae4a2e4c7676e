/*
 * Decides when a connection should move to another route and which candidate to take. observe
 * counts consecutive failed checks up to REQUIRED_FAILURES, and a switch is requested only while
 * budget allows it: fewer than three switches in the last ten minutes and at least SWITCH_COOLDOWN
 * since the previous one. switched records a switch and blocks the given id for FAILED_TTL.
 * excluded returns the ids still blocked, ready to pass to best, which is a stateless static
 * chooser.
 */
package ru.obtatix.vpn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CountryRoutePolicy {
    static final int REQUIRED_FAILURES = 3;
    static final long SWITCH_COOLDOWN = 30_000L;
    static final long FAILED_TTL = 120_000L;
    private int failures;
    /**
     * Starting at minus the cooldown lets a first switch at time 0 pass: 0 - (-30000) = 30000 >=
     * SWITCH_COOLDOWN.
     */
    private long lastSwitch = -SWITCH_COOLDOWN;
    private final List<Long> switches = new ArrayList<Long>();
    private final Map<String, Long> failed = new HashMap<String, Long>();

    static final class Candidate {
        final String id;
        final String country;
        final boolean available;
        final boolean automatic;
        final long latency;

        Candidate(String id, String country, boolean available, boolean automatic, long latency) {
            this.id = id;
            this.country = country;
            this.available = available;
            this.automatic = automatic;
            this.latency = latency;
        }
    }

    /** Лучший живой маршрут; с automaticOnly он обязан быть автоматическим не-RU. */
    static String best(List<Candidate> candidates, boolean automaticOnly, Set<String> excluded) {
        Candidate result = null;
        for (Candidate candidate : candidates) {
            // Only latencies from 0 to 3000 inclusive qualify.
            if (!candidate.available || candidate.latency < 0L || candidate.latency > 3_000L
                    || excluded.contains(candidate.id)
                    || automaticOnly && (!candidate.automatic || "RU".equals(candidate.country))) continue;
            // Lowest latency wins, and equal latency goes to the lexicographically smaller id, so
            // the pick does not depend on list order; the result stays null when nothing
            // qualifies.
            if (result == null || candidate.latency < result.latency
                    || candidate.latency == result.latency && candidate.id.compareTo(result.id) < 0)
                result = candidate;
        }
        return result == null ? null : result.id;
    }

    private boolean budget(long now) {
        // Switches ten minutes old or older stop counting, e.g. one made at 0 is dropped once now
        // reaches 600000.
        switches.removeIf(time -> now - time >= 10 * 60_000L);
        return switches.size() < 3 && now - lastSwitch >= SWITCH_COOLDOWN;
    }

    boolean terminalFailure(long now) {
        // Jumps straight to the threshold, so one call requests a switch if the budget allows, and
        // failed() turns true.
        failures = REQUIRED_FAILURES;
        return budget(now);
    }

    boolean failed() {
        return failures >= REQUIRED_FAILURES;
    }

    /** true если нужно переключение. */
    boolean observe(boolean connected, long now) {
        // The count saturates at the threshold, and a single success resets it.
        failures = connected ? 0 : Math.min(REQUIRED_FAILURES, failures + 1);
        return failures >= REQUIRED_FAILURES && budget(now);
    }

    void switched(String id, long now) {
        // The id stays blocked until now + FAILED_TTL; excluded drops it once that time is
        // reached.
        failed.put(id, now + FAILED_TTL);
        lastSwitch = now;
        failures = 0;
        switches.add(now);
    }

    Set<String> excluded(long now) {
        failed.entrySet().removeIf(entry -> entry.getValue() <= now);
        // A copy, so callers may change it without touching the blocklist.
        return new HashSet<String>(failed.keySet());
    }

    void reset() {
        failures = 0;
        lastSwitch = -SWITCH_COOLDOWN;
        failed.clear();
        switches.clear();
    }
}
