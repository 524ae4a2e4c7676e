/*
 * Android VPN service that publishes its status through static, volatile snapshots and follows the
 * device's networks to choose the one the tunnel runs over. Two callbacks feed the network choice.
 * The physical-network callback collects usable non-VPN networks, keeps the current one unless it
 * has lost validation, and falls back to the oldest remaining network when the current one is
 * lost. The default-network callback follows the system default only outside native mode. When no
 * network is left, a delayed timer on the main handler hands off to the worker thread, which
 * starts recovery if the same attempt is still connected.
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
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import ru.obtatix.vpn.diagnostics.BetaAttempt;

/**
 * Final service class; its fields are mostly volatile because the network callbacks, the main
 * handler and several single-thread executors read and write them.
 */
public final class ObtatixVpnService extends VpnService {
    /**
     * Intent action strings the service tells apart; each is a distinct fully qualified name under
     * the package prefix.
     */
    public static final String ACTION_CONNECT = "ru.obtatix.vpn.action.CONNECT";
    public static final String ACTION_DISCONNECT = "ru.obtatix.vpn.action.DISCONNECT";
    public static final String ACTION_SWITCH_COUNTRY = "ru.obtatix.vpn.action.SWITCH_COUNTRY";
    public static final String ACTION_STATUS = "ru.obtatix.vpn.action.STATUS";
    public static final String ACTION_SAVE_AUTOSTART = "ru.obtatix.vpn.action.SAVE_AUTOSTART";
    public static final String ACTION_AUTOSTART = "ru.obtatix.vpn.action.AUTOSTART";
    public static final String ACTION_AUTOSTART_DISABLED = "ru.obtatix.vpn.action.AUTOSTART_DISABLED";
    public static final String ACTION_REFRESH_NOTIFICATION = "ru.obtatix.vpn.action.REFRESH_NOTIFICATION";
    /**
     * Intent extra keys that come with the actions above.
     */
    public static final String EXTRA_ACCESS_ID = "accessId";
    public static final String EXTRA_CONFIG_PATH = "configPath";
    public static final String EXTRA_LABEL = "label";
    public static final String EXTRA_COUNTRY = "country";
    public static final String EXTRA_ATTEMPT_ID = "attemptId";

    /**
     * Aliases holding the same strings as the EXTRA_ keys, so an extra written under either name
     * reads back under the other.
     */
    public static final String ACCESS_ID = EXTRA_ACCESS_ID;
    public static final String CONFIG_PATH = EXTRA_CONFIG_PATH;
    public static final String LABEL = EXTRA_LABEL;

    /**
     * Values for Snapshot.state; isConnected compares against STATE_CONNECTED by string equality.
     */
    public static final String STATE_STOPPED = "stopped";
    public static final String STATE_STARTING = "starting";
    public static final String STATE_CONNECTED = "connected";
    public static final String STATE_ERROR = "error";
    public static final String STATE_EXPIRED = "expired";

    public static final String STATUS_PREFS = "obtatix_vpn_status";

    /**
     * The two notifications have separate ids and separate channels, so posting one never replaces
     * the other.
     */
    private static final int NOTIFICATION = 901;
    private static final int TERM_NOTIFICATION = 902;
    private static final String CHANNEL = "obtatix_vpn";
    private static final String TERM_CHANNEL = "obtatix_access_term";
    /** How long the tunnel may sit with no network at all before recovery starts. */
    static final long NO_NETWORK_GRACE_MS = 20_000;
    private static final long UNPROTECTED_AFTER_MS = 5000L;
    private static final String UNPROTECTED_TEXT = "Вы не защищены. Переподключаемся…";
    private static final boolean ENGINE_BIND_BY_DEFAULT = false;
    /**
     * Static so that status can be read without a service instance; volatile so a write on one
     * thread is seen on others.
     */
    private static volatile TermsSnapshot latestTerms;
    /**
     * Read by Snapshot.isConnected, so a snapshot that still says connected reads as not connected
     * once this flag is false.
     */
    private static volatile boolean serviceAlive;
    /**
     * Starting snapshot: stopped, with empty access id and label, and through constructor chaining
     * an empty attempt id and UNKNOWN stage.
     */
    private static volatile Snapshot current = new Snapshot(
            STATE_STOPPED, "VPN выключен", "", "");
    private static volatile String currentLocation = "";

    /**
     * Pairs access terms with the access id they were read for, so a reader can check that the
     * terms match its own id.
     */
    private static final class TermsSnapshot {
        final String accessId;
        final AccessTerms terms;

        TermsSnapshot(String accessId, AccessTerms terms) {
            this.accessId = accessId;
            this.terms = terms;
        }
    }

    /**
     * Immutable status record; the shorter constructors chain to the full one, filling in an empty
     * attemptId and the UNKNOWN stage.
     */
    public static final class Snapshot {
        public final String state;
        public final String message;
        public final String accessId;
        public final String label;
        public final String attemptId;
        final ConnectionPresentation.Stage uiStage;

        Snapshot(String state, String message, String accessId, String label) {
            this(state, message, accessId, label, "");
        }

        Snapshot(String state, String message, String accessId, String label, String attemptId) {
            this(state, message, accessId, label, attemptId,
                    ConnectionPresentation.Stage.UNKNOWN);
        }

        Snapshot(String state, String message, String accessId, String label,
                 String attemptId, ConnectionPresentation.Stage uiStage) {
            this.state = state;
            this.message = message;
            this.accessId = accessId;
            this.label = label;
            this.attemptId = attemptId;
            this.uiStage = uiStage;
        }

        /**
         * Needs both the connected state and a live service; a stale CONNECTED snapshot left over
         * after the service flag is cleared gives false.
         */
        public boolean isConnected() {
            return STATE_CONNECTED.equals(state) && serviceAlive;
        }
    }

    /**
     * Planned switch to a target network, tagged with the attempt ticket and handover generation
     * it was made under; it is cleared when the current network is lost.
     */
    private static final class HandoverIntent {
        final long ticket;
        final long generation;
        final Network target;
        final boolean required;

        HandoverIntent(long ticket, long generation, Network target, boolean required) {
            this.ticket = ticket;
            this.generation = generation;
            this.target = target;
            this.required = required;
        }
    }

    /**
     * Links an attempt ticket to its id; the typed reference is captured once, when the object is
     * built, and then never changes.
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
     * Route decision recorded with its ticket, generation, target network and the attempt that was
     * observed when it was made.
     */
    private static final class AppRoute {
        final long ticket;
        final long generation;
        final Network target;
        final AttemptRef observed;

        AppRoute(long ticket, long generation, Network target, AttemptRef observed) {
            this.ticket = ticket;
            this.generation = generation;
            this.target = target;
            this.observed = observed;
        }
    }

    private volatile AccessTerms accessTerms;
    private volatile HttpURLConnection activeRequest;
    private ConnectivityManager.NetworkCallback cellularAsk;
    private Runnable cellularRelease;
    private ConnectivityManager connectivity;
    private Runnable expiryCallback;
    private volatile int guardFails;
    /**
     * The underlying network the tunnel runs on now; it is set to null when that network is lost
     * and is compared against every candidate.
     */
    private volatile Network currentNetwork;
    private volatile long handoverGeneration;

    private volatile long guardGraceUntil;
    /**
     * A non-null value counts as the guard being busy, which stops a validated candidate from
     * replacing an unvalidated current network.
     */
    private volatile Network guardHome;
    private int guardHomeOk;
    private volatile long guardNext;
    private volatile String guardOwnAddress;
    private volatile Network guardReported;
    private volatile long guardReportedAt;
    private volatile long guardReturnAt;
    private volatile long guardSettleMs;
    private ScheduledFuture<?> guardTask;
    private volatile boolean guardWarned;
    private Runnable leaseExpiry;
    private boolean networkWasAvailable;
    private long nextDiagnosticNetwork;
    private long nextLatencyProbe;
    private long nextTermsRefresh;
    private long nextTraceSnapshot;
    private Runnable noNetworkGrace;
    private volatile long noNetworkLostAt;
    private volatile long noNetworkSince;
    private Network observedDefaultNetwork;
    private boolean observedDefaultReady;
    private Runnable pendingHandover;
    private volatile boolean recovering;
    private volatile long recoveringSince;
    private boolean recoveryAfterConnected;
    private volatile PoolLease recoveryClaim;
    private volatile String recoveryClaimCookie;
    private volatile String recoveryClaimGeneration;
    private String recoveryCountry;
    private int recoveryFailures;
    private volatile boolean recoveryNoNetwork;
    private ScheduledFuture<?> recoveryTask;
    private AccessTerms recoveryTerms;
    private Runnable unprotectedWarning;
    /** Network the engine is bound to, if any. */
    private volatile Network engineBound;
    private volatile boolean engineBindFailed;

    /** Network kinds in priority order; more than one entry means multipath. */
    private volatile List<String> pathOrder = Collections.emptyList();
    /**
     * Usable networks are kept in insertion order, so after a loss the fallback is the oldest
     * network still usable.
     */
    private final StableUnderlyingNetworkSync nativeNetworkSync = new StableUnderlyingNetworkSync();
    /** Usable networks collected from callbacks: the fallback candidates when a network is lost. */
    private final LinkedHashSet<Network> usableNetworks = new LinkedHashSet<>();
    /**
     * Counters of callback deliveries, safe to update from any thread.
     */
    private final AtomicLong physicalCallbackCount = new AtomicLong();
    private final AtomicLong defaultCallbackCount = new AtomicLong();
    private final LinkedHashMap<Network, Long> diagnosticNetworks = new LinkedHashMap<>();
    private String lastDefaultObservation = "";
    private final AtomicReference<HandoverIntent> handoverIntent = new AtomicReference<>();
    private final AtomicReference<AppRoute> pendingDefaultReconcile = new AtomicReference<>();
    /**
     * -1 means no handover has been dispatched yet; real tickets and generations are expected to
     * be non-negative.
     */
    private long dispatchedHandoverTicket = -1L;
    private long dispatchedHandoverGeneration = -1L;
    /**
     * Physical-network callback: it records every event as a trace and decides whether to change
     * the underlying network.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) {
            typed(attemptRef, BetaAttempt.Kind.NETWORK_AVAILABLE,
                    typedNetwork(network), BetaAttempt.Cause.NONE);
            callbackObservation(HandoverTrace.Source.PHYSICAL, HandoverTrace.Event.CALLBACK_ENTRY,
                    HandoverTrace.Decision.AVAILABLE, network, null);
        }
        @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
            callbackObservation(HandoverTrace.Source.PHYSICAL, HandoverTrace.Event.CALLBACK_ENTRY,
                    HandoverTrace.Decision.CAPABILITIES, network, caps);
            // A network counts as usable only if it is not a VPN and has internet capability;
            // validation is not needed here.
            boolean usable = !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            if (!usable) {
                callbackObservation(HandoverTrace.Source.PHYSICAL,
                        HandoverTrace.Event.CALLBACK_DECISION,
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                                ? HandoverTrace.Decision.VPN_SKIP
                                : HandoverTrace.Decision.NO_INTERNET,
                        network, caps);
                // An unusable network is handled exactly like a lost one, so losing the internet
                // capability can also move the tunnel off the current network.
                lostPhysicalNetwork(network);
                return;
            }
            usableNetworks.add(network);
            // Stay on the current network unless it is unvalidated, no guard is active and the
            // candidate is another, validated network.
            if (currentNetwork != null && usableNetworks.contains(currentNetwork)) {
                NetworkCapabilities currentCaps = connectivity.getNetworkCapabilities(currentNetwork);
                // The dead-until time is looked up for the candidate, not the current network. For
                // example, a deadline of now plus 3000 ms marks the guard as busy for the next 3
                // seconds.
                Long deadUntil = guardDeadUntil.get(network);
                boolean guardBusy = guardHome != null
                        || (deadUntil != null && deadUntil.longValue() > SystemClock.elapsedRealtime());
                boolean currentUnvalidated = currentCaps == null || !currentCaps.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                boolean candidateCanEscapeCurrent = !guardBusy && currentUnvalidated;
                // Keeps the current network when it cannot be escaped, when the candidate is the
                // current network itself, or when the candidate is not validated.
                if (!candidateCanEscapeCurrent || network.equals(currentNetwork)
                        || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    callbackObservation(HandoverTrace.Source.PHYSICAL,
                            HandoverTrace.Event.CALLBACK_DECISION,
                            HandoverTrace.Decision.KEEP_CURRENT, network, caps);
                    return;
                }
            }
            chooseUnderlying(network);
        }
        @Override public void onLost(Network network) {
            typed(attemptRef, BetaAttempt.Kind.NETWORK_LOST,
                    typedNetwork(network), BetaAttempt.Cause.NONE);
            callbackObservation(HandoverTrace.Source.PHYSICAL, HandoverTrace.Event.CALLBACK_ENTRY,
                    HandoverTrace.Decision.LOST, network, null);
            lostPhysicalNetwork(network);
        }

        // Shared by onLost and by the unusable-capabilities branch; losing a network other than
        // the current one only removes it from the set.
        private void lostPhysicalNetwork(Network network) {
            usableNetworks.remove(network);
            if (!network.equals(currentNetwork)) {
                callbackObservation(HandoverTrace.Source.PHYSICAL,
                        HandoverTrace.Event.CALLBACK_DECISION,
                        HandoverTrace.Decision.NOT_SELECTED_LOST, network, null);
                return;
            }
            // Clears the current choice and the copies published to MultiPathProfile and
            // ApiClient, so no one keeps routing over the network that is gone.
            currentNetwork = null;
            MultiPathProfile.underlying = null;
            ApiClient.recoveryNetwork = null;
            handoverIntent.set(null);
            // Cancels a delayed handover that is still waiting, so it cannot fire toward a target
            // chosen before the loss.
            if (pendingHandover != null) {
                main.removeCallbacks(pendingHandover);
                pendingHandover = null;
            }
            if (!usableNetworks.isEmpty()) {
                chooseUnderlying(usableNetworks.iterator().next());
            } else {
                // Stores the attempt counter now; if a newer attempt bumps it before the timer
                // runs, the recovery check fails and nothing is done.
                long latestSeen = latest.get();
                // With more than one path the engine is kept running.
                if (pathOrder.size() > 1 && !nativeMode) {
                    Log.i("ObtatixHandover", "all networks lost, multipath keeps engine");
                    return;
                }
                // A timer that is already waiting is replaced, not stacked, and the loss time is
                // kept from the first loss. For example, losses at 100 s and 110 s push the timer
                // to 130 s, and telemetry then reports 30000 ms.
                if (noNetworkGrace != null) main.removeCallbacks(noNetworkGrace);
                else noNetworkLostAt = SystemClock.elapsedRealtime();
                noNetworkGrace = () -> {
                    noNetworkGrace = null;
                    ConnectionTelemetry.event(ObtatixVpnService.this, telemetryOwner,
                            "network_wait", false, "grace_expired",
                            SystemClock.elapsedRealtime() - noNetworkLostAt,
                            attemptLocation);
                    // The checks run on the worker thread; recovery starts only if the attempt,
                    // the connect request, the connected state and the empty network set all still
                    // hold.
                    worker.execute(() -> {
                        if (latestSeen == latest.get() && connectionRequested
                                && STATE_CONNECTED.equals(current.state) && usableNetworks.isEmpty()) {
                            recordDiagnostic(new IOException("Network lost for more than 20 seconds"));
                            beginRecovery(latestSeen, lastStartId, "Сеть потеряна. Ожидаем интернет…", 0L,
                                    BetaAttempt.Cause.NO_NETWORK);
                        }
                    });
                };
                // Fires once after NO_NETWORK_GRACE_MS on the main looper, and clears its own
                // field as the first step when it runs.
                main.postDelayed(noNetworkGrace, NO_NETWORK_GRACE_MS);
            }
        }
    };
    /** Follows the system default network outside native mode, switching only to a validated,
     * internet-capable, non-VPN default. */
    private final ConnectivityManager.NetworkCallback defaultNetworkCallback =
            new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) {
            callbackObservation(HandoverTrace.Source.DEFAULT, HandoverTrace.Event.CALLBACK_ENTRY,
                    HandoverTrace.Decision.AVAILABLE, network, null);
        }

        @Override public void onLost(Network network) {
            callbackObservation(HandoverTrace.Source.DEFAULT, HandoverTrace.Event.CALLBACK_ENTRY,
                    HandoverTrace.Decision.LOST, network, null);
        }

        @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
            callbackObservation(HandoverTrace.Source.DEFAULT, HandoverTrace.Event.CALLBACK_ENTRY,
                    HandoverTrace.Decision.CAPABILITIES, network, caps);
            // In native mode, or for a VPN default, the event is only traced and the
            // observed-default state is left as it was.
            if (nativeMode || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                callbackObservation(HandoverTrace.Source.DEFAULT,
                        HandoverTrace.Event.CALLBACK_DECISION,
                        nativeMode
                                ? HandoverTrace.Decision.NATIVE_SKIP
                                : HandoverTrace.Decision.VPN_SKIP,
                        network, caps);
                return;
            }
            boolean usable = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            // True only when the already observed default turns from not ready to ready.
            boolean becameReady = usable && network.equals(observedDefaultNetwork)
                    && !observedDefaultReady;
            // Written before the usable check, so a default that is not ready is still remembered
            // and can later count as becoming ready.
            observedDefaultNetwork = network;
            observedDefaultReady = usable;
            if (!usable) {
                handoverTrace(HandoverTrace.Event.ROUTE_EVENT,
                        HandoverTrace.Decision.NOT_READY, handoverGeneration, false);
                return;
            }
            usableNetworks.add(network);
            Log.i("ObtatixGuard", "default network " + network + " ready becameReady="
                    + becameReady + " current=" + currentNetwork);
            // An engine bound to the current network is not moved to a different default.
            if (engineBound != null && engineBound.equals(currentNetwork)
                    && !network.equals(currentNetwork)) {
                return;
            }
            // becameReady is passed on so the choice can tell a fresh validation apart from a
            // repeat update.
            chooseUnderlying(network, becameReady);
        }
    };

    /**
     * Each executor is single-threaded, so the tasks sent to it run one after another, never at
     * the same time.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService expiryWorker = Executors.newSingleThreadScheduledExecutor();
    private final LegacyTunnelRetention legacyTunnelRetention = new LegacyTunnelRetention();
    private final ScheduledExecutorService latencyWorker = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService meterWorker = Executors.newSingleThreadScheduledExecutor();
    private final TrafficMeter meter = new TrafficMeter();
    private ScheduledFuture<?> meterTask;
    /** Last line posted to the notification. */
    private volatile String lastPostedLine = "";
    private final AtomicBoolean latencyInFlight = new AtomicBoolean();
    /**
     * Attempt counter read by the no-network timer; comparing against it tells whether the attempt
     * that started the timer is still the latest.
     */
    private final AtomicLong latest = new AtomicLong();
    /**
     * Placeholder attempt with ticket 0 and an empty id until a real attempt replaces it.
     */
    private volatile AttemptRef attemptRef = new AttemptRef(0L, "");
    /**
     * Handler on the main looper; the no-network grace timer and pending handovers are posted and
     * cancelled through it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile int pid = -1;
    private final NativeAwgTransport nativeTransport = new NativeAwgTransport();
    private boolean nativeMode;
    private Network nativeBoundNetwork;
    private Network nativePublishedNetwork;
    private volatile PoolLease poolLease;
    private volatile boolean connectionRequested;
    private volatile int lastStartId;
    private String statusUrl;
    private volatile String lastConnectedDoor;
    private volatile String automaticGeneration;
    private ScheduledFuture<?> monitor;
    private CoreConfig config;
    private String lastRecoveryReadinessObservation = "";
    /**
     * Per-network deadlines measured in SystemClock.elapsedRealtime; a candidate whose deadline
     * lies in the future counts as the guard being busy.
     */
    private final ConcurrentHashMap<Network, Long> guardDeadUntil = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Network, Long> guardBackoff = new ConcurrentHashMap<>();
    private ParcelFileDescriptor tun;
    /**
     * Second tunnel descriptor; parkLock is the object that accesses to it are meant to
     * synchronize on.
     */
    private ParcelFileDescriptor parkedTun;
    private final Object parkLock = new Object();
    private final TunnelWatchdog tunnelWatchdog = new TunnelWatchdog();
    private EngineDiagnostics.StartupTrace startupTrace;
    private long startupBegan;
    private ConnectionTrace connectionTrace;
    private long attemptBegan;
    private String telemetryOwner = "";
    private String attemptLocation = "AUTO";
    private final CountryRoutePolicy countryPolicy = new CountryRoutePolicy();
    private final RestartBudget restartBudget = new RestartBudget();
}
