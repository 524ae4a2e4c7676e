/*
 * Builds the engine's JSON config for one start from a saved profile file and writes it to disk.
 * prepare reads the profile, applies the routing context's compiled rules, and orders the paths:
 * the profile's "Japan" group first, then any other paths, then the path remembered for the
 * current network moved to the front. It then adjusts the first path's entry endpoints, adds a
 * loopback controller with a fresh random secret, a tun on file descriptor 3 and the optional bind
 * interface, and writes config.json. The returned instance carries the values a caller needs to
 * run and talk to the engine.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The engine's runtime configuration for one start, built from the active profile: the local
 * controller with a fresh secret, the tun on file descriptor 3, the "Japan" select group over the
 * profile's paths and the compiled routing rules, written as JSON to files/engine/mihomo.
 */
final class CoreConfig {
    /** Profile block listing the alternative entry endpoints of the first path; app-only. */
    static final String DOORS = "obtatix-doors";
    /** The network interface the engine binds to, or null for none. Set before prepare. */
    static volatile String bindInterface;

    /**
     * Paths in the order written into the select group; the first one is the path whose server is
     * vpnServer.
     */
    final List<String> pathOrder;
    final RoutingContext routing;
    final File configFile;
    final File workDir;
    final File logFile;
    /**
     * The controller's port and secret are the same values written as external-controller and
     * secret, so a client of the controller needs both.
     */
    final int controllerPort;
    final String controllerSecret;
    final String vpnServer;

    /**
     * The config and log file names are fixed inside workDir; only the directory varies.
     */
    private CoreConfig(List<String> pathOrder, RoutingContext routing, File workDir,
                       int controllerPort, String controllerSecret, String vpnServer) {
        this.pathOrder = pathOrder;
        this.routing = routing;
        this.workDir = workDir;
        this.configFile = new File(workDir, "config.json");
        this.logFile = new File(workDir, "engine.log");
        this.controllerPort = controllerPort;
        this.controllerSecret = controllerSecret;
        this.vpnServer = vpnServer;
    }

    /** The whole file; throws when it is longer than max bytes. */
    static byte[] readBounded(File file, int max) throws IOException {
        // Counts bytes as they arrive and throws as soon as the running total passes max, so a
        // file of exactly max bytes is accepted; with max 3145728, a file of 3145729 bytes fails
        // on the chunk that crosses the limit.
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            for (int count; (count = input.read(buffer)) != -1; ) {
                total += count;
                if (total > max) throw new IOException("Файл профиля слишком велик.");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    static CoreConfig prepare(Context context, String sourcePath, String accessId,
                              RoutingContext routing) throws Exception {
        // The profile is capped at 3145728 bytes (3 MiB) and decoded as UTF-8.
        JSONObject profile = new JSONObject(new String(readBounded(new File(sourcePath), 3145728),
                StandardCharsets.UTF_8));
        // The routing context checks that the profile is still the one it was made from.
        RoutingRuleCompiler.Spec spec = null;
        // Without a routing context, spec stays null, and the rules step later keeps the profile's
        // own rules or falls back to a single MATCH.
        if (routing != null) {
            routing.claimForPrepare(context, profile, accessId);
            spec = routing.compile(ServiceDomain.HOST);
        }
        // All edits go to this copy, so the profile object handed to the routing context is left
        // as it was read.
        JSONObject engine = new JSONObject(profile.toString());
        JSONArray proxies = engine.getJSONArray("proxies");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < proxies.length(); i++) add(names, proxies.getJSONObject(i).optString("name"));
        // Only names that pass validName count, each once, so a profile whose proxies all lack
        // usable names ends here.
        if (names.isEmpty()) throw new IOException("В профиле нет серверов.");
        // The profile's own "Japan" group gives the order; paths it leaves out follow.
        List<String> base = new ArrayList<>();
        JSONArray groups = engine.optJSONArray("proxy-groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            JSONArray members = group == null || !RoutingRuleCompiler.VPN.equals(group.optString("name"))
                    ? null : group.optJSONArray("proxies");
            for (int m = 0; members != null && m < members.length(); m++) add(base, members.optString(m));
        }
        // Example: with proxies A, B and C and a "Japan" group listing C, X and A, base is first
        // [C, X, A], then [C, A] after retainAll, then [C, A, B].
        base.retainAll(names);
        for (String name : names) add(base, name);
        // The stored order is the profile-based one, before the remembered path is moved to the
        // front.
        MultiPathProfile.setOrder(base);
        // The path that last worked on this network goes first.
        boolean mobile = MultiPathProfile.isMobile(context);
        String network = MultiPathProfile.networkKey(context, mobile);
        List<String> order = new ArrayList<>();
        add(order, MultiPathProfile.PathMemory.recall(context, network));
        for (String name : base) add(order, name);
        // Drops a remembered name that is no longer a path; the order cannot be empty because base
        // holds every name and names is non-empty.
        order.retainAll(base);

        JSONObject first = proxy(proxies, order.get(0));
        JSONArray doors = engine.optJSONArray(DOORS);
        // Doors are applied only when the profile carries the block, and only to the first path,
        // with the rotation told which network it is on.
        if (doors != null) {
            EntryDoors.ROTATION.setNetworkKey(network);
            EntryDoors.ROTATION.setHealth(PathHealth.of(context));
            EntryDoors.ROTATION.setDirectCheck(PathSwitcher::directReachable);
            EntryDoors.apply(first, doors, SystemClock.elapsedRealtime());
        }

        // The routing and door blocks are app-only and are removed before the engine sees the
        // file.
        engine.remove(RoutingContext.KEY);
        engine.remove(DOORS);
        // The profile's own groups are replaced by one select group holding the final order.
        engine.put("proxy-groups", new JSONArray().put(new JSONObject()
                .put("name", RoutingRuleCompiler.VPN).put("type", "select")
                .put("proxies", new JSONArray(order))));
        // Compiled rules replace any rules in the profile; with no spec and no profile rules,
        // everything goes to the select group.
        if (spec != null) engine.put("rules", new JSONArray(spec.rules));
        if (!engine.has("rules")) engine.put("rules", new JSONArray().put("MATCH," + RoutingRuleCompiler.VPN));
        int port = freePort();
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        // The secret is 32 bytes from SecureRandom, encoded with RoutingBase.hex, and is new on
        // every prepare.
        String controllerSecret = RoutingBase.hex(secret);
        engine.put("external-controller", "127.0.0.1:" + port);
        engine.put("secret", controllerSecret);
        // The tun is the descriptor handed over as 3, with automatic routing and interface
        // detection off, and DNS on port 53 of any address is taken over.
        engine.put("tun", new JSONObject().put("enable", true).put("file-descriptor", 3)
                .put("stack", "system").put("auto-route", false).put("auto-detect-interface", false)
                .put("dns-hijack", new JSONArray().put("any:53")));
        // The volatile field is read once, so the put and the remove see the same value.
        String bind = bindInterface;
        if (bind != null) engine.put("interface-name", bind);
        else engine.remove("interface-name");

        File workDir = new File(new File(context.getFilesDir(), "engine"), "mihomo");
        if (!workDir.isDirectory() && !workDir.mkdirs()) throw new IOException("Cannot create engine directory");
        CoreConfig config = new CoreConfig(order, routing, workDir, port, controllerSecret,
                first.optString("server"));
        try (FileOutputStream output = new FileOutputStream(config.configFile)) {
            output.write(engine.toString().getBytes(StandardCharsets.UTF_8));
            // sync returns only after the bytes reach storage, before the config is handed back.
            output.getFD().sync();
        }
        return config;
    }

    private static void add(List<String> names, String name) {
        // Keeps a list free of invalid names and duplicates; the first occurrence wins.
        if (MultiPathProfile.validName(name) && !names.contains(name)) names.add(name);
    }

    private static JSONObject proxy(JSONArray proxies, String name) throws Exception {
        for (int i = 0; i < proxies.length(); i++) {
            if (name.equals(proxies.getJSONObject(i).optString("name"))) return proxies.getJSONObject(i);
        }
        throw new IOException("В профиле нет серверов.");
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose a free loopback port; the socket is closed again before
        // the port is returned.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
