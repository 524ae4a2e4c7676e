/*
 * Stand-in for the tunnel engine (libmihomo.so 1.19.30) that NativeCore starts as its own process
 * (README, "Stand-ins"; ShadowNativeCore launches it). It reads the runtime config that
 * CoreConfig wrote and serves the engine's local controller on 127.0.0.1 at its port with its
 * Bearer secret: /version, /configs, /proxies, /proxies/<name>, PUT /proxies/Japan and the delay
 * test, which times a TCP connect to the selected path's server. It carries no traffic.
 * Usage: EngineStandIn <config.json> <engine.log>
 */
package ru.obtatix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EngineStandIn {
    private final JSONObject config;
    private final Map<String, JSONObject> proxies = new LinkedHashMap<>();
    private final Map<String, JSONArray> history = new HashMap<>();
    private final List<String> members = new ArrayList<>();
    private final PrintWriter log;
    private String selected;

    EngineStandIn(JSONObject config, PrintWriter log) throws JSONException {
        this.config = config;
        this.log = log;
        JSONArray list = config.getJSONArray("proxies");
        for (int i = 0; i < list.length(); i++) proxies.put(list.getJSONObject(i).getString("name"), list.getJSONObject(i));
        JSONArray groups = config.getJSONArray("proxy-groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject entry = groups.getJSONObject(i);
            JSONArray names = entry.getJSONArray("proxies");
            if ("Japan".equals(entry.optString("name"))) for (int m = 0; m < names.length(); m++) members.add(names.getString(m));
        }
        selected = members.isEmpty() ? null : members.get(0);
    }

    public static void main(String[] args) throws Exception {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        PrintWriter log = new PrintWriter(new FileWriter(args[1], true), true);
        EngineStandIn engine = new EngineStandIn(config, log);
        String controller = config.getString("external-controller");
        int port = Integer.parseInt(controller.substring(controller.lastIndexOf(':') + 1));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", exchange -> {
            try {
                engine.handle(exchange);
            } catch (Exception error) {
                engine.send(exchange, 500, "{\"message\":\"" + error.getClass().getSimpleName() + "\"}");
            } finally {
                exchange.close();
            }
        });
        server.start();
        log.println("level=info msg=\"RESTful API listening at: " + controller + "\"");
    }

    synchronized void handle(HttpExchange exchange) throws Exception {
        // With no secret set, mihomo lets every request through. Here a request still needs the
        // header "Bearer " with nothing after it.
        if (!("Bearer " + config.optString("secret")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "{\"message\":\"Unauthorized\"}");
            return;
        }
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/version")) {
            send(exchange, 200, "{\"meta\":true,\"version\":\"v1.19.30\"}");
        } else if (path.equals("/configs")) {
            // Mode is always "rule" here, whatever the config says, unlike mihomo, which reports
            // its configured mode.
            send(exchange, 200, new JSONObject().put("mode", "rule").put("tun", config.opt("tun"))
                    .put("interface-name", config.optString("interface-name", "")).toString());
        } else if (path.equals("/proxies")) {
            // Only the Japan group and the config's proxies are listed, without mihomo's built-in
            // entries such as GLOBAL, DIRECT and REJECT.
            JSONObject all = new JSONObject().put("Japan", group());
            for (String name : proxies.keySet()) all.put(name, proxy(name));
            send(exchange, 200, new JSONObject().put("proxies", all).toString());
        } else if (path.equals("/proxies/Japan") && method.equals("PUT")) {
            String name = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).optString("name");
            if (!members.contains(name)) {
                send(exchange, 400, "{\"message\":\"Selector update error: proxy not exist\"}");
                return;
            }
            selected = name;
            log.println("level=info msg=\"[Selector] Japan select " + selected + "\"");
            send(exchange, 204, "");
        } else if (path.equals("/proxies/Japan")) {
            send(exchange, 200, group().toString());
        } else if (path.startsWith("/proxies/") && path.endsWith("/delay")) {
            String name = URLDecoder.decode(path.substring("/proxies/".length(), path.length() - "/delay".length()),
                    StandardCharsets.UTF_8);
            if (name.equals("Japan")) name = selected;
            if (name == null || !proxies.containsKey(name)) {
                send(exchange, 404, "{\"message\":\"resource not found\"}");
                return;
            }
            String timeout = StandInServer.parameter(exchange.getRequestURI().getRawQuery(), "timeout");
            long delay = delay(proxies.get(name), timeout.isEmpty() ? 5000 : Integer.parseInt(timeout));
            history.computeIfAbsent(name, key -> new JSONArray()).put(new JSONObject()
                    .put("time", java.time.Instant.now().toString()).put("delay", Math.max(delay, 0)));
            if (delay < 0) send(exchange, 504, "{\"message\":\"Timeout\"}");
            else send(exchange, 200, "{\"delay\":" + delay + "}");
        } else {
            send(exchange, 404, "{\"message\":\"resource not found\"}");
        }
    }

    /** Milliseconds for a TCP connect to the path's server, or -1 when it does not answer in time. */
    private static long delay(JSONObject proxy, int timeoutMs) {
        long started = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(proxy.optString("server"), proxy.optInt("port")), Math.max(1, timeoutMs));
            return Math.max(1, (System.nanoTime() - started) / 1_000_000);
        } catch (IOException | RuntimeException failed) {
            return -1;
        }
    }

    private JSONObject group() throws JSONException {
        return new JSONObject().put("name", "Japan").put("type", "Selector").put("now", selected == null ? "" : selected)
                .put("all", new JSONArray(members));
    }

    private JSONObject proxy(String name) throws JSONException {
        // Type is always WireGuard here, whatever type the config entry names.
        return new JSONObject().put("name", name).put("type", "WireGuard").put("history", history.getOrDefault(name, new JSONArray()));
    }

    void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
