/*
 * Keeps a VPN tunnel alive across changing underlying networks and restarts it when it fails.
 * guardUnderlying probes the tunnel and, after repeated silence, moves traffic to another usable
 * non-VPN network, remembering a Wi-Fi or Ethernet home to return to later. beginRecovery
 * publishes a "starting" status, cancels the monitor and schedules runRecovery on the single
 * worker thread; runRecovery then reuses a still-valid pool lease or starts a new pool connection.
 * tryCountryFallback picks another server country by probing endpoints over the external network,
 * and armLeaseExpiry tears the tunnel down when the lease runs out before re-entering recovery.
 * Asynchronous steps compare their ticket with latest, so work from a superseded attempt does
 * nothing.
 */
package ru.obtatix.vpn;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import ru.obtatix.vpn.diagnostics.BetaAttempt;

public final class ObtatixVpnService extends VpnService {
    /**
     * Status shared by every instance through a static volatile field; it starts as "stopped" with
     * an empty access id and label, and recovery reuses its accessId and label when republishing.
     */
    private static volatile Snapshot current = new Snapshot("stopped", "VPN выключен", "", "");
    private volatile AccessTerms accessTerms;
    private long attemptBegan;
    private volatile boolean connectionRequested;
    private ConnectivityManager connectivity;
    private volatile Network currentNetwork;
    /**
     * Consecutive silent tunnel probes on the current network; it is reset to 0 by a live probe,
     * by a switch, and by a return home.
     */
    private volatile int guardFails;
    /**
     * Elapsed-realtime instant before which guardUnderlying sends no tunnel probes; every switch
     * sets it 10 s ahead.
     */
    private volatile long guardGraceUntil;
    /**
     * Wi-Fi or Ethernet network that was left by a guard switch; while set, guardUnderlying checks
     * every 45 s whether it can go back to it.
     */
    private volatile Network guardHome;
    private volatile long guardNext;
    private volatile long guardReturnAt;
    /**
     * Set to 3000 ms on every guard or recovery switch.
     */
    private volatile long guardSettleMs;
    private Runnable leaseExpiry;
    private ScheduledFuture<?> monitor;
    private boolean nativeMode;
    private volatile PoolLease poolLease;
    private volatile boolean recovering;
    private volatile long recoveringSince;
    private volatile PoolLease recoveryClaim;
    private String recoveryCountry;
    private volatile boolean recoveryNoNetwork;
    private ScheduledFuture<?> recoveryTask;
    private AccessTerms recoveryTerms;
    private ParcelFileDescriptor tun;
    private Runnable unprotectedWarning;
    /**
     * Each executor has a single thread, so tasks on one run in the order they were submitted;
     * lease-expiry teardown runs on expiryWorker rather than on worker, where recovery runs.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService expiryWorker = Executors.newSingleThreadScheduledExecutor();
    private final LegacyTunnelRetention legacyTunnelRetention = new LegacyTunnelRetention();
    /**
     * Ticket of the newest connection attempt; callbacks captured with an older ticket see a
     * mismatch and return without acting.
     */
    private final AtomicLong latest = new AtomicLong();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * -1 means no native process is recorded; armLeaseExpiry swaps it back to -1 before stopping
     * the process.
     */
    private volatile int pid = -1;
    private final NativeAwgTransport nativeTransport = new NativeAwgTransport();
    private String lastRecoveryReadinessObservation = "";
    /**
     * Per-network elapsed-realtime deadline; until it passes, the network is skipped as a switch
     * candidate.
     */
    private final ConcurrentHashMap<Network, Long> guardDeadUntil = new ConcurrentHashMap<>();
    /**
     * Last backoff given to a network after a failed guard check: 20 s the first time, then
     * doubled on each failure up to 60 s, and removed once a probe on it succeeds.
     */
    private final ConcurrentHashMap<Network, Long> guardBackoff = new ConcurrentHashMap<>();
    private final CountryRoutePolicy countryPolicy = new CountryRoutePolicy();

    /**
     * Ties an attempt's ticket and id to the typed reference that AttemptIdentity.capture builds
     * once, when the object is constructed.
     */
    private static final class AttemptRef {
        final long ticket;
        final String id;
        final ServiceAttemptHooks.Ref typed;

        AttemptRef(long ticket, String id) {
            this.ticket = ticket;
            this.id = id;
            typed = AttemptIdentity.capture(ticket, id);
        }
    }

    /**
     * Returns true only when it has posted a chooseUnderlying switch to the main thread. Nothing
     * is checked in native mode without a cookie, or in legacy mode when the legacy tunnel is not
     * active.
     */
    private boolean guardUnderlying(long ticket, String cookie, boolean legacyActive) {
        long now = SystemClock.elapsedRealtime();
        if (nativeMode ? cookie == null : !legacyActive) {
            return false;
        }
        Network network = this.currentNetwork;
        if (network == null) {
            return false;
        }
        // Periodically try to move back to the home (Wi-Fi / Ethernet) network.
        if (this.guardHome != null && !this.guardHome.equals(network) && now >= guardReturnAt) {
            guardReturnAt = now + 45000L;
            Network home = this.guardHome;
            if (!snapshotUsable().contains(home)) {
                this.guardHome = null;
            } else if (networkAlive(home) && homeServerReachable(home)) {
                this.guardHome = null;
                guardFails = 0;
                guardGraceUntil = now + 10000L;
                trace("guard_return_home");
                Log.i("ObtatixGuard", "return home " + home);
                // The chosen network is stored in the static ApiClient.recoveryNetwork before the
                // switch is posted to the main thread.
                ApiClient.recoveryNetwork = home;
                main.post(() -> chooseUnderlying(home));
                return true;
            }
        }
        // Probe spacing is 3 s with the screen interactive and 15 s otherwise; if PowerManager
        // throws, the screen is treated as interactive.
        if (now >= guardGraceUntil && now >= guardNext) {
            boolean interactive = true;
            try {
                interactive = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive();
            } catch (RuntimeException ignored) {}
            guardNext = (interactive ? 3000 : 15000) + now;
            boolean alive = false;
            try {
                // An exception from tunnelAlive counts as a silent probe, the same as a false
                // result.
                alive = tunnelAlive(ticket, cookie);
            } catch (Exception ignored) {}
            if (alive) {
                guardFails = 0;
                guardBackoff.remove(network);
                return false;
            }
            Log.i("ObtatixGuard", "tunnel silent fails=" + (guardFails + 1) + " net=" + network);
            // Two silent probes in a row are needed to switch: the first leaves guardFails at 1
            // and returns; if the next probe (3 s later, screen on) is also silent, guardFails
            // reaches 2, is reset to 0 and a switch is tried.
            if (++guardFails < 2) {
                return false;
            }
            guardFails = 0;
            // The backoff grows 20 s, 40 s, 60 s, 60 s for a network that keeps failing, and the
            // network is also marked dead for that long so it is not picked right back.
            Long previousBackoff = guardBackoff.get(network);
            long backoff;
            if (previousBackoff == null) {
                backoff = 20000L;
            } else {
                backoff = Math.min(60000L, previousBackoff.longValue() * 2L);
            }
            guardBackoff.put(network, backoff);
            guardDeadUntil.put(network, now + backoff);
            // Pick another usable non-VPN network, preferring cellular.
            boolean cellular = false;
            Network target = null;
            // Candidates must differ from the current network, be out of their dead period, and be
            // non-VPN with internet; the first eligible one is taken and is replaced only by a
            // cellular network while the held target is not cellular, so the result is the first
            // cellular candidate if any, else the first eligible one.
            for (Network candidate : snapshotUsable()) {
                if (candidate.equals(network)) {
                    continue;
                }
                Long deadUntil = guardDeadUntil.get(candidate);
                if (deadUntil != null && deadUntil > now) {
                    continue;
                }
                NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(candidate);
                if (capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    boolean isCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                    if (target != null && (!isCellular || cellular)) {
                        continue;
                    }
                    cellular = isCellular;
                    target = candidate;
                }
            }
            // With no target, the current network stays marked dead and guardFails is already 0,
            // so two more silent probes are needed before the next attempt.
            if (target == null) {
                return false;
            }
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            // Leaving Wi-Fi or Ethernet records that network as home when none is recorded yet;
            // moving onto the recorded home clears it instead.
            if (this.guardHome == null && capabilities != null
                    && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                this.guardHome = network;
                guardReturnAt = now + 45000L;
            } else if (target.equals(this.guardHome)) {
                this.guardHome = null;
            }
            guardGraceUntil = now + 10000L;
            trace("guard_switch");
            Log.i("ObtatixGuard",
                    "switch " + network + " -> " + target + " backoff=" + backoff + " home=" + this.guardHome);
            ApiClient.recoveryNetwork = target;
            guardSettleMs = 3000L;
            Network chosen = target;
            main.post(() -> chooseUnderlying(chosen));
            return true;
        }
        return false;
    }

    /**
     * Called from runRecovery: if the current network itself fails networkAlive, it is marked dead
     * for 20 s. Legacy mode only points ApiClient at a live alternative, reports the dead network
     * and returns false so recovery goes on; native mode switches as guardUnderlying does, but
     * each candidate must also pass networkAlive.
     */
    private boolean guardRecoverySwitch() {
        Network network = this.currentNetwork;
        if (network == null) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        if (networkAlive(network)) {
            return false;
        }
        guardDeadUntil.put(network, 20000L + now);
        if (!nativeMode) {
            Network alternative = aliveAlternative(network);
            if (alternative != null) {
                ApiClient.recoveryNetwork = alternative;
            }
            Log.i("ObtatixGuard", "recovery: dead network " + network + " alternative=" + alternative);
            reportDeadToAndroid(network);
            return false;
        }
        // Pick another live non-VPN network, preferring cellular.
        boolean cellular = false;
        Network target = null;
        for (Network candidate : snapshotUsable()) {
            if (candidate.equals(network)) {
                continue;
            }
            Long deadUntil = guardDeadUntil.get(candidate);
            if (deadUntil != null && deadUntil > now) {
                continue;
            }
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(candidate);
            if (capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && networkAlive(candidate)) {
                boolean isCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                if (target != null && (!isCellular || cellular)) {
                    continue;
                }
                target = candidate;
                cellular = isCellular;
            }
        }
        if (target == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
        if (guardHome == null && capabilities != null
                && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
            guardHome = network;
            guardReturnAt = 45000L + now;
        } else if (target.equals(guardHome)) {
            guardHome = null;
        }
        guardGraceUntil = now + 10000L;
        Log.i("ObtatixGuard",
                "recovery switch " + network + " -> " + target
                + " (current network does not reach the internet)");
        ApiClient.recoveryNetwork = target;
        guardSettleMs = 3000L;
        guardSettleMs = 3000L;
        Network chosen = target;
        main.post(() -> chooseUnderlying(chosen));
        return true;
    }

    /**
     * Prefers currentNetwork unless its capabilities are unknown or it is a VPN, then falls back
     * to the active network; throws IOException unless the result is a non-VPN network with
     * internet.
     */
    private Network countryUnderlyingNetwork() throws IOException {
        Network network = this.currentNetwork;
        NetworkCapabilities capabilities;
        if (network == null) {
            capabilities = null;
        } else {
            capabilities = connectivity.getNetworkCapabilities(network);
        }
        if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            network = connectivity.getActiveNetwork();
            capabilities = network != null ? connectivity.getNetworkCapabilities(network) : null;
        }
        if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            throw new IOException("Нет внешней сети для управления.");
        }
        return network;
    }

    /**
     * Returns the connect time in ms, or -1 on any exception, including one from checkCurrent or
     * from countryUnderlyingNetwork. In native mode a socket that protect refuses yields -1; in
     * legacy mode the connect goes ahead unprotected.
     */
    private long probeCountryEndpoint(long ticket, String host, int port, int timeoutMs) {
        long started = SystemClock.elapsedRealtime();
        try {
            try (Socket socket = new Socket()) {
                checkCurrent(ticket);
                countryUnderlyingNetwork().bindSocket(socket);
                if (!protect(socket) && nativeMode) {
                    return -1L;
                }
                socket.connect(new InetSocketAddress(host, port), timeoutMs);
                checkCurrent(ticket);
                // A connect finishing within the same millisecond still reports 1, so every
                // success is positive and only -1 means failure.
                return Math.max(1L, SystemClock.elapsedRealtime() - started);
            }
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * Proceeds only for an unexpired automatic-country lease with a ready network and a matching
     * session cookie, and returns true only after restarting the pool with a new country.
     */
    private boolean tryCountryFallback(long ticket, int startId, AttemptRef ref) {
        try {
            checkCurrent(ticket);
            PoolLease lease = this.poolLease;
            if (lease == null || !lease.automaticCountry || lease.expired() || !hasReadyUnderlyingNetwork()
                    || !ApiClient.cookieMatches(lease.api.sessionCookie())) {
                return false;
            }
            String failedCountry;
            // A lease whose location is "AUTO" is recorded as a failure of "JP".
            if ("AUTO".equals(lease.location)) {
                failedCountry = "JP";
            } else {
                failedCountry = lease.location;
            }
            // The excluded set holds the countries the policy still excludes at this time plus the
            // country that just failed.
            Set<String> excluded = countryPolicy.excluded(SystemClock.elapsedRealtime());
            excluded.add(failedCountry);
            // The client is bound to the external network from countryUnderlyingNetwork and opens
            // a session before the country list is refreshed.
            ApiClient client = new ApiClient(5000);
            client.useNetwork(countryUnderlyingNetwork());
            client.connectionSession();
            if (!ServerCountries.refresh(this, client)) {
                return false;
            }
            String alternative = ServerCountries.alternative(ServerCountries.rows(this), excluded,
                    (host, port, timeoutMs) -> probeCountryEndpoint(ticket, host, port, timeoutMs));
            checkCurrent(ticket);
            // "RU" is never chosen, and the cookie is checked again because the session may have
            // changed during the network calls above.
            if (alternative != null && !"RU".equals(alternative)
                    && ApiClient.cookieMatches(lease.api.sessionCookie())) {
                countryPolicy.switched(failedCountry, SystemClock.elapsedRealtime());
                recoveryCountry = alternative;
                // The new country goes into recoveryCountry and the old tunnel is cleaned up
                // before startPool runs.
                cleanup();
                startPool(ticket, startId, AutoStartStore.generation(this), false, ref);
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private void beginRecovery(long ticket, int startId, String message, long delayMs) {
        beginRecovery(ticket, startId, message, delayMs, BetaAttempt.Cause.NONE);
    }

    /**
     * Ignored for a stale ticket or once the connection is no longer requested. The last known
     * terms are kept in recoveryTerms even if accessTerms later becomes null, and expired terms
     * stop the service instead of retrying.
     */
    private void beginRecovery(long ticket, int startId, String message, long delayMs, BetaAttempt.Cause cause) {
        if (ticket != latest.get() || !connectionRequested) {
            return;
        }
        ClientContext.reason = cause == BetaAttempt.Cause.NO_NETWORK ? "network_lost"
                : cause == BetaAttempt.Cause.ENGINE ? "tunnel_error" : "other";
        if (cause == BetaAttempt.Cause.NO_NETWORK && !nativeMode) {
            askCellular();
        }
        if (accessTerms != null) {
            recoveryTerms = accessTerms;
        }
        if (recoveryTerms != null && recoveryTerms.blocked(SystemClock.elapsedRealtime())) {
            stopForExpired(ticket, startId, current.accessId, current.label);
            return;
        }
        AttemptRef ref = refFor(ticket);
        typed(ref, BetaAttempt.Kind.RECOVERY_START, cause);
        typed(ref, BetaAttempt.Kind.RETRY, cause);
        // Only the first entry starts the recovery clock and arms the warning; later retries keep
        // recoveringSince. Example: failure at 0 s, retry with a network at 6 s gives 6000 ≥ 5000,
        // so the unprotected text replaces the given message.
        if (!recovering) {
            lastRecoveryReadinessObservation = "";
            recoveringSince = SystemClock.elapsedRealtime();
            armUnprotectedWarning(ticket);
        }
        recoveryNoNetwork = cause == BetaAttempt.Cause.NO_NETWORK;
        // After 5 s of recovery with a network present, warn that traffic is unprotected.
        String shown = !recoveryNoNetwork && recoveringSince > 0L
                && SystemClock.elapsedRealtime() - recoveringSince >= 5000L
                ? "Вы не защищены. Переподключаемся…"
                : message;
        // Told about recovery before recovering is set, with whether the lease still holds the tun
        // and whether a tun is open.
        legacyTunnelRetention.beginRecovery(!nativeMode, connectionRequested, leaseHoldsTun(), tun != null);
        recovering = true;
        // The monitor is cancelled and any pending recovery task is cancelled and replaced, so at
        // most one runRecovery stays scheduled.
        if (monitor != null) {
            monitor.cancel(false);
            monitor = null;
        }
        if (recoveryTask != null) {
            recoveryTask.cancel(false);
        }
        // Stored latency figures are removed while reconnecting.
        getSharedPreferences("obtatix_vpn_status", 0).edit().remove("latency_ms").remove("latency_at").apply();
        publish(ticket, "starting", shown, current.accessId, current.label);
        recoveryTask = worker.schedule(() -> {
            runRecovery(ticket, startId, ref);
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Keeps a single pending warning on the main handler; after 5 s it publishes the unprotected
     * text only if the same attempt is still recovering and the last cause was not a missing
     * network.
     */
    private void armUnprotectedWarning(long ticket) {
        if (unprotectedWarning != null) {
            main.removeCallbacks(unprotectedWarning);
        }
        unprotectedWarning = () -> {
            unprotectedWarning = null;
            if (ticket == latest.get() && connectionRequested && recovering && !recoveryNoNetwork) {
                Log.i("ObtatixGuard", "unprotected warning shown");
                publish(ticket, "starting", "Вы не защищены. Переподключаемся…",
                        current.accessId, current.label);
            }
        };
        main.postDelayed(unprotectedWarning, 5000L);
    }

    /**
     * Checks run in order: stale ticket, cancelled recovery claim, expired terms, recovery network
     * switch, network readiness; only then does it reconnect.
     */
    private void runRecovery(long ticket, int startId, AttemptRef ref) {
        recoveryTask = null;
        Log.i("ObtatixGuard",
                "runRecovery native=" + nativeMode + " current=" + currentNetwork + " appDefault=" + safeActiveNetwork()
                + " lease=" + (poolLease != null && !poolLease.expired()));
        if (ticket != latest.get() || !connectionRequested || !recovering) {
            return;
        }
        // A recovery claim that is no longer current is treated as cancellation: the request is
        // dropped, resources are cleaned up, "stopped" is published and the foreground ends.
        if (recoveryClaim != null && !recoveryClaimCurrent()) {
            typed(ref, BetaAttempt.Kind.CANCEL, BetaAttempt.Cause.CANCELLED);
            connectionRequested = false;
            cleanup();
            publish(ticket, "stopped", "Подключение отменено", "", "");
            finishForeground(ticket, startId);
            return;
        }
        if (recoveryTerms != null && recoveryTerms.blocked(SystemClock.elapsedRealtime())) {
            stopForExpired(ticket, startId, current.accessId, current.label);
            return;
        }
        // If a switch was posted, this run ends without reconnecting.
        if (guardRecoverySwitch()) {
            return;
        }
        // Without a ready network, an expired lease other than the recovery claim is dropped and
        // recovery re-enters itself after 2 s with cause NO_NETWORK, so the wait polls every 2 s.
        if (!hasReadyUnderlyingNetwork(true)) {
            if (poolLease != null && poolLease != recoveryClaim && poolLease.expired()) {
                cleanup();
            }
            beginRecovery(ticket, startId, "Нет интернета. Ожидаем сеть…",
                    2000L, BetaAttempt.Cause.NO_NETWORK);
            return;
        }
        // An unexpired lease whose source file exists is reconnected directly, keeping the current
        // access id and label; otherwise a new pool start is made.
        if (poolLease != null && !poolLease.expired() && activeSource().isFile()) {
            Log.i("ObtatixGuard", "recovery reuses lease");
            attemptBegan = SystemClock.elapsedRealtime();
            connect(ticket, startId, activeSource().getPath(), current.accessId, current.label,
                    AutoStartStore.generation(this), false, ref);
        } else {
            startPool(ticket, startId, AutoStartStore.generation(this), false, ref);
        }
    }

    private void saveAutoStart(long sessionId, String cookie, String location, String source) {}

    /**
     * Keeps one pending expiry callback and captures the retention generation at arming time. When
     * it fires on the main thread for the same ticket, the same lease and an expired lease, it
     * invalidates starts from that generation, cleans up, cancels the request and hands teardown
     * to expiryWorker.
     */
    private void armLeaseExpiry(long ticket, int startId, String accessId, String label) {
        if (leaseExpiry != null) {
            main.removeCallbacks(leaseExpiry);
        }
        PoolLease lease = this.poolLease;
        if (lease == null) {
            return;
        }
        long generation = legacyTunnelRetention.generation();
        leaseExpiry = () -> {
            if (ticket != latest.get() || this.poolLease != lease || !lease.expired()) {
                return;
            }
            long invalidated = legacyTunnelRetention.invalidateStarts(generation);
            // A negative result means the starts were not invalidated, and nothing is torn down.
            if (invalidated < 0L) {
                return;
            }
            legacyTunnelRetention.terminalCleanup();
            cancelRequest();
            expiryWorker.execute(() -> {
                legacyTunnelRetention.serializeOwnerTeardown(() -> {
                    // The generation must still equal the invalidated value, otherwise a newer
                    // start now owns the tunnel and is left alone.
                    if (legacyTunnelRetention.generation() == invalidated && ticket == latest.get()
                            && this.poolLease == lease && lease.expired()) {
                        // In native mode a running transport is parked before it is closed.
                        if (nativeMode && connectionRequested && nativeTransport.running()) {
                            parkNativeBlocking();
                        }
                        if (nativeMode) {
                            nativeTransport.close();
                        }
                        // pid is read and set to -1 before NativeCore.stop, and a LinkageError
                        // from NativeCore is ignored.
                        int runningPid = this.pid;
                        this.pid = -1;
                        if (runningPid > 0) {
                            try {
                                NativeCore.stop(runningPid);
                            } catch (LinkageError ignored) {}
                        }
                        ParcelFileDescriptor parkedTun = this.tun;
                        this.tun = null;
                        parkOrClose(parkedTun);
                    }
                });
                // After teardown, recovery with no delay is queued on worker for the same ticket
                // and lease; RejectedExecutionException, which an executor throws once shut down,
                // is ignored.
                if (ticket == latest.get() && this.poolLease == lease) {
                    try {
                        worker.execute(() -> {
                            if (ticket == latest.get() && this.poolLease == lease) {
                                beginRecovery(ticket, startId, "Восстанавливаем защищённое подключение…", 0L);
                            }
                        });
                    } catch (RejectedExecutionException ignored) {}
                }
            });
        };
        // Fires after the lease's remaining lifetime, as reported by remainingMillis.
        main.postDelayed(leaseExpiry, lease.remainingMillis());
    }
}
