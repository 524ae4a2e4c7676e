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
package ru.obtatix.vpn;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import ru.obtatix.vpn.diagnostics.BetaAttempt;

public final class ObtatixVpnService extends VpnService {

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

    private static volatile Snapshot current = new Snapshot(
        "stopped",
        "VPN выключен",
        "",
        ""
    );
    private static volatile TermsSnapshot latestTerms;
    private static volatile String currentLocation = "";
    private static volatile boolean serviceAlive;
    /**
     * Ticket counter; queued work captures its value and returns early when `latest.get()` no
     * longer matches, so work from an older request is dropped.
     */
    private final AtomicLong latest = new AtomicLong();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * -1 means no engine process; `engineRunning` only asks `NativeCore` when the pid is positive.
     */
    private volatile int pid = -1;
    private final NativeAwgTransport nativeTransport = new NativeAwgTransport();
    /**
     * In native mode the engine is `nativeTransport`, and every app-default route method returns
     * early.
     */
    private boolean nativeMode;
    private volatile boolean connectionRequested;
    private ConnectivityManager connectivity;
    private volatile Network currentNetwork;

    private volatile Network engineBound;
    /**
     * Compared with a generation captured earlier; any difference makes pending route work give
     * up.
     */
    private volatile long handoverGeneration;
    private final AtomicLong physicalCallbackCount = new AtomicLong();
    private final AtomicLong defaultCallbackCount = new AtomicLong();
    /**
     * Insertion order lets `diagnosticToken` evict the oldest entry once 128 networks are held.
     */
    private final java.util.LinkedHashMap<Network, Long> diagnosticNetworks = new java.util.LinkedHashMap<>();
    private long nextDiagnosticNetwork;
    private String lastDefaultObservation = "";
    private final AtomicReference<HandoverIntent> handoverIntent = new AtomicReference<>();
    /**
     * Holds at most one queued default-network reconcile; `reconcileAppDefault` claims it with
     * compareAndSet.
     */
    private final AtomicReference<AppRoute> pendingDefaultReconcile = new AtomicReference<>();
    /**
     * Both stay -1 until `acknowledgeEngineRoute` records the route it applied.
     */
    private long dispatchedHandoverTicket = -1L;
    private long dispatchedHandoverGeneration = -1L;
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
                manager.cancel(904);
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

    /**
     * Describes a requested switch to `target` for one ticket and generation;
     * `acknowledgeEngineRoute` must match all three before it clears the intent.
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

}
