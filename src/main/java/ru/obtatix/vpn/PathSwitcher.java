package ru.obtatix.vpn;

import android.content.Context;
import android.net.Network;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drives the proxy controller's REST API on the loopback address to switch the
 * active entry of the Japan group at runtime. All calls are plain HTTP JSON to
 * 127.0.0.1 through {@link HttpURLConnection}.
 */
final class PathSwitcher {

    /**
     * PoolLease logs under this same tag string, so path and session messages appear together in
     * the log.
     */
    private static final String TAG = "ObtatixPaths";

    /**
     * This is both the connect and the read timeout of every controller call. The delay tests ask
     * the controller for a 3000 ms limit, which fits inside it.
     */
    private static final int TIMEOUT_MS = 4000;

    /** Name of the entry currently selected in the Japan group, or null. */
    static String current(int port, String token) {
        // A failed call, a missing group and an empty "now" all come back as null. Callers cannot
        // tell a down controller from an empty selection.
        try {
            JSONObject group = request(port, token, "GET", "/proxies/Japan", null);
            String now = group == null ? null : group.optString("now", "");
            return (now == null || now.isEmpty()) ? null : now;
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Names of the Japan group's entries whose last recorded delay probe
     * answered (delay > 0).
     */
    static List<String> alive(int port, String token) {
        // Errors end with this list, possibly empty, and never with null.
        List<String> out = new ArrayList<>();
        try {
            JSONObject all = request(port, token, "GET", "/proxies", null);
            JSONObject proxies = all == null ? null : all.optJSONObject("proxies");
            JSONObject group = proxies == null ? null : proxies.optJSONObject("Japan");
            JSONArray names = group == null ? null : group.optJSONArray("all");
            if (names == null) return out;
            for (int i = 0; i < names.length(); i++) {
                // Names are looked up in the top-level proxies map. A name with no object there is
                // skipped.
                JSONObject entry = proxies.optJSONObject(names.optString(i));
                if (entry == null) continue;
                JSONArray history = entry.optJSONArray("history");
                // Only the newest history record counts. An entry with no history is treated as
                // not answering.
                JSONObject last = (history != null && history.length() > 0)
                        ? history.optJSONObject(history.length() - 1) : null;
                if (last != null && last.optInt("delay", 0) > 0) out.add(names.optString(i));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Selects the named entry in the Japan group. Returns true on success. */
    static boolean select(int port, String token, String name) {
        if (name == null) return false;
        try {
            // The response body is ignored. Success only means request() did not throw, and a 204
            // reply counts.
            request(port, token, "PUT", "/proxies/Japan",
                    new JSONObject().put("name", name).toString());
            Log.i(TAG, "select " + name);
            return true;
        } catch (Exception error) {
            Log.w(TAG, "select failed: " + error.getMessage());
            return false;
        }
    }

    /**
     * End-to-end reachability through the currently selected entry, judged by
     * the controller's delay test against an HTTPS endpoint.
     */
    static boolean canary(int port, String token) {
        try {
            String url = URLEncoder.encode("https://www.gstatic.com/generate_204",
                    StandardCharsets.UTF_8.name());
            // The group path is tested, so the result reflects whichever entry Japan currently
            // routes through.
            JSONObject res = request(port, token, "GET",
                    "/proxies/Japan/delay?timeout=3000&url=" + url, null);
            return res != null && res.optInt("delay", 0) > 0;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Called once a fresh tunnel is up. Remembers which entry carried the link
     * on this network, then starts a background delay survey of the base order
     * and schedules the hold check.
     */
    static void onConnected(Context context, int port, String token) {
        String name = current(port, token);
        // With no selection, nothing is remembered and no survey or hold check starts.
        if (name == null) return;
        ConnectionTelemetry.pathId = name;
        boolean mobile = MultiPathProfile.isMobile(context);
        MultiPathProfile.PathMemory.remember(context,
                MultiPathProfile.networkKey(context, mobile), name);
        Log.i(TAG, "connected via " + name
                + " on " + (mobile ? "mobile" : "wifi"));
        List<String> order = MultiPathProfile.baseOrder(mobile);
        String network = MultiPathProfile.networkKey(context, mobile);
        PathHealth health = PathHealth.of(context);
        // The survey runs on its own thread, so this method does not wait on one controller call
        // per entry.
        new Thread(() -> probeAll(port, token, order, health, network),
                "obtatix-path-probe").start();
        scheduleHold(health, network, name, port, token);
    }

    /**
     * Waits a full minute and requires the same entry to still be selected and
     * to pass the canary before the hold is recorded in the path health.
     */
    static void scheduleHold(PathHealth health, String network,
                             String name, int port, String token) {
        // The door is captured before the wait and compared after it. A rotation in between means
        // the door gets no credit.
        String door = EntryDoors.ROTATION.currentId();
        Thread waiter = new Thread(() -> {
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException ignored) {
                // An interrupted wait drops the check without recording anything.
                return;
            }
            // The check is skipped if the selection changed during the minute, for example through
            // a nudge or handover, or if the canary fails.
            if (!name.equals(current(port, token)) || !canary(port, token)) return;
            long at = System.currentTimeMillis();
            // Record the hold for the entry, and for the entry door too if it
            // has not rotated during the wait.
            health.held(network, name, at);
            if (door != null && door.equals(EntryDoors.ROTATION.currentId())) {
                health.held(network, "door:" + door, at);
            }
            Log.i(TAG, "held " + name + (door == null ? "" : " door=" + door)
                    + " on " + network);
        }, "obtatix-path-hold");
        // Daemon, so a pending hold check does not keep the process alive.
        waiter.setDaemon(true);
        waiter.start();
    }

    /**
     * Runs a delay test against every valid entry and logs the result; when a
     * path health is given, the results are recorded for that network.
     */
    static void probeAll(int port, String token, List<String> names) {
        // Without a path health this only logs. It skips the quarantine check and records nothing.
        probeAll(port, token, names, null, null);
    }

    static void probeAll(int port, String token, List<String> names,
                         PathHealth health, String network) {
        // Checked at most once per survey, on the first failed probe.
        Boolean directReachable = null;
        for (String name : names) {
            // The name is placed unescaped in the request path, so only names passing validName
            // are probed.
            if (!MultiPathProfile.validName(name)) continue;
            long now = System.currentTimeMillis();
            if (health != null && health.quarantined(network, name, now)) continue;
            String verdict = "fail";
            try {
                String url = URLEncoder.encode("https://www.gstatic.com/generate_204", "UTF-8");
                JSONObject res = request(port, token, "GET",
                        "/proxies/" + name + "/delay?timeout=3000&url=" + url, null);
                // The verdict stays "fail" only for a null response or an exception. Any answered
                // request is logged with its delay value.
                verdict = res == null ? "fail" : (res.optInt("delay", 0) + "ms");
            } catch (Exception error) {
                verdict = "fail";
            }
            Log.i(TAG, "path " + name + " delay=" + verdict);
            if (health != null && health != null) {
                boolean works = !verdict.equals("fail");
                // The direct check runs only after the first failed probe. Its result is reused
                // for every later failure in the same survey.
                if (!works && directReachable == null) directReachable = directReachable();
                // The direct check keeps a failure caused by the network itself
                // from being counted against the entry.
                if (health.recordProbe(network, name, works,
                        MultiPathProfile.underlying != null,
                        directReachable != null && directReachable, now)) {
                    Log.i(TAG, "path " + name + " quarantined on " + network);
                } else if (!works && !PathHealth.countsAsFailure(
                        MultiPathProfile.underlying != null,
                        directReachable != null && directReachable)) {
                    Log.i(TAG, "path " + name
                            + " silent but the network is the cause (direct check failed): not counted");
                }
            }
        }
    }

    /**
     * A direct TCP connect to ya.ru:443 over the underlying network's socket
     * factory, outside the tunnel.
     */
    static boolean directReachable() {
        // Read once into a local, so one check uses one network throughout.
        Network network = MultiPathProfile.underlying;
        // No known underlying network counts as not reachable.
        if (network == null) return false;
        // Connecting through the underlying network's factory and resolver keeps the check outside
        // the tunnel.
        try (Socket socket = network.getSocketFactory().createSocket()) {
            socket.connect(new InetSocketAddress(network.getByName("ya.ru"), 443), 3000);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Finds an entry that works after a network change. Returns false if none passes the canary in
     * two rounds, or if the pause is interrupted.
     */
    static boolean onNetworkChanged(Context context, int port, String token, List<String> order) {
        boolean mobile = MultiPathProfile.isMobile(context);
        String network = MultiPathProfile.networkKey(context, mobile);
        PathHealth health = PathHealth.of(context);
        long now = System.currentTimeMillis();

        // The entry known to work on this network goes first.
        String remembered = health.working(network, now);
        List<String> preferred = new ArrayList<>();
        if (remembered != null) preferred.add(remembered);
        for (String name : order) if (!preferred.contains(name)) preferred.add(name);
        List<String> base = MultiPathProfile.baseOrder(mobile);
        // Then the base order for this network type, then the remaining entries.
        List<String> prioritized = new ArrayList<>();
        if (remembered != null) prioritized.add(remembered);
        // Base names are taken only if they also appear in the order list. Example: remembered B,
        // order [A,B,C,D], base [C,X,A] gives [B,C,A,D].
        for (String name : base) {
            if (preferred.contains(name) && !prioritized.contains(name)) prioritized.add(name);
        }
        for (String name : preferred) if (!prioritized.contains(name)) prioritized.add(name);
        // Two rounds; the second one after a short pause to let the network settle.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (attempt == 1) {
                try { Thread.sleep(1500); } catch (InterruptedException ignored) { return false; }
            }
            for (String name : prioritized) {
                // A failed canary leaves that entry selected until the next select succeeds.
                if (!select(port, token, name)) continue;
                if (!canary(port, token)) continue;
                MultiPathProfile.PathMemory.remember(context, network, name);
                ConnectionTelemetry.pathId = name;
                Log.i(TAG, "handover ok via " + name);
                // Re-survey from the new position in the background.
                List<String> probeOrder = MultiPathProfile.baseOrder(mobile);
                // This survey is logged only and records nothing into path health.
                new Thread(() -> probeAll(port, token, probeOrder), "obtatix-path-probe").start();
                scheduleHold(PathHealth.of(context), network, name, port, token);
                return true;
            }
        }
        Log.w(TAG, "handover: no path answered");
        return false;
    }

    /**
     * Tries the given entries other than the current one and returns true the
     * moment one passes the canary.
     */
    static boolean nudge(Context context, int port, String token, List<String> order) {
        String active = current(port, token);
        for (String name : order) {
            // When nothing is selected, active is null and every entry is tried.
            if (name.equals(active)) continue;
            if (!select(port, token, name)) continue;
            // If no entry passes, the last one that selected successfully remains selected.
            if (canary(port, token)) {
                MultiPathProfile.PathMemory.remember(context,
                        MultiPathProfile.networkKey(context, MultiPathProfile.isMobile(context)), name);
                ConnectionTelemetry.pathId = name;
                Log.i(TAG, "nudge: switched " + active + " -> " + name);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends one controller call. A 204 reply or an empty body becomes an empty object, and any
     * other non-2xx status throws IOException.
     */
    private static JSONObject request(int port, String token, String method, String path, String body)
            throws Exception {
        URL url = new URL("http://127.0.0.1:" + port + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(body == null && path.contains("/delay") ? TIMEOUT_MS : TIMEOUT_MS);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_NO_CONTENT) return new JSONObject();
        if (code / 100 != 2) {
            throw new IOException("controller " + code + " for " + path);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            // Reads at most about 1 MiB of response.
            while ((read = in.read(chunk)) > 0 && buffer.size() < 1024 * 1024) {
                buffer.write(chunk, 0, read);
            }
            String text = buffer.toString("UTF-8");
            // The body must be a JSON object. Anything else throws from the JSONObject
            // constructor.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }
    }
}
