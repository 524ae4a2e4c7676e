package ru.obtatix.vpn;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Decides whether an existing tunnel may be kept and reused during recovery.
 * A generation counter invalidates stale starts, and owner starts and
 * teardowns are serialized by {@link #ownerLock}.
 */
final class LegacyTunnelRetention {
    interface Starter<T, R> {
        R start(T owner) throws Exception;
    }

    interface Stopper<R> {
        void stop(R started) throws Exception;
    }

    private final AtomicLong generation = new AtomicLong();
    // Serializes owner starts and teardowns.
    private final Object ownerLock = new Object();
    /**
     * Guarded by this object's monitor, which is a separate lock from ownerLock.
     */
    private boolean retained;

    LegacyTunnelRetention() {
    }

    long generation() {
        return generation.get();
    }

    /**
     * Either increment fails every start that captured an older generation.
     */
    long invalidateStarts() {
        return generation.incrementAndGet();
    }

    long renewStartGeneration() {
        return generation.incrementAndGet();
    }

    /**
     * Example: expected 4 with the counter at 4 gives 5; with the counter at 5 it gives -1 and
     * nothing changes.
     */
    long invalidateStarts(long expectedGeneration) {
        // Advances only from the exact generation observed; -1 if it already moved.
        return generation.compareAndSet(expectedGeneration, expectedGeneration + 1)
                ? expectedGeneration + 1 : -1;
    }

    /**
     * Runs one owner start under the generation observed before entry. If the
     * generation moved during the start, the result is stopped and the start
     * fails.
     */
    <T, R> R startWithOwner(long expectedGeneration, T owner,
                            Starter<T, R> starter, Stopper<R> closer) throws Exception {
        synchronized (ownerLock) {
            // A null owner fails the same way as a stale generation.
            if (generation.get() != expectedGeneration || owner == null) {
                throw new IllegalStateException("Legacy tunnel start was invalidated");
            }
            R started = starter.start(owner);
            // The counter can be bumped without ownerLock while starter runs, so the new result is
            // stopped before failing. If stop throws, that exception replaces the
            // IllegalStateException.
            if (generation.get() != expectedGeneration) {
                closer.stop(started);
                throw new IllegalStateException("Legacy tunnel start was invalidated");
            }
            return started;
        }
    }

    /**
     * Runs owner teardown in the same critical section as owner starts.
     */
    void serializeOwnerTeardown(Runnable teardown) {
        synchronized (ownerLock) {
            teardown.run();
        }
    }

    synchronized boolean beginRecovery(boolean persistedClean, boolean fdAlive,
                                       boolean dispatcherAlive, boolean selectorAlive) {
        // Retention is set afresh only here; every later check can only clear it.
        retained = persistedClean && fdAlive && dispatcherAlive && selectorAlive;
        return retained;
    }

    synchronized boolean keepDuringCleanup(boolean stillRequested, boolean httpAlive,
                                           boolean dispatcherAlive, boolean selectorAlive,
                                           boolean fdAlive) {
        // Once this answers false, retention stays cleared until the next beginRecovery.
        boolean keep = retained && !stillRequested && httpAlive
                && dispatcherAlive && selectorAlive && fdAlive;
        if (!keep) retained = false;
        return keep;
    }

    synchronized boolean reuseExistingTun(boolean engineAlive, boolean dispatcherAlive,
                                          boolean selectorAlive, boolean fdAlive) {
        // Reuse only while the retained tunnel and all its parts are still alive.
        boolean reuse = retained && engineAlive && dispatcherAlive && selectorAlive && fdAlive;
        if (!reuse) retained = false;
        return reuse;
    }

    synchronized void connected() {
        retained = false;
    }

    synchronized void terminalCleanup() {
        retained = false;
    }
}
