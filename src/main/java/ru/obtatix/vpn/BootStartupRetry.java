/*
 * Runs startup network calls against a fixed time budget, one at a time on a shared daemon worker,
 * and retries failures that a caller-supplied predicate calls transient. retry loops over call,
 * which submits the operation and polls its future in 50 ms slices, and pause sleeps between
 * attempts in 50 ms slices. Both go through check, which runs the current runnable and then throws
 * CancellationException after close, or Expired once the deadline passes. A request may register a
 * cancel action with attach and drop it with detach; when call gives up on an unfinished future,
 * or close is invoked, that action runs on a separate cancel thread.
 */
package ru.obtatix.vpn;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

final class BootStartupRetry implements AutoCloseable {
    static final long DEFAULT_BUDGET_MILLIS = 40_000L;
    enum TransportKind {
        SOCKET_TIMEOUT, CONNECT, NO_ROUTE, SOCKET, UNKNOWN_HOST, EOF, HTTP, OTHER
    }
    /**
     * One worker plus a one-slot queue: a third submission while one task runs and one waits is
     * rejected, which call turns into Busy.
     */
    private static final ThreadPoolExecutor REQUESTS = pool("obtatix-boot-http",
            new ArrayBlockingQueue<>(1));
    /**
     * With a SynchronousQueue and a single thread, a cancel handed over while the previous cancel
     * is still running is rejected, and cancelActive drops it.
     */
    private static final ThreadPoolExecutor CANCELS = pool("obtatix-boot-cancel",
            new SynchronousQueue<>());

    private static ThreadPoolExecutor pool(String name, BlockingQueue<Runnable> q) {
        ThreadPoolExecutor e = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, q,
                r -> {
                    Thread t = new Thread(r, name);
                    t.setDaemon(true);
                    return t;
                });
        // Lets the single thread exit after 30 idle seconds; daemon threads do not hold the
        // process open.
        e.allowCoreThreadTimeOut(true);
        return e;
    }

    /**
     * Thrown by check once the deadline passes; the message depends on whether the attempt was
     * automatic, and the cause is the last recorded transient failure, or null if none was
     * recorded.
     */
    static final class Expired extends IOException {
        final long budgetMillis;

        Expired(boolean auto, long budget, Exception last) {
            super(auto
                    ? "Автозапуск не дождался сервера. Откройте приложение и подключитесь вручную."
                    : "Сервер не ответил за время подключения. Попробуйте подключиться снова.",
                    last);
            budgetMillis = budget;
        }
    }

    static final class Busy extends IOException {
        Busy() { super("Предыдущий запрос подключения ещё завершается. Попробуйте чуть позже."); }
    }

    static final class LastFailure extends IOException {
        final TransportKind kind;
        final int httpStatus;
        private LastFailure(TransportKind transport, int status) {
            super("Startup request failed", null);
            kind = transport;
            httpStatus = status;
        }
        /**
         * Keeps only the failure category and HTTP status, not the original exception, except
         * RequestTimeout, which is returned unchanged. NoRouteToHostException and ConnectException
         * are subclasses of SocketException, so they are tested first; otherwise both would be
         * reported as SOCKET.
         */
        static Exception snapshot(Exception exception) {
            if (exception instanceof ApiClient.RequestTimeout) {
                return exception;
            }
            if (exception instanceof ApiClient.Failure) {
                return new LastFailure(TransportKind.HTTP, ((ApiClient.Failure) exception).status);
            }
            // StartupIo is classified by its cause rather than by itself.
            Throwable thrown = exception instanceof ApiClient.StartupIo
                    ? exception.getCause() : exception;
            TransportKind transport = thrown instanceof SocketTimeoutException
                    ? TransportKind.SOCKET_TIMEOUT
                    : thrown instanceof NoRouteToHostException
                    ? TransportKind.NO_ROUTE
                    : thrown instanceof ConnectException
                    ? TransportKind.CONNECT
                    : thrown instanceof SocketException ? TransportKind.SOCKET
                    : thrown instanceof UnknownHostException ? TransportKind.UNKNOWN_HOST
                    : thrown instanceof EOFException ? TransportKind.EOF : TransportKind.OTHER;
            return new LastFailure(transport, 0);
        }
    }

    private final Runnable current;
    private final long budgetMillis;
    private final long deadline;
    private final boolean automatic;
    private volatile boolean closed;
    private volatile Exception lastFailure;
    /**
     * The token and cancel action of the request currently in flight, guarded by this object's
     * lock.
     */
    private Object activeToken;
    private Runnable activeCancel;

    BootStartupRetry(Runnable current) {
        this(current, DEFAULT_BUDGET_MILLIS);
    }

    BootStartupRetry(Runnable current, long budgetMillis) {
        this(current, budgetMillis, true);
    }

    BootStartupRetry(Runnable current, long budgetMillis, boolean automatic) {
        this.automatic = automatic;
        // The budget must lie in 1..40 000 ms; the deadline is fixed here from the monotonic
        // nanoTime clock, so it counts from construction, not from the first request.
        if (budgetMillis < 1 || budgetMillis > DEFAULT_BUDGET_MILLIS)
            throw new IllegalArgumentException();
        this.budgetMillis = budgetMillis;
        this.current = current;
        deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMillis);
    }

    /**
     * Runs current first on every call; a closed instance then takes precedence over expiry.
     */
    void check() throws Expired {
        current.run();
        if (closed) throw new CancellationException();
        if (System.nanoTime() >= deadline) throw new Expired(automatic, budgetMillis, lastFailure);
    }

    /**
     * Because close's cancelActive takes the same lock, a registration made here is either refused
     * by check or later seen and cancelled.
     */
    synchronized void attach(Object token, Runnable cancel) throws Expired {
        check();
        activeToken = token;
        activeCancel = cancel;
    }

    synchronized void detach(Object token) {
        // Clears only when the token matches, so a late detach from an earlier request cannot drop
        // a newer request's cancel action.
        if (token == activeToken) {
            activeToken = null;
            activeCancel = null;
        }
    }

    /**
     * Takes the action out under the lock so it runs at most once, then runs it on the cancel
     * thread, outside the lock, ignoring runtime exceptions and a rejected hand-off.
     */
    private void cancelActive() {
        Runnable cancel;
        synchronized (this) {
            cancel = activeCancel;
            activeCancel = null;
            activeToken = null;
        }
        if (cancel != null) {
            try {
                CANCELS.execute(() -> {
                    try { cancel.run(); } catch (RuntimeException ignored) {}
                });
            } catch (RejectedExecutionException ignored) {}
        }
    }

    private <T> T call(Callable<T> operation) throws Exception {
        check();
        Future<T> future;
        try {
            // The task checks again when it starts, since it may have waited in the queue past
            // close or the deadline.
            future = REQUESTS.submit(() -> { check(); return operation.call(); });
        } catch (RejectedExecutionException exception) { throw new Busy(); }
        try {
            for (;;) {
                try {
                    check();
                    // Waits at most 50 ms per slice so close and expiry are noticed promptly;
                    // remaining is floored at 1 ns. Example: with 30 ms left the wait is 30 ms,
                    // with 2 s left it is 50 ms.
                    long remaining = Math.max(1, deadline - System.nanoTime());
                    long wait = Math.min(TimeUnit.MILLISECONDS.toNanos(50), remaining);
                    T value = future.get(wait, TimeUnit.NANOSECONDS);
                    // A result that arrives after close or the deadline is discarded in favour of
                    // the exception.
                    check();
                    return value;
                } catch (TimeoutException ignored) {}
                catch (ExecutionException exception) {
                    // Rethrows the operation's own exception or error; any other Throwable becomes
                    // a generic IOException.
                    Throwable cause = exception.getCause();
                    if (cause instanceof Exception) throw (Exception) cause;
                    if (cause instanceof Error) throw (Error) cause;
                    throw new IOException("Boot request failed");
                }
            }
        } finally {
            // An unfinished future means a check threw: the task is interrupted, removed if still
            // queued, and the registered cancel action is run so a blocked request is aborted.
            if (!future.isDone()) {
                future.cancel(true);
                REQUESTS.remove((Runnable) future);
                cancelActive();
            }
        }
    }

    <T> T retry(Callable<T> operation,
            Predicate<Exception> transientFailure) throws Exception {
        int attempt = 0;
        while (true) {
            check();
            try {
                return call(operation);
            } catch (Exception exception) {
                // Only transient failures are remembered, and this happens before the next check,
                // so an Expired thrown there carries this failure as its cause.
                if (transientFailure.test(exception))
                    lastFailure = LastFailure.snapshot(exception);
                check();
                if (!transientFailure.test(exception)) throw exception;
                // Backoff doubles from 250 ms and caps at 1 s: attempts 0, 1, 2 and 3 wait 250,
                // 500, 1000 and 1000 ms.
                long delay = Math.min(1_000, 250L << Math.min(2, attempt));
                pause(delay);
                attempt++;
            }
        }
    }

    void pause(long milliseconds) throws Exception {
        // The pause never extends past the budget deadline; sleeps are sliced to at most 50 ms and
        // at least 1 ms, and the final check throws Expired when the deadline cut the pause short.
        long delayDeadline = Math.min(deadline,
                System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(milliseconds));
        while (System.nanoTime() < delayDeadline) {
            check();
            Thread.sleep(Math.min(50,
                    Math.max(1, TimeUnit.NANOSECONDS.toMillis(
                            delayDeadline - System.nanoTime()))));
        }
        check();
    }

    @Override public void close() {
        // After this, every check throws CancellationException, which also stops a queued task
        // that has not started yet.
        closed = true;
        cancelActive();
    }
}
