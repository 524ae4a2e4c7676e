/*
 * Records nested, timed stages of a startup attempt, but only while a global QA switch is on;
 * otherwise the entry points hand back shared do-nothing objects. An Attempt keeps a stack of open
 * span ids, so each new Span takes the innermost open span as its parent, and closing a span turns
 * it into an immutable Sample timed from the attempt's start. The switch, an epoch counter and the
 * latest attempt are shared statics, while the current attempt is thread-local. Callers open and
 * close spans and then call finish, and snapshotLatest exposes a frozen copy.
 */
package ru.obtatix.vpn;

import android.os.Debug;
import android.os.SystemClock;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

final class StartupProfiler {
    static final int MAX_RECORDS = 128;

    /**
     * Each flag is a distinct bit, so several can be ORed into one Sample's flags; close sets only
     * CLOCK_ANOMALY, and callers set the rest through Span.flag or mark.
     */
    static final int DUE = 1, CACHE_PRESENT = 1 << 1, DEADLINE_FIRED = 1 << 2, NATIVE_ENGINE = 1 << 3, CLOCK_ANOMALY = 1 << 4, CACHE_INVALID = 1 << 5, CACHE_REJECTED = 1 << 6, CACHE_CLOCK_RESET = 1 << 7, CACHE_APPLIED = 1 << 8, CACHE_BACKUP = 1 << 9, CACHE_CURRENT = 1 << 10, CACHE_MISSING = 1 << 11, CONDITIONAL_REQUEST = 1 << 12;

    enum Outcome { OK, INCOMPLETE, FAIL, CANCEL, TIMEOUT, IO_ERROR, AUTH_DENIED, SKIP_NOT_DUE, SKIP_NOT_APPLICABLE, HTTP_200, HTTP_304, TEMPORARY_HTTP }

    enum Stage {
        TRACE_FETCH, HANDOFF_SYNC, PREFLIGHT, CLEANUP, ACTIVE_SOURCE_SYNC, ROUTING_REFRESH,
        CORE_PREPARE, POSTPROCESS, CACHE_LOAD, CACHE_DUE, CACHE_REFRESH, ROUTING_HTTP,
        HTTP_HEADERS, HTTP_BODY, CACHE_PARSE, CACHE_PERSIST, CORE_CONTEXT, CORE_COMPILE,
        GEO_COPY, POLICY_SYNC, RUNTIME_SYNC
    }

    interface Clock { long elapsedNanos(); long cpuNanos(); }
    private static final Clock ANDROID_CLOCK = new Clock() {
        @Override public long elapsedNanos() { return SystemClock.elapsedRealtimeNanos(); }
        @Override public long cpuNanos() { return Debug.threadCpuTimeNanos(); }
    };
    private static final ThreadLocal<Attempt> CURRENT = new ThreadLocal<>();
    private static volatile Attempt latest;
    private static volatile boolean qaEnabled;
    /**
     * Bumped on every switch change; an attempt remembers the epoch it was created in and goes
     * inert once they differ, even if the switch is turned back on.
     */
    private static volatile long gateEpoch;
    private static long serial;

    /**
     * Clearing CURRENT reaches only the calling thread; attempts held by other threads are cut off
     * by the epoch bump instead.
     */
    static synchronized void setQaEnabled(boolean enabled) {
        gateEpoch++;
        qaEnabled = enabled;
        latest = null;
        CURRENT.remove();
    }

    /**
     * Yields DISABLED rather than null for a missing, finished or stale attempt, so callers can
     * open or mark without null checks.
     */
    static Attempt current() {
        if (!qaEnabled) return DISABLED;
        Attempt attempt = CURRENT.get();
        return attempt == null || !attempt.enabled() ? DISABLED : attempt;
    }

    /**
     * Finished attempts count as disabled, so a call after finish starts a fresh attempt with a
     * new serial.
     */
    static Attempt currentOrBegin() {
        Attempt attempt = current();
        return attempt.enabled() ? attempt : beginAttempt();
    }

    static Attempt beginAttempt() { return beginAttempt(ANDROID_CLOCK, MAX_RECORDS); }

    static synchronized Attempt beginAttempt(Clock clock, int limit) {
        if (!qaEnabled) return DISABLED;
        try {
            // Clamps the span budget to 1..MAX_RECORDS, e.g. 500 becomes 128 and 0 becomes 1; the
            // new attempt replaces this thread's current one and becomes the latest.
            Attempt attempt = new Attempt(clock, Math.max(1, Math.min(MAX_RECORDS, limit)), gateEpoch, ++serial);
            CURRENT.set(attempt);
            latest = attempt;
            return attempt;
        } catch (Throwable ignored) {
            return DISABLED;
        }
    }

    /**
     * Reads whichever attempt began last on any thread, so the snapshot may show one still in
     * progress with complete false.
     */
    static Snapshot snapshotLatest() {
        if (!qaEnabled) return Snapshot.EMPTY;
        Attempt attempt = latest;
        return attempt == null ? Snapshot.EMPTY : attempt.snapshot();
    }

    static Outcome failure(Throwable throwable) {
        // SocketTimeoutException is itself an IOException, so it must be tested before the
        // IOException fallback to yield TIMEOUT rather than IO_ERROR.
        if (throwable instanceof CancellationException
                || throwable instanceof InterruptedException) return Outcome.CANCEL;
        if (throwable instanceof SocketTimeoutException) return Outcome.TIMEOUT;
        return throwable instanceof IOException ? Outcome.IO_ERROR : Outcome.FAIL;
    }

    /**
     * Returns the bit length of the byte count, capped at 31: 1000 takes ten right shifts to reach
     * zero, so it gives 10, and zero or negative gives 0.
     */
    static int sizeBucket(long bytes) {
        if (bytes <= 0) return 0;
        int bucket = 0;
        while (bytes > 0 && bucket < 31) { bucket++; bytes >>>= 1; }
        return bucket;
    }

    static final class Snapshot {
        static final Snapshot EMPTY = new Snapshot(0, false, Outcome.INCOMPLETE, 0, Collections.<Sample>emptyList());
        final long localAttempt;
        final boolean complete;
        final Outcome outcome;
        final int dropped;
        final List<Sample> samples;
        Snapshot(long localAttempt, boolean complete, Outcome outcome, int dropped, List<Sample> samples) {
            this.localAttempt = localAttempt; this.complete = complete; this.outcome = outcome;
            // The copy keeps spans closed after the snapshot out of it.
            this.dropped = dropped; this.samples = Collections.unmodifiableList(new ArrayList<Sample>(samples));
        }
    }

    /**
     * id and parent follow open order while sequence follows close order: opening A then B and
     * closing B first gives B id 2, parent 1, sequence 1, and A sequence 2.
     */
    static final class Sample {
        final int id, parent, sequence, flags, sizeBucket, httpStatus;
        final Stage stage;
        final Outcome outcome;
        final long startNanos, durationNanos, threadCpuNanos;
        Sample(Span span, int sequence, long startNanos, long durationNanos, long threadCpuNanos, int flags) {
            this.id = span.id; this.parent = span.parent; this.sequence = sequence;
            this.flags = flags; this.sizeBucket = span.sizeBucket; this.httpStatus = span.httpStatus;
            this.stage = span.stage; this.outcome = span.outcome;
            this.startNanos = startNanos; this.durationNanos = durationNanos;
            this.threadCpuNanos = threadCpuNanos;
        }
    }

    static final class Attempt {
        private final Clock clock;
        private final int limit;
        private final long epoch, attempt, origin;
        private final List<Sample> records;
        private final List<Integer> stack;
        private int nextId, dropped;
        private boolean complete;
        private Outcome outcome = Outcome.INCOMPLETE;

        private Attempt() {
            this.clock = null; this.limit = 0; this.epoch = -1; this.attempt = 0; this.origin = 0;
            this.records = null; this.stack = null;
        }

        private Attempt(Clock clock, int limit, long epoch, long attempt) {
            this.clock = clock; this.limit = limit; this.epoch = epoch; this.attempt = attempt;
            this.origin = clock.elapsedNanos(); this.records = new ArrayList<>(limit);
            this.stack = new ArrayList<>(16);
        }

        boolean enabled() { return clock != null && qaEnabled && epoch == gateEpoch && !complete; }

        /**
         * The unlocked check lets disabled attempts return without the lock; openEnabled checks
         * again under the lock because the switch or completion can change in between.
         */
        Span open(Stage stage) {
            if (!enabled()) return NO_SPAN;
            return openEnabled(stage);
        }

        private synchronized Span openEnabled(Stage stage) {
            if (!enabled()) return NO_SPAN;
            // nextId counts spans opened, not recorded, so limit caps opens; each refused open
            // adds to dropped, which stops at Integer.MAX_VALUE instead of wrapping.
            if (nextId >= limit) {
                if (dropped < Integer.MAX_VALUE) dropped++;
                return NO_SPAN;
            }
            try {
                Span span = new Span(this, stage, ++nextId,
                        stack.isEmpty() ? 0 : stack.get(stack.size() - 1),
                        clock.elapsedNanos(), clock.cpuNanos());
                stack.add(span.id);
                return span;
            } catch (Throwable ignored) {
                if (dropped < Integer.MAX_VALUE) dropped++;
                return NO_SPAN;
            }
        }

        /**
         * Records a zero-length span carrying only an outcome and flags; on a disabled attempt
         * NO_SPAN ignores all three calls.
         */
        void mark(Stage stage, Outcome outcome, int flags) {
            Span span = open(stage);
            span.outcome(outcome); span.flag(flags); span.close();
        }

        void finish(Outcome requested) {
            if (clock == null) return;
            try {
                synchronized (this) {
                    if (!complete) {
                        // Only the first finish decides; a span still open or any dropped span
                        // turns the requested outcome into INCOMPLETE.
                        outcome = !stack.isEmpty() || dropped != 0 ? Outcome.INCOMPLETE : requested;
                        complete = true;
                    }
                }
            } finally {
                if (CURRENT.get() == this) CURRENT.remove();
            }
        }

        void fail(Throwable throwable) { finish(failure(throwable)); }

        /**
         * Returns EMPTY once the switch was turned off or toggled after this attempt began.
         */
        synchronized Snapshot snapshot() {
            return !qaEnabled || epoch != gateEpoch
                    ? Snapshot.EMPTY
                    : new Snapshot(attempt, complete, outcome, dropped, records);
        }

        private synchronized void close(Span span) {
            if (span.closed) return;
            // Marked closed before the enabled check, so a span closed after finish is neither
            // recorded nor closable again.
            span.closed = true;
            if (!enabled()) return;
            try {
                long end = clock.elapsedNanos();
                long cpuEnd = clock.cpuNanos();
                int out = span.flags;
                // A clock running backwards or a start before the origin is flagged, and the start
                // offset and duration are clamped to zero.
                if (end < span.start || span.start < origin) out |= CLOCK_ANOMALY;
                long start = Math.max(0, span.start - origin);
                long duration = Math.max(0, end - span.start);
                // CPU time is -1 when it is not a non-negative delta, e.g. a negative start
                // reading or an end reading below the start.
                long cpu = cpuEnd >= span.cpuStart && span.cpuStart >= 0 ? cpuEnd - span.cpuStart : -1;
                // Removes by value, not index, so spans may close out of order.
                stack.remove(Integer.valueOf(span.id));
                records.add(new Sample(span, records.size() + 1, start, duration, cpu, out));
            } catch (Throwable ignored) {
                stack.remove(Integer.valueOf(span.id));
                if (dropped < Integer.MAX_VALUE) dropped++;
            }
        }
    }

    static final class Span implements AutoCloseable {
        private final Attempt owner;
        private final Stage stage;
        private final int id, parent;
        private final long start, cpuStart;
        private boolean closed;
        private Outcome outcome = Outcome.OK;
        private int flags, sizeBucket, httpStatus;

        private Span() {
            this.owner = null; this.stage = null; this.id = this.parent = 0;
            this.start = this.cpuStart = 0;
        }

        private Span(Attempt owner, Stage stage, int id, int parent, long start, long cpuStart) {
            this.owner = owner; this.stage = stage; this.id = id; this.parent = parent;
            this.start = start; this.cpuStart = cpuStart;
        }

        /**
         * Setters ignore calls on NO_SPAN and after close, so a Sample holds the span's state at
         * close time.
         */
        void outcome(Outcome outcome) { if (owner != null && !closed) this.outcome = outcome; }
        void fail(Throwable throwable) { if (owner != null && !closed) outcome = failure(throwable); }
        void flag(int value) { if (owner != null && !closed) flags |= value; }
        void size(long bytes) { if (owner != null && !closed) sizeBucket = sizeBucket(bytes); }
        void http(int status) {
            if (owner == null || closed) return;
            // Statuses outside 100..599 are stored as 0; only 200, 304, 408, 429 and 500 or above
            // replace the outcome, so a 404 keeps the earlier one.
            httpStatus = status >= 100 && status <= 599 ? status : 0;
            if (status == 200) outcome = Outcome.HTTP_200;
            else if (status == 304) outcome = Outcome.HTTP_304;
            else if (status == 408 || status == 429 || status >= 500) outcome = Outcome.TEMPORARY_HTTP;
        }
        @Override public void close() { if (owner != null) owner.close(this); }
    }

    /**
     * DISABLED has no clock, so it never opens spans, and NO_SPAN has no owner, so closing it does
     * nothing.
     */
    private static final Attempt DISABLED = new Attempt();
    private static final Span NO_SPAN = new Span();
    private StartupProfiler() {}
}
