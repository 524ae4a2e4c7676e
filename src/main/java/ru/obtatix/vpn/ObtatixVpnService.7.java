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
package ru.obtatix.vpn;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;

public final class ObtatixVpnService extends VpnService {

    /**
     * Status record holding a state string such as "connected", "starting" or "stopped", a
     * user-facing message, access id, label, attempt id and UI stage; the shorter constructors
     * default attemptId to "" and uiStage to UNKNOWN.
     */
    public static final class Snapshot {
        public final String state;
        public final String message;
        public final String accessId;
        public final String label;
        public final String attemptId;
        final ConnectionPresentation.Stage uiStage;

        Snapshot(String s, String m, String a, String l) {
            this(s, m, a, l, "");
        }

        Snapshot(String s, String m, String a, String l, String attemptId) {
            this(s, m, a, l, attemptId, ConnectionPresentation.Stage.UNKNOWN);
        }

        Snapshot(String s, String m, String a, String l, String attemptId, ConnectionPresentation.Stage uiStage) {
            state = s;
            message = m;
            accessId = a;
            label = l;
            this.attemptId = attemptId;
            this.uiStage = uiStage;
        }

        /** "Connected" counts only while the service is still alive. */
        public boolean isConnected() {
            return "connected".equals(state) && serviceAlive;
        }
    }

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

    /** Selected server location code; "AUTO" or null falls back to "JP" for the home probe. */
    private static volatile String currentLocation = "";

    private ConnectivityManager connectivity;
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

    /**
     * Underlying network in use; guard code reads it before and after slow probes and gives up if
     * it changed in between.
     */
    private volatile Network currentNetwork;

    /** Network the engine is bound to after a guard switch; null while unbound. */
    private volatile Network engineBound;
    /**
     * Once true, engineBindAllowed always returns false.
     */
    private volatile boolean engineBindFailed;
    /**
     * Selects the DNS tunnel probe and keeps the engine from being bound to a network.
     */
    private boolean nativeMode;

    /** User intent to have the tunnel alive. */
    private volatile boolean connectionRequested;

    /** Generation of the current guard loop; ticks of an older generation are ignored. */
    private final AtomicLong latest = new AtomicLong();

    private final Handler main = new Handler(Looper.getMainLooper());
    /** Single-thread executor for the network guard's probes. */
    private final ScheduledExecutorService guardWorker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Per network, the elapsedRealtime deadline before which aliveAlternative skips it and
     * guardFastSwitch treats it as dead.
     */
    private final ConcurrentHashMap<Network, Long> guardDeadUntil = new ConcurrentHashMap<>();
    /**
     * Per network, the last backoff length; 20 s first, doubling to a 60 s cap, removed when the
     * tunnel probe succeeds on that network.
     */
    private final ConcurrentHashMap<Network, Long> guardBackoff = new ConcurrentHashMap<>();

    /**
     * Whether the warning is shown; guardWarn ignores calls that would not change it.
     */
    private volatile boolean guardWarned;
    /**
     * No tunnel probes run before this time; each switch sets it 10 s ahead so the new path can
     * settle.
     */
    private volatile long guardGraceUntil;
    /**
     * Earliest time of the next tunnel probe; the cellular callback sets it to 0 so the next tick
     * probes at once, grace period permitting.
     */
    private volatile long guardNext;
    /**
     * Consecutive silent tunnel probes on a network that still works; reset on success, on a
     * switch and when the network is dead.
     */
    private volatile int guardFails;
    /**
     * Set to 500 ms before every hand-off to chooseUnderlying.
     */
    private volatile long guardSettleMs;
    private volatile String lastPostedLine = "";
    /** Wi-Fi or Ethernet network left by a guard switch; the guard returns to it once it works again. */
    private volatile Network guardHome;
    /**
     * Together with guardReportedAt, throttles reportDeadToAndroid per network.
     */
    private volatile Network guardReported;
    /**
     * Earliest time of the next home check; 30 s after leaving home, then every 15 s.
     */
    private volatile long guardReturnAt;
    /**
     * Address of the service host, resolved once after the first successful probe and kept for
     * later fallback probes.
     */
    private volatile String guardOwnAddress;
    /**
     * While true, guard ticks and fast switches do nothing.
     */
    private volatile boolean recovering;
    private volatile long guardReportedAt;
    /**
     * Consecutive successful home checks; two are needed before returning home.
     */
    private int guardHomeOk;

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
            getSystemService(NotificationManager.class).notify(901, notification(state, line));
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

}
