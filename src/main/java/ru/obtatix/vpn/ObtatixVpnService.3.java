/*
 * Runs the VPN service: it turns start intents into connect, disconnect, autostart, country-switch
 * and notification-refresh actions, and it follows the physical network so that a live connection
 * can move to a new underlying network. Every accepted connect or disconnect increments the latest
 * ticket, and worker tasks compare their captured ticket against it, so superseded requests do
 * nothing. Network callbacks arrive on the main looper and lead to chooseUnderlying, which records
 * a HandoverIntent and posts a delayed runnable. That runnable rechecks the intent on the main
 * thread and again on the worker before it dispatches a multipath switch or a full recovery.
 */
package ru.obtatix.vpn;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import ru.obtatix.vpn.diagnostics.BetaAttempt;

public final class ObtatixVpnService extends VpnService {
    // Handler callbacks run on the main looper, while connection work is
    // serialized on worker. Fields read from both threads are volatile or atomic.
    private final ScheduledExecutorService worker =
        Executors.newSingleThreadScheduledExecutor();
    /**
     * On disconnect, terminalCleanup runs first, then invalidateStarts returns the generation that
     * is handed to scheduleTerminalOwnerTeardown.
     */
    private final LegacyTunnelRetention legacyTunnelRetention =
            new LegacyTunnelRetention();
    private ConnectivityManager connectivity;
    /**
     * Holds the autostart generation only when the current connection began from an autostart, and
     * is null after a user connect or a disconnect. AUTOSTART_DISABLED becomes a disconnect only
     * while this is non-null and the state is not yet connected.
     */
    private volatile String automaticGeneration;
    /**
     * Holds the network last adopted by chooseUnderlying. Handover intents stay valid only while
     * their target equals this network.
     */
    private volatile Network currentNetwork;
    /**
     * Stays false until the first network is adopted, so that first network never counts as a
     * change and does not start a handover.
     */
    private boolean networkWasAvailable;
    private volatile long noNetworkSince;
    /**
     * Holds the time the network was lost, so the network_wait telemetry can report elapsed time
     * when a network returns during the grace period.
     */
    private volatile long noNetworkLostAt;
    /**
     * Holds the grace runnable posted on main. A newly chosen network cancels it and sets it to
     * null.
     */
    private Runnable noNetworkGrace;
    /**
     * While true, the worker dispatches a handover even if it is optional or the state is not
     * connected.
     */
    private volatile boolean recovering;
    private CoreConfig config;
    private volatile boolean connectionRequested;
    /**
     * Fixed in onCreate. In native mode the default-network callback is never registered and
     * multipath switching is skipped.
     */
    private boolean nativeMode;


    /**
     * Holds a one-shot settle delay that the next chooseUnderlying reads and resets to zero.
     * Handovers after that use the 200 ms floor.
     */
    private volatile long guardSettleMs;

    /**
     * Binds a ticket to an attempt id and to the typed reference captured for that pair. The whole
     * object is replaced at once, so a reader always sees a matching triple.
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
     * Holds the most recent startId. Handover recovery passes it to beginRecovery because it runs
     * outside any start command.
     */
    private volatile int lastStartId;
    /**
     * Setting this to empty forces the next notification post, even when the text is unchanged.
     */
    private volatile String lastPostedLine = "";
    /**
     * Counts accepted commands. Queued work and handover intents carry the value current at their
     * creation and are abandoned once it moves on.
     */
    private final AtomicLong latest = new AtomicLong();
    /**
     * Increases only when a different network is adopted. A forced reselect of the same network
     * leaves it unchanged, so intents already pending remain valid.
     */
    private volatile long handoverGeneration;
    private volatile AttemptRef attemptRef = new AttemptRef(0, "");
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the delayed handover runnable. It is only read and written on the main looper.
     */
    private Runnable pendingHandover;
    private String telemetryOwner = "";

    private ConnectionTrace connectionTrace;
    private String attemptLocation = "AUTO";

    /**
     * Multipath switching is attempted only when this list has more than one entry.
     */
    private volatile List<String> pathOrder = Collections.emptyList();

    private String recoveryCountry;

    /**
     * Holds the newest handover stimulus. The worker claims it with compareAndSet, so only one
     * dispatch consumes a given intent, and a newer intent makes older runnables stale.
     */
    private final AtomicReference<HandoverIntent> handoverIntent =
            new AtomicReference<>();
    private final AtomicReference<AppRoute> pendingDefaultReconcile =
            new AtomicReference<>();
    /**
     * A value of -1 means nothing has been dispatched. These two fields keep the last dispatched
     * ticket and generation pair so a repeat for the same pair is coalesced instead of starting a
     * second recovery.
     */
    private long dispatchedHandoverTicket = -1;
    private long dispatchedHandoverGeneration = -1;
    private final CountryRoutePolicy countryPolicy = new CountryRoutePolicy();

    /** Current connection state. */
    private static volatile Snapshot current =
        new Snapshot("stopped", "VPN выключен", "", "");
    /** Set once the service has been created. */
    private static volatile boolean serviceAlive;

    /**
     * Prepares the stores, status preferences, package receiver and notification channels,
     * publishes the stopped state, then registers the network callbacks on the main handler. A
     * registration failure is recorded as a trace decision and does not fail the service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        DoorMemoryStore.attach(this);
        ApiClient.useVersion(this);
        nativeMode = EngineMode.nativeAwg(this);
        AppLanguage.initialize(this);
        // Drops any latency value saved earlier, so a stale reading is not shown after the service
        // restarts.
        getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE)
                .edit().remove("latency_ms").apply();
        // Set before any command can arrive, because REFRESH_NOTIFICATION re-posts only while this
        // is true.
        serviceAlive = true;
        AutoStartStore.clearCachedProfile(this);
        // On television the stored session supplies cookies to ApiClient. On other devices the
        // WebView cookie store is enabled instead.
        if (TvUi.isTelevision(this)) {
            TvSessionStore.initialize(this);
            ApiClient.useCookieSource(TvSessionStore::get);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        NotificationManager notifications =
                getSystemService(NotificationManager.class);
        ControlNotifications.ensureChannels(this);
        // If receiver registration throws, the service keeps running without package add and
        // remove updates.
        try {
            IntentFilter packages = new IntentFilter();
            packages.addAction(Intent.ACTION_PACKAGE_ADDED);
            packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packages.addDataScheme("package");
            // From API 33 a runtime receiver must declare an export flag, and here it is
            // registered as not exported.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(packageWatcher, packages,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(packageWatcher, packages);
            }
        } catch (RuntimeException ignored) {
        }
        // Publishes the stopped state under the current ticket, which is 0 for a fresh service.
        publish(latest.get(), "stopped", "VPN выключен", "", "");
        connectivity = getSystemService(ConnectivityManager.class);
        try {
            // The request requires internet and excludes VPN networks, so the service's own tunnel
            // is never offered as the underlying network. Callbacks are delivered on the main
            // handler, the same thread that owns pendingHandover.
            connectivity.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                            .build(),
                    networkCallback, main);
            callbackObservation(HandoverTrace.Source.PHYSICAL,
                    HandoverTrace.Event.REGISTRATION,
                    HandoverTrace.Decision.REGISTERED, null, null);
        } catch (RuntimeException error) {
            callbackObservation(HandoverTrace.Source.PHYSICAL,
                    HandoverTrace.Event.REGISTRATION,
                    HandoverTrace.Decision.REGISTRATION_FAILED, null, null);
        }
        // Only non-native mode also watches the default network.
        if (!nativeMode) {
            try {
                connectivity.registerDefaultNetworkCallback(defaultNetworkCallback,
                        main);
                callbackObservation(HandoverTrace.Source.DEFAULT,
                        HandoverTrace.Event.REGISTRATION,
                        HandoverTrace.Decision.REGISTERED, null, null);
            } catch (RuntimeException error) {
                callbackObservation(HandoverTrace.Source.DEFAULT,
                        HandoverTrace.Event.REGISTRATION,
                        HandoverTrace.Decision.REGISTRATION_FAILED, null, null);
            }
        }
    }

    /**
     * Must run on the main looper, because it edits noNetworkGrace and pendingHandover without
     * locks. Example: first network A gives changed false and generation 1; then B gives changed
     * true and generation 2; a forced B gives reused true and changed true with generation still
     * 2.
     */
    private void chooseUnderlying(Network next, boolean force) {
        // Adopts the new underlying network and, while a connection is
        // requested, schedules a handover to it.
        if (noNetworkGrace != null) {
            main.removeCallbacks(noNetworkGrace);
            noNetworkGrace = null;
            ConnectionTelemetry.event(this, telemetryOwner, "network_wait", true,
                    "", SystemClock.elapsedRealtime() - noNetworkLostAt,
                    attemptLocation);
        }
        noNetworkSince = 0;
        AttemptRef ref = attemptRef;
        BetaAttempt.Network network = typedNetwork(next);
        boolean reused = force && next.equals(currentNetwork);
        boolean changed = networkWasAvailable
                && (!next.equals(currentNetwork) || force);
        // Only a different network bumps the generation; equals is used, not identity.
        if (!next.equals(currentNetwork)) {
            handoverGeneration++;
        }
        currentNetwork = next;
        MultiPathProfile.underlying = next;
        networkWasAvailable = true;
        // The recovery network is handed to ApiClient only while a connection is wanted.
        if (connectionRequested) {
            ApiClient.recoveryNetwork = next;
        }
        Log.i("ObtatixGuard",
                "chooseUnderlying " + next
                        + " changed=" + changed
                        + " required=" + !reused
                        + " requested=" + connectionRequested);
        handoverTrace(HandoverTrace.Event.ROUTE_EVENT,
                HandoverTrace.Decision.SELECTED, handoverGeneration, false);
        trace("network_change");
        typed(ref, BetaAttempt.Kind.NETWORK_CHANGED, network,
                BetaAttempt.Cause.NONE);
        // Reports a network switch only when the tunnel was already connected.
        if (changed && connectionRequested
                && "connected".equals(current.state)) {
            ConnectionTelemetry.event(this, telemetryOwner, "network_switch",
                    true, "", 0, attemptLocation);
        }
        if (!connectionRequested) {
            return;
        }

        // A required intent for the same ticket and generation that is still undispatched keeps
        // the handover going, even when this callback brings no change.
        HandoverIntent previous = handoverIntent.get();
        boolean pendingRequired = previous != null && previous.required
                && previous.ticket == latest.get()
                && previous.generation == handoverGeneration;
        if (!changed && !pendingRequired) {

            return;
        }

        long ticket = latest.get();
        // A different or unforced network always makes the handover required. A forced reuse is
        // required only if a matching earlier intent for the same target was required, so a
        // required handover is never downgraded.
        boolean required = !reused || (previous != null
                && previous.ticket == ticket
                && previous.generation == handoverGeneration
                && previous.target.equals(next)
                && previous.required);
        HandoverIntent stimulus = new HandoverIntent(ticket, handoverGeneration,
                next, required);
        // Replacing the intent makes any older posted runnable fail handoverCurrent.
        handoverIntent.set(stimulus);
        handoverTrace(HandoverTrace.Event.PENDING_REPLACE,
                required ? HandoverTrace.Decision.REQUIRED
                        : HandoverTrace.Decision.READINESS_ONLY,
                stimulus.generation, required);
        // Keeps at most one posted runnable, which coalesces a burst of callbacks into one check.
        if (pendingHandover != null) {
            main.removeCallbacks(pendingHandover);
        }
        pendingHandover = () -> {
            pendingHandover = null;
            if (!handoverCurrent(stimulus)) {
                return;
            }
            worker.execute(() -> {
                // The check is repeated on the worker because a new command or network may have
                // arrived after the main-thread check.
                if (!handoverCurrent(stimulus)) {
                    handoverTrace(HandoverTrace.Event.RECOVERY_DISPATCH,
                            HandoverTrace.Decision.STALE,
                            stimulus.generation, stimulus.required);
                    return;
                }
                // The same ticket and generation were already dispatched, so this intent is
                // consumed without starting recovery again.
                if (dispatchedHandoverTicket == ticket
                        && dispatchedHandoverGeneration == stimulus.generation) {
                    handoverIntent.compareAndSet(stimulus, null);
                    handoverTrace(HandoverTrace.Event.RECOVERY_DISPATCH,
                            HandoverTrace.Decision.COALESCED,
                            stimulus.generation, stimulus.required);
                    return;
                }
                // A required intent left in place is picked up by pendingRequired on a later
                // network callback.
                if (!recovering && (!stimulus.required
                        || !"connected".equals(current.state))) {
                    // A required intent stays pending; an optional one is dropped.
                    if (!stimulus.required) {
                        handoverIntent.compareAndSet(stimulus, null);
                    }
                    handoverTrace(HandoverTrace.Event.RECOVERY_DISPATCH,
                            HandoverTrace.Decision.DEFERRED,
                            stimulus.generation, stimulus.required);
                    return;
                }
                // The compareAndSet claims the intent. It fails if another intent replaced this
                // one, and the target is rechecked after the claim.
                if (!handoverIntent.compareAndSet(stimulus, null)
                        || !handoverTargetCurrent(stimulus)) {
                    handoverTrace(HandoverTrace.Event.RECOVERY_DISPATCH,
                            HandoverTrace.Decision.STALE,
                            stimulus.generation, stimulus.required);
                    return;
                }
                // The pair is recorded before recovery starts, so a later duplicate stimulus
                // coalesces.
                dispatchedHandoverTicket = ticket;
                dispatchedHandoverGeneration = stimulus.generation;
                handoverTrace(HandoverTrace.Event.RECOVERY_DISPATCH,
                        HandoverTrace.Decision.DISPATCH,
                        stimulus.generation, stimulus.required);
                typed(ref, BetaAttempt.Kind.HANDOVER_START, network,
                        BetaAttempt.Cause.NONE);
                CoreConfig currentConfig = config;
                // Switching paths in place needs more than one path, non-native mode, a config,
                // and a true result from PathSwitcher. Otherwise a full recovery begins with the
                // last startId.
                if (pathOrder.size() > 1 && !nativeMode
                        && currentConfig != null
                        && PathSwitcher.onNetworkChanged(this,
                                currentConfig.controllerPort,
                                currentConfig.controllerSecret, pathOrder)) {
                    Log.i("ObtatixHandover", "multipath switch without restart");
                    return;
                }
                beginRecovery(ticket, lastStartId,
                        "Сеть восстановлена. Восстанавливаем VPN…", 0);
            });
        };
        // Coalesce rapid network changes; a pending settle delay is used once.
        long settleMs = guardSettleMs;
        guardSettleMs = 0;
        main.postDelayed(pendingHandover, Math.max(200L, settleMs));
    }


    /**
     * The identity comparison ensures no newer intent has replaced this one.
     */
    private boolean handoverCurrent(HandoverIntent stimulus) {
        return handoverIntent.get() == stimulus
                && handoverTargetCurrent(stimulus);
    }

    /**
     * An intent is valid only while no newer command was accepted, a connection is still
     * requested, and neither the generation nor the network has moved on.
     */
    private boolean handoverTargetCurrent(HandoverIntent stimulus) {
        return stimulus.ticket == latest.get()
                && connectionRequested
                && stimulus.generation == handoverGeneration
                && stimulus.target.equals(currentNetwork);
    }

    /**
     * Called from onStartCommand on the main thread, so removing the posted runnable here cannot
     * race with it running.
     */
    private void cancelHandover() {
        pendingDefaultReconcile.set(null);
        handoverIntent.set(null);
        if (pendingHandover != null) {
            main.removeCallbacks(pendingHandover);
            pendingHandover = null;
        }
    }

    /**
     * The thread kind is taken from the looper that is current when the trace is recorded.
     */
    private void handoverTrace(HandoverTrace.Event event,
            HandoverTrace.Decision decision, long generation, boolean required) {
        HandoverTrace.record(this, event, decision, generation, required,
                Looper.myLooper() == Looper.getMainLooper()
                        ? HandoverTrace.ThreadKind.MAIN
                        : HandoverTrace.ThreadKind.WORKER);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A null intent gives an empty action, which falls into the autostart path below.
        String action = intent != null ? intent.getAction() : "";
        Intent request;
        // An explicit command keeps its own intent. A null intent or the system VpnService action
        // is handled as an autostart.
        if (intent != null && !"android.net.VpnService".equals(action)) {
            request = intent;
        } else {
            // A null intent or a system always-on start is treated as autostart.
            if (connectionRequested) {
                // A connection already wanted makes a system restart a no-op.
                return START_NOT_STICKY;
            }
            // With autostart disabled or no saved profile, the service briefly enters the
            // foreground with an error notification, leaves the foreground while keeping that
            // notification shown, then stops this start.
            if (!AutoStartStore.enabled(this) || !AutoStartStore.hasProfile(this)) {
                try {
                    // From API 34 a foreground start passes an explicit type, which here is
                    // special use.
                    if (Build.VERSION.SDK_INT >= 34) {
                        startForeground(901,
                                notification("error",
                                        "Постоянная VPN: включите «Автозапуск» в ACMEVPN "
                                                + "и подключитесь один раз."),
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                    } else {
                        startForeground(901,
                                notification("error",
                                        "Постоянная VPN: включите «Автозапуск» в ACMEVPN "
                                                + "и подключитесь один раз."));
                    }
                    stopForeground(false);
                } catch (RuntimeException ignored) {
                }
                stopSelfResult(startId);
                return START_NOT_STICKY;
            }
            // The synthesized intent carries no extras, so the later configPath, accessId, label
            // and attemptId lookups all return null.
            request = new Intent(this, ObtatixVpnService.class)
                    .setAction("ru.obtatix.vpn.action.AUTOSTART");
            action = "ru.obtatix.vpn.action.AUTOSTART";
        }
        if ("ru.obtatix.vpn.action.REFRESH_NOTIFICATION".equals(action)) {
            // Re-posts only while a connection is live or starting. Otherwise the start is stopped
            // unless a connection is wanted.
            if (serviceAlive && ("connected".equals(current.state)
                    || "starting".equals(current.state))) {
                // Clear duplicate suppression so the notification is posted again.
                lastPostedLine = "";
                getSystemService(NotificationManager.class).notify(
                    901,
                    notification(current.state, current.message));
            } else if (!connectionRequested) {
                stopSelfResult(startId);
            }
            return START_NOT_STICKY;
        }

        if ("ru.obtatix.vpn.action.SAVE_AUTOSTART".equals(action)) {
            // The ticket and generation are captured now, on the main thread, so saveAutoStart can
            // tell whether they are still current when it runs on the worker.
            long ticket = latest.get();
            String generation = AutoStartStore.generation(this);
            if (connectionRequested) {
                worker.execute(() -> saveAutoStart(ticket, generation,
                        current.accessId, current.label));
            } else if (!connectionRequested) {
                stopSelfResult(startId);
            }
            return START_NOT_STICKY;
        }

        if ("ru.obtatix.vpn.action.AUTOSTART_DISABLED".equals(action)) {
            if (automaticGeneration != null
                && !"connected".equals(current.state)) {
                action = "ru.obtatix.vpn.action.DISCONNECT";
            } else {
                if (!connectionRequested) {
                    stopSelfResult(startId);
                }
                return START_NOT_STICKY;
            }
        }

        // A missing or unavailable country is ignored. A valid one is written synchronously with
        // commit before the command is treated as a connect, so the connect path can read it.
        if ("ru.obtatix.vpn.action.SWITCH_COUNTRY".equals(action)) {
            String country = request.getStringExtra("country");
            if (country == null || !ServerCountries.isAvailable(this, country)) {
                if (!connectionRequested) {
                    stopSelfResult(startId);
                }
                return START_NOT_STICKY;
            }
            getSharedPreferences("interface", MODE_PRIVATE)
                .edit().putString("country", country).commit();
            action = "ru.obtatix.vpn.action.CONNECT";
        }
        // This check comes before the ticket increment, so a duplicate autostart does not
        // invalidate the attempt in progress.
        if ("ru.obtatix.vpn.action.AUTOSTART".equals(action) && connectionRequested) {
            return START_NOT_STICKY;
        }

        // Every command that reaches here invalidates queued worker tasks and handover intents
        // through the new ticket, then cancels any pending handover and request.
        long ticket = latest.incrementAndGet();
        cancelHandover();
        cancelRequest();
        boolean autostart = "ru.obtatix.vpn.action.AUTOSTART".equals(action);
        // A disconnect keeps the current attempt id. A connect takes the canonical id from the
        // extra, or begins a new one whose origin is autostart or tap.
        String attempt = attemptRef.id;
        if ("ru.obtatix.vpn.action.CONNECT".equals(action)) {
            ClientContext.reason = "user";
        }
        if (autostart || "ru.obtatix.vpn.action.CONNECT".equals(action)) {
            EntryDoors.ROTATION.beginFresh();
            attempt = AttemptIdentity.canonical(request.getStringExtra("attemptId"));
            if (attempt.isEmpty()) {
                attempt = AttemptIdentity.begin(autostart
                        ? BetaAttempt.Origin.AUTOSTART : BetaAttempt.Origin.TAP);
            }
        }
        // The new reference is also kept in a local, so worker closures use this attempt even if a
        // later command replaces the field.
        AttemptRef ref = attemptRef = new AttemptRef(ticket, attempt);
        if (autostart || "ru.obtatix.vpn.action.CONNECT".equals(action)) {
            connectionRequested = true;
            String generation = AutoStartStore.generation(this);
            automaticGeneration = autostart ? generation : null;
            // Clears the previous attempt's diagnostic, report id and autostart-failure flag
            // before the new attempt starts.
            getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE)
                .edit().remove("diagnostic").remove("report_id")
                .remove("autostart_failure").apply();
            String profile = request.getStringExtra("configPath");
            // Labels are bounded, the access id to 64 and the label to 120.
            String accessId = boundedLabel(
                request.getStringExtra("accessId"), 64);
            String label = boundedLabel(request.getStringExtra("label"), 120);
            try {
                if (Build.VERSION.SDK_INT >= 34) {
                    startForeground(901,
                            notification("starting",
                                    "Подключаем VPN…"),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                } else {
                    startForeground(901,
                            notification("starting",
                                    "Подключаем VPN…"));
                }
            } catch (RuntimeException error) {
                // If the foreground start fails, the request flags are undone, the failure is
                // recorded and published as an error, and the worker cleans up only if no newer
                // command came in. The input profile is discarded either way.
                connectionRequested = false;
                automaticGeneration = null;
                typedFailure(ref, error);
                recordDiagnostic(error);
                if (autostart) {
                    getSharedPreferences("obtatix_vpn_status",
                            MODE_PRIVATE).edit()
                        .putBoolean("autostart_failure", true).apply();
                }
                publish(ticket, "error",
                        "Android отклонил запуск VPN-службы. Откройте "
                                + "«Проверить автозапуск» в "
                                + "настройках ACMEVPN.",
                        accessId, label);
                worker.execute(() -> {
                    if (ticket == latest.get()) {
                        cleanup();
                    }
                    discardPendingInput(profile);
                });
                finishForeground(ticket, startId);
                return START_NOT_STICKY;
            }
            publish(ticket, "starting", "Подготавливаем подключение…",
                    accessId, label);
            // The worker resets country, guard and recovery state before startPool, so the new
            // attempt begins clean.
            worker.execute(() -> {
                countryPolicy.reset();
                recoveryCountry = null;
                resetGuard();
                resetRecovery();
                startPool(ticket, startId, generation, autostart, ref);
            });
            return START_NOT_STICKY;
        }

        // Access counts as proven if this attempt ever connected or the state is connected. That
        // choice decides between a disconnect request and a cancel.
        boolean accessProven = AttemptIdentity.everConnected(attemptRef.id)
                || "connected".equals(current.state);
        typed(ref, accessProven ? BetaAttempt.Kind.DISCONNECT_REQUEST
                : BetaAttempt.Kind.CANCEL,
                accessProven ? BetaAttempt.Cause.NONE
                        : BetaAttempt.Cause.CANCELLED);
        // Cleared immediately, so handoverTargetCurrent fails for every pending intent even before
        // the worker runs.
        connectionRequested = false;
        legacyTunnelRetention.terminalCleanup();
        long disconnectedGeneration =
                legacyTunnelRetention.invalidateStarts();
        scheduleTerminalOwnerTeardown(ticket,
                disconnectedGeneration, true);
        automaticGeneration = null;
        worker.execute(() -> {
            // A newer command owns teardown, so this task stops if the ticket has moved on.
            if (ticket != latest.get()) {
                return;
            }
            trace("disconnect");
            countryPolicy.reset();
            recoveryCountry = null;
            resetGuard();
            resetRecovery();
            cleanup();
            typed(ref, BetaAttempt.Kind.DISCONNECTED, BetaAttempt.Cause.NONE);
            connectionTrace = null;
            publish(ticket, "stopped", "VPN выключен", "", "");
            finishForeground(ticket, startId);
        });
        return START_NOT_STICKY;
    }

    /**
     * Instances are immutable and compared by identity, so each call to chooseUnderlying produces
     * a distinct stimulus.
     */
    private static final class HandoverIntent {
        final long ticket;
        final long generation;
        final Network target;
        final boolean required;

        HandoverIntent(long ticket, long generation, Network target,
                boolean required) {
            this.ticket = ticket;
            this.generation = generation;
            this.target = target;
            this.required = required;
        }
    }
}
