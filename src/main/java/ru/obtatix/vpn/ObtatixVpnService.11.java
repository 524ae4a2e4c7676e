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
package ru.obtatix.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import ru.obtatix.vpn.diagnostics.BetaAttempt;

public final class ObtatixVpnService extends VpnService {
    /**
     * Cleared in onDestroy and read by isConnected and tickMeter, so a stale "connected" snapshot
     * is not reported once the service is gone.
     */
    private static volatile boolean serviceAlive;
    /**
     * Immutable status value that callers read through current; the shorter constructors default
     * attemptId to "" and uiStage to UNKNOWN.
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
        Snapshot(String state, String message, String accessId, String label,
                 String attemptId) {
            this(state, message, accessId, label, attemptId, ConnectionPresentation.Stage.UNKNOWN);
        }
        Snapshot(String state, String message, String accessId, String label,
                 String attemptId, ConnectionPresentation.Stage uiStage) {
            this.state = state; this.message = message; this.accessId = accessId;
            this.label = label; this.attemptId = attemptId; this.uiStage = uiStage;
        }
        public boolean isConnected() {
            // A reported "connected" state only counts while the service is still alive.
            return "connected".equals(state) && serviceAlive;
        }
    }
    /**
     * Always replaced as a whole. publish writes it only for the current ticket, and onDestroy
     * resets it to stopped unless it holds an error or expiry.
     */
    private static volatile Snapshot current = new Snapshot("stopped", "VPN выключен", "", "");
    /**
     * Country code that notification turns into a display name for the resolved app language.
     */
    private static volatile String currentLocation = "";
    /**
     * Cleared first by onRevoke and onDestroy; cleanup reads it to decide whether to close the
     * parked tunnel, park the native transport and keep engine state files.
     */
    private volatile boolean connectionRequested;
    private ParcelFileDescriptor tun;
    private ConnectivityManager connectivity;
    private volatile Network currentNetwork;
    private volatile AccessTerms accessTerms;
    private Runnable leaseExpiry;
    private CoreConfig config;
    private ScheduledFuture<?> monitor; private String statusUrl;
    private Runnable expiryCallback; private boolean nativeMode; private volatile int lastStartId;
    private volatile boolean guardWarned;
    private Runnable pendingHandover;
    private volatile PoolLease poolLease;
    /**
     * Single thread, so cleanup, publish and finishForeground queued by onRevoke run in that order
     * and never overlap another queued cleanup.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService expiryWorker =
            Executors.newSingleThreadScheduledExecutor();
    private final LegacyTunnelRetention legacyTunnelRetention = new LegacyTunnelRetention();
    private final ScheduledExecutorService latencyWorker =
            Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService meterWorker =
            Executors.newSingleThreadScheduledExecutor();
    private final TrafficMeter meter = new TrafficMeter();
    private ScheduledFuture<?> meterTask;
    /**
     * Last text shown by the meter notification; publish resets it to "" so the next tick always
     * reposts.
     */
    private volatile String lastPostedLine = "";
    /**
     * Attempt ticket; each increment makes tasks holding an older value return without effect.
     */
    private final AtomicLong latest = new AtomicLong();
    /**
     * Pairs the ticket with the attempt id; publish needs both this ticket and latest to match its
     * argument.
     */
    private volatile AttemptRef attemptRef = new AttemptRef(0, "");
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * -1 means no core process; teardown swaps in -1 before stopping, so each pid is stopped at
     * most once.
     */
    private volatile int pid = -1;
    private final NativeAwgTransport nativeTransport = new NativeAwgTransport();
    private final ScheduledExecutorService guardWorker =
            Executors.newSingleThreadScheduledExecutor();
    private final StableUnderlyingNetworkSync nativeNetworkSync =
            new StableUnderlyingNetworkSync();
    /** Network bound to the current native sender. */
    private Network nativeBoundNetwork;
    /** Network last published through setUnderlyingNetworks. */
    private Network nativePublishedNetwork;

    /**
     * Pairs an access id with the terms that were read for it.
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
            getSystemService(NotificationManager.class).notify(901, notification(state, message));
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
                    .notify(901, notification("connected", current.message));
        } catch (RuntimeException ignoredTick) {
            // A failed tick must never crash the service.
        }
    }

    private Notification notification(String state, String message) {
        // Passes 2 for the connected state and 1 for everything else, along with the latest meter
        // sample.
        return ControlNotifications.build(this, "connected".equals(state)
                        ? 2 : 1, message,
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

    /**
     * Immutable record of a requested handover: the ticket and generation it belongs to, the
     * target network and whether it is required.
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
     * The typed reference is captured once at construction from the same ticket and id.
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
     * Immutable record of an app route target together with the ticket, generation and attempt it
     * was observed for.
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

    /**
     * Access denial with a fixed user-facing message, typed as an AutoStartRetry denial.
     */
    private static final class AccessStatusDeniedException extends AutoStartRetry.DeniedException {
        AccessStatusDeniedException() {
            super("Доступ больше недействителен. Обновите кабинет.");
        }
    }

    /**
     * Expiry is an IOException subtype with a fixed user-facing message.
     */
    private static final class AccessExpiredException extends IOException {
        AccessExpiredException() {
            super("Срок доступа закончился. Откройте «Тариф и оплата» для продления.");
        }
    }
}
