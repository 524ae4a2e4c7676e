package ru.obtatix.vpn;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs lease releases one at a time, off the main thread. */
final class LeaseReleaseQueue {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "obtatix-lease-release");
        thread.setDaemon(true);
        return thread;
    });

    private LeaseReleaseQueue() {
    }

    static void submit(Runnable release) {
        WORKER.execute(() -> {
            try {
                release.run();
            } catch (RuntimeException ignored) {
                // A failed release must not stop the releases queued after it.
            }
        });
    }
}
