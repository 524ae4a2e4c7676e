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
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.system.Os;
import android.util.Log;
import android.webkit.CookieManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONException;
import org.json.JSONObject;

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
   * Static, so it is shared across instances. It is replaced as a whole pair in acceptTerms and
   * never changed in place.
   */
  private static volatile TermsSnapshot latestTerms;
    /**
     * Cleared in onDestroy and read by isConnected and tickMeter, so a stale "connected" snapshot
     * is not reported once the service is gone.
     */
    private static volatile boolean serviceAlive;

    /**
     * All Snapshot fields are final, so a reader of this volatile reference always sees one
     * consistent set of values; the initial value is the stopped state with empty access id and
     * label.
     */
    private static volatile Snapshot current = new Snapshot(
            "stopped",
            "VPN выключен",
            "",
            "");
    /**
     * Static and volatile, so every instance and thread sees the last value written; startPool
     * writes it with AUTO mapped to JP.
     */
    private static volatile String currentLocation = "";
    /**
     * Pairs terms with the access id they were stored for, so `termsSnapshot` can return them only
     * to a caller asking about that same id.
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
     * Immutable status record; callers swap the whole object through the volatile `current`
     * instead of changing fields, so readers never see a half-updated status.
     */
    public static final class Snapshot {
        public final String state;
        public final String message;
        public final String accessId;
        public final String label;
        public final String attemptId;
        final ConnectionPresentation.Stage uiStage;

        /**
         * The shorter constructors fill in an empty `attemptId` and the `UNKNOWN` stage.
         */
        Snapshot(String state, String message, String accessId, String label) {
            this(state, message, accessId, label, "");
        }

        Snapshot(String state, String message, String accessId, String label, String attemptId) {
            this(state, message, accessId, label, attemptId, ConnectionPresentation.Stage.UNKNOWN);
        }

        Snapshot(String state, String message, String accessId, String label, String attemptId, ConnectionPresentation.Stage uiStage) {
            this.state = state;
            this.message = message;
            this.accessId = accessId;
            this.label = label;
            this.attemptId = attemptId;
            this.uiStage = uiStage;
        }

        /**
         * Also requires `serviceAlive`, so a "connected" snapshot left behind after the service
         * stopped reports false.
         */
        public boolean isConnected() {
            return "connected".equals(state) && serviceAlive;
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
     * Bundles the ticket and id with the typed reference captured once at construction; the typed
     * part is later linked to the lease's session id and receives the BetaAttempt events.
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
     * A route decision tied to its ticket and generation; `observed` comes from `refFor(ticket)`
     * and is passed to `typed` when the handover ends.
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
    /**
     * Lets cancelRequest on another thread disconnect the controller call that is currently in
     * flight.
     */
    private volatile HttpURLConnection activeRequest;
    /**
     * Pending cellular request callback; non-null makes askCellular return early, so at most one
     * request is outstanding.
     */
    private ConnectivityManager.NetworkCallback cellularAsk;
    /**
     * Delayed task that drops the cellular request; it reposts itself while the engine stays
     * bound.
     */
    private Runnable cellularRelease;
    private ConnectivityManager connectivity;
    private Runnable expiryCallback;
    /**
     * Consecutive silent tunnel probes on the current network; it is reset to 0 by a live probe,
     * by a switch, and by a return home.
     */
    private volatile int guardFails;
    /**
     * The underlying network the tunnel runs on now; it is set to null when that network is lost
     * and is compared against every candidate.
     */
    private volatile Network currentNetwork;
    /**
     * Increases only when a different network is adopted. A forced reselect of the same network
     * leaves it unchanged, so intents already pending remain valid.
     */
    private volatile long handoverGeneration;

    private volatile long guardGraceUntil;
    /**
     * Wi-Fi or Ethernet network that was left by a guard switch; while set, guardUnderlying checks
     * every 45 s whether it can go back to it.
     */
    private volatile Network guardHome;
    /**
     * Consecutive successful home checks; two are needed before returning home.
     */
    private int guardHomeOk;
    /**
     * Earliest time of the next tunnel probe; the cellular callback sets it to 0 so the next tick
     * probes at once, grace period permitting.
     */
    private volatile long guardNext;
    /**
     * Address of the service host, resolved once after the first successful probe and kept for
     * later fallback probes.
     */
    private volatile String guardOwnAddress;
    /**
     * Together with guardReportedAt, throttles reportDeadToAndroid per network.
     */
    private volatile Network guardReported;
    private volatile long guardReportedAt;
    /**
     * Earliest time of the next home check; 30 s after leaving home, then every 15 s.
     */
    private volatile long guardReturnAt;


    /**
     * Holds a one-shot settle delay that the next chooseUnderlying reads and resets to zero.
     * Handovers after that use the 200 ms floor.
     */
    private volatile long guardSettleMs;
    private ScheduledFuture<?> guardTask;

    /**
     * Whether the warning is shown; guardWarn ignores calls that would not change it.
     */
    private volatile boolean guardWarned;
    private Runnable leaseExpiry;
    /**
     * Stays false until the first network is adopted, so that first network never counts as a
     * change and does not start a handover.
     */
    private boolean networkWasAvailable;
    private long nextDiagnosticNetwork;
    /**
     * These three deadlines are elapsedRealtime milliseconds; the monitor compares the clock
     * against them to throttle periodic work.
     */
    private long nextLatencyProbe;
    private long nextTermsRefresh;
    private long nextTraceSnapshot;
    /**
     * Holds the grace runnable posted on main. A newly chosen network cancels it and sets it to
     * null.
     */
    private Runnable noNetworkGrace;
    /**
     * Holds the time the network was lost, so the network_wait telemetry can report elapsed time
     * when a network returns during the grace period.
     */
    private volatile long noNetworkLostAt;
    private volatile long noNetworkSince;
    private Network observedDefaultNetwork;
    private boolean observedDefaultReady;
    /**
     * Holds the delayed handover runnable. It is only read and written on the main looper.
     */
    private Runnable pendingHandover;
    /**
     * While true, the worker dispatches a handover even if it is optional or the state is not
     * connected.
     */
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
    /**
     * The engine is bound to an interface only while this equals currentNetwork and
     * engineBindAllowed() agrees; otherwise it is cleared during connect.
     */
    private volatile Network engineBound;
    /**
     * Once true, engineBindAllowed always returns false.
     */
    private volatile boolean engineBindFailed;
    /**
     * Empty until CoreConfig.prepare succeeds. A size above one switches on the multipath
     * behaviour in the monitor and after connect.
     */
    private volatile List<String> pathOrder = Collections.emptyList();
    /**
     * Usable networks are kept in insertion order, so after a loss the fallback is the oldest
     * network still usable.
     */
    private final StableUnderlyingNetworkSync nativeNetworkSync = new StableUnderlyingNetworkSync();
    /**
     * Synchronized, since the worker reads it while the network callbacks change it.
     */
    private final Set<Network> usableNetworks = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Counters of callback deliveries, safe to update from any thread.
     */
    private final AtomicLong physicalCallbackCount = new AtomicLong();
    private final AtomicLong defaultCallbackCount = new AtomicLong();
    /**
     * Insertion order lets `diagnosticToken` evict the oldest entry once 128 networks are held.
     */
    private final java.util.LinkedHashMap<Network, Long> diagnosticNetworks = new java.util.LinkedHashMap<>();
    private String lastDefaultObservation = "";

    /**
     * Holds the newest handover stimulus. The worker claims it with compareAndSet, so only one
     * dispatch consumes a given intent, and a newer intent makes older runnables stale.
     */
    private final AtomicReference<HandoverIntent> handoverIntent =
            new AtomicReference<>();
    /**
     * Holds at most one queued default-network reconcile; `reconcileAppDefault` claims it with
     * compareAndSet.
     */
    private final AtomicReference<AppRoute> pendingDefaultReconcile = new AtomicReference<>();
    /**
     * A value of -1 means nothing has been dispatched. These two fields keep the last dispatched
     * ticket and generation pair so a repeat for the same pair is coalesced instead of starting a
     * second recovery.
     */
    private long dispatchedHandoverTicket = -1;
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
     * Each executor has a single thread, so tasks on one run in the order they were submitted;
     * lease-expiry teardown runs on expiryWorker rather than on worker, where recovery runs.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
  /**
   * Runs the expiry teardown apart from worker; once the teardown finishes, it queues
   * stopForExpired on worker.
   */
  private final ScheduledExecutorService expiryWorker =
      Executors.newSingleThreadScheduledExecutor();
    /**
     * On disconnect, terminalCleanup runs first, then invalidateStarts returns the generation that
     * is handed to scheduleTerminalOwnerTeardown.
     */
    private final LegacyTunnelRetention legacyTunnelRetention =
            new LegacyTunnelRetention();
    private final ScheduledExecutorService latencyWorker = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService meterWorker = Executors.newSingleThreadScheduledExecutor();
    private final TrafficMeter meter = new TrafficMeter();
    private ScheduledFuture<?> meterTask;
    /**
     * Last text shown by the meter notification; publish resets it to "" so the next tick always
     * reposts.
     */
    private volatile String lastPostedLine = "";
    private final AtomicBoolean latencyInFlight = new AtomicBoolean();
    /**
     * Ticket of the newest attempt. Every stage, tunnel start lambda and monitor tick compares its
     * own ticket with this value, and a mismatch means the attempt has been superseded.
     */
    private final AtomicLong latest = new AtomicLong();
  /**
   * refFor hands this back only when its ticket matches, so outcomes for a stale attempt are
   * dropped in typed.
   */
  private volatile AttemptRef attemptRef = new AttemptRef(0, "");
    /**
     * Handler on the main looper; the no-network grace timer and pending handovers are posted and
     * cancelled through it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Engine process id, or -1 when there is none. The expiry teardown reads it and resets it to -1
   * before stopping, so a later teardown finds nothing to stop.
   */
  private volatile int pid = -1;
    private final NativeAwgTransport nativeTransport = new NativeAwgTransport();
    /**
     * Fixed in onCreate. In native mode the default-network callback is never registered and
     * multipath switching is skipped.
     */
    private boolean nativeMode;
    /** Network bound to the current native sender. */
    private Network nativeBoundNetwork;
    /** Network last published through setUnderlyingNetworks. */
    private Network nativePublishedNetwork;
    private volatile PoolLease poolLease;
    /**
     * Cleared first by onRevoke and onDestroy; cleanup reads it to decide whether to close the
     * parked tunnel, park the native transport and keep engine state files.
     */
    private volatile boolean connectionRequested;

    /**
     * Holds the most recent startId. Handover recovery passes it to beginRecovery because it runs
     * outside any start command.
     */
    private volatile int lastStartId;
    private String statusUrl;
    private volatile String lastConnectedDoor;
    /**
     * Holds the autostart generation only when the current connection began from an autostart, and
     * is null after a user connect or a disconnect. AUTOSTART_DISABLED becomes a disconnect only
     * while this is non-null and the state is not yet connected.
     */
    private volatile String automaticGeneration;
    private ScheduledFuture<?> monitor;
    private CoreConfig config;
    private String lastRecoveryReadinessObservation = "";
    /**
     * Per-network deadlines measured in SystemClock.elapsedRealtime; a candidate whose deadline
     * lies in the future counts as the guard being busy.
     */
    private final ConcurrentHashMap<Network, Long> guardDeadUntil = new ConcurrentHashMap<>();
    /**
     * Last backoff given to a network after a failed guard check: 20 s the first time, then
     * doubled on each failure up to 60 s, and removed once a probe on it succeeds.
     */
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

    /*
     * Holds the process-wide VPN status and tracks which physical network the VPN runs over. Status
     * lives in static volatile fields that other components read, and `serviceAlive` decides whether
     * that stored status is reported or replaced by a stopped status. An autostart failure is saved in
     * shared preferences so a later process can show the error again. For network changes, the app's
     * default network is checked for readiness (not a VPN, has internet, validated). Reconcile,
     * capture and acknowledge steps each re-check the ticket from `latest`, `handoverGeneration` and
     * `currentNetwork` so that stale work is dropped. Network events go to `HandoverTrace` as small
     * numeric tokens rather than `Network` objects.
     */
    private final BroadcastReceiver packageWatcher = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a package URI are ignored, as are events about this app itself.
            if (intent == null || intent.getData() == null) return;
            String packageName = intent.getData().getSchemeSpecificPart();
            if (packageName == null || packageName.equals(getPackageName())) return;
            if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                // An uninstall that is part of an update is skipped; a real removal cancels
                // notification 904.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
                NotificationManager manager = getSystemService(NotificationManager.class);
                manager.cancel(ControlNotifications.PACKAGE_HINT);
                return;
            }
            // Only fresh installs continue; installs that replace an existing package are ignored.
            if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                return;
            }
            // A hint is shown only while connected and only for packages that `ApplicationBypass`
            // reports as excluded.
            if ("connected".equals(current.state) && ApplicationBypass.excluded(ObtatixVpnService.this, packageName)) {
                // Falls back to the raw package name when the label lookup throws.
                String label = packageName;
                try {
                    PackageManager packages = getPackageManager();
                    ApplicationInfo info = packages.getApplicationInfo(packageName, 0);
                    label = String.valueOf(packages.getApplicationLabel(info));
                } catch (PackageManager.NameNotFoundException ignored) {
                } catch (RuntimeException ignored) {
                }
                ControlNotifications.packageHint(ObtatixVpnService.this, label);
            }
        }
    };

    /**
     * Returns "" whenever the service is not alive, even if a location is still stored.
     */
    public static String currentLocation() {
        return serviceAlive ? currentLocation : "";
    }

    /**
     * Example: terms stored for id "a" are returned for "a"; a call with "b", or after
     * `clearTermsSnapshot`, gets null.
     */
    public static AccessTerms termsSnapshot(String accessId) {
        TermsSnapshot snapshot = latestTerms;
        return snapshot != null && snapshot.accessId.equals(accessId) ? snapshot.terms : null;
    }

    public static void clearTermsSnapshot() {
        latestTerms = null;
    }

    /**
     * When the service is not alive, "error" and "expired" snapshots are still returned so the
     * reason stays visible; any other state is reported as a fresh stopped snapshot.
     */
    public static Snapshot snapshot() {
        return !serviceAlive && !"error".equals(current.state) && !"expired".equals(current.state)
            ? new Snapshot("stopped", "VPN выключен", "", "") : current;
    }

    public static boolean isServiceAlive() {
        return serviceAlive;
    }

    /**
     * Does nothing if the service is already alive. Otherwise it sets an error snapshot and saves
     * the flag, state and message. It then builds a diagnostic with state "not-started", stores a
     * local report, and saves the diagnostic under a new random report id.
     */
    static void startupFailure(Context context, Throwable throwable) {
        if (serviceAlive) return;
        if (!serviceAlive) {
            current = new Snapshot(
                "error",
                "Android не разрешил автозапуск. Откройте приложение и подключитесь вручную.",
                "",
                ""
            );
        }
        context.getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE)
            .edit()
            .putBoolean("autostart_failure", true)
            .putString("state", "error")
            .putString("message", "Android не разрешил автозапуск. Откройте приложение и подключитесь вручную.")
            .apply();
        String diagnostic = EngineDiagnostics.describeFailure(
            context,
            null,
            "not-started",
            throwable
        );
        ConnectionTrace.rememberLocalReport(
            context,
            "",
            diagnostic,
            AutomaticDiagnostic.format(context, throwable, null, null)
        );
        context.getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE)
            .edit()
            .putString("diagnostic", diagnostic)
            .putString("report_id", UUID.randomUUID().toString())
            .apply();
    }

    /**
     * Shows the saved autostart error once, then removes the flag so the next call does not show
     * it again.
     */
    public static void restoreStartupFailure(Context context) {
        if (serviceAlive) return;
        SharedPreferences prefs =
            context.getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE);
        if (prefs.getBoolean("autostart_failure", false)) {
            current = new Snapshot(
                "error",
                "Android не разрешил автозапуск. Откройте приложение и подключитесь вручную.",
                "",
                ""
            );
            prefs.edit().remove("autostart_failure").apply();
        }
    }

    private boolean engineRunning() {
        if (nativeMode) {
            return nativeTransport.running();
        }
        // Both checks are needed: pid -1 skips the liveness probe entirely.
        return pid > 0 && NativeCore.isAlive(pid);
    }

    /**
     * Synchronized because callbacks and workers share the map and counter. A null network maps to
     * 0, and tokens start at 1. Example: the 129th distinct network evicts the oldest entry and
     * gets token 129; if the evicted network shows up again, it gets a new token.
     */
    private synchronized long diagnosticToken(Network network) {
        if (network == null) return 0L;
        Long existing = diagnosticNetworks.get(network);
        if (existing != null) return existing;
        long token = ++nextDiagnosticNetwork;
        if (diagnosticNetworks.size() >= 128) {
            diagnosticNetworks.remove(diagnosticNetworks.keySet().iterator().next());
        }
        diagnosticNetworks.put(network, token);
        return token;
    }

    /**
     * Counts callback entries per source; any source other than PHYSICAL goes to the default
     * counter. Then it records the event with both network tokens and the counters.
     */
    private void callbackObservation(
        HandoverTrace.Source source,
        HandoverTrace.Event event,
        HandoverTrace.Decision decision,
        Network network,
        NetworkCapabilities capabilities
    ) {
        try {
            if (event == HandoverTrace.Event.CALLBACK_ENTRY) {
                if (source == HandoverTrace.Source.PHYSICAL)
                    physicalCallbackCount.incrementAndGet();
                else
                    defaultCallbackCount.incrementAndGet();
            }
            // Bits: 4 = VPN transport, 2 = internet, 1 = validated; -1 when unknown.
            int capabilityMask = capabilities == null ? -1 : (
                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? 4 : 0)
                | (capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET) ? 2 : 0)
                | (capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 1 : 0)
            );
            HandoverTrace.observe(
                this,
                event,
                decision,
                source,
                nativeMode,
                diagnosticToken(network),
                diagnosticToken(currentNetwork),
                capabilityMask,
                latest.get(),
                physicalCallbackCount.get(),
                defaultCallbackCount.get(),
                Looper.myLooper() == Looper.getMainLooper()
                    ? HandoverTrace.ThreadKind.MAIN
                    : HandoverTrace.ThreadKind.WORKER
            );
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Sorts the active default network into one decision, first match wins: none, query failed,
     * VPN, no internet, unvalidated, then same or different from the selected network.
     */
    private void observeAppDefault() {
        try {
            Network active = connectivity.getActiveNetwork();
            // Reads the volatile `currentNetwork` once, so the comparison and the trace use the
            // same value.
            Network current = currentNetwork;
            if (active == null) {
                defaultObservation(HandoverTrace.Decision.ACTIVE_NONE, null,
                    current, null);
                return;
            }
            NetworkCapabilities caps = connectivity.getNetworkCapabilities(active);
            HandoverTrace.Decision decision;
            if (caps == null)
                decision = HandoverTrace.Decision.QUERY_UNAVAILABLE;
            else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                decision = HandoverTrace.Decision.ACTIVE_VPN;
            else if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                decision = HandoverTrace.Decision.NO_INTERNET;
            else if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                decision = HandoverTrace.Decision.UNVALIDATED;
            else if (active.equals(current))
                decision = HandoverTrace.Decision.ACTIVE_SAME;
            else
                decision = HandoverTrace.Decision.ACTIVE_DIFFERENT;
            defaultObservation(decision, active, current, caps);
        } catch (RuntimeException ignored) {
            // A failed query is still recorded, using the selected network read at that point.
            defaultObservation(HandoverTrace.Decision.QUERY_UNAVAILABLE, null,
                currentNetwork, null);
        }
    }

    /**
     * Builds a key from the decision, both tokens, the ticket and both counters. It records
     * nothing when the key equals the last one, so repeated polls with no change leave one trace
     * entry.
     */
    private void defaultObservation(
        HandoverTrace.Decision decision,
        Network active,
        Network current,
        NetworkCapabilities capabilities
    ) {
        try {
            String state = decision.name() + ':' + diagnosticToken(active)
                + ':' + diagnosticToken(current) + ':' + latest.get() + ':'
                + physicalCallbackCount.get() + ':' + defaultCallbackCount.get();
            if (state.equals(lastDefaultObservation)) return;
            lastDefaultObservation = state;
            int mask =
                capabilities == null ? -1 : (
                    (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? 4 : 0)
                    | (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ? 2 : 0)
                    | (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 1 : 0)
                );
            HandoverTrace.observe(
                this,
                HandoverTrace.Event.DEFAULT_SNAPSHOT,
                decision,
                HandoverTrace.Source.MONITOR,
                nativeMode,
                diagnosticToken(active),
                diagnosticToken(current),
                mask,
                latest.get(),
                physicalCallbackCount.get(),
                defaultCallbackCount.get(),
                HandoverTrace.ThreadKind.WORKER
            );
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Returns the active network only when it is a non-VPN network with validated internet.
     * Returns null in native mode, on any failed check or on an exception.
     */
    private Network readyAppDefault() {
        if (nativeMode) return null;
        Network active = null;
        try {
            active = connectivity.getActiveNetwork();
            NetworkCapabilities caps = active == null ? null : connectivity.getNetworkCapabilities(active);
            if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                active = null;
            }
        } catch (RuntimeException ignored) {
            active = null;
        }
        return active;
    }

    /**
     * Starts a switch to the ready default network when it differs from the selected one. It skips
     * the switch if the generation changed during the check or the engine is bound to the selected
     * network. The work runs on the main thread, and the route is rebuilt from scratch there.
     */
    private void reconcileAppDefault(long ticket) {
        if (nativeMode || ticket != latest.get() || !connectionRequested) return;
        long generation = handoverGeneration;
        Network ready = readyAppDefault();
        if (ready == null || ready.equals(currentNetwork) || generation != handoverGeneration)
            return;
        Network bound = engineBound;
        if (bound != null && bound.equals(currentNetwork)) return;
        AppRoute route = new AppRoute(ticket, generation, ready, refFor(ticket));
        // Only one reconcile can be queued; if one is already pending, this call adds nothing.
        if (!pendingDefaultReconcile.compareAndSet(null, route)) return;
        // If the post is rejected, the slot is cleared so later calls can queue again.
        if (!main.post(() -> {
            try {
                if (pendingDefaultReconcile.get() != route
                    || ticket != latest.get()
                    || !connectionRequested
                    || route.generation != handoverGeneration) {
                    return;
                }
                // Checks readiness again on the main thread, because the default network, ticket
                // or generation may have changed after posting.
                Network current = readyAppDefault();
                if (!route.target.equals(current)
                    || route.target.equals(currentNetwork)
                    || ticket != latest.get()
                    || !connectionRequested
                    || route.generation != handoverGeneration
                    || pendingDefaultReconcile.get() != route) {
                    return;
                }
                chooseUnderlying(route.target, false);
                handoverTrace(HandoverTrace.Event.DEFAULT_RECONCILE,
                    HandoverTrace.Decision.SELECTED, handoverGeneration, true);
            } finally {
                // Clears the slot only if it still holds this route, so a newer route is never
                // erased.
                pendingDefaultReconcile.compareAndSet(route, null);
            }
        })) {
            pendingDefaultReconcile.compareAndSet(route, null);
        }
    }

    /**
     * Returns a route only when the selected network is the ready default and no field changed
     * between the reads. Otherwise it returns null, which `acknowledgeEngineRoute` ignores.
     */
    private AppRoute captureEngineRoute(long ticket) {
        if (nativeMode || ticket != latest.get() || !connectionRequested) return null;
        long generation = handoverGeneration;
        Network selected = currentNetwork;
        Network active = readyAppDefault();
        if (selected == null || !selected.equals(active)
            || generation != handoverGeneration
            || !selected.equals(currentNetwork)
            || ticket != latest.get()
            || !connectionRequested) {
            return null;
        }
        return new AppRoute(ticket, generation, active, refFor(ticket));
    }

    /**
     * Confirms that a captured route is still current and still the active default. Any pending
     * handover intent must match its ticket, generation and target exactly and be cleared by
     * compareAndSet. Only then does it record the handover end and store the dispatched ticket and
     * generation.
     */
    private void acknowledgeEngineRoute(AppRoute route) {
        if (route == null || !appliedRouteCurrent(route)) return;
        Network activeNow = readyAppDefault();
        if (!route.target.equals(activeNow) || !appliedRouteCurrent(route)) return;
        HandoverIntent pending = handoverIntent.get();
        if (pending != null) {
            if (pending.ticket != route.ticket
                || pending.generation != route.generation
                || !pending.target.equals(route.target)
                || !handoverIntent.compareAndSet(pending, null)) {
                return;
            }
        }
        // Checked once more after clearing the intent, since state may have moved on in the
        // meantime.
        if (!appliedRouteCurrent(route)) return;
        typed(route.observed, BetaAttempt.Kind.HANDOVER_END, BetaAttempt.Cause.NONE);
        dispatchedHandoverTicket = route.ticket;
        dispatchedHandoverGeneration = route.generation;
        handoverTrace(HandoverTrace.Event.ENGINE_ROUTE_ACK,
            HandoverTrace.Decision.APPLIED, route.generation, false);
    }

    /**
     * True only outside native mode, while a connection is requested and the ticket, generation
     * and target all still match.
     */
    private boolean appliedRouteCurrent(AppRoute route) {
        return !nativeMode && route.ticket == latest.get() && connectionRequested
            && route.generation == handoverGeneration
            && route.target.equals(currentNetwork);
    }

    /**
     * The single-argument form always passes false as the second flag.
     */
    private void chooseUnderlying(Network network) {
        chooseUnderlying(network, false);
    }

    /*
     * Runs the VPN service: it turns start intents into connect, disconnect, autostart, country-switch
     * and notification-refresh actions, and it follows the physical network so that a live connection
     * can move to a new underlying network. Every accepted connect or disconnect increments the latest
     * ticket, and worker tasks compare their captured ticket against it, so superseded requests do
     * nothing. Network callbacks arrive on the main looper and lead to chooseUnderlying, which records
     * a HandoverIntent and posts a delayed runnable. That runnable rechecks the intent on the main
     * thread and again on the worker before it dispatches a multipath switch or a full recovery.
     */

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
                        startForeground(NOTIFICATION,
                                notification("error",
                                        "Постоянная VPN: включите «Автозапуск» в ACMEVPN "
                                                + "и подключитесь один раз."),
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                    } else {
                        startForeground(NOTIFICATION,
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
                    NOTIFICATION,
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
                    startForeground(NOTIFICATION,
                            notification("starting",
                                    "Подключаем VPN…"),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                } else {
                    startForeground(NOTIFICATION,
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

    /*
     * Runs one VPN start attempt. startPool checks for a network, then takes a PoolLease or reuses a
     * claimed one, and authenticates a session. It polls the server until an allocation is ready,
     * fetches the profile, writes it to a private temporary file and hands that path to connect. Each
     * attempt carries a ticket: checkCurrent(ticket) runs between steps, and only the attempt whose
     * ticket equals latest may reset shared state or publish a final status. A failure goes first to
     * retryRecoveryClaim or recoverFailure, depending on how far the attempt got; otherwise the lease
     * is cleaned up and an error or stopped state is published.
     */

    private void startPool(long ticket, int recoveryEpoch, String recoveredCountry, boolean requireUnderlyingProbe, AttemptRef ref) {
        // When automaticGeneration is set, recoverFailure is never tried and the retry helper is
        // built in degraded mode.
        boolean degradedRecovery = automaticGeneration != null;
        // A fresh recovery only comes after a connected session was lost and not under automatic
        // generation; only such attempts claim and reuse a lease.
        boolean freshRecoveryAttempt = recovering && recoveryAfterConnected && !degradedRecovery;
        // Set once the profile stage is reached; only failures from there on
        // may go through recoverFailure, earlier ones through retryRecoveryClaim.
        boolean reachedProfile = false;
        var profiledStart = StartupProfiler.current();
        // A random name per attempt keeps concurrent attempts from sharing the file; the outer
        // finally deletes it on every exit, even when it was never written.
        var pendingConfig = new File(getFilesDir(), "pending-" + UUID.randomUUID() + ".json");
        try {
            checkCurrent(ticket);
            StartupProfiler.Span profiledSpan;
            // False only when a claimed recovery lease will be reused below, so cleanup is told
            // not to expect a fresh lease.
            boolean createFreshLease = !freshRecoveryAttempt || recoveryClaim == null;
            cleanup(createFreshLease);
            checkCurrent(ticket);
            // Without a ready network the attempt is handed to beginRecovery and returns with no
            // error; the finally block still runs.
            if (!hasReadyUnderlyingNetwork()) {
                beginRecovery(ticket, recoveryEpoch,
                        "Нет интернета. Подключимся, когда появится сеть…",
                        0L, BetaAttempt.Cause.NO_NETWORK);
                return;
            }
            telemetryOwner = "";
            connectionTrace = null;
            attemptBegan = startupBegan = SystemClock.elapsedRealtime();
            startupTrace = new EngineDiagnostics.StartupTrace();
            startupTrace.stage = EngineDiagnostics.Stage.AUTH_SESSION;
            publish(ticket, "starting", "Получаем настройки…", "", "",
                    ConnectionPresentation.Stage.SETTINGS);
            // When asked to, wait up to 30 s for an underlying network.
            if (requireUnderlyingProbe) {
                long networkDeadline = SystemClock.elapsedRealtime() + 30_000;
                // Waits in 1 s steps and only until the deadline; if no network appears the
                // attempt goes on rather than failing here.
                while (!hasUnderlyingNetwork() && SystemClock.elapsedRealtime() < networkDeadline) {
                    checkCurrent(ticket);
                    Thread.sleep(1_000);
                }
            }
            PoolLease lease;
            // A retry of a fresh recovery reuses the claimed lease; otherwise a new lease is built
            // for recoveryCountry.
            if (freshRecoveryAttempt && recoveryClaim != null) lease = recoveryClaim;
            else lease = new PoolLease(this, recoveryCountry);
            // recoveryCountry is consumed by one attempt, so later attempts fall back to the
            // default location.
            recoveryCountry = null;
            poolLease = lease;
            attemptLocation = lease.location;
            // AUTO is reported as JP for the active location.
            currentLocation = "AUTO".equals(lease.location) ? "JP" : lease.location;
            // The first fresh recovery attempt records the lease, session cookie and generation;
            // retries then reuse them instead of starting over.
            if (freshRecoveryAttempt && recoveryClaim == null) {
                recoveryClaimCookie = ApiClient.currentSessionCookie();
                recoveryClaimGeneration = recoveredCountry;
                recoveryClaim = lease;
            }
            String authenticatedCookie;
            // Recovery retries authenticate against the cookie captured when the claim was made,
            // not the current one.
            if (freshRecoveryAttempt) {
                authenticatedCookie = recoveryClaimCookie;
            } else {
                authenticatedCookie = ApiClient.currentSessionCookie();
            }
            // Each retry step aborts with CancellationException if the ticket is stale or the
            // session cookie no longer matches the one this attempt started with.
            var retry = new BootStartupRetry(() -> {
                checkCurrent(ticket);
                if (!ApiClient.cookieMatches(authenticatedCookie)) throw new CancellationException();
            }, BootStartupRetry.DEFAULT_BUDGET_MILLIS, degradedRecovery);
            JSONObject data;
            try {
                // The retry is installed on the lease's api only for the auth and allocation
                // phase; the inner finally removes it and closes it even on failure.
                lease.api.useStartupRetry(retry);
                typed(ref, BetaAttempt.Kind.AUTH_START, BetaAttempt.Cause.NONE);
                JSONObject connection = retry.retry(lease.api::connectionSession, ApiClient::temporaryStartupFailure);
                typed(ref, BetaAttempt.Kind.AUTH_END, BetaAttempt.Cause.NONE);
                AttemptIdentity.link(ref.typed, lease.sessionId);
                typed(ref, BetaAttempt.Kind.CONFIG_START, BetaAttempt.Cause.NONE);
                // A response without user.username throws JSONException, which the outer catch
                // handles like any other start failure.
                telemetryOwner = connection.getJSONObject("user").getString("username");
                checkCurrent(ticket);
                try {
                    connectionTrace = new ConnectionTrace(this, telemetryOwner, lease);
                    trace("connect_start");
                } catch (Exception traceSchemaFailure) {
                    // Diagnostics are optional; a failed trace never blocks the start.
                    connectionTrace = null;
                }
                startupTrace.stage = EngineDiagnostics.Stage.SESSION_ALLOCATE;
                // Poll the allocation while the server reports it pending, for at most 60 s.
                long connectDeadline = SystemClock.elapsedRealtime() + 60_000;
                // Example: pending, pending, ready pauses twice for 500 ms and then breaks with
                // ready; ended throws Revoked; any other state breaks and fails below; pending
                // past 60 s throws BudgetExpired.
                while (true) {
                    checkCurrent(ticket);
                    data = retry.retry(() -> lease.request("connect"), ApiClient::temporaryStartupFailure);
                    if ("ended".equals(data.optString("state"))) {
                        throw new PoolLease.Revoked();
                    }
                    if (data.optString("state").equals("ready")) trace("session_allocate");
                    checkCurrent(ticket);
                    if (!data.optString("state").equals("pending")) break;
                    if (SystemClock.elapsedRealtime() >= connectDeadline) {
                        throw new StartupProbe.BudgetExpired(
                                "Сервер готовит подключение. Попробуйте снова чуть позже.");
                    }
                    retry.pause(500L);
                }
            } finally {
                retry.close();
                lease.api.useStartupRetry(null);
            }
            if (!data.optString("state").equals("ready")) {
                throw new IOException("Сейчас нет свободного подключения. Попробуйте позже.");
            }
            startupTrace.stage = EngineDiagnostics.Stage.PREPARE_PROFILE;
            // From here on failures may go to recoverFailure instead of retryRecoveryClaim.
            reachedProfile = true;
            var access = data.getJSONObject("access");
            if (nativeMode) NativeRoutingPolicy.compile(access.optJSONObject("policy")).requireFullTunnelCompatible();
            // Parsing through UUID rejects a malformed id before it is placed in the
            // managed-config URL path.
            String id = UUID.fromString(access.getString("id")).toString();
            JSONObject profile;
            // An embedded bootstrap config saves the separate managed-config request.
            if (data.has("bootstrap")) profile = data.getJSONObject("bootstrap").getJSONObject("config");
            else profile = lease.api.get("/api/accesses/" + id + "/managed-config/?device_id=" + lease.deviceId);
            if (!nativeMode) RoutingContext.attach(profile, access, lease.deviceId);
            typed(ref, BetaAttempt.Kind.CONFIG_END, BetaAttempt.Cause.NONE);
            // A fresh profiling attempt covers the stages from here on.
            profiledStart = StartupProfiler.beginAttempt();
            profiledSpan = profiledStart.open(StartupProfiler.Stage.TRACE_FETCH);
            try {
                trace("config_fetch");
                checkCurrent(ticket);
            } catch (Exception | LinkageError exception) {
                profiledSpan.fail(exception);
                throw exception;
            } finally {
                profiledSpan.close();
            }
            // Lease expiry is checked only after fetching, so a slow fetch cannot hand over a
            // stale profile.
            if (lease.expired()) throw new IOException("Время подключения истекло. Подключитесь снова.");
            publish(ticket, "starting", "Подготавливаем подключение…", id, "OBTATIX VPN",
                    ConnectionPresentation.Stage.PREPARE);
            profiledSpan = profiledStart.open(StartupProfiler.Stage.HANDOFF_SYNC);
            try {
                // sync forces the bytes to disk before connect gets the path, and chmod 0600
                // limits the file to its owner.
                try (FileOutputStream output = new FileOutputStream(pendingConfig)) {
                    output.write(profile.toString().getBytes(StandardCharsets.UTF_8));
                    output.getFD().sync();
                }
                Os.chmod(pendingConfig.getPath(), 0600);
            } catch (Exception | LinkageError exception) {
                profiledSpan.fail(exception);
                throw exception;
            } finally {
                profiledSpan.close();
            }
            connect(ticket, recoveryEpoch, pendingConfig.getPath(), id, "OBTATIX VPN",
                    recoveredCountry, requireUnderlyingProbe, ref);
        } catch (Exception failure) {
            profiledStart.fail(failure);
            Log.w("ObtatixPaths", "start failed: " + failure.getClass().getSimpleName());
            // Cancellations are not diagnostics, and a superseded attempt does not record over the
            // current one.
            if (ticket == latest.get() && !(failure instanceof CancellationException)) recordDiagnostic(failure);
            if (!(failure instanceof CancellationException)) {
                // Every non-cancelled failure counts against the current entry in the rotation,
                // whatever stage it came from.
                EntryDoors.ROTATION.failedCurrent(SystemClock.elapsedRealtime());
            }
            // Recovery routes are tried in order; if one takes over, the lease is not cleaned up
            // and nothing is published.
            if (freshRecoveryAttempt && !reachedProfile && retryRecoveryClaim(ticket, recoveryEpoch, failure)) return;
            if (reachedProfile && !degradedRecovery && recoverFailure(ticket, recoveryEpoch, failure)) return;
            typedFailure(ref, failure);
            if (ticket == latest.get()) {
                cleanup();
                connectionRequested = false;
                automaticGeneration = null;
                // The message names a network problem only when the budget expired during
                // CHECK_SERVER; otherwise safeMessage filters the exception text.
                publish(ticket, failure instanceof CancellationException ? "stopped" : "error",
                        failure instanceof CancellationException
                                ? "Подключение отменено"
                                : failure instanceof StartupProbe.BudgetExpired
                                && startupTrace != null
                                && startupTrace.stage == EngineDiagnostics.Stage.CHECK_SERVER
                                ? "Ни один вход не отвечает на этой сети. Попробуйте другую сеть или повторите позже."
                                : safeMessage(failure.getMessage()), "", "");
                finishForeground(ticket, recoveryEpoch);
            }
        } finally {
            // Runs on every exit, including after connect returns, and then removes the temporary
            // profile file.
            profiledStart.finish(StartupProfiler.Outcome.INCOMPLETE);
            pendingConfig.delete();
        }
    }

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
    /*
     * Besides the connecting thread, the scheduled monitor on worker, the guard task on guardWorker
     * and latency probes on latencyWorker read these fields. That is why most of the state they share
     * is declared volatile.
     */
    /**
     * Single thread, so PathSwitcher.onConnected and every guardTick run one after another and
     * never overlap.
     */
    private final ScheduledExecutorService guardWorker = Executors.newSingleThreadScheduledExecutor();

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
                preflight.flag(nativeMode ? StartupProfiler.NATIVE_ENGINE : 0);
                byte[] input3Mb;
                try {
                    // The profile is resolved to a private file first, then the ticket is
                    // rechecked, because the lookup can take time.
                    input = privateInput(profile);
                    checkCurrent(ticket);
                    // Clear the diagnostic report of the previous attempt.
                    getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE).edit()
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
                RoutingContext routingContext = null;
                try {
                    if (!nativeMode) {
                        JSONObject full = new JSONObject(new String(
                                CoreConfig.readBounded(activeSource(), 3145728),
                                StandardCharsets.UTF_8));
                        if (full.has("obtatix-routing359")) {
                            routingContext = new RoutingContext(this, full, key);
                            // Rules are refreshed only in non-legacy "auto+personal" mode. The
                            // checkCurrent callback lets the refresh stop once this attempt is
                            // superseded.
                            if (!routingContext.legacyCompatibility
                                    && routingContext.preferences.mode.equals("auto+personal")) {
                                routingContext.cache.refresh(routingContext.rulesUrl, key, routingContext.generation,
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
                            this, activeSource().getPath(), key, routingContext);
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
                routingContext = config.routing;
                // A profile carrying routing data must belong to the same customer id as the terms
                // just accepted.
                if (routingContext != null
                        && config.routing.customer != accessTerms.customerId) {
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
                if (config.routing != null) config.routing.applied(this);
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
                        if (now - noNetworkSince < NO_NETWORK_GRACE_MS) return;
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
                        if (!nativeMode && config.routing != null
                                && !config.routing.legacyCompatibility
                                && config.routing.preferences.mode.equals("auto+personal")
                                && config.routing.cache.due()) {
                            try {
                                config.routing.cache.refresh(config.routing.rulesUrl,
                                        key, config.routing.generation,
                                        () -> checkCurrent(ticket));
                            } catch (RoutingBaseCache.AuthorityDenied denied) {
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
                // A cancelled start cleans up, publishes the cancellation ("auto-start cancelled"
                // for an autostart) and leaves the foreground only when this ticket is still the
                // latest; a newer command owns the teardown otherwise.
                startup.fail(ex);
                typedFailure(attempt, ex);
                if (ticket == latest.get()) {
                    cleanup();
                    connectionRequested = false;
                    automaticGeneration = null;
                    publish(ticket, "stopped", legacyAutoStart
                            ? "Автозапуск отменён" : "Подключение отменено", key, name);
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
                if (ticket == latest.get()) {
                    cleanup();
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

    /*
     * Holds the connection-attempt logic of a VPN service: it fetches access terms over HTTP, judges
     * whether a non-VPN network can carry traffic, and decides after a failure whether to schedule a
     * delayed recovery or give up. Each attempt is identified by a token taken from latest, and stale
     * tokens make the methods return early or stop. recoverFailure and retryRecoveryClaim share the
     * recovery fields (recovering, recoveryFailures, recoveryTerms, the claim trio) and hand off to
     * beginRecovery, with delays built from RecoveryPolicy and EntryDoors.ROTATION. resetRecovery and
     * resetGuard return that shared state to its idle values.
     */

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
                || failure instanceof RoutingBaseCache.AuthorityDenied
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
        // Copying takes the set's lock; should it still throw ConcurrentModificationException,
        // an empty list is returned after three failed tries.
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

    /*
     * Watches a connected VPN tunnel and the physical network under it, and moves the tunnel to
     * another network when the current one stops reaching the internet. A guard tick, gated by a
     * generation seal, first checks whether a Wi-Fi or Ethernet "home" network that was left behind
     * works again. It then probes the tunnel; when the tunnel is silent it probes the underlying
     * network, marks it dead with a growing backoff, picks an alive alternative (cellular preferred)
     * and hands it to chooseUnderlying on the main thread. A cellular request can also trigger a fast
     * switch as soon as Android reports the network available. Guard probes run on guardWorker and
     * cellular timers on the main handler, so the volatile fields carry the state between threads.
     */

    /**
     * {@code true} if {@code network} reaches the internet. After a success the service's own
     * address is resolved once, so it can serve as a fallback probe target later.
     */
    private boolean networkAlive(Network network) {
        // Read once into a local so one call works with one value even if another thread fills the
        // field meanwhile.
        String ownAddress = guardOwnAddress;
        // The second target is probed only when the first fails.
        if (networkReachable(network, "1.1.1.1", 443) || networkReachable(network, "8.8.8.8", 443)) {
            if (ownAddress == null) {
                try {
                    // Resolves through the given network itself, so the lookup also shows that DNS
                    // works on it.
                    InetAddress[] fresh = network.getAllByName(new URL("https://vpn-service.example").getHost());
                    if (fresh.length > 0) {
                        ownAddress = fresh[0].getHostAddress();
                        guardOwnAddress = ownAddress;
                    }
                } catch (Exception ignored) {}
            }
            return true;
        }
        // Reached only when both public targets fail; before the first success has cached an
        // address this is always false.
        return ownAddress != null && networkReachable(network, ownAddress, 443);
    }

    /** Probes the selected location's server over {@code network}; without a probe host it counts as reachable. */
    private boolean homeServerReachable(Network network) {
        try {
            // For example "AUTO" or null probes the "JP" row, while "DE" probes the "DE" row.
            String location = currentLocation == null || "AUTO".equals(currentLocation)
                    ? "JP"
                    : currentLocation;
            // The first row with the matching code and a non-empty probe host decides the answer.
            for (AutoCountry.Row row : ServerCountries.rows(this)) {
                if (row.code.equals(location) && !row.probeHost.isEmpty()) {
                    return networkReachable(network, row.probeHost, row.probePort);
                }
            }
        }

        catch (RuntimeException ignored) {}

        // No matching row, or a runtime failure, counts as reachable, so home return is not
        // blocked for lack of a probe host.
        return true;
    }

    /**
     * Checks the tunnel: a DNS probe in native mode, otherwise the local controller's delay test.
     */
    private boolean guardTunnelAlive(String host, int socksPort, String token) {
        if (nativeMode) {
            try {
                return NativeDnsProbe.ready(host);
            }

            catch (Exception ignored) { // "dead" is the fail-safe answer
                return false;
            }

        }

        try {
            // Asks the local controller on socksPort to measure the delay of the proxy named Japan
            // against a 204 endpoint, with a 2 s test timeout.
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    "http://127.0.0.1:" + socksPort + "/proxies/Japan/delay?timeout=2000&url="
                            + URLEncoder.encode(
                            "https://cp.cloudflare.com/generate_204",
                            StandardCharsets.UTF_8.name())).openConnection();
            try {
                connection.setConnectTimeout(1000);
                // The 2.6 s read timeout is longer than the 2 s test timeout, leaving the
                // controller time to answer with its own result.
                connection.setReadTimeout(2600);
                connection.setUseCaches(false);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                // Any status other than 200, including an auth rejection of the token, counts as
                // dead.
                if (connection.getResponseCode() != 200) {
                    return false;
                }
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                try (
                        InputStream input = connection.getInputStream()) {
                    byte[] data = new byte[2048];
                    for (
                            int n; (n = input.read(data)) >= 0;) {
                        // Stops once 64 KiB is buffered, bounding memory; the body can exceed that
                        // by at most one 2048-byte chunk.
                        if (response.size() >= 65536) break;
                        response.write(data, 0, n);
                    }
                }
                Object delay = new JSONObject(response.toString(StandardCharsets.UTF_8.name())).opt("delay");
                // Alive only for a numeric delay of zero or more; a missing or negative delay is
                // dead, and malformed JSON throws into the catch below and is dead too.
                return delay instanceof Number && ((Number) delay).doubleValue() >= 0;
            }

            finally {
                // Runs on every path, including the early non-200 return.
                connection.disconnect();
            }

        }

        catch (Exception ignored) {
            return false;
        }

    }

    private String interfaceOf(Network network) {
        try {
            // Null link properties or a missing interface name give null, which callers treat as
            // "cannot bind to this network".
            LinkProperties props = connectivity.getLinkProperties(network);
            return props != null ? props.getInterfaceName() : null;
        }

        catch (RuntimeException ignored) {
            return null;
        }

    }

    /**
     * An alive internet network other than {@code dead} and not marked dead itself; a cellular one
     * is preferred over the first alive non-cellular one.
     */
    private Network aliveAlternative(Network dead) {
        long now = SystemClock.elapsedRealtime();
        Network best = null;
        boolean bestCellular = false;
        for (Network candidate : snapshotUsable()) {
            if (candidate.equals(dead)) continue;
            Long until = guardDeadUntil.get(candidate);
            // Networks still inside their dead window are skipped without probing.
            if (until != null && until > now) continue;
            NetworkCapabilities caps = connectivity.getNetworkCapabilities(candidate);
            // Skips VPN networks, including this service's own tunnel, and networks without the
            // internet capability.
            if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
            boolean cellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            // Once a best exists, only a cellular candidate can replace a non-cellular best, and
            // the slow alive probe runs last: with alive Wi-Fi A then alive cellular B the result
            // is B, while if B comes first A is skipped unprobed.
            if (best != null && (!cellular || bestCellular) || !networkAlive(candidate)) continue;
            best = candidate;
            bestCellular = cellular;
        }
        return best;
    }

    /**
     * Binding the engine to a network needs the {@code debug.obtatix.bind=1} system property and a
     * 5.7+ kernel; never in native mode or after a failed bind.
     */
    private boolean engineBindAllowed() {
        if (nativeMode || engineBindFailed) return false;
        try {
            // Reflective access to the hidden properties class; any failure lands in the catch and
            // yields false.
            Class<?> props = Class.forName("android.os.SystemProperties");
            Object triState = props.getMethod("get", String.class).invoke(null, "debug.obtatix.bind");
            if ("0".equals(triState)) return false;
            if (!"1".equals(triState)) return false;
            // For example "5.10.43-android" splits into 5, 10 and 43, giving major 5 and minor 10,
            // which is allowed; "4.19" is not, and a version starting with a non-digit makes
            // parts[0] empty, so parseInt throws and the answer is false.
            String[] parts = System.getProperty("os.version", "0.0").split("[^0-9]+");
            int major = Integer.parseInt(parts[0]);
            int minor = 0;
            if (parts.length > 1) minor = Integer.parseInt(parts[1]);
            return major > 5 || major == 5 && minor >= 7;
        }

        catch (Exception recheckNeeded) {
            return false;
        }

    }

    /**
     * Asks Android for the mobile network. The request is released after 90 s, or later while the
     * engine is still bound to a recovery network.
     */
    private void askCellular() {
        // Posted to the main thread so the check and the set of cellularAsk happen on one thread.
        main.post(() -> {
            // Skips when a request is already pending or the user no longer wants the tunnel.
            if (cellularAsk != null || !connectionRequested) return;
            try {
                ConnectivityManager.NetworkCallback ask = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        Log.i("ObtatixGuard", "mobile network is up: " + network);
                        guardNext = 0;

                        try {
                            // Runs on guardWorker because guardFastSwitch makes blocking probes; a
                            // rejected submission is ignored.
                            guardWorker.execute(() -> guardFastSwitch(network));
                        }

                        catch (RuntimeException ignored) {}

                    }

                };
                connectivity.requestNetwork(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), ask);
                // Stored only after requestNetwork returned, so a refused request leaves nothing
                // to release.
                cellularAsk = ask;
                Log.i("ObtatixGuard", "asked Android for the mobile network");
                cellularRelease = () -> {
                    // While the engine is bound to a recovery network and the tunnel is still
                    // wanted, the release is postponed in 60 s steps instead of dropping the
                    // request.
                    if (engineBound != null && connectionRequested) {
                        main.postDelayed(cellularRelease, 60_000L);
                        return;
                    }
                    dropCellular("time");
                };
                main.postDelayed(cellularRelease, 90_000L);
            }

            catch (RuntimeException blocked) {
                Log.i("ObtatixGuard", "mobile network request refused: " + blocked.getClass().getSimpleName());
            }

        });
    }

    /** Switches to a newly available network while the current one is marked dead. */
    private void guardFastSwitch(Network network) {
        try {
            // Acts only while the tunnel is wanted, not recovering and reported as connected.
            if (!connectionRequested || recovering) return;
            if (!"connected".equals(current.state)) return;
            Network old = currentNetwork;
            if (old == null || old.equals(network)) return;
            Long until = guardDeadUntil.get(old);
            // Switches only while the current network is inside its dead window; a network that
            // was never marked dead is kept.
            if (until == null || until <= SystemClock.elapsedRealtime()) return;
            // Outside native mode the new network must be bindable, which needs both the bind
            // permission check and an interface name.
            if (!nativeMode && (!engineBindAllowed() || interfaceOf(network) == null)) return;
            boolean alive = networkAlive(network);
            if (!alive) {
                // One retry after 500 ms for a network whose link has only just come up.
                Thread.sleep(500);
                alive = networkAlive(network);
            }

            // Re-checked after the slow probes: gives up if the current network changed, recovery
            // began or the user disconnected meanwhile.
            if (!alive || !old.equals(currentNetwork) || recovering || !connectionRequested) return;
            long now = SystemClock.elapsedRealtime();
            // Routes API traffic over the new network and aborts requests still waiting on the old
            // one.
            ApiClient.recoveryNetwork = network;
            ApiClient.abortInFlight();
            if (!nativeMode) engineBound = network;
            NetworkCapabilities oldCaps = connectivity.getNetworkCapabilities(old);
            // Records the old network as home only when it is Wi-Fi or Ethernet and no home is
            // recorded yet; the first return check comes 30 s later.
            if (guardHome == null && oldCaps != null && (oldCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || oldCaps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                guardHome = old;
                guardReturnAt = now + 30_000L;
                guardHomeOk = 0;
            }

            guardFails = 0;
            guardGraceUntil = now + 10_000L;
            guardSettleMs = 500L;
            trace("guard_switch");
            Log.i("ObtatixGuard", "fast switch " + old + " -> " + network + " home=" + guardHome);
            // The actual change of underlying network happens on the main thread.
            main.post(() -> chooseUnderlying(network));
        }

        catch (InterruptedException signal) {
            Thread.currentThread().interrupt();
        }

        catch (RuntimeException ignored) {}

    }

    private void dropCellular(String reason) {
        // Cancels the pending release so it cannot fire after the request is gone.
        if (cellularRelease != null) {
            main.removeCallbacks(cellularRelease);
            cellularRelease = null;
        }

        ConnectivityManager.NetworkCallback ask = cellularAsk;
        // Cleared before unregistering, so a second call returns early; a call with no request
        // pending only clears the timer.
        cellularAsk = null;
        if (ask == null) return;

        try {
            connectivity.unregisterNetworkCallback(ask);
        }

        catch (RuntimeException ignored) {}

        Log.i("ObtatixGuard", "mobile network request dropped: " + reason);
    }

    /** Shows or clears the "unprotected" warning in the status broadcast and notification while connected. */
    private void guardWarn(boolean warn) {
        // Only a change of the flag does anything.
        if (guardWarned == warn) return;
        guardWarned = warn;
        Snapshot snap = current;
        // The flag still changes while not connected, but nothing is posted then.
        if (!"connected".equals(snap.state)) return;
        Log.i("ObtatixGuard", warn ? "unprotected warning shown (tunnel silent)" : "unprotected warning cleared");

        try {
            // While warned, the broadcast and notification report "starting" with the warning text
            // instead of the snapshot's message.
            String state = warn ? "starting" : "connected";
            String line = warn ? "Вы не защищены. Переподключаемся…" : snap.message;
            sendBroadcast(new Intent("ru.obtatix.vpn.action.STATUS").setPackage(getPackageName())
                    .putExtra("state", state)
                    .putExtra("message", line)
                    .putExtra("accessId", snap.accessId)
                    .putExtra("label", snap.label));
            // Forget the last posted line so the next status update posts again.
            lastPostedLine = "";
            getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(state, line));
        }

        catch (RuntimeException ignored) {}

    }

    /** Reports a dead Wi-Fi or Ethernet network to Android, at most once per 8 s for the same network. */
    private void reportDeadToAndroid(Network dead) {
        long now = SystemClock.elapsedRealtime();
        NetworkCapabilities caps = connectivity.getNetworkCapabilities(dead);
        // Cellular and other transports are never reported.
        if (caps == null || !(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) return;
        // For example a report at 0 s is sent, another for the same network at 5 s is skipped and
        // one at 9 s is sent.
        if (dead.equals(guardReported) && now - guardReportedAt < 8_000L) return;
        guardReported = dead;
        guardReportedAt = now;

        try {
            connectivity.reportNetworkConnectivity(dead, false);
        }

        catch (RuntimeException absent) {}

        Log.i("ObtatixGuard", "report dead " + dead + " to Android (appDefault=" + safeActiveNetwork() + ")");
    }

    private Network safeActiveNetwork() {
        try {
            return connectivity.getActiveNetwork();
        }

        catch (RuntimeException absent) {
            return null;
        }

    }

    /**
     * One guard tick: returns to the home network once it works twice in a row, otherwise probes
     * the tunnel and, when the underlying network is dead, backs it off and switches to an alive
     * alternative.
     */
    private void guardTick(long seal, String host, int socksPort, String token) {
        // A tick carrying the seal of an older guard loop exits here.
        if (seal != latest.get() || !connectionRequested || recovering) return;
        if (!"connected".equals(current.state)) return;
        // Native mode needs a DNS host; otherwise a positive controller port is required.
        if (nativeMode ? host == null : socksPort <= 0) return;
        long now = SystemClock.elapsedRealtime();
        Network cur = currentNetwork;
        if (cur == null) return;
        // Home is checked only after a switch (native mode or a bound engine), when home is not
        // already current and its check time has come.
        if ((nativeMode || engineBound != null) && guardHome != null && !guardHome.equals(cur) && now >= guardReturnAt) {
            // The next check is 15 s later whatever this one finds.
            guardReturnAt = now + 15_000L;
            Network home = guardHome;
            // A home network that is no longer usable is forgotten.
            if (!snapshotUsable().contains(home)) {
                guardHome = null;
                guardHomeOk = 0;
            } else if (networkAlive(home) && homeServerReachable(home)) {
                guardHomeOk++;
                if (guardHomeOk >= 2) {
                    guardHome = null;
                    guardHomeOk = 0;
                    guardFails = 0;
                    guardGraceUntil = now + 10_000L;
                    trace("guard_return_home");
                    Log.i("ObtatixGuard", "return home " + home);
                    // Outside native mode returning home clears the binding and recovery network
                    // and reports home as working, without calling chooseUnderlying.
                    if (!nativeMode) {
                        // Unbind the engine and tell Android the home network works again.
                        engineBound = null;
                        ApiClient.recoveryNetwork = null;
                        try {
                            connectivity.reportNetworkConnectivity(home, true);
                        } catch (RuntimeException ignored) {}
                        return;
                    }
                    // Native mode routes API traffic over home and hands it to chooseUnderlying
                    // like any switch.
                    ApiClient.recoveryNetwork = home;
                    guardSettleMs = 500L;
                    main.post(() -> chooseUnderlying(home));
                    return;
                }
            } else guardHomeOk = 0;
        }
        // Home checks above run even during grace; tunnel probes wait for both the grace period
        // and the schedule.
        if (now < guardGraceUntil || now < guardNext) return;
        boolean screenOn = true;
        try {
            screenOn = ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive();
        } catch (RuntimeException ignored) {}
        // Probes every 2 s with the screen on and every 15 s with it off; if isInteractive fails
        // the screen counts as on.
        guardNext = now + (screenOn ? 2_000 : 15_000);
        if (guardTunnelAlive(host, socksPort, token)) {
            guardFails = 0;
            guardBackoff.remove(cur);
            guardWarn(false);
            return;
        }
        // Re-checked after the probe, since the loop, recovery or current network may have changed
        // while it ran.
        if (seal != latest.get() || recovering || !cur.equals(currentNetwork)) return;
        boolean underNetworkAlive = networkAlive(cur);
        Log.i("ObtatixGuard", "tunnel silent fails=" + (guardFails + 1) + " net=" + cur + " networkAlive=" + underNetworkAlive);
        guardFails++;
        // The warning shows after two silent probes in a row, or at once when the network itself
        // is dead.
        if (guardFails >= 2 || !underNetworkAlive) guardWarn(true);
        if (!underNetworkAlive) {
            guardFails = 0;
            long nowMs = SystemClock.elapsedRealtime();
            Long previousBackoff = guardBackoff.get(cur);
            // Backoff grows per network: first death 20 s, then 40 s, then 60 s, where doubling 40
            // s would give 80 s and is capped.
            long backoff = previousBackoff == null ? 20_000L : Math.min(60_000L, previousBackoff << 1);
            guardBackoff.put(cur, backoff);
            guardDeadUntil.put(cur, nowMs + backoff);
            Network next = aliveAlternative(cur);
            // With no alternative and a non-cellular current network, asks for cellular; its
            // callback may fast-switch later.
            if (next == null) {
                NetworkCapabilities caps = connectivity.getNetworkCapabilities(cur);
                if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) askCellular();
            }
            trace("guard_switch");
            if (next != null) ApiClient.recoveryNetwork = next;
            ApiClient.abortInFlight();
            boolean alternativeBindable = !nativeMode && next != null && engineBindAllowed() && interfaceOf(next) != null;
            if (!nativeMode) {
            Log.i("ObtatixGuard", "dead network " + cur + " alternative=" + next + " bind=" + alternativeBindable);
            // Outside native mode the dead network is reported, and without a bindable alternative
            // the tunnel stays put and the next probe comes 3 s later.
            reportDeadToAndroid(cur);
            if (!alternativeBindable) {
                guardNext = SystemClock.elapsedRealtime() + 3_000L;
                return;
            }
            engineBound = next;
            }
            // Native mode with no alternative stops here after the backoff and the abort.
            if (next == null) return;
            NetworkCapabilities curCaps = connectivity.getNetworkCapabilities(cur);
            // Records a Wi-Fi or Ethernet current network as home if none is recorded; switching
            // onto the recorded home clears it instead.
            if (guardHome == null && curCaps != null && (curCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || curCaps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                guardHome = cur;
                guardReturnAt = nowMs + 30_000L;
                guardHomeOk = 0;
            } else if (next.equals(guardHome)) guardHome = null;
            guardGraceUntil = nowMs + 10_000L;
            Log.i("ObtatixGuard", "switch " + cur + " -> " + next + " backoff=" + backoff + " home=" + guardHome);
            guardSettleMs = 500L;
            // Hands the alternative to chooseUnderlying on the main thread after the 10 s grace is
            // set.
            main.post(() -> chooseUnderlying(next));
            return;
        }
    }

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
                && SystemClock.elapsedRealtime() - recoveringSince >= UNPROTECTED_AFTER_MS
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
        getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE).edit().remove("latency_ms").remove("latency_at").apply();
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
        main.postDelayed(unprotectedWarning, UNPROTECTED_AFTER_MS);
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

    /**
     * Seals the active profile for autostart under the captured generation, for the access id and
     * label of the connection; nothing is written once the ticket is no longer the latest.
     */
    private void saveAutoStart(long sessionId, String cookie, String location, String source) {
        if (sessionId != latest.get() || !connectionRequested) return;
        byte[] profile = null;
        try {
            profile = CoreConfig.readBounded(activeSource(), AutoStartCrypto.MAX_SOURCE);
            if (sessionId == latest.get()) AutoStartStore.save(this, cookie, location, source, profile);
        } catch (IOException | RuntimeException ignored) {
        } finally {
            if (profile != null) Arrays.fill(profile, (byte) 0);
        }
    }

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

    /*
     * Runs the VPN service side of a connection attempt: it enforces a time-limited access term,
     * records a typed outcome for each attempt, and writes failure diagnostics. The ticket held in
     * latest identifies the current attempt, and every asynchronous step compares the ticket it
     * captured against it, quitting once it is superseded. acceptTerms stores new terms and posts a
     * main-thread timer. When the term runs out, that timer fences tunnel starts, tears down the
     * transport, engine and tunnel descriptor on expiryWorker, and then queues stopForExpired on
     * worker. Errors pass through typedCause into AttemptIdentity records and through recordDiagnostic
     * into telemetry, trace reports and shared preferences.
     */

  private void acceptTerms(
      long ticket, int generation, String accessId, String token, AccessTerms terms) {
    checkCurrent(ticket);
    // Uses reference comparison, so only a different terms object renews the start generation;
    // accepting the same instance again keeps it.
    if (accessTerms != terms) legacyTunnelRetention.renewStartGeneration();
    accessTerms = terms;
    latestTerms = new TermsSnapshot(accessId, terms);
    PoolLease currentPoolLease = poolLease;
    // Lease expiry is armed only while a lease exists and has not already expired.
    if (currentPoolLease != null && !currentPoolLease.expired()) {
      armLeaseExpiry(ticket, generation, accessId, token);
    }
    // Uses the elapsed-realtime clock, which does not jump when the wall clock is changed; the
    // next refresh falls one minute after acceptance.
    nextTermsRefresh = SystemClock.elapsedRealtime() + 60_000L;
    // Drops the timer posted for the previous terms, so only the callback for the newest terms
    // stays tracked.
    if (expiryCallback != null) main.removeCallbacks(expiryCallback);
    expiryCallback = null;
    warnAboutTerm(terms);
    // Unenforced or unlimited terms get no expiry timer.
    if (terms.enforced && !terms.unlimited) {
      // Captured at acceptance so invalidateStarts can tell whether this generation is still the
      // live one when the timer fires.
      final long lifecycleGeneration = legacyTunnelRetention.generation();
      expiryCallback = () -> {
        // Runs on the main thread. It acts only if the same attempt, the same terms object and a
        // live connection request are all still in place and the terms now count as blocked.
        if (ticket != latest.get() || !connectionRequested || accessTerms != terms || !terms.blocked(SystemClock.elapsedRealtime())) {
          return;
        }
        long fence = legacyTunnelRetention.invalidateStarts(lifecycleGeneration);
        // A negative fence means this generation was already closed elsewhere.
        if (fence < 0) {
          return;
        }
        // Cleanup and cancellation happen on the main thread first; the heavier teardown then
        // moves off it.
        legacyTunnelRetention.terminalCleanup();
        cancelRequest();
        expiryWorker.execute(() -> {
          legacyTunnelRetention.serializeOwnerTeardown(() -> {
            // State can change between posting and running, so every condition is checked again.
            // The generation must also still equal the fence, which means any renewal since then
            // cancels the teardown.
            if (legacyTunnelRetention.generation() != fence || ticket != latest.get()
                || !connectionRequested || accessTerms != terms
                || !terms.blocked(SystemClock.elapsedRealtime())) {
              return;
            }
            // Order matters: the native transport closes first, then the engine process stops,
            // then the tunnel descriptor closes.
            if (nativeMode) nativeTransport.close();
            int engine = pid;
            pid = -1;
            if (engine > 0) {
              try {
                NativeCore.stop(engine);
              } catch (LinkageError unavailable) {
                // Still close the tunnel descriptor below.
              }
            }
            ParcelFileDescriptor current = tun;
            tun = null;
            if (current != null) {
              try {
                current.close();
              } catch (IOException ignored) {}
            }
          });
          // Hand the expiry stop to the worker after the tunnel is torn down.
          if (ticket != latest.get() || !connectionRequested || accessTerms != terms) {
            return;
          }
          try {
            worker.execute(() -> {
              // Checked once more on worker, because new terms may have arrived while the task
              // waited in the queue.
              if (ticket == latest.get() && connectionRequested && accessTerms == terms && terms.blocked(SystemClock.elapsedRealtime())) {
                stopForExpired(ticket, generation, accessId, token);
              }
            });
          } catch (RejectedExecutionException ignored) {
            // The worker has been shut down.
          }
        });
      };
      // The delay is the time left in the term; for example, with 90 000 ms remaining the callback
      // runs 90 seconds later.
      main.postDelayed(expiryCallback, terms.remainingMillis(SystemClock.elapsedRealtime()));
    }
  }

  /**
   * Records an AUTH failure while the ref still matches the ticket. It then clears
   * connectionRequested so pending expiry checks give up, cleans up, publishes the "expired"
   * status and a notification, and leaves the foreground.
   */
  private void stopForExpired(long ticket, int generation, String accessId, String token) {
    if (ticket != latest.get()) return;
    typed(refFor(ticket), BetaAttempt.Kind.FAILURE, BetaAttempt.Cause.AUTH);
    connectionRequested = false;
    cleanup();
    publish(ticket, "expired", "Срок доступа закончился. Нажмите «Оплатить доступ».", accessId, token);
    termNotification("Срок доступа истёк", "Откройте приложение и нажмите «Оплатить доступ».");
    finishForeground(ticket, generation);
  }

  /**
   * Warns at most once per warningKey; the last key warned about is kept under "warned_expiry" in
   * the status preferences.
   */
  private void warnAboutTerm(AccessTerms terms) {
    if (!terms.warning(SystemClock.elapsedRealtime())) return;
    String interval = terms.warningKey();
    if (interval.equals(getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE).getString("warned_expiry", ""))) {
      return;
    }
    getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE).edit()
        .putString("warned_expiry", interval)
        .apply();
    // Rounds seconds up to whole minutes with a floor of 1. For example, 61 s gives (61+59)/60 =
    // 2, and 0 s gives 0, which is raised to 1.
    long minutes = Math.max(1, (terms.remainingSeconds(SystemClock.elapsedRealtime()) + 59) / 60);
    termNotification(
        AppLanguage.text("Доступ заканчивается через ")
            + NumberFormat.getIntegerInstance(Locale.forLanguageTag(AppLanguage.resolved()))
                .format(minutes)
            + AppLanguage.text(" мин."),
        "Для продления откройте приложение и выберите «Тариф и оплата».");
  }

  /**
   * Both strings go through AppLanguage.text. The fixed id 902 makes each term notification
   * replace the one before it.
   */
  private void termNotification(String title, String text) {
    title = AppLanguage.text(title);
    text = AppLanguage.text(text);
    Intent payment = MainActivity.notificationIntent(this, "payment");
    Notification.Builder builder = new Notification.Builder(this, "obtatix_access_term")
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setSmallIcon(R.drawable.ic_stat_obtatix)
        .setCategory(Notification.CATEGORY_REMINDER)
        .setAutoCancel(true);
    // Tapping the notification opens the payment screen only when MainActivity supplies an intent.
    // Request code 3 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
    if (payment != null) {
      builder.setContentIntent(PendingIntent.getActivity(
          this,
          3,
          payment,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    try {
      getSystemService(NotificationManager.class).notify(TERM_NOTIFICATION, builder.build());
    } catch (SecurityException ignored) {
      // Posting the notification may be denied; it is optional.
    }
  }

  /**
   * Maps the startup stage to a step name, treating a missing trace as session_allocate. It then
   * derives an error code and publishes both to ClientContext, telemetry and the connection trace,
   * and finally stores the support text under a fresh random report_id.
   */
  private void recordDiagnostic(Throwable error) {
    trace("failure");
    String step = startupTrace == null
        ? "session_allocate"
        : switch (startupTrace.stage) {
          case CREATE_TUN -> "tunnel_install";
          case START_ENGINE, WAIT_ENGINE -> "engine_prepare";
          case PREPARE_PROFILE -> "config_build";
          case CHECK_SERVER -> "handshake";
          case AUTH_SESSION, CHECK_ACCESS -> "support_check";
          case SESSION_ALLOCATE -> "session_allocate";
          case CONNECTED -> "unexpected_stop";
          default -> "session_allocate";
        };
    // A null error means the engine stopped on its own. An ApiClient.Failure with status 403
    // yields "api_403".
    String code = error == null ? "engine_stopped" : error instanceof SocketTimeoutException
        ? "timeout"
        : error instanceof ApiClient.Failure
            ? "api_" + ((ApiClient.Failure) error).status
            : "connection_failed";
    ClientContext.step = step;
    ClientContext.errorCode = code;
    ClientContext.coreMessage = error == null ? "" : String.valueOf(error.getMessage());
    ConnectionTelemetry.event(this, telemetryOwner, step, false, code,
        SystemClock.elapsedRealtime() - attemptBegan, attemptLocation);
    String status = "not-started";
    // If the native library is unavailable, the status stays "not-started".
    try {
      status = nativeMode
          ? nativeTransport.running() ? "native-awg-running" : "native-awg-stopped"
          : NativeCore.exitStatus();
    } catch (LinkageError unavailable) {}
    // The elapsed time and network are stamped onto the trace before it is described, so both
    // appear in the report.
    if (startupTrace != null) {
      startupTrace.elapsedMillis = SystemClock.elapsedRealtime() - startupBegan;
      startupTrace.network = diagnosticNetwork();
    }
    String support = EngineDiagnostics.describeFailure(this,
        config == null ? null : config.logFile, status, error, startupTrace);
    // Errors while building or sending the report are swallowed; the preferences write below still
    // happens.
    try {
      AutomaticDiagnostic.Snapshot snapshot = AutomaticDiagnostic.format(
          this, error, startupTrace, config == null ? null : config.logFile);
      if (connectionTrace != null) {
        connectionTrace.report(support, snapshot);
      } else {
        ConnectionTrace.rememberLocalReport(this, telemetryOwner, support, snapshot);
      }
    } catch (Exception ignored) {
    }
    getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE).edit()
        .putString("diagnostic", support)
        .putString("report_id", UUID.randomUUID().toString())
        .apply();
  }

  /**
   * When the active network is a VPN, the capabilities of currentNetwork are used instead. Wi-Fi
   * takes precedence over cellular, then Ethernet. A RuntimeException from the connectivity
   * service yields UNKNOWN.
   */
  private EngineDiagnostics.NetworkKind diagnosticNetwork() {
    try {
      Network network = connectivity.getActiveNetwork();
      NetworkCapabilities caps = network == null ? null : connectivity.getNetworkCapabilities(network);
      if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
        caps = currentNetwork == null ? null : connectivity.getNetworkCapabilities(currentNetwork);
      }
      if (caps == null) return EngineDiagnostics.NetworkKind.NONE;
      if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        return EngineDiagnostics.NetworkKind.WIFI;
      }
      if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        return EngineDiagnostics.NetworkKind.CELLULAR;
      }
      if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
        return EngineDiagnostics.NetworkKind.ETHERNET;
      }
      return EngineDiagnostics.NetworkKind.OTHER;
    } catch (RuntimeException ignored) {
      return EngineDiagnostics.NetworkKind.UNKNOWN;
    }
  }

  /**
   * Polls every 100 ms for up to 20 s, stopping early if the engine process dies. The engine
   * counts as ready when its version text contains the expected string and its tun config is
   * enabled with file descriptor 3.
   */
  private void waitForCore(long ticket) throws Exception {
    long deadline = SystemClock.elapsedRealtime() + 20_000L;
    while (SystemClock.elapsedRealtime() < deadline) {
      checkCurrent(ticket);
      if (!NativeCore.isAlive(pid)) {
        throw new IOException("VPN-движок не смог запуститься на устройстве.");
      }
      try {
        // Each controller call may take up to 800 ms, so the last round can run past the 20 s
        // deadline.
        JSONObject ready = controller(ticket, "/version", 800);
        JSONObject configuration = controller(ticket, "/configs", 800);
        JSONObject tunConfig = configuration.optJSONObject("tun");
        if (ready.optString("version").contains("1.19.30")
            && tunConfig != null
            && tunConfig.optBoolean("enable")
            && tunConfig.optInt("file-descriptor") == 3) {
          return;
        }
      } catch (IOException ignored) {
        // Not ready yet; retry.
      }
      Thread.sleep(100);
    }
    // typedCause classifies this exception as TIMEOUT.
    throw new StartupProbe.BudgetExpired("VPN-движок не подтвердил готовность интерфейса. Попробуйте подключиться снова.");
  }

  /**
   * Returns null for a stale ticket, which makes typed a no-op.
   */
  private AttemptRef refFor(long ticket) {
    AttemptRef ref = attemptRef;
    return ref.ticket == ticket ? ref : null;
  }

  /**
   * A missing network or a RuntimeException from the connectivity service yields UNKNOWN.
   */
  private BetaAttempt.Network typedNetwork(Network network) {
    try {
      return typedNetwork(network == null
          ? null
          : connectivity.getNetworkCapabilities(network));
    } catch (RuntimeException ignored) {
      return BetaAttempt.Network.UNKNOWN;
    }
  }

  /**
   * Null capabilities map to UNKNOWN here, whereas diagnosticNetwork maps them to NONE. Wi-Fi
   * takes precedence over cellular, then Ethernet.
   */
  private BetaAttempt.Network typedNetwork(NetworkCapabilities caps) {
    if (caps == null) return BetaAttempt.Network.UNKNOWN;
    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
      return BetaAttempt.Network.WIFI;
    }
    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
      return BetaAttempt.Network.CELLULAR;
    }
    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
      return BetaAttempt.Network.ETHERNET;
    }
    return BetaAttempt.Network.UNKNOWN;
  }

  /**
   * NONE is returned only when no underlying network has been recorded.
   */
  private BetaAttempt.Network typedNetwork() {
    Network network = currentNetwork;
    return network == null ? BetaAttempt.Network.NONE : typedNetwork(network);
  }

  /**
   * Samples currentNetwork at the moment the outcome is recorded.
   */
  private void typed(AttemptRef ref, BetaAttempt.Kind kind,
      BetaAttempt.Cause cause) {
    typed(ref, kind, typedNetwork(), cause);
  }

  private void typed(AttemptRef ref, BetaAttempt.Kind kind,
      BetaAttempt.Network network, BetaAttempt.Cause cause) {
    if (ref == null) return;
    AttemptIdentity.record(ref.typed, kind, network, cause);
  }

  /**
   * The first matching rule wins. Startup timeouts come first, then boot failures found along the
   * cause chain, then a JSON error during the CONFIG or BUILD phase. Everything else goes to
   * ServiceAttemptHooks with a denied flag built from the top-level error only.
   */
  private BetaAttempt.Cause typedCause(AttemptRef ref, Throwable error) {
    int status = error instanceof ApiClient.Failure
        ? ((ApiClient.Failure) error).status
        : 0;
    boolean denied = status == 401
        || status == 403
        || error instanceof AccessStatusDeniedException
        || error instanceof AccessExpiredException
        || error instanceof RoutingBaseCache.AuthorityDenied
        || error instanceof PoolLease.Revoked;
    if (error instanceof BootStartupRetry.Expired
        || error instanceof StartupProbe.BudgetExpired) {
      return BetaAttempt.Cause.TIMEOUT;
    }
    Throwable cur = error;
    // Checks at most the error and seven of its causes. A LastFailure with any other status or
    // kind does not end the walk.
    for (int d = 0; d < 8 && cur != null; cur = cur.getCause(), d++) {
      if (cur instanceof BootStartupRetry.LastFailure) {
        BootStartupRetry.LastFailure boot =
            (BootStartupRetry.LastFailure) cur;
        if (boot.httpStatus == 401 || boot.httpStatus == 403) {
          return BetaAttempt.Cause.AUTH;
        }
        if (boot.kind == BootStartupRetry.TransportKind.SOCKET_TIMEOUT) {
          return BetaAttempt.Cause.TIMEOUT;
        }
        if (boot.kind == BootStartupRetry.TransportKind.UNKNOWN_HOST) {
          return BetaAttempt.Cause.DNS;
        }
      }
    }
    ServiceAttemptHooks.Phase phase = AttemptIdentity.phase(ref == null ? null : ref.typed);
    if (error instanceof JSONException
        && (phase == ServiceAttemptHooks.Phase.CONFIG
            || phase == ServiceAttemptHooks.Phase.BUILD)) {
      return BetaAttempt.Cause.CONFIG;
    }
    return ServiceAttemptHooks.cause(error, denied, phase);
  }

  /**
   * A CANCELLED cause is recorded as a CANCEL kind; every other cause is recorded as a FAILURE.
   */
  private void typedFailure(AttemptRef ref, Throwable error) {
    BetaAttempt.Cause cause = typedCause(ref, error);
    typed(ref, cause == BetaAttempt.Cause.CANCELLED
        ? BetaAttempt.Kind.CANCEL : BetaAttempt.Kind.FAILURE, cause);
  }

  /**
   * Does nothing without a connection trace. The details combine the transport counters from the
   * log with the network kind in lower case, a transport label and, when a startup trace exists,
   * its probe count and an HTTP status clamped to at least 0 (so -1 becomes 0).
   */
  private void trace(String event) {
    try {
      if (connectionTrace == null) return;
      JSONObject details = EngineDiagnostics.transportCounters(this,
              config == null ? null : config.logFile)
          .put("network", diagnosticNetwork().name().toLowerCase(Locale.ROOT))
          .put("transport", nativeMode ? "native-awg" : "mihomo-awg");
      if (startupTrace != null) {
        details.put("probe_count", startupTrace.attempts)
            .put("http_status", Math.max(0, startupTrace.httpStatus));
      }
      connectionTrace.event(event, details);
    } catch (Exception ignored) {
      // Tracing is best effort.
    }
  }

    /*
     * Part of a VpnService that runs a native engine, confirms the server is reachable through the
     * engine's local HTTP controller, and tears down or parks the tun interface. Each unit of work
     * carries a ticket; checkCurrent compares it with latest and throws CancellationException once a
     * newer attempt, a shutdown worker, a stale recovery claim or a stale automatic generation makes
     * it obsolete. waitForServer drives StartupProbe, whose probe callback calls controller and
     * records the outcome in startupTrace. The engine pid, tun and parkedTun are shared across worker,
     * expiryWorker and main-thread code, so they are swapped out before being stopped or closed.
     */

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

    /*
     * Keeps a process-wide VPN status snapshot and pushes each state change to preferences, a
     * broadcast limited to the app's own package, and the foreground notification. A monotonic ticket
     * in latest gates every publish and deferred step, so work queued for an older attempt cannot
     * overwrite newer state. onRevoke and onDestroy bump the ticket, drop the connection request and
     * queue cleanup on the single-thread worker. Cleanup stops the core process and tunnel through
     * legacyTunnelRetention, which may keep the tunnel during a non-terminal cleanup. In native mode,
     * syncNativeNetwork binds the native transport and publishes the underlying network, and it closes
     * the transport when the result is not stable. While connected, a meter samples transfer counters
     * every two seconds and reposts the notification only when the shown figures change.
     */

    /**
     * When keepDuringCleanup is true, the lease expiry, expiry callback, access terms, tunnel,
     * active source and start counter survive; the monitor, status URL, latency values, config and
     * native binding are always cleared. terminal alone controls the recovery claim and lease
     * release.
     */
    private void cleanup(boolean terminal) {
        // With no connection wanted, a parked tunnel has no later owner and is closed now.
        if (!connectionRequested) closeParkedTun("stop");
        boolean keepDuringCleanup = legacyTunnelRetention.keepDuringCleanup(
                terminal, !nativeMode, connectionRequested, leaseHoldsTun(), tun != null);
        getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE).edit()
                .remove("latency_ms").remove("latency_at").apply();
        if (!keepDuringCleanup && leaseExpiry != null) {
            main.removeCallbacks(leaseExpiry); leaseExpiry = null;
        }
        if (monitor != null) { monitor.cancel(false); monitor = null; }
        if (!keepDuringCleanup && expiryCallback != null) {
            main.removeCallbacks(expiryCallback); expiryCallback = null;
        }
        if (!keepDuringCleanup) accessTerms = null;
        statusUrl = null;
        // The native transport is parked before close only when a connection is still wanted and
        // the transport is running.
        if (nativeMode && connectionRequested && nativeTransport.running()) {
            parkNativeBlocking();
        }
        nativeTransport.close();
        // With both networks reset, the next syncNativeNetwork sees no bound network and does not
        // report a handover.
        nativeBoundNetwork = null;
        nativePublishedNetwork = null;
        if (!keepDuringCleanup) legacyTunnelRetention.invalidateStarts();
        // The pid is read and cleared inside the serialized block, so two teardowns cannot both
        // stop the same process; LinkageError is swallowed so a missing native library cannot
        // abort cleanup.
        legacyTunnelRetention.serializeOwnerTeardown(() -> {
            int pid = this.pid;
            this.pid = -1;
            if (pid > 0) try { NativeCore.stop(pid); } catch (LinkageError ignored) {}
            if (!keepDuringCleanup && tun != null) {
                ParcelFileDescriptor tun = this.tun;
                this.tun = null;
                parkOrClose(tun);
            }
        });
        config = null;
        if (terminal) clearRecoveryClaim();
        // The lease field is cleared before release is queued, so a second terminal cleanup finds
        // null and cannot release it twice.
        if (terminal && poolLease != null) {
            PoolLease lease = poolLease; poolLease = null;
            LeaseReleaseQueue.submit(lease::release);
        }
        if (!keepDuringCleanup) activeSource().delete();
        File root = new File(getFilesDir(), "engine");
        try {
            // An IOException from getCanonicalPath skips deleting the engine tree without failing
            // cleanup.
            deleteOwnedTree(root, root.getCanonicalPath(), connectionRequested);
        } catch (IOException ignored) {}
        if (!keepDuringCleanup) legacyTunnelRetention.terminalCleanup();
    }

    /**
     * Walks depth-first and only deletes files whose canonical path is root or lies under root
     * plus a separator. With root /x/engine, a link resolving to /x/engine2 or /x/other is left
     * alone. In preserve mode cache.db and fakeip.generation stay, and a directory still holding
     * them fails File.delete, which is ignored.
     */
    private static void deleteOwnedTree(File file, String root, boolean preserveStateFiles)
            throws IOException {
        if (!preserveStateFiles) {
            deleteOwnedTree(file, root);
            return;
        }
        String path = file.getCanonicalPath();
        if (!path.equals(root) && !path.startsWith(root + File.separator)) return;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) {
            deleteOwnedTree(child, root, true);
        }
        String name = file.getName();
        if (!name.equals("cache.db") && !name.equals("fakeip.generation")) file.delete();
    }

    /**
     * Same containment check as the preserving variant, but every file and directory under root is
     * deleted.
     */
    private static void deleteOwnedTree(File file, String root) throws IOException {
        String path = file.getCanonicalPath();
        if (!path.equals(root) && !path.startsWith(root + File.separator)) return;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteOwnedTree(child, root);
        file.delete();
    }

    private void publish(long ticket, String state, String message, String accessId, String label) {
        publish(ticket, state, message, accessId, label, ConnectionPresentation.Stage.UNKNOWN);
    }

    /**
     * Drops stale updates. If ticket 5 is queued and onRevoke raises latest to 6, publish(5, ...)
     * returns at once. "connected" starts the meter, which keeps counters that are already
     * running. "starting" stops and resets it. Every other state stops the meter without touching
     * the notification. Notification id 901 is shared with tickMeter.
     */
    private void publish(long ticket, String state, String message, String accessId, String label,
                         ConnectionPresentation.Stage stage) {
        AttemptRef attempt = attemptRef;
        if (ticket != latest.get() || attempt.ticket != ticket) return;
        // Each new state clears guardWarned, which lets meter ticks update the notification again.
        current = new Snapshot(state, message, accessId, label, attempt.id, stage); guardWarned = false;
        getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE).edit()
                .putString("state", state).putString("message", message)
                .putString("accessId", accessId).putString("label", label)
                .putLong("updatedAt", System.currentTimeMillis()).apply();
        sendBroadcast(new Intent("ru.obtatix.vpn.action.STATUS").setPackage(getPackageName())
                .putExtra("state", state).putExtra("message", message)
                .putExtra("accessId", accessId).putExtra("label", label));
        if ("starting".equals(state) || "connected".equals(state)) {
            if ("connected".equals(state)) startMeter();
            else {
                stopMeter(); meter.reset();
            }
            lastPostedLine = "";
            getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(state, message));
        }
        else stopMeter();
    }

    /**
     * Synchronized with stopMeter so the check and the scheduling cannot interleave. After
     * meterWorker is shut down the scheduling is rejected, and meterTask stays null.
     */
    private synchronized void startMeter() {
        // A meter that is already running keeps its session counters.
        if (meterTask != null && !meterTask.isDone()) return;
        meter.reset();
        try {
            meterTask = meterWorker.scheduleWithFixedDelay(this::tickMeter, 0, 2, TimeUnit.SECONDS);
        } catch (RuntimeException rejected) { meterTask = null; }
    }

    private synchronized void stopMeter() {
        if (meterTask != null) { meterTask.cancel(false); meterTask = null; }
    }

    /**
     * Cumulative {rx, tx} for the running transport, or null when the counters are unavailable.
     */
    private long[] transferCounters() {
        if (nativeMode) return nativeTransport.transfer();
        long rx = TrafficStats.getUidRxBytes(android.os.Process.myUid());
        long tx = TrafficStats.getUidTxBytes(android.os.Process.myUid());
        return (rx < 0
                || tx < 0) ? null : new long[]{rx, tx};
    }

    /**
     * Runs on meterWorker every two seconds. When counters are null it still renders the previous
     * sample.
     */
    private void tickMeter() {
        try {
            // A tick can already be queued when disconnect stops the meter; never resurrect a
            // notification after the state has left "connected".
            if (!"connected".equals(current.state) || !serviceAlive || guardWarned) return;
            // While the screen is off, no sample is taken; the meter records a gap instead.
            PowerManager power = getSystemService(PowerManager.class);
            if (power != null && !power.isInteractive()) {
                meter.markGap();
                return;
            }
            long[] counters = transferCounters();
            if (counters != null) {
                meter.sample(counters[0], counters[1], SystemClock.elapsedRealtime());
            }
            TrafficMeter.Sample s = meter.last();
            // Down and up rates plus the total in KiB. A total of 3072 bytes shifted right by 10
            // gives 3, and any change in these three values reposts the notification.
            String line = s.downPerSec + "/" + s.upPerSec + "/" + (s.total() >> 10);
            if (line.equals(lastPostedLine)) return;
            lastPostedLine = line;
            getSystemService(NotificationManager.class)
                    .notify(NOTIFICATION, notification("connected", current.message));
        } catch (RuntimeException ignoredTick) {
            // A failed tick must never crash the service.
        }
    }

    private Notification notification(String state, String message) {
        // Passes CONNECTED for the connected state and CONNECTING for everything else, along with
        // the latest meter sample.
        return ControlNotifications.build(this, "connected".equals(state)
                        ? TrafficFormat.CONNECTED : TrafficFormat.CONNECTING, message,
                TrafficFormat.countryName(currentLocation, AppLanguage.resolved()), meter.last());
    }

    /**
     * Runs on the main thread and only if no newer ticket exists. It reads lastStartId when it
     * runs, and stopSelfResult stops the service only if that id is still the most recent start.
     */
    private void finishForeground(long ticket, int startId) {
        main.post(() -> { if (ticket == latest.get()) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelfResult(lastStartId); } });
    }

    /**
     * A handover is reported when a native network is already bound and differs from the current
     * target, including a null target. The callbacks read the live fields, so the sync sees
     * changes made while it runs.
     */
    private void syncNativeNetwork(AttemptRef ref) throws IOException {
        Network target = this.currentNetwork;
        boolean handover = nativeBoundNetwork != null && !nativeBoundNetwork.equals(target);
        if (handover) {
            typed(ref, BetaAttempt.Kind.HANDOVER_START, typedNetwork(target), BetaAttempt.Cause.NONE);
        }
        StableUnderlyingNetworkSync.Result result;
        try {
            result = nativeNetworkSync.synchronize(new StableUnderlyingNetworkSync.Operations<Network>() {
                @Override
                public Network currentTarget() {
                    return ObtatixVpnService.this.currentNetwork;
                }

                @Override
                public Network nativeBoundTarget() {
                    return ObtatixVpnService.this.nativeBoundNetwork;
                }

                @Override
                public Network publishedTarget() {
                    return ObtatixVpnService.this.nativePublishedNetwork;
                }

                @Override
                public boolean transportRunning() {
                    return ObtatixVpnService.this.nativeTransport.running();
                }

                @Override
                public void bindNative(Network network) throws IOException {
                    Log.i("ObtatixGuard", "bindNative " + network);
                    ObtatixVpnService.this.nativeTransport.bind(network);
                    ObtatixVpnService.this.nativeBoundNetwork = network;
                }

                @Override
                public boolean publishUnderlying(Network network) {
                    // The published network is recorded only when setUnderlyingNetworks returns
                    // true.
                    boolean published = ObtatixVpnService.this.setUnderlyingNetworks(new Network[]{network});
                    Log.i("ObtatixGuard", "publishUnderlying " + network + " ok=" + published);
                    if (published) {
                        ObtatixVpnService.this.nativePublishedNetwork = network;
                    }
                    return published;
                }

                @Override
                public void failClosed(StableUnderlyingNetworkSync.Result failure) {
                    ObtatixVpnService.this.closeUnsynchronizedNativeTransport();
                }
            });
        } catch (IOException | RuntimeException e) {
            closeUnsynchronizedNativeTransport();
            throw e;
        }
        // Without a stable underlying network the native transport is closed rather than left half-bound.
        if (result != StableUnderlyingNetworkSync.Result.STABLE) {
            closeUnsynchronizedNativeTransport();
            throw new IOException("Не удалось выбрать действующую сеть для VPN.");
        }
        if (handover) {
            typed(ref, BetaAttempt.Kind.HANDOVER_END, typedNetwork(nativeBoundNetwork), BetaAttempt.Cause.NONE);
        }
    }

    /**
     * Resetting both networks keeps the next sync from treating a closed transport as bound.
     */
    private void closeUnsynchronizedNativeTransport() {
        nativeTransport.close();
        nativeBoundNetwork = null;
        nativePublishedNetwork = null;
    }

    /**
     * The ticket is bumped before any cleanup is queued, so tasks from the revoked attempt stop
     * publishing. The queued block rechecks the ticket because a later start or destroy may bump
     * it again.
     */
    @Override
    public void onRevoke() {
        AutoStartStore.clear(this);
        connectionRequested = false;
        legacyTunnelRetention.terminalCleanup();
        long start = legacyTunnelRetention.invalidateStarts();
        long ticket = latest.incrementAndGet();
        scheduleTerminalOwnerTeardown(ticket, start, true);
        closeParkedTun("revoked");
        // Keeps the attempt id but moves it to the new ticket, which the following publish
        // requires.
        attemptRef = new AttemptRef(ticket, attemptRef.id);
        typed(attemptRef, BetaAttempt.Kind.CANCEL, BetaAttempt.Cause.CANCELLED);
        int startId = this.lastStartId;
        cancelRequest();
        cancelHandover();
        worker.execute(() -> {
            if (ticket != latest.get()) return;
            cleanup();
            publish(ticket, "stopped", "Разрешение VPN отозвано Android", "", "");
            finishForeground(ticket, startId);
        });
        super.onRevoke();
    }

    /**
     * Everything that can publish or post is cancelled or shut down here; the unregister calls
     * swallow RuntimeException, so a callback that was never registered cannot stop the teardown.
     */
    @Override
    public void onDestroy() {
        AttemptRef attempt = this.attemptRef;
        connectionRequested = false;
        legacyTunnelRetention.terminalCleanup();
        long start = legacyTunnelRetention.invalidateStarts();
        long ticket = latest.incrementAndGet();
        cancelRequest();
        serviceAlive = false;
        scheduleTerminalOwnerTeardown(ticket, start, true);
        closeParkedTun("destroyed");
        dropCellular("destroyed");
        guardWorker.shutdownNow();
        cancelHandover();
        latencyWorker.shutdownNow();
        stopMeter();
        meterWorker.shutdownNow();
        try {
            unregisterReceiver(packageWatcher);
        } catch (RuntimeException ignored) {}
        if (pendingHandover != null) main.removeCallbacks(pendingHandover);
        try {
            connectivity.unregisterNetworkCallback(networkCallback);
        } catch (RuntimeException ignored) {}
        // defaultNetworkCallback is unregistered only outside native mode.
        if (!nativeMode) {
            try {
                connectivity.unregisterNetworkCallback(defaultNetworkCallback);
            } catch (RuntimeException ignored) {}
        }
        // Queued before shutdown, so the cleanup still runs: shutdown lets queued tasks finish and
        // only refuses new ones. The DISCONNECTED event uses the attempt captured on entry.
        worker.execute(() -> {
            cleanup();
            typed(attempt, BetaAttempt.Kind.DISCONNECTED, BetaAttempt.Cause.UNKNOWN);
        });
        worker.shutdown();
        expiryWorker.shutdown();
        // Error and expiry states stay visible after the service is gone.
        if (!"error".equals(current.state) && !"expired".equals(current.state)) {
            current = new Snapshot("stopped", "VPN выключен", "", "");
        }
        // Only state and message are persisted, so the other stored fields keep their last
        // published values.
        getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE).edit()
                .putString("state", current.state).putString("message", current.message).apply();
        ControlNotifications.refreshIdle(getApplicationContext());
        super.onDestroy();
    }

    /** Strips control characters and cuts the label to at most {@code max} characters. */
    private static String boundedLabel(String label, int max) {
        if (label == null) return "";
        String clean = label.replaceAll("[\\p{Cntrl}]", "");
        return clean.substring(0, Math.min(clean.length(), max));
    }

    /** Replaces messages that may expose links, paths or keys with a generic one. */
    private static String safeMessage(String message) {
        if (message != null && !message.contains("http") && !message.contains("/data/")
                && !message.contains("vpn://") && message.length() <= 240) {
            return message;
        }
        return "Не удалось запустить VPN. Проверьте подключение и повторите.";
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
