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

public final class EngineStandIn {
    private final Map<String, Object> config;
    private final Map<String, Map<String, Object>> proxies = new LinkedHashMap<>();
    private final Map<String, List<Object>> history = new HashMap<>();
    private final List<Object> members;
    private final PrintWriter log;
    private String selected;

    @SuppressWarnings("unchecked")
    EngineStandIn(Map<String, Object> config, PrintWriter log) {
        this.config = config;
        this.log = log;
        for (Object proxy : (List<Object>) config.get("proxies")) {
            Map<String, Object> entry = (Map<String, Object>) proxy;
            proxies.put(String.valueOf(entry.get("name")), entry);
        }
        List<Object> group = new ArrayList<>();
        for (Object value : (List<Object>) config.get("proxy-groups")) {
            Map<String, Object> entry = (Map<String, Object>) value;
            if ("Japan".equals(entry.get("name"))) group = (List<Object>) entry.get("proxies");
        }
        members = group;
        selected = members.isEmpty() ? null : String.valueOf(members.get(0));
    }

    public static void main(String[] args) throws Exception {
        Map<String, Object> config = Json.object(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        PrintWriter log = new PrintWriter(new FileWriter(args[1], true), true);
        EngineStandIn engine = new EngineStandIn(config, log);
        String controller = String.valueOf(config.get("external-controller"));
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
        if (!("Bearer " + config.get("secret")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "{\"message\":\"Unauthorized\"}");
            return;
        }
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/version")) {
            send(exchange, 200, "{\"meta\":true,\"version\":\"v1.19.30\"}");
        } else if (path.equals("/configs")) {
            send(exchange, 200, Json.write(Json.map("mode", "rule", "tun", config.get("tun"),
                    "interface-name", config.getOrDefault("interface-name", ""))));
        } else if (path.equals("/proxies")) {
            Map<String, Object> all = new LinkedHashMap<>();
            all.put("Japan", group());
            for (String name : proxies.keySet()) all.put(name, proxy(name));
            send(exchange, 200, Json.write(Json.map("proxies", all)));
        } else if (path.equals("/proxies/Japan") && method.equals("PUT")) {
            Object name = Json.object(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("name");
            if (!members.contains(name)) {
                send(exchange, 400, "{\"message\":\"Selector update error: proxy not exist\"}");
                return;
            }
            selected = String.valueOf(name);
            log.println("level=info msg=\"[Selector] Japan select " + selected + "\"");
            send(exchange, 204, "");
        } else if (path.equals("/proxies/Japan")) {
            send(exchange, 200, Json.write(group()));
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
            history.computeIfAbsent(name, key -> new ArrayList<>()).add(Json.map("time", java.time.Instant.now().toString(),
                    "delay", Math.max(delay, 0)));
            if (delay < 0) send(exchange, 504, "{\"message\":\"Timeout\"}");
            else send(exchange, 200, "{\"delay\":" + delay + "}");
        } else {
            send(exchange, 404, "{\"message\":\"resource not found\"}");
        }
    }

    /** Milliseconds for a TCP connect to the path's server, or -1 when it does not answer in time. */
    private static long delay(Map<String, Object> proxy, int timeoutMs) {
        long started = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(String.valueOf(proxy.get("server")),
                    ((Number) proxy.get("port")).intValue()), Math.max(1, timeoutMs));
            return Math.max(1, (System.nanoTime() - started) / 1_000_000);
        } catch (IOException | RuntimeException failed) {
            return -1;
        }
    }

    private Map<String, Object> group() {
        return Json.map("name", "Japan", "type", "Selector", "now", selected == null ? "" : selected, "all", members);
    }

    private Map<String, Object> proxy(String name) {
        return Json.map("name", name, "type", "WireGuard", "history", history.getOrDefault(name, new ArrayList<>()));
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
