package ru.obtatix.vpn.diagnostics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Pure-Java attempt recorder for the beta diagnostics (platform-free so it can be unit-tested
 * without Android). Records timestamped, attempt-correlated events into a bounded in-memory
 * buffer. Consent-gated: when collection is disabled every {@link #record}/{@link #start} is a
 * no-op. Events carry only closed enum codes (see {@link Cause}), no free-form text.
 */
public final class BetaAttempt {
    /** Origin of the attempt. */
    public enum Origin { TAP, AUTOSTART, RECOVERY }
    /** Network class at the time of an event. */
    public enum Network { WIFI, CELLULAR, ETHERNET, NONE, UNKNOWN }
    /** Closed cause taxonomy. */
    public enum Cause { NONE, NO_NETWORK, AUTH, CONFIG, TIMEOUT, DNS, ENGINE, CANCELLED, UNKNOWN }
    /** Stage kinds — a flat timeline. */
    public enum Kind {
        START, AUTH_START, AUTH_END, CONFIG_START, CONFIG_END,
        BUILD_START, BUILD_END, TUNNEL_INSTALL, ENGINE_START, SERVER_CHECK, CONNECTED,
        NETWORK_AVAILABLE, NETWORK_LOST, NETWORK_CHANGED,
        HANDOVER_START, HANDOVER_END,
        RECOVERY_START, RECOVERY_END,
        RETRY, CANCEL, FAILURE, DISCONNECT_REQUEST, DISCONNECTED
    }

    /** A monotonic millisecond clock, injectable so tests do not read wall time. */
    public interface Clock { long elapsedMillis(); }

    public static final class Event {
        public final UUID attemptId;
        /** Attempt-scoped sequence number, assigned under the recorder lock. */
        public final long seq;
        /** Monotonic ms relative to attempt start (clamped so it never decreases). */
        public final long elapsedMs;
        public final Kind kind;
        public final Network network;
        public final Cause cause;
        public final Origin origin;
        private Event(UUID attemptId, long seq, long elapsedMs, Kind kind, Network network,
                      Cause cause, Origin origin) {
            this.attemptId = attemptId;
            this.seq = seq;
            this.elapsedMs = elapsedMs;
            this.kind = kind;
            this.network = network;
            this.cause = cause;
            this.origin = origin;
        }
    }

    private final Clock clock;
    private final int capacity;
    private final ArrayDeque<Event> events = new ArrayDeque<>();
    private boolean enabled;
    private long dropped;
    private long seq;
    private long lastElapsed;
    private boolean connected;
    private UUID id;
    private Origin origin;
    private long start;
    /** True once a terminal stage occurred; the next start() opens a fresh attempt. */
    private boolean closed = true;

    public BetaAttempt(Clock clock, int capacity, boolean enabled) {
        // The buffer must hold 8 to 256 events. Both limits bound the eviction scan, and the lower
        // limit leaves room for all five summary kinds.
        if (clock == null || capacity < 8 || capacity > 256) throw new IllegalArgumentException();
        this.clock = clock;
        this.capacity = capacity;
        this.enabled = enabled;
    }

    /**
     * Open a fresh attempt if none is active; records START. Returns null when collection is disabled.
     * A call that lands while an attempt is still open is ignored and returns the CURRENT id rather
     * than throwing — the recorder must never break the tunnel.
     */
    public synchronized UUID start(Origin origin, Network network) {
        if (!enabled) return null;
        if (origin == null || network == null) throw new IllegalArgumentException();
        // This check is what makes overlapping starts harmless. A fresh random id is minted only
        // when no attempt is open.
        if (!closed) return id;
        return startStamped(UUID.randomUUID(), origin, network, clock.elapsedMillis());
    }

    /**
     * Open an attempt with an explicit id and clock stamp; records START. Repeating the id of the
     * attempt that is still open returns it unchanged.
     */
    public synchronized UUID startStamped(UUID id, Origin origin, Network network, long elapsedMs) {
        if (!enabled) return null;
        if (id == null || origin == null || network == null || elapsedMs < 0) throw new IllegalArgumentException();
        // Only a repeat of the open id is idempotent; a different id replaces the open attempt
        // without a terminal event being recorded for it.
        if (!closed && id.equals(this.id)) return this.id;
        this.id = id;
        this.origin = origin;
        this.start = elapsedMs;
        // Counters restart for every attempt, so seq starts at 1 with START and elapsedMs is
        // measured from this stamp.
        this.seq = 0L;
        this.lastElapsed = 0L;
        this.connected = false;
        this.closed = false;
        recordStamped(Kind.START, network, Cause.NONE, elapsedMs);
        return this.id;
    }

    /** Record one stage stamped from the injected clock. No-op when disabled or before start(). */
    public synchronized void record(Kind kind, Network network, Cause cause) {
        recordStamped(kind, network, cause, clock.elapsedMillis());
    }

    /**
     * Record one stage from a captured clock stamp. The append runs under the recorder lock, and
     * lastElapsed never decreases, so a clock jump back cannot reorder the timeline.
     * FAILURE/CANCEL/DISCONNECTED close the attempt so the next start() opens a fresh one.
     * CONNECTED is first-wins: a duplicate is ignored and never advances elapsedMs.
     * A FULL buffer evicts the oldest non-summary stage; if there is none, summary kinds still
     * enter by evicting the head, while other kinds are lost. dropped grows only when an event is
     * actually evicted or lost.
     */
    public synchronized void recordStamped(Kind kind, Network network, Cause cause, long elapsedMs) {
        // When disabled, or when no attempt is open, the call returns before the arguments are
        // checked, so invalid input is only rejected while recording.
        if (!enabled || closed) return;
        if (elapsedMs < 0) throw new IllegalArgumentException();
        if (kind == null || network == null || cause == null) throw new IllegalArgumentException();
        // The duplicate is rejected before seq is advanced, so a repeated CONNECTED leaves no gap
        // in the sequence numbers.
        if (kind == Kind.CONNECTED && connected) return; // repeat success: no unbounded summary growth
        if (kind == Kind.CONNECTED) connected = true;
        // Stamps are stored relative to the attempt start; a stamp earlier than start clamps to 0.
        // Example: start=1000, stamp 1250 gives 250, stamp 900 gives 0.
        long relative = Math.max(0L, elapsedMs - start);
        // Taking the max with the previous value keeps elapsedMs non-decreasing. Example: stamps
        // 250 then 180 are stored as 250 and 250, so seq order and time order agree.
        lastElapsed = Math.max(lastElapsed, relative);
        Event e = new Event(id, ++seq, lastElapsed, kind, network, cause, origin);
        if (events.size() == capacity) {
            Event sacrifice = null;
            // The scan runs oldest first, so the earliest non-summary stage is the one evicted; it
            // is a linear pass over at most capacity (256) events.
            for (Event old : events) {
                if (!summary(old.kind)) { sacrifice = old; break; }
            }
            if (sacrifice != null) events.remove(sacrifice); // shed volume, keep summary stages
            else if (!summary(kind)) { dropped++; return; }  // nothing sacrificeable: frequent stage lost
            else events.removeFirst();                       // all summary: head loss is counted
            // Reached when one event was evicted to make room, so dropped counts each lost event
            // exactly once.
            dropped++;
        }
        events.addLast(e);
        // The attempt is closed only after the terminal event is buffered, so the terminal event
        // always lands in the timeline of the attempt it ends.
        if (kind == Kind.FAILURE || kind == Kind.CANCEL || kind == Kind.DISCONNECTED) closed = true;
    }

    /** Kinds outside the frequent per-stage volume class. */
    private static boolean summary(Kind k) {
        return k == Kind.START || k == Kind.CONNECTED || k == Kind.FAILURE
                || k == Kind.CANCEL || k == Kind.DISCONNECTED;
    }

    /** Remove and return the buffered events. Does NOT count them as dropped. */
    public synchronized List<Event> drain() {
        // A copy is returned so that callers never hold the live deque. The open attempt and its
        // counters are left untouched, so recording continues after a drain.
        List<Event> out = new ArrayList<>(events);
        events.clear();
        return out;
    }

    public synchronized long droppedEvents() { return dropped; }

    /** Consent toggle; disabling discards collected data immediately. */
    public synchronized void consent(boolean want) {
        this.enabled = want;
        if (!want) {
            // Withdrawing consent also closes the attempt, so recording stays off until start() is
            // called again after consent is given back.
            events.clear();
            id = null;
            closed = true;
            connected = false;
            dropped = 0L;
        }
    }
}
