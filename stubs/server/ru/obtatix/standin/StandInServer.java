/*
 * Stand-in for the servers the app talks to (README, "Stand-ins"): one HTTPS process on
 * 127.0.0.1:443 that answers for every fixed host name, told apart by the Host header, with its
 * state in memory. The names reach it through the hosts file stubs/hosts; its certificate is made
 * by keytool at build time.
 *   panel (primary-panel.example, backup-panel.example): session, device session lease, managed
 *     profile, locations, notifications, catalog, telemetry intake and cabinet pages;
 *   portal (portal.example): access terms (status.json) and the automatic routing base;
 *   login-service.example: browser and phone sign-in; vpn-account.example: password sign-in;
 *   updates.example, mirror.example, downloads.example: the update manifest and package.
 * The access terms are the billing check: this stand-in answers unpaid, always (only a test-only
 * subclass among the tests answers paid). JSON goes through org.json:json, which the process gets on
 * its class path.
 * Usage: StandInServer <keystore.p12> <password>
 */
package ru.obtatix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    static final int LEASE_SECONDS = 300;
    /** The countries the panel offers; each has a probe address and two entry doors on this machine. */
    static final String[] OFFERED = {"JP", "NL", "DE"};
    /** The app's own probe addresses, answered here too. */
    static final String[] PROBES = {"1.1.1.1", "8.8.8.8"};
    static final long CUSTOMER_ID = 7;

    /** Accounts of the sign-in stand-ins: password, one-time code (or null) and closed flag. */
    static final class Account {
        final String password;
        final String otp;
        final boolean closed;
        final String accessId = UUID.randomUUID().toString();
        final List<JSONObject> notices = new ArrayList<>();

        Account(String password, String otp, boolean closed) {
            this.password = password;
            this.otp = otp;
            this.closed = closed;
            notices.add(notice(1, "Добро пожаловать", "Ваш кабинет готов.", "/messages/", false));
            notices.add(notice(2, "Продлите доступ", "Срок доступа подходит к концу.", "/payments/", true));
        }
    }

    /** One sign-in in progress on login-service: browser (device code) or phone (QR claim). */
    static final class Flow {
        String token = random(43);
        final String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        final long startedAt = System.currentTimeMillis();
        String user;
    }

    static final SecureRandom RANDOM = new SecureRandom();
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, String> csrf = new HashMap<>();
    /** Leases in the order they were made. */
    final Map<String, JSONObject> leases = new LinkedHashMap<>();
    final Map<String, Flow> flows = new HashMap<>();
    final List<String> log = new ArrayList<>();
    final byte[] tokenKey = new byte[32];
    final KeyPair updateKey;
    final byte[] apk = new byte[4096];
    long nextReport = 1000;

    StandInServer() throws Exception {
        RANDOM.nextBytes(tokenKey);
        RANDOM.nextBytes(apk);
        accounts.put("demo", new Account("demo-password", null, false));
        accounts.put("otp-user", new Account("otp-password", "246810", false));
        accounts.put("closed-user", new Account("closed-password", null, true));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        updateKey = generator.generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        serve(new StandInServer(), args);
    }

    /** Addresses that the stand-ins answer on besides 127.0.0.1, which the tests put on this machine's loopback. */
    public static Set<String> loopbackAddresses() {
        Set<String> addresses = new TreeSet<>(List.of(PROBES));
        for (int country = 0; country < OFFERED.length; country++) {
            for (int host = 0; host <= 2; host++) addresses.add(address(country, host));
        }
        return addresses;
    }

    /** A documentation address for the country's probe (host 0) or its entry doors (hosts 1 and 2). */
    static String address(int country, int host) {
        return "192.0.2." + ((country + 1) * 10 + host);
    }

    static void serve(StandInServer state, String[] args) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            store.load(in, args[1].toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, args[1].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", exchange -> {
            try {
                state.handle(exchange);
            } catch (Exception error) {
                state.send(exchange, 500, "{\"error\":{\"message\":\"stand-in failure\"}}", null);
            } finally {
                exchange.close();
            }
        });
        server.start();
        // The app's network probes, the countries' probes and the entry doors (port 443) are answered
        // here when the machine carries those addresses on its loopback.
        for (String probe : loopbackAddresses()) {
            try {
                java.net.ServerSocket listener = new java.net.ServerSocket(443, 16, InetAddress.getByName(probe));
                Thread accept = new Thread(() -> {
                    while (true) {
                        try (java.net.Socket ignored = listener.accept()) {
                            // Accepting is the answer the probe waits for.
                        } catch (IOException stop) {
                            return;
                        }
                    }
                });
                accept.setDaemon(true);
                accept.start();
            } catch (IOException notLocal) {
                // Without the address on this machine the probe has nothing to reach here.
            }
        }
        System.out.println("stand-in servers on 127.0.0.1:443");
    }

    void handle(HttpExchange exchange) throws Exception {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":.*", "");
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        synchronized (this) {
            log.add(method + " " + host + path + (query == null ? "" : "?" + query) + " "
                    + new String(body, StandardCharsets.UTF_8));
        }
        switch (host) {
            case "primary-panel.example":
            case "backup-panel.example":
                panel(exchange, method, path, query, body);
                break;
            case "portal.example":
            case "legacy-portal.example":
                portal(exchange, path);
                break;
            case "login-service.example":
                login(exchange, method, path, body);
                break;
            case "vpn-account.example":
                account(exchange, method, path, body);
                break;
            case "updates.example":
            case "mirror.example":
            case "downloads.example":
                updates(exchange, path);
                break;
            default:
                send(exchange, 404, "{}", null);
        }
    }

    // ---- panel ------------------------------------------------------------------------------

    synchronized void panel(HttpExchange exchange, String method, String path, String query, byte[] body)
            throws Exception {
        if (path.equals("/_standin/log")) {
            send(exchange, 200, new JSONArray(log).toString(), null);
            return;
        }
        if (path.equals("/api/session/")) {
            session(exchange);
            return;
        }
        if (!path.startsWith("/api/")) {
            page(exchange, path);
            return;
        }
        String sid = cookie(exchange, "obtatix_session");
        String user = sid == null ? null : sessions.get(sid);
        if (user == null) {
            send(exchange, 401, "{\"error\":{\"message\":\"Войдите в свой кабинет.\"}}", null);
            return;
        }
        if (method.equals("POST") && !csrf.get(sid).equals(exchange.getRequestHeaders().getFirst("X-CSRFToken"))) {
            send(exchange, 403, "{\"error\":{\"message\":\"CSRF\"}}", null);
            return;
        }
        Account account = accounts.get(user);
        JSONObject in = method.equals("POST") ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : null;
        Matcher config = Pattern.compile("/api/accesses/([0-9a-f-]{36})/managed-config/").matcher(path);
        if (path.equals("/api/device/session/") && in != null) {
            send(exchange, 200, lease(user, in).toString(), null);
        } else if (config.matches()) {
            if (!config.group(1).equals(account.accessId)) {
                send(exchange, 404, "{}", null);
                return;
            }
            send(exchange, 200, profile(user, parameter(query, "device_id")).toString(), null);
        } else if (path.equals("/api/device/locations/")) {
            send(exchange, 200, "{\"locations\":[" + location(0, true, true) + "," + location(1, true, true)
                    + "," + location(2, true, false) + ",{\"code\":\"US\",\"available\":false,\"auto\":false},"
                    + "{\"code\":\"RU\",\"available\":true,\"auto\":false}]}", null);
        } else if (path.equals("/api/notifications/")) {
            notifications(exchange, account, in);
        } else if (path.equals("/api/catalog/")) {
            String q = parameter(query, "q").toLowerCase(Locale.ROOT);
            JSONArray results = new JSONArray();
            for (String domain : new String[]{"youtube.com", "telegram.org", "whatsapp.com", "example.com", "example.org"}) {
                if (domain.contains(q)) results.put(new JSONObject().put("id", "catalog:" + domain).put("domain", domain).put("match", "domain"));
            }
            send(exchange, 200, new JSONObject().put("results", results).toString(), null);
        } else if (path.equals("/api/device/trace/control/")) {
            send(exchange, 200, "{\"remaining_seconds\":0}", null);
        } else if (path.equals("/api/device/diagnostics/") && in != null) {
            // The owner answers a report in support, which the app shows as a new notice.
            account.notices.add(0, new JSONObject().put("id", "support:" + (++nextReport) + ":1")
                    .put("title", "Отчёт №" + nextReport + " получен").put("body", "Мы изучаем отчёт.")
                    .put("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
                    .put("url", "/support/").put("unread", true));
            send(exchange, 200, "{\"id\":" + nextReport + "}", null);
        } else if ((path.equals("/api/device/trace/") || path.equals("/api/device/connection-attempt/")) && in != null) {
            send(exchange, 200, "{\"ok\":true}", null);
        } else {
            send(exchange, 404, "{\"error\":{\"message\":\"Not found\"}}", null);
        }
    }

    void session(HttpExchange exchange) throws IOException, JSONException {
        String sid = cookie(exchange, "obtatix_session");
        String user = sid == null ? null : sessions.get(sid);
        if (user == null) {
            send(exchange, 401, "{\"error\":{\"message\":\"Войдите в свой кабинет.\"}}", null);
            return;
        }
        send(exchange, 200, new JSONObject().put("csrfToken", csrf.get(sid))
                .put("user", new JSONObject().put("username", user).put("role", "customer")).toString(), null);
    }

    JSONObject lease(String user, JSONObject in) throws JSONException {
        String action = in.optString("action");
        String sessionId = in.optString("session_id");
        JSONObject lease = leases.get(sessionId);
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        if (action.equals("connect")) {
            String location = in.optString("location");
            if (location.equals("US")) return new JSONObject().put("state", "unavailable");
            lease = new JSONObject().put("user", user).put("device_id", in.optString("device_id"))
                    .put("location", location).put("state", "active");
            // A new connect is the newest lease, even under a session id used before.
            leases.remove(sessionId);
            leases.put(sessionId, lease);
        } else if (lease == null || !lease.getString("user").equals(user) || action.equals("disconnect")) {
            if (lease != null) lease.put("state", "ended");
            return new JSONObject().put("state", "ended");
        } else if (!lease.getString("state").equals("active")) {
            return new JSONObject().put("state", "ended");
        }
        Account account = accounts.get(user);
        JSONObject rules = new JSONObject();
        for (String rule : new String[]{"youtube", "telegram", "whatsapp", "steam", "games", "rest", "ru"}) rules.put(rule, true);
        return new JSONObject().put("state", action.equals("connect") ? "ready" : "renewed")
                .put("access", new JSONObject().put("id", account.accessId).put("customer_id", CUSTOMER_ID)
                        .put("policy", new JSONObject().put("routing_mode", "smart_ru_direct").put("rules", rules)
                                .put("domain_rules", new JSONArray())))
                .put("server_now", now.toString()).put("expires_at", now.plusSeconds(LEASE_SECONDS).toString())
                .put("lease_seconds", LEASE_SECONDS);
    }

    /**
     * The managed profile of the user's access, with paths and entry doors in the location of the
     * latest lease that has not ended.
     */
    JSONObject profile(String user, String device) throws Exception {
        String location = "JP";
        for (JSONObject lease : leases.values()) {
            if (lease.getString("user").equals(user) && lease.getString("device_id").equals(device)
                    && !"AUTO".equals(lease.getString("location")) && !"ended".equals(lease.getString("state"))) {
                location = lease.getString("location");
            }
        }
        String prefix = location.toLowerCase(Locale.ROOT);
        JSONArray proxies = new JSONArray();
        JSONArray names = new JSONArray();
        for (int i = 1; i <= 2; i++) {
            proxies.put(new JSONObject().put("name", prefix + "-" + i).put("type", "wireguard").put("server", "127.0.0.1")
                    .put("port", 443).put("ip", "10.90.0." + (i + 1)).put("mtu", 1280));
            names.put(prefix + "-" + i);
        }
        int country = Math.max(0, List.of(OFFERED).indexOf(location));
        JSONArray doors = new JSONArray()
                .put(new JSONObject().put("id", "country").put("name", location + " exit").put("endpoint", address(country, 1) + ":443"))
                .put(new JSONObject().put("id", "direct").put("name", location + " direct").put("endpoint", address(country, 2) + ":443"));
        String token = token(accounts.get(user).accessId);
        return new JSONObject().put("proxies", proxies)
                .put("proxy-groups", new JSONArray().put(new JSONObject().put("name", "Japan").put("type", "select").put("proxies", names)))
                .put("obtatix-doors", doors)
                .put("rule-providers", new JSONObject().put("obtatix-policy", new JSONObject().put("type", "http")
                        .put("behavior", "classical").put("url", "https://portal.example/connect/" + token + "/rules.yaml")
                        .put("interval", 3600)))
                .put("rules", new JSONArray().put("RULE-SET,obtatix-policy,Japan").put("MATCH,Japan"));
    }

    void notifications(HttpExchange exchange, Account account, JSONObject in) throws IOException, JSONException {
        if (in != null) {
            boolean found = false;
            for (JSONObject notice : account.notices) {
                if (notice.getString("id").equals(in.optString("id"))) {
                    notice.put("unread", false);
                    found = true;
                }
            }
            send(exchange, 200, "{\"ok\":" + found + "}", null);
            return;
        }
        int unread = 0;
        for (JSONObject notice : account.notices) if (notice.getBoolean("unread")) unread++;
        send(exchange, 200, new JSONObject().put("items", new JSONArray(account.notices)).put("unread_count", unread).toString(), null);
    }

    void page(HttpExchange exchange, String path) throws IOException {
        if (path.startsWith("/static/") && path.endsWith(".css")) {
            send(exchange, 200, "body{}", "text/css");
            return;
        }
        String sid = cookie(exchange, "obtatix_session");
        String user = sid == null ? null : sessions.get(sid);
        String title = path.replaceAll("[^a-z/]", "");
        send(exchange, 200, "<!doctype html><html><head><meta charset=\"utf-8\"><title>OBTATIX " + title
                + "</title></head><body class=\"client\"><h1>" + title + "</h1><p>"
                + (user == null ? "Войдите в кабинет." : "Кабинет: " + user) + "</p></body></html>",
                "text/html; charset=utf-8");
    }

    // ---- portal -----------------------------------------------------------------------------

    synchronized void portal(HttpExchange exchange, String path) throws Exception {
        Matcher matcher = Pattern.compile("/connect/([A-Za-z0-9_-]+):([0-9a-f]{64})/(status\\.json|native-rules\\.json|rules\\.yaml)")
                .matcher(path);
        Account account = null;
        if (matcher.matches() && sign(matcher.group(1)).equals(matcher.group(2))) {
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(matcher.group(1)),
                    StandardCharsets.UTF_8));
            for (Account candidate : accounts.values()) {
                if (candidate.accessId.equals(payload.optString("id"))) account = candidate;
            }
        }
        if (account == null) {
            send(exchange, 404, "{}", null);
            return;
        }
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        if (matcher.group(3).equals("status.json")) {
            send(exchange, 200, status(now).put("enforced", true).put("server_now", now.toString())
                    .put("contacts", new JSONObject().put("telegram", "https://t.me/obtatix_support")
                            .put("whatsapp", "https://wa.me/79990000000")).toString(), null);
        } else if (matcher.group(3).equals("native-rules.json")) {
            byte[] snapshot = new JSONObject().put("version", 1).put("default_route", "vpn")
                    .put("direct_domains", new JSONArray().put("ru").put("yandex.net"))
                    .put("vpn_overrides", new JSONArray().put("blocked.ru"))
                    .put("direct_ipv4", new JSONArray().put("77.88.0.0/18")).toString().getBytes(StandardCharsets.UTF_8);
            send(exchange, 200, new JSONObject().put("schema", 1).put("access_id", account.accessId).put("generation", 1)
                    .put("policy_revision", 1).put("routing_mode", "smart_ru_direct").put("snapshot", new JSONObject()
                            .put("version", 1).put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(snapshot)))
                            .put("data", Base64.getEncoder().encodeToString(snapshot))).toString(), null);
        } else {
            send(exchange, 200, "payload:\n  - DOMAIN-SUFFIX,ru\n", "text/yaml");
        }
    }

    /** The billing check's answer in status.json: unpaid, the access term ended a day ago. */
    JSONObject status(Instant now) throws JSONException {
        return new JSONObject().put("can_connect", false).put("customer", new JSONObject().put("id", CUSTOMER_ID)
                .put("access_term", new JSONObject().put("state", "expired")
                        .put("expires_at", now.minus(1, ChronoUnit.DAYS).toString())));
    }

    /** The rules token: base64url JSON naming the access, a colon and its HMAC. */
    String token(String accessId) throws Exception {
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(new JSONObject().put("v", 1)
                .put("id", accessId).put("generation", 1).put("scope", "rules").toString().getBytes(StandardCharsets.UTF_8));
        return payload + ":" + sign(payload);
    }

    String sign(String payload) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(tokenKey, "HmacSHA256"));
        return hex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    }

    // ---- login-service ----------------------------------------------------------------------

    synchronized void login(HttpExchange exchange, String method, String path, byte[] body) throws Exception {
        if (path.equals("/api/session/")) {
            session(exchange);
            return;
        }
        if (path.equals("/auth/device/")) {
            String token = random(40);
            flows.put(token, null);
            send(exchange, 200, "{\"csrfToken\":\"" + token + "\"}", null, "csrftoken=" + token + "; Path=/; Secure");
            return;
        }
        Matcher approve = Pattern.compile("/auth/(device|phone)/approve/([A-Za-z0-9_-]{32,64})/").matcher(path);
        if (approve.matches()) {
            // The provider's page: signing in there approves the waiting sign-in as the demo account.
            for (Flow flow : flows.values()) {
                if (flow != null && flow.token.equals(approve.group(2))) flow.user = "demo";
            }
            send(exchange, 200, "<!doctype html><html><body><h1>Вход подтверждён</h1></body></html>",
                    "text/html; charset=utf-8");
            return;
        }
        String key = cookie(exchange, "csrftoken");
        if (!method.equals("POST") || key == null || !flows.containsKey(key)
                || !key.equals(exchange.getRequestHeaders().getFirst("X-CSRFToken"))) {
            send(exchange, 403, "{}", null);
            return;
        }
        Map<String, String> form = form(body);
        if (path.equals("/auth/device/start/")) {
            Flow flow = new Flow();
            flows.put(key, flow);
            send(exchange, 200, new JSONObject().put("url", "https://login-service.example/auth/device/approve/"
                    + flow.token + "/?provider=yandex").put("code", flow.code).toString(), null);
        } else if (path.equals("/auth/phone/claim/") && form.getOrDefault("token", "").matches("[A-Za-z0-9_-]{32,64}")) {
            // The scanned token names the sign-in that the other screen approves.
            Flow flow = new Flow();
            flow.token = form.get("token");
            flows.put(key, flow);
            send(exchange, 200, new JSONObject().put("code", flow.code).put("expires_in", 120).toString(), null);
        } else if (path.equals("/login/tv/poll/")) {
            Flow flow = flows.get(key);
            if (flow == null || System.currentTimeMillis() - flow.startedAt > 600_000) {
                send(exchange, 200, "{\"status\":\"expired\"}", null);
            } else if (flow.user == null) {
                send(exchange, 200, "{\"status\":\"waiting\"}", null);
            } else {
                flows.remove(key);
                send(exchange, 200, "{\"status\":\"complete\"}", null, newSession(flow.user) + "; Path=/; Secure; HttpOnly");
            }
        } else if (path.equals("/auth/device/cancel/")) {
            flows.remove(key);
            send(exchange, 200, "{\"ok\":true}", null);
        } else {
            send(exchange, 404, "{}", null);
        }
    }

    // ---- vpn-account ------------------------------------------------------------------------

    synchronized void account(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
        if (!path.equals("/login/")) {
            send(exchange, 404, "", "text/html");
            return;
        }
        String form = "<!doctype html><html><body><form method=\"post\">%s</form></body></html>";
        if (!method.equals("POST")) {
            String token = random(40);
            csrf.put("login:" + token, token);
            send(exchange, 200, String.format(form, ""), "text/html; charset=utf-8", "csrftoken=" + token + "; Path=/; Secure");
            return;
        }
        Map<String, String> in = form(body);
        String token = cookie(exchange, "csrftoken");
        if (token == null || !token.equals(in.get("csrfmiddlewaretoken")) || csrf.remove("login:" + token) == null) {
            send(exchange, 403, "", "text/html");
            return;
        }
        String user = in.getOrDefault("username", "");
        Account account = accounts.get(user);
        if (account == null || !account.password.equals(in.get("password"))) {
            send(exchange, 200, String.format(form, "<p class=\"error\">Неверный логин или пароль</p>"), "text/html; charset=utf-8");
        } else if (account.closed) {
            exchange.getResponseHeaders().add("X-Obtatix-Auth", "account-closed");
            send(exchange, 200, String.format(form, ""), "text/html; charset=utf-8");
        } else if (account.otp != null && !account.otp.equals(in.get("otp"))) {
            String next = random(40);
            csrf.put("login:" + next, next);
            send(exchange, 200, String.format(form, "<input name=\"otp\" data-otp-required=\"true\">"),
                    "text/html; charset=utf-8", "csrftoken=" + next + "; Path=/; Secure");
        } else {
            exchange.getResponseHeaders().add("Location", "/");
            exchange.getResponseHeaders().add("Set-Cookie", newSession(user) + "; Path=/; Secure; HttpOnly");
            send(exchange, 302, "", "text/html", "csrftoken=" + random(40) + "; Path=/; Secure");
        }
    }

    String newSession(String user) {
        String sid = random(48);
        sessions.put(sid, user);
        csrf.put(sid, random(40));
        return "obtatix_session=" + sid;
    }

    // ---- updates ----------------------------------------------------------------------------

    void updates(HttpExchange exchange, String path) throws Exception {
        String version = "0.2.0-beta.99";
        String file = "/static/downloads/obtatix/" + version + "/OBTATIX-VPN-" + version + ".apk";
        if (path.equals("/static/downloads/obtatix/latest.json")) {
            byte[] payload = new JSONObject().put("package", "ru.obtatix.vpn").put("versionCode", 1000).put("version", version)
                    .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk))).put("bytes", apk.length)
                    .put("url", "https://updates.example" + file)
                    .put("changes_ru", new JSONArray().put("Исправления и улучшения."))
                    .put("changes_en", new JSONArray().put("Fixes and improvements.")).toString()
                    .getBytes(StandardCharsets.UTF_8);
            // Signed with this stand-in's own key; the app's built-in key does not accept it.
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(updateKey.getPrivate());
            signer.update(payload);
            send(exchange, 200, new JSONObject().put("key_id", "obtatix-update-2026-09")
                    .put("payload", Base64.getEncoder().encodeToString(payload))
                    .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString(), null);
        } else if (path.equals(file)) {
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        } else {
            send(exchange, 404, "{}", null);
        }
    }

    // ---- helpers ----------------------------------------------------------------------------

    static JSONObject notice(int id, String title, String body, String url, boolean unread) {
        try {
            return new JSONObject().put("id", "notice:" + id).put("title", title).put("body", body)
                    .put("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).minus(id, ChronoUnit.HOURS).toString())
                    .put("url", url).put("unread", unread);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** A location row of an offered country, with the probe address that measures it. */
    static String location(int country, boolean available, boolean auto) {
        return "{\"code\":\"" + OFFERED[country] + "\",\"available\":" + available + ",\"auto\":" + auto
                + ",\"probe\":\"" + address(country, 0) + ":443\"}";
    }

    static String random(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return out.toString();
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 255));
        return out.toString();
    }

    static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String trimmed = part.trim();
                if (trimmed.startsWith(name + "=")) return trimmed.substring(name.length() + 1);
            }
        }
        return null;
    }

    static String parameter(String query, String name) {
        return form(query == null ? new byte[0] : query.getBytes(StandardCharsets.UTF_8)).getOrDefault(name, "");
    }

    static Map<String, String> form(byte[] body) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    void send(HttpExchange exchange, int status, String body, String type, String... cookies) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type == null ? "application/json" : type);
        for (String cookie : cookies) exchange.getResponseHeaders().add("Set-Cookie", cookie);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
