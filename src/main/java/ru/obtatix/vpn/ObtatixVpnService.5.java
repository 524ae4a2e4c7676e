/*
 * Runs one VPN connection attempt inside an Android VpnService and then supervises the session it
 * builds. connect copies the chosen profile into the app's active source file and prepares the
 * engine configuration from it. It then obtains access terms, builds the tun interface and starts
 * either a native transport or a separate engine process, and waits until traffic is confirmed.
 * Between stages the ticket is compared with latest, so a newer attempt stops an older one. Pool
 * lease and access terms are rechecked before and during tunnel creation. After connecting, a
 * guard task and a two-second monitor read the shared volatile fields to spot network loss, lease
 * or access failures, a dead engine or a silent tunnel, and then hand off to recovery or stop the
 * session.
 */
package ru.obtatix.vpn;

import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.Os;
import android.util.Log;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;

import ru.obtatix.vpn.diagnostics.BetaAttempt;

/**
 * Besides the connecting thread, the scheduled monitor on worker, the guard task on guardWorker
 * and latency probes on latencyWorker read these fields. That is why most of the state they share
 * is declared volatile.
 */
public final class ObtatixVpnService extends VpnService {
    /**
     * Status shared by the whole process; it starts in the stopped state with the "VPN off"
     * message and two empty strings.
     */
    private static volatile Snapshot current =
            new Snapshot("stopped", "VPN выключен", "", "");
    private volatile AccessTerms accessTerms;
    private long attemptBegan;
    private volatile String automaticGeneration;
    private CoreConfig config;
    private volatile boolean connectionRequested;
    private ConnectionTrace connectionTrace;
    /**
     * Ticket of the newest attempt. Every stage, tunnel start lambda and monitor tick compares its
     * own ticket with this value, and a mismatch means the attempt has been superseded.
     */
    private final AtomicLong latest = new AtomicLong();
    /**
     * The engine is bound to an interface only while this equals currentNetwork and
     * engineBindAllowed() agrees; otherwise it is cleared during connect.
     */
    private volatile Network engineBound;
    private volatile Network currentNetwork;
    private volatile PoolLease poolLease;
    private final NativeAwgTransport nativeTransport = new NativeAwgTransport();
    private Network nativePublishedNetwork;
    private Network nativeBoundNetwork;
    private boolean nativeMode;
    private final LegacyTunnelRetention legacyTunnelRetention = new LegacyTunnelRetention();
    private long startupBegan;
    private EngineDiagnostics.StartupTrace startupTrace;
    private volatile long recoveringSince;
    private boolean recoveryAfterConnected;
    /**
     * -1 means no engine process is recorded. The legacy start lambda sets it, and its release
     * lambda resets it only when the stopped pid still matches.
     */
    private volatile int pid = -1;
    private volatile long handoverGeneration;
    private String telemetryOwner = "";
    private volatile long noNetworkSince;
    private String attemptLocation = "AUTO";
    /**
     * Reset to zero on every successful connect, together with a guard grace window that ends 10
     * seconds after connecting.
     */
    private volatile int guardFails;
    private volatile long guardGraceUntil;
    private ScheduledFuture<?> guardTask;
    /**
     * Single thread, so PathSwitcher.onConnected and every guardTick run one after another and
     * never overlap.
     */
    private final ScheduledExecutorService guardWorker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Empty until CoreConfig.prepare succeeds. A size above one switches on the multipath
     * behaviour in the monitor and after connect.
     */
    private volatile List<String> pathOrder = Collections.emptyList();
    private final TunnelWatchdog tunnelWatchdog = new TunnelWatchdog();
    private final CountryRoutePolicy countryPolicy = new CountryRoutePolicy();
    private final RestartBudget restartBudget = new RestartBudget();
    private volatile String lastConnectedDoor;
    private ScheduledFuture<?> monitor;
    /**
     * These three deadlines are elapsedRealtime milliseconds; the monitor compares the clock
     * against them to throttle periodic work.
     */
    private long nextLatencyProbe;
    private long nextTermsRefresh;
    private long nextTraceSnapshot;
    private String statusUrl;
    private ParcelFileDescriptor tun;
    /**
     * Runs the two-second monitor. latencyWorker and latencyInFlight together keep at most one
     * latency probe running at any time.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService latencyWorker = Executors.newSingleThreadScheduledExecutor();
    private final AtomicBoolean latencyInFlight = new AtomicBoolean();

    /**
     * Pairs an attempt's ticket with its id and captures the typed reference once at construction;
     * typed() and typedFailure() report through it.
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
     * Engine route captured by captureEngineRoute just before the engine starts and handed back to
     * acknowledgeEngineRoute once the connection is confirmed.
     */
    private static final class AppRoute {
        final long ticket, generation;
        final Network target;
        final AttemptRef observed;

        AppRoute(long ticket, long generation, Network target, AttemptRef observed) {
            this.ticket = ticket;
            this.generation = generation;
            this.target = target;
            this.observed = observed;
        }
    }

    /**
     * When connect catches this for the current ticket it forgets the saved auto-start profile.
     * The monitor's terms refresh also ends the session on it.
     */
    private static final class AccessStatusDeniedException extends AutoStartRetry.DeniedException {
        AccessStatusDeniedException() {
            super("Доступ больше недействителен. Обновите кабинет.");
        }
    }

    /**
     * Being an IOException, its message reaches the user through safeMessage. connect publishes it
     * as "expired" rather than "error" and does not record a diagnostic for it.
     */
    private static final class AccessExpiredException extends IOException {
        AccessExpiredException() {
            super("Срок доступа закончился. Откройте «Тариф и оплата» для продления.");
        }
    }

    /**
     * Performs the full start sequence for one ticket. It returns either after scheduling the
     * guard and monitor tasks, or after handling a failure. A failure goes to recoverFailure
     * first; only if that declines is the state cleaned up, and only for a still-current ticket
     * are the error status and foreground finish published.
     */
    private void connect(long ticket, int startId, String profile, String key, String name,
            String legacyStartKey, boolean legacyAutoStart, AttemptRef attempt) {
        // Every throwable leaving the body, checked or not, is passed to rethrow$ and its result
        // is thrown.
        try {
            // An already enabled profiler attempt is reused. Otherwise a new one begins, and the
            // handoff stage is marked not applicable so the stage timeline stays complete.
            StartupProfiler.Attempt startup = StartupProfiler.current();
            if (!startup.enabled()) {
                startup = StartupProfiler.beginAttempt();
                startup.mark(StartupProfiler.Stage.HANDOFF_SYNC, StartupProfiler.Outcome.SKIP_NOT_APPLICABLE, 0);
            }
            // Startup trace and start time belong to this attempt only; later trace() calls record
            // its stage progression.
            startupTrace = new EngineDiagnostics.StartupTrace();
            startupBegan = SystemClock.elapsedRealtime();
            // Stays null until privateInput succeeds, so the outer finally deletes a file only
            // when one was actually obtained.
            File input = null;
            try {
                StartupProfiler.Span preflight = startup.open(StartupProfiler.Stage.PREFLIGHT);
                preflight.flag(nativeMode ? 8 : 0);
                byte[] input3Mb;
                try {
                    // The profile is resolved to a private file first, then the ticket is
                    // rechecked, because the lookup can take time.
                    input = privateInput(profile);
                    checkCurrent(ticket);
                    // Clear the diagnostic report of the previous attempt.
                    getSharedPreferences("obtatix_vpn_status", 0).edit()
                            .remove("diagnostic").remove("report_id").apply();
                    // prepare returns a consent Intent while the user has not yet approved VPN
                    // use; a service cannot show that prompt, so the attempt fails with a message
                    // telling the user to allow it.
                    if (VpnService.prepare(this) != null) {
                        throw new IOException("Сначала разрешите VPN-подключение в запросе Android.");
                    }
                    // Reads at most 3145728 bytes (3 MiB) into memory; this copy is zeroed in the
                    // finally below whatever happens.
                    input3Mb = CoreConfig.readBounded(input, 3145728);
                } catch (Exception | LinkageError ex) {
                    preflight.fail(ex);
                    throw ex;
                } finally {
                    preflight.close();
                }
                // The outer try exists so that the profile bytes are wiped even when cleanup or
                // the write fails.
                try {
                    StartupProfiler.Span cleanup = startup.open(StartupProfiler.Stage.CLEANUP);
                    try {
                        // The previous session is torn down before the active source is
                        // overwritten, and the ticket is checked again because teardown can block.
                        cleanup(false);
                        checkCurrent(ticket);
                    } catch (Exception | LinkageError ex) {
                        cleanup.fail(ex);
                        throw ex;
                    } finally {
                        cleanup.close();
                    }
                    StartupProfiler.Span activeSource = startup.open(StartupProfiler.Stage.ACTIVE_SOURCE_SYNC);
                    try {
                        // getFD().sync() forces the bytes to storage before the file is closed, so
                        // later reads of activeSource() see the complete profile.
                        try (FileOutputStream output = new FileOutputStream(activeSource())) {
                            output.write(input3Mb);
                            output.getFD().sync();
                        }
                    } catch (Exception | LinkageError ex) {
                        activeSource.fail(ex);
                        throw ex;
                    } finally {
                        activeSource.close();
                    }
                } finally {
                    Arrays.fill(input3Mb, (byte) 0);
                }
                // Only the app itself may read the active profile.
                Os.chmod(activeSource().getPath(), 0600);
                typed(attempt, BetaAttempt.Kind.BUILD_START, BetaAttempt.Cause.NONE);
                StartupProfiler.Span routing = startup.open(StartupProfiler.Stage.ROUTING_REFRESH);
                // Stays null in native mode or when the profile has no "obtatix-routing359" section;
                // CoreConfig.prepare receives it either way.
                RoutingContext359 routing359 = null;
                try {
                    if (!nativeMode) {
                        JSONObject full = new JSONObject(new String(
                                CoreConfig.readBounded(activeSource(), 3145728),
                                StandardCharsets.UTF_8));
                        if (full.has("obtatix-routing359")) {
                            routing359 = new RoutingContext359(this, full, key);
                            // Rules are refreshed only in non-legacy "auto+personal" mode. The
                            // checkCurrent callback lets the refresh stop once this attempt is
                            // superseded.
                            if (!routing359.legacyCompatibility
                                    && routing359.preferences.mode.equals("auto+personal")) {
                                routing359.cache.refresh(routing359.rulesUrl, key, routing359.generation,
                                        () -> checkCurrent(ticket));
                            }
                        }
                    }
                } catch (Exception | LinkageError ex) {
                    routing.fail(ex);
                    throw ex;
                } finally {
                    routing.close();
                }
                StartupProfiler.Span coreConfig = startup.open(StartupProfiler.Stage.CORE_PREPARE);
                // Example: if engineBound is null, or differs from currentNetwork, interfaceName
                // is null, engineBound is cleared and CoreConfig.bindInterface is set to null, so
                // the engine runs unbound.
                Network bound = engineBound;
                String interfaceName = bound != null && bound.equals(currentNetwork) && engineBindAllowed()
                        ? interfaceOf(bound)
                        : null;
                if (interfaceName == null) engineBound = null;
                // This static is set before prepare so that the configuration built next uses the
                // same interface choice.
                CoreConfig.bindInterface = interfaceName;
                if (interfaceName != null) Log.i("ObtatixGuard", "engine bound to " + interfaceName);
                try {
                    config = CoreConfig.prepare(
                            this, activeSource().getPath(), key, routing359);
                    pathOrder = config.pathOrder;
                } catch (Exception ex) {
                    coreConfig.fail(ex);
                    Log.w("ObtatixPaths", "prepare failed: " + ex.getClass().getSimpleName());
                    // A failed build during auto-start with the still-current start key forgets
                    // the stored profile, so the same broken profile is not retried; a
                    // LinkageError skips this.
                    if (legacyAutoStart && AutoStartStore.current(this, legacyStartKey)) {
                        AutoStartStore.forgetProfile(this);
                    }
                    throw ex;
                } catch (LinkageError ex) {
                    coreConfig.fail(ex);
                    throw ex;
                } finally {
                    coreConfig.close();
                }
                StartupProfiler.Span sourceDelete = startup.open(StartupProfiler.Stage.POSTPROCESS);
                try {
                    // The input is deleted unless it is the active source itself, compared in
                    // canonical form. The outer finally repeats this so failed attempts also
                    // remove it.
                    if (!input.equals(activeSource().getCanonicalFile())) input.delete();
                    checkCurrent(ticket);
                    // The access status URL comes from the policy rule provider of the active profile.
                    statusUrl = AccessTerms.statusUrl(new JSONObject(new String(
                            CoreConfig.readBounded(activeSource(), 3145728),
                            StandardCharsets.UTF_8))
                            .getJSONObject("rule-providers")
                            .getJSONObject("obtatix-policy")
                            .getString("url"));
                    startupTrace.stage = EngineDiagnostics.Stage.CHECK_ACCESS;
                    String generatedConfig = "config_build";
                    trace(generatedConfig);
                    typed(attempt, BetaAttempt.Kind.BUILD_END, BetaAttempt.Cause.NONE);
                } catch (Exception | LinkageError ex) {
                    sourceDelete.fail(ex);
                    throw ex;
                } finally {
                    sourceDelete.close();
                }
                startup.finish(StartupProfiler.Outcome.OK);
                // Example: with no lease and no auto-start, initialTerms is null and a single
                // fetchTerms(ticket) runs. With auto-start, AutoStartRetry.await drives repeated
                // rounds through the callbacks, which check the ticket, test for a network and
                // sleep between tries.
                AccessTerms initialTerms = poolLease == null ? null : poolLease.initialTerms(key);
                AccessTerms terms = initialTerms == null
                        ? legacyAutoStart
                                ? AutoStartRetry.await(new AutoStartRetry.Attempt<AccessTerms>() {
                                    public long now() { return SystemClock.elapsedRealtime(); }
                                    public void check() { ObtatixVpnService.this.checkCurrent(ticket); }
                                    public boolean networkReady() {
                                        return ObtatixVpnService.this.hasUnderlyingNetwork();
                                    }
                                    public AccessTerms fetch(int round) throws Exception {
                                        return ObtatixVpnService.this.fetchTerms(ticket, round);
                                    }
                                    public void pause(long delayMs) throws InterruptedException {
                                        Thread.sleep(delayMs);
                                    }
                                })
                                : fetchTerms(ticket)
                        : initialTerms;
                acceptTerms(ticket, startId, key, name, terms);
                // Taken before any tunnel resource exists and passed to every startWithOwner call
                // below, so all resources of this attempt share one retention generation.
                final long legacyTunnelGeneration = legacyTunnelRetention.generation();
                routing359 = config.routing359;
                // A profile carrying routing data must belong to the same customer id as the terms
                // just accepted.
                if (routing359 != null
                        && config.routing359.customer != accessTerms.customerId) {
                    throw new IOException("Профиль относится к другому кабинету.");
                }
                // Terms and lease are checked again after the possibly slow fetch and before any
                // interface is built.
                if (accessTerms.blocked(SystemClock.elapsedRealtime())) {
                    throw new AccessExpiredException();
                }
                if (poolLease == null || poolLease.expired()) {
                    throw new IOException("Время подключения истекло. Подключитесь снова.");
                }
                publish(ticket, "starting", "Запускаем туннель…", key, name,
                        ConnectionPresentation.Stage.TUNNEL);
                startupTrace.stage = EngineDiagnostics.Stage.CREATE_TUN;
                trace("tunnel_install");
                // Read from the prepared runtime config only in native mode; it is null otherwise,
                // and later code tests nativeMode before using it.
                final NativeAwgConfig nativeConfig = nativeMode ? NativeAwgConfig
                        .fromValidatedRuntime(new JSONObject(new String(
                                CoreConfig.readBounded(config.configFile, 3145728),
                                StandardCharsets.UTF_8))) : null;
                // Native mode takes MTU and a /32 address from its config. The legacy engine uses
                // a fixed 1380 MTU and a /30 address. Both route all IPv4 through the tunnel in
                // non-blocking mode.
                VpnService.Builder b = new VpnService.Builder()
                        .setSession(nativeMode
                                ? "OBTATIX AmneziaWG test"
                                : (name.isEmpty() ? "OBTATIX VPN" : "OBTATIX VPN · " + name))
                        .setMtu(nativeMode ? nativeConfig.mtu : 1380)
                        .addAddress(nativeMode ? nativeConfig.address : "198.18.0.1",
                                nativeMode ? 32 : 30)
                        .addRoute("0.0.0.0", 0)
                        .addDnsServer(nativeMode ? "10.90.0.1" : "198.18.0.2")
                        .setBlocking(false);
                if (!nativeMode) {
                    // An IPv6 address plus the ::/0 route is added only for the legacy engine; if
                    // Android rejects it, a warning is logged and the attempt goes on.
                    try { b.addAddress("fdfe:5a41:7264::1", 126).addRoute("::", 0); }
                    // leak guard is best-effort: без v6 маршрута не страшно
                    catch (RuntimeException ignored) { Log.w("ObtatixGuard", "ipv6 guard not added"); }
                    // Excludes this app from the VPN so its own connections, including the
                    // engine's, do not loop back into the tunnel.
                    b.addDisallowedApplication(getPackageName());
                }
                // Decided from legacy mode, whether a connection is still requested, whether the
                // lease holds the tun, and whether a tun exists. When true, no new interface is
                // built and the bypass list is left as it is.
                final boolean reuseExistingTun = legacyTunnelRetention.reuseExistingTun(
                        !nativeMode, connectionRequested, leaseHoldsTun(), tun != null);
                if (!reuseExistingTun) ApplicationBypass.apply(this, b);
                if (Build.VERSION.SDK_INT >= 29) b.setMetered(false);
                typed(attempt, BetaAttempt.Kind.TUNNEL_INSTALL, BetaAttempt.Cause.NONE);
                if (!reuseExistingTun) {
                    // The owner lambda re-authorizes right before establish and throws
                    // CancellationException if ticket, request, lease or terms no longer allow it.
                    // After a successful establish any parked tun is closed. The release lambda
                    // clears tun only if it still refers to the interface being closed.
                    legacyTunnelRetention.startWithOwner(legacyTunnelGeneration, b, builder -> {
                        if (ticket != latest.get() || !connectionRequested || poolLease == null
                                || poolLease.expired() || accessTerms == null
                                || accessTerms.blocked(SystemClock.elapsedRealtime())) {
                            throw new CancellationException("Tunnel creation no longer authorized");
                        }
                        ParcelFileDescriptor created = builder.establish();
                        tun = created;
                        if (created != null) closeParkedTun("new interface is up");
                        return created;
                    }, created -> {
                        if (tun == created) tun = null;
                        if (created != null) created.close();
                    });
                }
                // establish can return null, for example when VPN consent has been revoked, so a
                // missing tun ends the attempt here.
                if (tun == null) throw new IOException("Android не разрешил создать VPN-интерфейс.");
                checkCurrent(ticket);
                startupTrace.stage = EngineDiagnostics.Stage.START_ENGINE;
                trace("engine_prepare");
                // The handover generation and the app route are captured before the engine starts,
                // so that the values later reported belong to this start.
                final long preparedHandover = handoverGeneration;
                final AppRoute appRoute = captureEngineRoute(ticket);
                typed(attempt, BetaAttempt.Kind.ENGINE_START, BetaAttempt.Cause.NONE);
                if (nativeMode) {
                    try {
                        // The native transport starts from the tun descriptor under the same
                        // re-authorization as tunnel creation, and its release closes the
                        // transport.
                        legacyTunnelRetention.startWithOwner(legacyTunnelGeneration, tun,
                                descriptor -> {
                                    if (ticket != latest.get() || !connectionRequested
                                            || poolLease == null || poolLease.expired()
                                            || accessTerms == null
                                            || accessTerms.blocked(SystemClock.elapsedRealtime())) {
                                        throw new CancellationException("Native tunnel start no longer authorized");
                                    }
                                    nativeTransport.start(this, descriptor, nativeConfig);
                                    return Boolean.TRUE;
                                }, ignored -> nativeTransport.close());
                        // The tun field and both native network records are cleared, and
                        // syncNativeNetwork then runs from that empty state.
                        tun = null;
                        nativeBoundNetwork = null;
                        nativePublishedNetwork = null;
                        syncNativeNetwork(attempt);
                    } catch (LinkageError ex) {
                        // The native transport library could not be loaded on this device.
                        throw new IOException("AmneziaWG недоступен для этого устройства.");
                    }
                    startupTrace.stage = EngineDiagnostics.Stage.CHECK_SERVER;
                    trace("server_check");
                    typed(attempt, BetaAttempt.Kind.SERVER_CHECK, BetaAttempt.Cause.NONE);
                    publish(ticket, "starting", "Проверяем соединение…", key, name,
                            ConnectionPresentation.Stage.VERIFY);
                    boolean dataPlaneReady = false;
                    // Waits 4 seconds when an entry door is active and 20 seconds otherwise.
                    // Polling every 250 ms, that is about 16 or 80 checks.
                    long deadline = SystemClock.elapsedRealtime()
                            + (EntryDoors.ROTATION.currentId() != null ? 4000 : 20000);
                    while (SystemClock.elapsedRealtime() < deadline) {
                        checkCurrent(ticket);
                        if (poolLease == null || poolLease.expired()) {
                            throw new IOException("Время подключения истекло.");
                        }
                        syncNativeNetwork(attempt);
                        // Counts as ready only when a handshake exists and DNS answers through the
                        // tunnel address; a handshake alone keeps waiting.
                        if (nativeTransport.hasHandshake()
                                && NativeDnsProbe.ready(nativeConfig.address)) {
                            dataPlaneReady = true;
                            break;
                        }
                        Thread.sleep(250L);
                    }
                    if (!dataPlaneReady) {
                        // AWG data plane without verified tunnel DNS is not an acceptable
                        // "connected" state.
                        throw new StartupProbe.BudgetExpired(
                                "AmneziaWG не подтвердил обмен данными. Проверьте интернет.");
                    }
                } else {
                    // The engine executable is shipped as a library file in nativeLibraryDir; if
                    // it is absent, this build cannot run the legacy engine.
                    File nativeLibraryDir = new File(getApplicationInfo().nativeLibraryDir);
                    File mihomo = new File(nativeLibraryDir, "libmihomo.so");
                    if (!mihomo.isFile()) {
                        throw new IOException("В этой сборке отсутствует VPN-движок для устройства.");
                    }
                    legacyTunnelRetention.startWithOwner(legacyTunnelGeneration, tun,
                            descriptor -> {
                                if (ticket != latest.get() || !connectionRequested
                                        || poolLease == null || poolLease.expired()
                                        || accessTerms == null
                                        || accessTerms.blocked(SystemClock.elapsedRealtime())) {
                                    throw new CancellationException("Legacy tunnel start no longer authorized");
                                }
                                // A duplicate descriptor goes to NativeCore.start and is closed in
                                // finally, while tun keeps the original. The returned process id
                                // is stored in pid and handed to the release lambda, which stops
                                // that process.
                                ParcelFileDescriptor single = ParcelFileDescriptor.dup(descriptor.getFileDescriptor());
                                try {
                                    return pid = NativeCore.start(mihomo.getPath(), config.workDir.getPath(),
                                            config.configFile.getPath(), single.getFd(), config.logFile.getPath());
                                } finally {
                                    single.close();
                                }
                            }, corePid -> {
                                if (pid == corePid.intValue()) pid = -1;
                                NativeCore.stop(corePid);
                            });
                    startupTrace.stage = EngineDiagnostics.Stage.WAIT_ENGINE;
                    trace("engine_prepare");
                    // First waits for the engine controller, then for the server path, checking
                    // the ticket as it goes.
                    waitForCore(ticket);
                    startupTrace.controllerReady = true;
                    startupTrace.stage = EngineDiagnostics.Stage.CHECK_SERVER;
                    trace("server_check");
                    typed(attempt, BetaAttempt.Kind.SERVER_CHECK, BetaAttempt.Cause.NONE);
                    publish(ticket, "starting", "Проверяем соединение…", key, name,
                            ConnectionPresentation.Stage.VERIFY);
                    waitForServer(ticket, attempt);
                }
                // Final check after the slow engine and server waits: a stale ticket, blocked
                // terms or an expired lease still fail the attempt.
                checkCurrent(ticket);
                if (accessTerms.blocked(SystemClock.elapsedRealtime())) {
                    throw new AccessExpiredException();
                }
                if (poolLease == null || poolLease.expired()) {
                    throw new IOException("Время подключения истекло. Подключитесь снова.");
                }
                startupTrace.stage = EngineDiagnostics.Stage.CONNECTED;
                trace("connected");
                typed(attempt, BetaAttempt.Kind.CONNECTED, BetaAttempt.Cause.NONE);
                // The recovery and handover end events are emitted on every successful connect,
                // not only after a recovery.
                typed(attempt, BetaAttempt.Kind.RECOVERY_END, BetaAttempt.Cause.NONE);
                typed(attempt, BetaAttempt.Kind.HANDOVER_END, BetaAttempt.Cause.NONE);
                acknowledgeEngineRoute(appRoute);
                handoverTrace(HandoverTrace.Event.ENGINE_CONNECTED,
                        HandoverTrace.Decision.CONNECTED, preparedHandover, false);
                // Example: if recoveringSince is 45000 and the clock reads 57500, integer division
                // gives 12 seconds; a value of zero or below gives 0.
                ClientContext.offlineSeconds = recoveringSince <= 0L
                        ? 0L
                        : (SystemClock.elapsedRealtime() - recoveringSince) / 1000L;
                ConnectionTelemetry.event(this, telemetryOwner, "connected", true, "",
                        SystemClock.elapsedRealtime() - attemptBegan, attemptLocation);
                String connectedDoor = EntryDoors.ROTATION.currentId();
                // door_switch is reported only when both the previous and the current door ids are
                // known and differ.
                if (lastConnectedDoor != null && connectedDoor != null
                        && !connectedDoor.equals(lastConnectedDoor)) {
                    ConnectionTelemetry.event(this, telemetryOwner, "door_switch", true, "",
                            SystemClock.elapsedRealtime() - attemptBegan, attemptLocation);
                }
                if (connectedDoor != null) lastConnectedDoor = connectedDoor;
                // Clears the failure context left by earlier attempts, so later reports do not
                // carry stale reasons.
                ClientContext.reason = "other";
                ClientContext.step = "";
                ClientContext.errorCode = "";
                ClientContext.coreMessage = "";
                // Makes the first latency probe due on the first healthy monitor tick.
                nextLatencyProbe = SystemClock.elapsedRealtime();
                legacyTunnelRetention.connected();
                resetRecovery();
                EntryDoors.ROTATION.okCurrent();
                // Only the legacy engine with more than one path runs PathSwitcher, on guardWorker
                // and using this attempt's controller port and secret.
                if (pathOrder.size() > 1 && !nativeMode) {
                    final CoreConfig guardConfig = config;
                    guardWorker.execute(() -> PathSwitcher.onConnected(this,
                            guardConfig.controllerPort, guardConfig.controllerSecret));
                }
                tunnelWatchdog.reset(SystemClock.elapsedRealtime());
                guardFails = 0;
                guardGraceUntil = SystemClock.elapsedRealtime() + 10_000L;
                recoveryAfterConnected = true;
                publish(ticket, "connected", "VPN подключён", key, name);
                // Clears automaticGeneration after a successful connect.
                automaticGeneration = null;
                if (config.routing359 != null) config.routing359.applied(this);
                // Auto-start data is saved and the lease expiry timer armed only after the
                // connected state has been published.
                saveAutoStart(ticket, legacyStartKey, key, name);
                armLeaseExpiry(ticket, startId, key, name);
                String uiAddress = nativeMode && nativeConfig != null
                        ? nativeConfig.address : null;
                // Опрос mihomo-API и QA-хук — legacy control-plane; AmneziaWG его не использует.
                int qaPort = nativeMode ? 0 : config.controllerPort;
                String qaSecret = nativeMode ? "" : config.controllerSecret;
                if (!nativeMode) QaHooks.connDebug(config.controllerPort, config.controllerSecret);
                // Any earlier guard task is cancelled without interruption. The new one runs first
                // after 2 seconds and then 1 second after each run ends. RuntimeException is
                // swallowed because an uncaught exception would suppress every later run of a
                // fixed-delay task.
                if (guardTask != null) guardTask.cancel(false);
                guardTask = guardWorker.scheduleWithFixedDelay(() -> {
                    try { guardTick(ticket, uiAddress, qaPort, qaSecret); }
                    catch (RuntimeException ignored) {}
                }, 2L, 1L, TimeUnit.SECONDS);

                // Connection monitor: network loss, lease heartbeat, access terms and tunnel health.
                monitor = worker.scheduleWithFixedDelay(() -> {
                    // A superseded ticket makes each tick return at once; the task stays scheduled
                    // and does nothing.
                    if (ticket != latest.get()) return;
                    observeAppDefault();
                    reconcileAppDefault(ticket);
                    // With multipath legacy, network loss is left to the path logic. Otherwise,
                    // for example, the first tick without a network sets noNetworkSince to t;
                    // around t+4000 askCellular runs (legacy only); at t+20000 or later the timer
                    // resets and recovery starts.
                    if (!hasUnderlyingNetwork()) {
                        if (pathOrder.size() > 1 && !nativeMode) return;
                        long now = SystemClock.elapsedRealtime();
                        if (noNetworkSince == 0L) noNetworkSince = now;
                        if (now - noNetworkSince >= 3000L && !nativeMode) askCellular();
                        if (now - noNetworkSince < 20_000L) return;
                        noNetworkSince = 0L;
                        recordDiagnostic(new IOException("Network lost for more than 20 seconds"));
                        beginRecovery(ticket, startId, "Сеть потеряна. Ожидаем интернет…", 0L,
                                BetaAttempt.Cause.NO_NETWORK);
                        return;
                    }
                    // Continues while the lease is still valid or multipath holds; otherwise
                    // recovery starts at once.
                    if (!(poolLease != null && !poolLease.expired() || multipathHolds())) {
                        recordDiagnostic(new IOException("Lease expired"));
                        beginRecovery(ticket, startId, "Восстанавливаем защищённое подключение…", 0L);
                        return;
                    }
                    try {
                        // The native network is synced first; after a successful lease heartbeat
                        // the expiry timer is re-armed.
                        if (nativeMode) syncNativeNetwork(attempt);
                        poolLease.heartbeat();
                        armLeaseExpiry(ticket, startId, key, name);
                    } catch (Exception ex) {
                        // While the restart budget allows it, a revoked lease leads to a fresh
                        // connection. Once the budget is spent, the revoke falls through and ends
                        // the session below.
                        if (ex instanceof PoolLease.Revoked && restartBudget.allow(SystemClock.elapsedRealtime())) {
                            recordDiagnostic(ex);
                            beginRecovery(ticket, startId, "Подключаемся заново…", 0L);
                            return;
                        }
                        // A revoked lease or an auth reject ends the session; other heartbeat
                        // failures are retried while the lease is still valid.
                        if (ex instanceof PoolLease.Revoked
                                || (ex instanceof ApiClient.Failure
                                && (((ApiClient.Failure) ex).status == 401
                                || ((ApiClient.Failure) ex).status == 403))) {
                            typedFailure(attempt, ex);
                            recordDiagnostic(ex);
                            connectionRequested = false;
                            cleanup();
                            publish(ticket, "error",
                                    "Подключение завершено. Войдите и подключитесь снова.",
                                    key, name);
                            finishForeground(ticket, startId);
                            return;
                        }
                        // Other heartbeat failures start recovery only when the lease has expired
                        // and multipath does not hold; otherwise the tick goes on.
                        if (poolLease.expired() && !multipathHolds()) {
                            beginRecovery(ticket, startId, "Восстанавливаем подключение…", 0L);
                            return;
                        }
                    }
                    if (accessTerms != null && accessTerms.blocked(SystemClock.elapsedRealtime())) {
                        stopForExpired(ticket, startId, key, name);
                        return;
                    }
                    // A dead engine starts recovery with a 1000 ms delay and records a diagnostic
                    // with no exception.
                    if (!engineRunning()) {
                        recordDiagnostic(null);
                        beginRecovery(ticket, startId, "Восстанавливаем VPN…", 1000L,
                                BetaAttempt.Cause.ENGINE);
                        return;
                    }
                    // Healthy branch: nothing to switch to, no way to probe, or the tunnel is not stalled.
                    if (pathOrder.size() <= 1 && EntryDoors.ROTATION.currentId() == null
                            && (poolLease == null || !poolLease.automaticCountry)
                            || (nativeMode ? nativeConfig == null : config.controllerPort <= 0)
                            || !tunnelWatchdog.observe(SystemClock.elapsedRealtime(),
                                    () -> {
                                        if (nativeMode) return NativeDnsProbe.ready(nativeConfig.address);
                                        try {
                                            Object proxyDelay = controller(ticket,
                                                    "/proxies/Japan/delay?timeout=3000&url="
                                                            + URLEncoder.encode(
                                                            "https://cp.cloudflare.com/generate_204",
                                                            StandardCharsets.UTF_8.name()), 3_500)
                                                    .opt("delay");
                                            return proxyDelay instanceof Number
                                                    && ((Number) proxyDelay).doubleValue() >= 0;
                                        } catch (Exception ignored) { return false; }
                                    })) {
                        // When a return to the first door is due and the device is not on mobile
                        // data and the first door has not failed here, that door is preferred and
                        // the session reconnects; otherwise the return is postponed.
                        if (EntryDoors.ROTATION.returnHomeDue(SystemClock.elapsedRealtime())) {
                            if (EntryDoors.ROTATION.firstDoorHost() != null
                                    && !MultiPathProfile.isMobile(this)
                                    && !EntryDoors.ROTATION.firstFailedHere(
                                            SystemClock.elapsedRealtime())) {
                                EntryDoors.ROTATION.preferFirst();
                                beginRecovery(ticket, startId, "Восстанавливаем подключение…", 0L);
                                return;
                            }
                            EntryDoors.ROTATION.postponeReturn(SystemClock.elapsedRealtime());
                        }
                        // With detailed tracing on, a connected snapshot is taken at most every 5
                        // seconds.
                        if (connectionTrace != null && connectionTrace.detailed()
                                && SystemClock.elapsedRealtime() >= nextTraceSnapshot) {
                            nextTraceSnapshot = SystemClock.elapsedRealtime() + 5_000L;
                            trace("connected");
                        }
                        // The next probe time moves 30 seconds ahead even if a probe is already in
                        // flight, in which case this round is skipped.
                        if (SystemClock.elapsedRealtime() >= nextLatencyProbe) {
                            nextLatencyProbe = SystemClock.elapsedRealtime() + 30_000L;
                            final String latencyTarget = nativeMode
                                    ? "10.90.0.1" : config.vpnServer;
                            if (latencyInFlight.compareAndSet(false, true)) {
                                latencyWorker.execute(() -> {
                                    try { refreshLatency(ticket, latencyTarget); }
                                    finally { latencyInFlight.set(false); }
                                });
                            }
                        }
                        // Same refresh conditions as at startup. A denied authority ends the
                        // session, while any other failure keeps the current rules.
                        if (!nativeMode && config.routing359 != null
                                && !config.routing359.legacyCompatibility
                                && config.routing359.preferences.mode.equals("auto+personal")
                                && config.routing359.cache.due()) {
                            try {
                                config.routing359.cache.refresh(config.routing359.rulesUrl,
                                        key, config.routing359.generation,
                                        () -> checkCurrent(ticket));
                            } catch (RoutingBaseCache359.AuthorityDenied denied) {
                                typedFailure(attempt, denied);
                                connectionRequested = false;
                                cleanup();
                                publish(ticket, "error",
                                        "Доступ к базе отклонён. Подключитесь заново.", key, name);
                                finishForeground(ticket, startId);
                                return;
                            } catch (Exception ignored) {
                                // The current routing stays in use when the refresh fails.
                            }
                        }
                        if (accessTerms != null) warnAboutTerm(accessTerms);
                        // The next refresh time is set before fetching, so a failed fetch also
                        // waits the full 60 seconds before the next try.
                        if (statusUrl != null
                                && SystemClock.elapsedRealtime() >= nextTermsRefresh) {
                            nextTermsRefresh = SystemClock.elapsedRealtime() + 60_000L;
                            try {
                                AccessTerms next = fetchTerms(ticket);
                                checkCurrent(ticket);
                                acceptTerms(ticket, startId, key, name, next);
                                if (next.blocked(SystemClock.elapsedRealtime())) {
                                    stopForExpired(ticket, startId, key, name);
                                }
                            } catch (AccessStatusDeniedException ex) {
                                // A denial for a superseded ticket is ignored; for the current one
                                // the stored profile is forgotten and the session ends.
                                if (ticket != latest.get()) return;
                                typedFailure(attempt, ex);
                                AutoStartStore.forgetProfile(this);
                                connectionRequested = false;
                                cleanup();
                                publish(ticket, "error",
                                        "Доступ больше недействителен. "
                                                + "Обновите кабинет.", key, name);
                                finishForeground(ticket, startId);
                            } catch (CancellationException ignored) {
                            } catch (Exception ignored) {
                                if (accessTerms != null
                                        && accessTerms.blocked(SystemClock.elapsedRealtime())) {
                                    stopForExpired(ticket, startId, key, name);
                                }
                            }
                        }
                        // Returning here skips the stalled-tunnel handling below.
                        return;
                    }
                    // If the path switcher moves traffic to another path, the watchdog restarts
                    // its observation and no recovery happens.
                    if (pathOrder.size() > 1 && !nativeMode
                            && PathSwitcher.nudge(this, qaPort, qaSecret, pathOrder)) {
                        tunnelWatchdog.reset(SystemClock.elapsedRealtime());
                        return;
                    }
                    recordDiagnostic(new IOException("Door silent"));
                    // The current door is marked failed first, so hasAlternative and switchDelay
                    // see that failure.
                    EntryDoors.ROTATION.failedCurrent(SystemClock.elapsedRealtime());
                    // Recovery starts unless no alternative door remains, the country policy
                    // reports a terminal failure, and tryCountryFallback succeeds.
                    // tryCountryFallback is called only when both of the first two tests fall
                    // through.
                    if (EntryDoors.ROTATION.currentId() != null
                            && EntryDoors.ROTATION.hasAlternative(SystemClock.elapsedRealtime())
                            || !countryPolicy.terminalFailure(SystemClock.elapsedRealtime())
                            || !tryCountryFallback(ticket, startId, attempt)) {
                        beginRecovery(ticket, startId, "Восстанавливаем подключение…",
                                EntryDoors.ROTATION.switchDelay(SystemClock.elapsedRealtime()),
                                BetaAttempt.Cause.ENGINE);
                    }
                }, 2L, 2L, TimeUnit.SECONDS);
            } catch (CancellationException ex) {
                // A cancelled start always cleans up, but publishes "auto-start cancelled" and
                // leaves the foreground only when this ticket is still the latest.
                startup.fail(ex);
                typedFailure(attempt, ex);
                cleanup();
                if (ticket == latest.get()) {
                    connectionRequested = false;
                    automaticGeneration = null;
                    publish(ticket, "stopped", "Автозапуск отменён", key, name);
                    finishForeground(ticket, startId);
                }
            } catch (Exception | LinkageError ex) {
                startup.fail(ex);
                if (ex instanceof AccessStatusDeniedException && ticket == latest.get()) {
                    AutoStartStore.forgetProfile(this);
                }
                if (ticket == latest.get() && !(ex instanceof AccessExpiredException)) {
                    recordDiagnostic(ex);
                }
                // When recoverFailure accepts the failure, teardown and the error status are left
                // to it.
                if (recoverFailure(ticket, startId, ex)) return;
                typedFailure(attempt, ex);
                cleanup();
                if (ticket == latest.get()) {
                    // Only IOException messages reach the user, through safeMessage; any other
                    // failure shows a generic "update the app and profile" message.
                    String message = ex instanceof IOException
                            ? safeMessage(ex.getMessage())
                            : "Не удалось запустить VPN. Обновите приложение и профиль.";
                    connectionRequested = false;
                    automaticGeneration = null;
                    publish(ticket, ex instanceof AccessExpiredException ? "expired" : "error",
                            message, key, name);
                    finishForeground(ticket, startId);
                }
            } finally {
                // Runs on every exit, including after the earlier finish(OK) on the success path.
                startup.finish(StartupProfiler.Outcome.INCOMPLETE);
                if (input != null) {
                    // Also deletes the private input after a failure, skipping it when it is the
                    // active source itself.
                    try { if (!input.equals(activeSource().getCanonicalFile())) input.delete(); }
                    catch (IOException ignored) {}
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }
}
