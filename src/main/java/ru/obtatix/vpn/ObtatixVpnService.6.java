/*
 * Holds the connection-attempt logic of a VPN service: it fetches access terms over HTTP, judges
 * whether a non-VPN network can carry traffic, and decides after a failure whether to schedule a
 * delayed recovery or give up. Each attempt is identified by a token taken from latest, and stale
 * tokens make the methods return early or stop. recoverFailure and retryRecoveryClaim share the
 * recovery fields (recovering, recoveryFailures, recoveryTerms, the claim trio) and hand off to
 * beginRecovery, with delays built from RecoveryPolicy and EntryDoors.ROTATION. resetRecovery and
 * resetGuard return that shared state to its idle values.
 */
package ru.obtatix.vpn;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;

public final class ObtatixVpnService extends VpnService {
    /**
     * Static and volatile, so every instance and thread reads the same last published status.
     */
    private static volatile Snapshot current = new Snapshot("stopped", "VPN выключен", "", "");
    private volatile AccessTerms accessTerms;
    /**
     * Token of the newest connection attempt; a method holding any other value is working for a
     * superseded attempt.
     */
    private final AtomicLong latest = new AtomicLong();
    private final Handler main = new Handler(Looper.getMainLooper());
    private ParcelFileDescriptor tun;
    private boolean nativeMode;
    private String statusUrl;
    private ConnectivityManager connectivity;
    private volatile Network currentNetwork;
    private volatile Network engineBound;
    private volatile boolean engineBindFailed;
    /**
     * Plain LinkedHashSet read without a lock; snapshotUsable copes with it changing during a
     * copy.
     */
    private final LinkedHashSet<Network> usableNetworks = new LinkedHashSet<>();
    private volatile HttpURLConnection activeRequest;
    private volatile boolean connectionRequested;
    private volatile boolean recovering;
    private volatile long recoveringSince;
    private boolean recoveryAfterConnected;
    private int recoveryFailures;
    private ScheduledFuture<?> recoveryTask;
    private AccessTerms recoveryTerms;
    private volatile PoolLease recoveryClaim;
    private volatile String recoveryClaimCookie;
    private volatile String recoveryClaimGeneration;
    private Runnable unprotectedWarning;
    private volatile Network guardHome;
    private volatile int guardFails;
    private volatile long guardReturnAt, guardGraceUntil;
    private EngineDiagnostics.StartupTrace startupTrace;
    private final LegacyTunnelRetention legacyTunnelRetention = new LegacyTunnelRetention();
    private final AtomicLong physicalCallbackCount = new AtomicLong();
    private final AtomicLong defaultCallbackCount = new AtomicLong();
    private String lastRecoveryReadinessObservation = "";
    /**
     * Per-network timestamps; both maps are emptied only by resetGuard.
     */
    private final ConcurrentHashMap<Network, Long> guardDeadUntil = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Network, Long> guardBackoff = new ConcurrentHashMap<>();
    private volatile boolean guardWarned;
    private final CountryRoutePolicy countryPolicy = new CountryRoutePolicy();

    private static final class AccessExpiredException extends IOException {
        AccessExpiredException() {
            super("Срок доступа закончился. Откройте «Тариф и оплата» для продления.");
        }
    }

    /**
     * Subclasses AutoStartRetry.DeniedException, so it can be handled there as a denial, and
     * fetchTerms rethrows it unwrapped.
     */
    private static final class AccessStatusDeniedException extends AutoStartRetry.DeniedException {
        AccessStatusDeniedException() {
            super("Доступ больше недействителен. Обновите кабинет.");
        }
    }

    private AccessTerms fetchTerms(long token) throws Exception {
        // Five seconds is also the ceiling the two-argument overload clamps to.
        return fetchTerms(token, 5000);
    }

    private AccessTerms fetchTerms(long token, int timeoutMillis) throws Exception {
        checkCurrent(token);
        // Clamped to 1..5000 ms. For 8000, connect gets 2000 and read 3000; for 1500, both get
        // 1500.
        int timeout = Math.max(1, Math.min(5_000, timeoutMillis));
        long startedAt = SystemClock.elapsedRealtime();
        HttpURLConnection connection = (HttpURLConnection) new URL(statusUrl).openConnection();
        activeRequest = connection;
        Runnable abortAtDeadline = connection::disconnect;
        // A main-thread disconnect enforces the whole-request deadline, because connect and read
        // timeouts only bound single steps.
        main.postDelayed(abortAtDeadline, timeout);
        try {
            connection.setConnectTimeout(Math.min(2_000, timeout));
            connection.setReadTimeout(Math.min(3_000, timeout));
            // Redirects are not followed, so any 3xx reaches the code != 200 check and fails.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", ApiClient.userAgent());
            int code = connection.getResponseCode();
            checkCurrent(token);
            // 401, 403 and 404 count as a denial rather than a network problem, so callers can
            // tell them apart from the generic IOException.
            if (code == 401 || code == 403 || code == 404) throw new AccessStatusDeniedException();
            if (code != 200) throw new IOException();
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2_048];
                while (true) {
                    checkCurrent(token);
                    // The read timeout is recomputed before every chunk so the sum of reads cannot
                    // pass the deadline. For example, 4200 ms spent leaves 800 ms for the next
                    // read.
                    long remaining = timeout - (SystemClock.elapsedRealtime() - startedAt);
                    if (remaining <= 0) throw new IOException();
                    connection.setReadTimeout((int) Math.min(remaining, 3_000));
                    int count = input.read(buffer);
                    if (count < 0) break;
                    // The body is capped at 32768 bytes; a larger reply fails instead of growing
                    // the buffer.
                    if (out.size() + count > 32_768) throw new IOException();
                    out.write(buffer, 0, count);
                }
                checkCurrent(token);
                JSONObject item = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
                AccessTerms terms = AccessTerms.parse(item, startedAt);
                return terms;
            }
        } catch (AccessStatusDeniedException | CancellationException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Не удалось проверить срок доступа. Проверьте интернет и повторите подключение.");
        } finally {
            main.removeCallbacks(abortAtDeadline);
            // Cleared only if no newer request has replaced this one in the shared field.
            if (activeRequest == connection) activeRequest = null;
            connection.disconnect();
        }
    }

    /**
     * Looser than the ready check: any non-VPN network with the INTERNET capability counts,
     * validated or not. A RuntimeException from ConnectivityManager yields false.
     */
    private boolean hasUnderlyingNetwork() {
        try {
            for (Network network : connectivity.getAllNetworks()) {
                NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
                if (capabilities != null
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true;
            }
        } catch (RuntimeException ignored) {}
        return false;
    }

    private boolean hasReadyUnderlyingNetwork() {
        return hasReadyUnderlyingNetwork(false);
    }

    /**
     * Native mode accepts any network hasUnderlyingNetwork finds. Otherwise only the active
     * network counts, and it must be non-VPN, have INTERNET and be VALIDATED.
     */
    private boolean hasReadyUnderlyingNetwork(boolean observeTransition) {
        if (nativeMode) {
            boolean ready = hasUnderlyingNetwork();
            if (observeTransition) recoveryReadinessObservation(ready, null, null);
            return ready;
        }
        try {
            Network network = connectivity.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : connectivity.getNetworkCapabilities(network);
            boolean ready = capabilities != null
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            if (observeTransition) recoveryReadinessObservation(ready, network, capabilities);
            return ready;
        } catch (RuntimeException ignored) {
            if (observeTransition) recoveryReadinessObservation(false, null, null);
            return false;
        }
    }

    private void recoveryReadinessObservation(boolean ready, Network active, NetworkCapabilities capabilities) {
        try {
            Network current = currentNetwork;
            // Packs capabilities as VPN=4, INTERNET=2, VALIDATED=1, or -1 when none are known. A
            // validated Wi-Fi network with internet gives 3.
            int capabilityBits = capabilities == null ? -1
                    : (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? 4 : 0)
                    | (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ? 2 : 0)
                    | (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 1 : 0);
            long activeToken = diagnosticToken(active);
            long currentToken = diagnosticToken(current);
            long generation = latest.get();
            String observation = ready + ":" + nativeMode + ":" + activeToken + ":" + currentToken
                    + ":" + capabilityBits + ":" + generation;
            // Only changes are traced: an identical key of readiness, mode, network tokens, bits
            // and generation is skipped. The key is stored after the trace call, so a trace that
            // throws will be retried next time.
            if (observation.equals(lastRecoveryReadinessObservation)) return;
            HandoverTrace.observe(this, HandoverTrace.Event.RECOVERY_READINESS,
                    ready ? HandoverTrace.Decision.READY : HandoverTrace.Decision.NOT_READY,
                    HandoverTrace.Source.MONITOR, nativeMode, activeToken, currentToken,
                    capabilityBits, generation, physicalCallbackCount.get(), defaultCallbackCount.get(),
                    HandoverTrace.ThreadKind.WORKER);
            lastRecoveryReadinessObservation = observation;
        } catch (RuntimeException ignored) {}
    }

    private void clearRecoveryClaim() {
        recoveryClaim = null;
        recoveryClaimCookie = null;
        recoveryClaimGeneration = null;
    }

    /**
     * The claim is current only while its cookie still matches ApiClient and its generation equals
     * the stored auto-start generation.
     */
    private boolean recoveryClaimCurrent() {
        String cookie = recoveryClaimCookie;
        String generation = recoveryClaimGeneration;
        return cookie != null && ApiClient.cookieMatches(cookie) && generation != null
                && generation.equals(AutoStartStore.generation(this));
    }

    private boolean retryRecoveryClaim(long token, int generation, Exception failure) {
        // Returns false so that the caller's normal failure path handles stale tokens, cancelled
        // requests and missing or outdated claims.
        if (token != latest.get() || !connectionRequested
                || recoveryClaim == null || !recoveryClaimCurrent()) return false;
        if (!(failure instanceof BootStartupRetry.Expired)
                && !(failure instanceof BootStartupRetry.Busy)
                && !ApiClient.temporaryStartupFailure(failure)) return false;
        // Terms that are already blocked stop the service instead of retrying. True is still
        // returned because the failure has been dealt with.
        if (recoveryTerms != null && recoveryTerms.blocked(SystemClock.elapsedRealtime())) {
            stopForExpired(token, generation, current.accessId, current.label);
            return true;
        }
        cleanup(false);
        beginRecovery(token, generation, "Восстанавливаем VPN…",
                Math.max(doorAwareDelay(++recoveryFailures),
                        EntryDoors.ROTATION.currentId() == null ? 0
                                : EntryDoors.ROTATION.switchDelay(SystemClock.elapsedRealtime())),
                typedCause(refFor(token), failure));
        return true;
    }

    private long doorAwareDelay(int failure) {
        long delay = RecoveryPolicy.delayMillis(failure, hasUnderlyingNetwork());
        long ref = SystemClock.elapsedRealtime();
        // While another entry door is available the wait is capped at one second; an 8000 ms
        // policy delay becomes 1000 ms.
        return EntryDoors.ROTATION.currentId() != null && EntryDoors.ROTATION.hasAlternative(ref)
                ? Math.min(delay, 1_000L) : delay;
    }

    private void resetRecovery() {
        recoveryAfterConnected = false;
        clearRecoveryClaim();
        if (recoveryTask != null) {
            // cancel(false) lets a recovery run that has already started finish rather than
            // interrupting it.
            recoveryTask.cancel(false);
            recoveryTask = null;
        }
        recovering = false;
        recoveryFailures = 0;
        recoveryTerms = null;
        recoveringSince = 0;
        if (unprotectedWarning != null) {
            main.removeCallbacks(unprotectedWarning);
            unprotectedWarning = null;
        }
    }

    private boolean recoverFailure(long token, int generation, Throwable failure) {
        // A failed start while bound to a network turns binding off. engineBindFailed stays true
        // until resetGuard clears it.
        if (engineBound != null) {
            engineBindFailed = true;
            engineBound = null;
            Log.i("ObtatixGuard", "bound start failed: binding is off for this run");
        }
        Log.i("ObtatixDoor", "recoverFailure " + failure.getClass().getSimpleName()
                + " current=" + EntryDoors.ROTATION.currentId()
                + " alt=" + EntryDoors.ROTATION.hasAlternative(SystemClock.elapsedRealtime())
                + " recovering=" + recovering + " native=" + nativeMode + " latest=" + (token == latest.get())
                + " class=" + EntryDoors.classify(
                failure instanceof CancellationException,
                failure instanceof ApiClient.Failure,
                failure instanceof AccessExpiredException,
                hasUnderlyingNetwork(), failure instanceof IOException));
        // Only failures classed as door faults mark the current entry door failed, which affects
        // the alternative and delay checks that follow.
        if (EntryDoors.isDoorFault(
                failure instanceof CancellationException,
                failure instanceof ApiClient.Failure,
                failure instanceof AccessExpiredException,
                hasUnderlyingNetwork(),
                failure instanceof IOException)) {
            EntryDoors.ROTATION.failedCurrent(SystemClock.elapsedRealtime());
        }
        boolean gateFault = failure instanceof StartupProbe.BudgetExpired;
        // Country fallback is tried only when the startup budget ran out while checking the
        // server, no alternative door remains, the token is current and the policy calls the
        // failure terminal. A failed fallback continues with the normal retry decision.
        if (gateFault && startupTrace != null
                && startupTrace.stage == EngineDiagnostics.Stage.CHECK_SERVER
                && (EntryDoors.ROTATION.currentId() == null
                || !EntryDoors.ROTATION.hasAlternative(SystemClock.elapsedRealtime()))
                && token == latest.get()
                && countryPolicy.terminalFailure(SystemClock.elapsedRealtime())
                && tryCountryFallback(token, generation, refFor(token))) return true;
        // Denial covers HTTP 401/403 from ApiClient, status-check denial, authority denial and a
        // revoked lease. It is passed to RecoveryPolicy rather than deciding anything here.
        boolean denied = failure instanceof ApiClient.Failure
                && (((ApiClient.Failure) failure).status == 401 || ((ApiClient.Failure) failure).status == 403)
                || failure instanceof AccessStatusDeniedException
                || failure instanceof RoutingBaseCache359.AuthorityDenied
                || failure instanceof PoolLease.Revoked;
        if (token == latest.get() && RecoveryPolicy.retry(connectionRequested,
                failure instanceof CancellationException, denied,
                failure instanceof AccessExpiredException,
                recovering || gateFault
                        && EntryDoors.ROTATION.currentId() != null
                        && EntryDoors.ROTATION.hasAlternative(SystemClock.elapsedRealtime()),
                hasUnderlyingNetwork(), failure instanceof IOException)) {
            // Keeps the last known terms so that retryRecoveryClaim can check whether access has
            // lapsed during recovery.
            if (accessTerms != null) recoveryTerms = accessTerms;
            // cleanup receives the negation of the retention decision, so it gets false whenever
            // legacyTunnelRetention says to keep the legacy tunnel.
            cleanup(!legacyTunnelRetention.beginRecovery(
                    !nativeMode,
                    connectionRequested,
                    leaseHoldsTun(),
                    tun != null));
            beginRecovery(token, generation, "Восстанавливаем VPN…",
                    Math.max(doorAwareDelay(++recoveryFailures),
                            EntryDoors.ROTATION.currentId() == null ? 0
                                    : EntryDoors.ROTATION.switchDelay(SystemClock.elapsedRealtime())),
                    typedCause(refFor(token), failure));
            return true;
        }
        // False means no recovery was scheduled and the caller has to report the failure itself.
        return false;
    }

    private void resetGuard() {
        guardFails = 0;
        guardHome = null;
        guardReturnAt = guardGraceUntil = 0;
        ApiClient.recoveryNetwork = null;
        engineBound = null;
        engineBindFailed = false;
        CoreConfig.bindInterface = null;
        guardDeadUntil.clear();
        guardBackoff.clear();
        guardWarned = false;
        // dropCellular is posted to the main thread rather than run on the calling thread.
        main.post(() -> dropCellular("guard reset"));
    }

    private List<Network> snapshotUsable() {
        // Copying iterates the set and can throw ConcurrentModificationException if it changes
        // meanwhile. After three failed tries an empty list is returned.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                return new ArrayList<>(usableNetworks);
            } catch (ConcurrentModificationException ignored) {
            }
        }
        return new ArrayList<>();
    }

    private boolean tunnelAlive(long token, String probeTarget) throws Exception {
        // The native engine is checked through its DNS probe instead of the controller.
        if (nativeMode) return NativeDnsProbe.ready(probeTarget);
        // Asks the controller for a delay test on the named group with a 2000 ms probe timeout;
        // the 2600 ms call budget leaves room beyond the probe.
        JSONObject delay = controller(token, "/proxies/Japan/delay?timeout=2000&url="
                + URLEncoder.encode("https://cp.cloudflare.com/generate_204", StandardCharsets.UTF_8.name()), 2_600);
        Object value = delay.opt("delay");
        // A missing or non-numeric delay counts as dead, and so does a negative one.
        return value instanceof Number && ((Number) value).doubleValue() >= 0;
    }

    private boolean networkReachable(Network network, String host, int port) {
        try (Socket socket = new Socket()) {
            // The socket is bound to the given network so the check tests that network rather than
            // the default route.
            network.bindSocket(socket);
            boolean protectedSocket = false;
            try {
                protectedSocket = protect(socket);
            } catch (RuntimeException ignored) {}
            // VpnService.protect keeps a socket's traffic outside the VPN. In native mode an
            // unprotected socket counts as unreachable, while other modes still try to connect.
            if (nativeMode && !protectedSocket) return false;
            socket.connect(new InetSocketAddress(host, port), 1_200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
