/*
 * Part of a VpnService that runs a native engine, confirms the server is reachable through the
 * engine's local HTTP controller, and tears down or parks the tun interface. Each unit of work
 * carries a ticket; checkCurrent compares it with latest and throws CancellationException once a
 * newer attempt, a shutdown worker, a stale recovery claim or a stale automatic generation makes
 * it obsolete. waitForServer drives StartupProbe, whose probe callback calls controller and
 * records the outcome in startupTrace. The engine pid, tun and parkedTun are shared across worker,
 * expiryWorker and main-thread code, so they are swapped out before being stopped or closed.
 */
package ru.obtatix.vpn;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import ru.obtatix.vpn.diagnostics.BetaAttempt;

public final class ObtatixVpnService extends VpnService {

    /**
     * Immutable pairing of a ticket with an id, plus the typed reference captured once at
     * construction from both values.
     */
    private static final class AttemptRef {
        final long ticket;
        final String id;
        final ServiceAttemptHooks.Ref typed;

        AttemptRef(long ticket, String id) {
            this.ticket = ticket;
            this.id = id;
            this.typed = AttemptIdentity.capture(ticket, id);
        }

    }

    /**
     * Extends IOException so that code catching IOException also handles an expired access period;
     * the message is shown to the user.
     */
    private static final class AccessExpiredException extends IOException {
        AccessExpiredException() {
            super("Срок доступа закончился. Откройте «Тариф и оплата» для продления.");
        }
    }

    /**
     * Besides running attempts, its shutdown state is read by checkCurrent as a cancellation
     * signal for every ticket.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService expiryWorker = Executors.newSingleThreadScheduledExecutor();
    private final LegacyTunnelRetention legacyTunnelRetention = new LegacyTunnelRetention();
    /**
     * Ticket of the newest attempt; work holding any smaller or different value is cancelled at
     * its next checkCurrent.
     */
    private final AtomicLong latest = new AtomicLong();
    private CoreConfig config;
    private volatile PoolLease poolLease;
    private volatile PoolLease recoveryClaim;
    private volatile String automaticGeneration;
    private volatile AccessTerms accessTerms;
    /**
     * Lets cancelRequest on another thread disconnect the controller call that is currently in
     * flight.
     */
    private volatile HttpURLConnection activeRequest;
    private EngineDiagnostics.StartupTrace startupTrace;
    private ParcelFileDescriptor tun;
    /**
     * -1 means no engine process; teardown sets it back to -1 before stopping the old value.
     */
    private volatile int pid = -1;
    private volatile boolean connectionRequested;
    private boolean nativeMode;
    private final NativeAwgTransport nativeTransport = new NativeAwgTransport();

    private void waitForServer(long ticket, AttemptRef observed) throws Exception {
        String probe = URLEncoder.encode("https://cp.cloudflare.com/generate_204", StandardCharsets.UTF_8.name());
        String probe2 = URLEncoder.encode("https://www.gstatic.com/generate_204", StandardCharsets.UTF_8.name());
        Log.i("ObtatixDoor", "waitForServer current=" + EntryDoors.ROTATION.currentId() + " alt=" + EntryDoors.ROTATION.hasAlternative(SystemClock.elapsedRealtime()));
        // A short budget when another entry door can be tried, the long one otherwise.
        long probeBudgetMillis = EntryDoors.ROTATION.currentId() != null
                && EntryDoors.ROTATION.hasAlternative(SystemClock.elapsedRealtime()) ? 4_000L : 25_000L;
        // Callbacks are given to StartupProbe together with the budget of 4 or 25 seconds chosen
        // above.
        StartupProbe.await(new StartupProbe.Attempt() {
            // Counts probes so they alternate targets: 0 uses probe, 1 uses probe2, 2 uses probe
            // again.
            private int endpoint;

            public long now() {
                return SystemClock.elapsedRealtime();
            }

            // Null access terms count as expired, and a dead engine process ends the wait instead
            // of leaving it polling.
            public void check() throws Exception {
                checkCurrent(ticket);
                if (accessTerms == null || accessTerms.blocked(now())) throw new AccessExpiredException();
                if (!NativeCore.isAlive(pid)) throw new IOException("VPN-движок остановился во время проверки подключения.");
            }

            // Trace fields are reset on every attempt; a non-negative numeric delay means success,
            // so a delay of 0 passes while -1 or a missing field gives INVALID_RESPONSE.
            public boolean probe(int deadlineMs, int remainingBudgetMs) throws Exception {
                startupTrace.attempts++;
                trace("server_check");
                startupTrace.httpStatus = 0;
                startupTrace.probe = EngineDiagnostics.ProbeResult.PENDING;
                try {
                    String target = endpoint++ % 2 == 0 ? probe : probe2;
                    // deadlineMs goes to the engine as its own probe timeout, while
                    // remainingBudgetMs bounds the local HTTP call.
                    JSONObject result = controller(ticket, "/proxies/Japan/delay?timeout=" + deadlineMs + "&url=" + target, remainingBudgetMs);
                    Object value = result.opt("delay");
                    boolean ok = value instanceof Number && ((Number) value).doubleValue() >= 0;
                    android.util.Log.i("ObtatixDoor", "probe ok=" + ok + " delay=" + value + " appDefault=" + safeActiveNetwork());
                    startupTrace.probe = ok ? EngineDiagnostics.ProbeResult.OK
                            : EngineDiagnostics.ProbeResult.INVALID_RESPONSE;
                    return ok;
                } catch (SocketTimeoutException probeError) {
                    android.util.Log.i("ObtatixDoor", "probe timeout appDefault=" + safeActiveNetwork());
                    typed(observed, BetaAttempt.Kind.RETRY, BetaAttempt.Cause.TIMEOUT);
                    startupTrace.probe = EngineDiagnostics.ProbeResult.TIMEOUT;
                    throw probeError;
                } catch (IOException probeError) {
                    android.util.Log.i("ObtatixDoor", "probe failed " + probeError.getClass().getSimpleName() + " appDefault=" + safeActiveNetwork());
                    typed(observed, BetaAttempt.Kind.RETRY, typedCause(observed, probeError));
                    // A status already set by controller, such as HTTP_ERROR or TIMEOUT, is kept;
                    // IO_ERROR only fills a still pending result.
                    if (startupTrace.probe == EngineDiagnostics.ProbeResult.PENDING) {
                        startupTrace.probe = EngineDiagnostics.ProbeResult.IO_ERROR;
                    }
                    throw probeError;
                } catch (JSONException jsonError) {
                    startupTrace.probe = EngineDiagnostics.ProbeResult.INVALID_RESPONSE;
                    throw jsonError;
                }
            }

            public void pause(long milliseconds) throws InterruptedException {
                Thread.sleep(milliseconds);
            }
        }, probeBudgetMillis);
    }

    /**
     * Bounds the whole request by one deadline: for timeoutMillis 4000 at time 10000 the limit is
     * 14000, the connect timeout is min(4000, 1000) = 1000, and elapsed time is rechecked after
     * the status and on every read.
     */
    private JSONObject controller(long ticket, String path, int timeoutMillis) throws Exception {
        checkCurrent(ticket);
        long limit = SystemClock.elapsedRealtime() + timeoutMillis;
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + config.controllerPort + path).openConnection();
        activeRequest = http;
        // Posted to the main handler so the connection is disconnected after timeoutMillis even
        // while a read is blocked; finally removes it.
        Runnable cancel = http::disconnect;
        main.postDelayed(cancel, timeoutMillis);
        try {
            checkCurrent(ticket);
            http.setConnectTimeout(Math.min(timeoutMillis, 1_000));
            http.setReadTimeout(timeoutMillis);
            http.setInstanceFollowRedirects(false);
            http.setUseCaches(false);
            http.setRequestProperty("Authorization", "Bearer " + config.controllerSecret);
            int status = http.getResponseCode();
            checkCurrent(ticket);
            // Results are written to the trace only during the CHECK_SERVER stage, so other
            // controller calls leave it untouched.
            if (startupTrace != null && startupTrace.stage == EngineDiagnostics.Stage.CHECK_SERVER) {
                startupTrace.httpStatus = status;
                if (status != HttpURLConnection.HTTP_OK) {
                    startupTrace.probe = EngineDiagnostics.ProbeResult.HTTP_ERROR;
                } else if (SystemClock.elapsedRealtime() >= limit) {
                    startupTrace.probe = EngineDiagnostics.ProbeResult.TIMEOUT;
                }
            }
            // A response that arrives after the limit counts as budget expiry, even when its
            // status is 200.
            if (SystemClock.elapsedRealtime() >= limit) throw new StartupProbe.BudgetExpired("VPN-сервер не ответил. Проверьте интернет и повторите подключение.");
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("VPN-сервер не ответил. Проверьте интернет и повторите подключение.");
            try (InputStream stream = http.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                while (true) {
                    checkCurrent(ticket);
                    long remaining = limit - SystemClock.elapsedRealtime();
                    if (remaining <= 0) throw new StartupProbe.BudgetExpired("Время проверки VPN-сервера истекло.");
                    // The read timeout shrinks to the time left, so later reads cannot run past
                    // the limit; remaining never exceeds timeoutMillis, so the int cast holds.
                    http.setReadTimeout((int) remaining);
                    int read = stream.read(buffer);
                    if (read < 0) break;
                    // Bodies over 256 * 1024 = 262144 bytes are rejected rather than buffered.
                    if (output.size() + read > 256 * 1024) throw new IOException("Некорректный ответ VPN-движка.");
                    output.write(buffer, 0, read);
                }
                if (SystemClock.elapsedRealtime() >= limit) throw new StartupProbe.BudgetExpired("Время проверки VPN-сервера истекло.");
                return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            main.removeCallbacks(cancel);
            // A newer request may already have replaced this one, so the field is cleared only
            // when it still points here.
            if (activeRequest == http) activeRequest = null;
            http.disconnect();
        }
    }

    /**
     * Any of the three checks throwing ends the caller's work; callers place it around each
     * blocking step.
     */
    private void checkCurrent(long ticket) {
        if (ticket != latest.get() || worker.isShutdown()) throw new CancellationException();
        if (recoveryClaim != null && !recoveryClaimCurrent()) throw new CancellationException();
        String generation = automaticGeneration;
        if (generation != null && !AutoStartStore.current(this, generation)) throw new CancellationException();
    }

    private void cancelRequest() {
        HttpURLConnection active = activeRequest;
        if (active != null) active.disconnect();
    }

    private File activeSource() {
        return new File(getFilesDir(), "active-source.json");
    }

    private File privateInput(String path) throws IOException {
        // Canonicalising resolves relative segments and links before the prefix test; a null path
        // is treated as the empty string.
        File file = new File(path == null ? "" : path).getCanonicalFile();
        // The trailing separator keeps a sibling directory whose name merely starts with the files
        // directory name from matching.
        String root = getFilesDir().getCanonicalPath() + File.separator;
        if (!file.getPath().startsWith(root) || !file.isFile()) throw new IOException("Сначала загрузите личный профиль в приложении.");
        return file;
    }

    /**
     * Deletes only a file directly inside the files directory whose name is pending-, a
     * UUID-shaped hex name, then .json; any failure leaves the file in place.
     */
    private void discardPendingInput(String path) {
        try {
            File file = privateInput(path);
            String name = file.getName();
            if (file.getParentFile().equals(getFilesDir().getCanonicalFile())
                    && name.matches("pending-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.json")) {
                file.delete();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Stores the measured latency with an elapsed-realtime timestamp; CancellationException is
     * caught here too, and stored values are cleared on failure only while this ticket is still
     * the latest, so a stale attempt cannot wipe a newer result.
     */
    private void refreshLatency(long ticket, String source) {
        try {
            checkCurrent(ticket);
            long latency = ServerPing.measure(source);
            checkCurrent(ticket);
            getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE).edit()
                    .putLong("latency_ms", latency)
                    .putLong("latency_at", SystemClock.elapsedRealtime()).apply();
        } catch (Exception e) {
            if (ticket == latest.get()) {
                getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE).edit()
                        .remove("latency_ms").remove("latency_at").apply();
            }
        }
    }

    /**
     * Runs on expiryWorker through the retention's serialised teardown; it is skipped if a newer
     * ticket or retention generation exists, or if the session was already terminal and a
     * connection has been requested again.
     */
    private void scheduleTerminalOwnerTeardown(long ticket, long retainedTicket, boolean sessionAlreadyTerminal) {
        expiryWorker.execute(() -> legacyTunnelRetention.serializeOwnerTeardown(() -> {
            // Tear down only while the ticket and the retention generation are still current.
            if (ticket != latest.get() || retainedTicket != legacyTunnelRetention.generation()
                    || (sessionAlreadyTerminal && connectionRequested)) return;
            if (nativeMode) nativeTransport.close();
            // The pid is swapped to -1 before stopping, so other readers see no engine; only a
            // positive value is stopped.
            int snapshot = pid;
            pid = -1;
            if (snapshot > 0) try {
                NativeCore.stop(snapshot);
            } catch (LinkageError ignored) {
            }
            // Same swap for the tun descriptor, closing it outside the field so a second teardown
            // finds null.
            ParcelFileDescriptor currentTun = tun;
            tun = null;
            if (currentTun != null) try {
                currentTun.close();
            } catch (IOException ignored) {
            }
        }));
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private ParcelFileDescriptor parkedTun;
    private final Object parkLock = new Object();

    /**
     * More than one entry is one of the conditions that lets the multipath checks hold the tunnel.
     */
    private volatile List<String> pathOrder = Collections.emptyList();

    /**
     * Decides under parkLock and closes outside it: with no connection requested or in native mode
     * the given pair is closed, a different pair replaces and closes the parked one, and an
     * already parked pair is left alone.
     */
    private void parkOrClose(ParcelFileDescriptor pair) {
        if (pair == null) return;
        ParcelFileDescriptor previous = null;
        synchronized (parkLock) {
            // Keep the tunnel parked only while a non-native connection is still requested.
            if (!connectionRequested || nativeMode) {
                previous = pair;
            } else if (parkedTun != pair) {
                previous = parkedTun;
                parkedTun = pair;
            }
        }
        if (previous != null) try { previous.close(); } catch (IOException ignored) { }
        if (previous != pair) Log.i("ObtatixGuard", "tun parked (traffic is held, not leaked)");
    }

    // Holds traffic for the native core behind a silent interface that routes everything.
    private void parkNativeBlocking() {
        // Only a native-mode connection that is still requested gets the silent interface.
        if (!nativeMode || !connectionRequested) return;
        try {
            Builder builder = new Builder()
                    .setSession("OBTATIX VPN").setMtu(1280)
                    .addAddress("10.255.255.1", 32)
                    .addRoute("0.0.0.0", 0)
                    .setBlocking(false);
            // The app's own package is excluded, so its traffic, including the local controller
            // calls, bypasses this interface.
            try { builder.addDisallowedApplication(getPackageName()); } catch (PackageManager.NameNotFoundException ignored) { }
            ParcelFileDescriptor pair = builder.establish();
            // establish returns null when the service is not prepared for VPN use; nothing is
            // parked then.
            if (pair == null) return;
            ParcelFileDescriptor previous;
            // Replacing under the lock keeps a single parked descriptor; the old one is closed
            // afterwards.
            synchronized (parkLock) { previous = parkedTun; parkedTun = pair; }
            if (previous != null) try { previous.close(); } catch (IOException ignored) { }
            Log.i("ObtatixGuard", "native tunnel parked behind a silent interface (traffic is held)");
        } catch (RuntimeException refused) {
            Log.i("ObtatixGuard", "native parking failed: " + refused.getClass().getSimpleName());
        }
    }

    /**
     * Takes the parked descriptor out under the lock, so two callers cannot close it twice.
     */
    private void closeParkedTun(String reason) {
        ParcelFileDescriptor pair;
        synchronized (parkLock) { pair = parkedTun; parkedTun = null; }
        if (pair != null) {
            try { pair.close(); } catch (IOException ignored) { }
            Log.i("ObtatixGuard", "parked tun closed: " + reason);
        }
    }
    /**
     * The cheap checks come first, so the controller canary runs only when two or more paths exist
     * and an unended, non-native lease and config are present.
     */
    private boolean multipathHolds() {
        CoreConfig snapshot = config;
        PoolLease lease = poolLease;
        return pathOrder.size() > 1 && !nativeMode && snapshot != null && lease != null && !lease.isEnded()
                && PathSwitcher.canary(snapshot.controllerPort, snapshot.controllerSecret);
    }

    /**
     * An unexpired lease holds the tun; an expired one still holds it while multipath applies,
     * meaning two or more paths, non-native mode and a lease not ended.
     */
    private boolean leaseHoldsTun() {
        PoolLease lease = poolLease;
        return lease != null && (!lease.expired() || (pathOrder.size() > 1 && !nativeMode
                && !lease.isEnded()));
    }

    private void cleanup() {
        cleanup(true);
    }
}
