/*
 * Keeps the list of server countries in memory and in shared preferences, refreshing it from the
 * device locations API and falling back to a built-in list when nothing usable is stored. rows
 * loads the stored JSON once into the volatile cache; refresh replaces both the stored copy and
 * the cache only with a non-empty reply in which JP is available. locationFor ties these together:
 * for AUTO it refreshes a stale list off the main thread, times TCP connects to eligible countries
 * with measure and lets AutoCountry pick; for any other choice it only checks availability.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Серверные страны: кэш ответа сервера со списком стран и общее правило
 * доступности страны. Без сохранённого ответа используется список по умолчанию.
 */
final class ServerCountries {
    private static final String PREFS = "interface";
    private static final String KEY = "countries_json";
    /**
     * Wall-clock time of the last accepted refresh; stale treats a missing value (0) as stale.
     */
    private static final String KEY_AT = "countries_at_wall";
    /**
     * Ten minutes: 10 × 60000 = 600000 ms.
     */
    private static final long STALE_MS = 10 * 60_000L;
    /**
     * Shared in-memory list, null until rows or refresh first sets it; after that rows never
     * rereads preferences, so only refresh can change it.
     */
    private static volatile List<AutoCountry.Row> cached;

    /**
     * Supplies the measured value that alternative passes to CountryRoutePolicy for each
     * candidate; the caller provides the implementation.
     */
    interface Probe { long measure(String host, int port, int timeoutMs); }

    private ServerCountries() { }

    private static List<AutoCountry.Row> defaults() {
        List<AutoCountry.Row> result = new ArrayList<>();
        result.add(new AutoCountry.Row("JP", true, true, "", 0));
        result.add(new AutoCountry.Row("RU", true, false, "", 0));
        return result;
    }

    /**
     * Double-checked locking: the unlocked volatile read serves the common case, and the second
     * check under the class lock stops two threads from both parsing preferences.
     */
    static List<AutoCountry.Row> rows(Context context) {
        List<AutoCountry.Row> cachedRows = cached;
        if (cachedRows != null) return cachedRows;
        synchronized (ServerCountries.class) {
            if (cached != null) return cached;
            List<AutoCountry.Row> loaded = null;
            try {
                String saved = context.getApplicationContext()
                        .getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
                if (saved != null) loaded = AutoCountry.parse(new JSONObject(saved));
            } catch (Exception ignore) {
            }
            // Any read or parse failure leaves loaded null, so a missing or corrupt entry and an
            // empty parsed list all yield the defaults, which then become the cache.
            cached = loaded == null || loaded.isEmpty() ? defaults() : loaded;
            return cached;
        }
    }

    /** Дешёвая проверка по кэшу без сети. */
    static boolean isAvailableCached(String code) {
        // Reads only the volatile field and never touches preferences; before rows has run, it
        // checks against a freshly built default list.
        List<AutoCountry.Row> rows = cached;
        return AutoCountry.isAvailable(rows == null ? defaults() : rows, code);
    }

    /** Проверка кода страны по сохранённому списку стран. */
    static boolean isAvailable(Context context, String code) {
        // Accepts exactly two uppercase ASCII letters; null, "jp" or "AUTO" return false before
        // the list is loaded.
        if (code == null || !code.matches("[A-Z]{2}")) return false;
        return AutoCountry.isAvailable(rows(context), code);
    }

    static boolean refresh(Context context) {
        // Network work is refused on the main thread, where Android rejects it; the caller just
        // sees false.
        if (Looper.myLooper() == Looper.getMainLooper()) return false;
        try {
            return refresh(context, new ApiClient(3_000));
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Перезагрузка «мимо кэша». Обновляет кэш ТОЛЬКО настоящим ответом;
     *  пустой/битый ответ или ответ без доступной JP сохранённый фильтр не затирает. */
    static boolean refresh(Context context, ApiClient client) {
        if (Looper.myLooper() == Looper.getMainLooper()) return false;
        try {
            // Any failure in the session call or the request falls to the catch and leaves the
            // cache untouched.
            client.connectionSession();
            JSONObject response = client.get("/api/device/locations/");
            List<AutoCountry.Row> rows = AutoCountry.parse(response);
            Log.i("ObtatixDoor", "countries refresh ok rows=" + rows.size());
            // A reply with no rows, or in which JP is not available, is logged as ok but rejected,
            // keeping the previously saved list.
            if (rows.isEmpty() || !AutoCountry.isAvailable(rows, "JP")) return false;
            // The raw reply is stored so rows can reparse it later, together with the current
            // wall-clock time for stale; apply writes asynchronously, while the cache below
            // changes at once.
            context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY, response.toString())
                    .putLong(KEY_AT, System.currentTimeMillis()).apply();
            cached = rows;
            return true;
        } catch (Exception exception) {
            Log.i("ObtatixDoor", "countries refresh failed " + exception.getClass().getSimpleName()
                    + ": " + String.valueOf(exception.getMessage()).replaceAll("[0-9a-fA-F-]{16,}", "x"));
            return false;
        }
    }

    private static boolean stale(Context context) {
        long at = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_AT, 0L);
        // abs makes a clock moved backwards count too: saved at T, now T − 11 min gives 660000 >
        // 600000, so stale.
        return at == 0L || Math.abs(System.currentTimeMillis() - at) > STALE_MS;
    }

    /** Параллельный замер TCP-подключения к доступным странам авто-режима;
     *  не ответившие вовремя страны в результат не попадают. */
    static Map<String, Integer> measure(List<AutoCountry.Row> rows) {
        Map<String, Integer> latency = new HashMap<>();
        ExecutorService executor = Executors.newFixedThreadPool(4);
        try {
            Map<String, Future<Integer>> futures = new HashMap<>();
            for (AutoCountry.Row row : rows) {
                // Only rows that are available, allowed in auto mode, not RU and with a probe host
                // are timed; the others never appear in the result.
                if (row.code.equals("RU") || !row.available || !row.auto || row.probeHost.isEmpty()) continue;
                // Each task times a plain TCP connect with a 1500 ms connect timeout; a refused or
                // timed-out connect throws, so that future fails.
                futures.put(row.code, executor.submit(() -> {
                    long startedAt = SystemClock.elapsedRealtime();
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(row.probeHost, row.probePort), 1_500);
                    }
                    return (int) (SystemClock.elapsedRealtime() - startedAt);
                }));
            }
            // One shared deadline, 1800 ms from now, bounds the whole wait rather than each future
            // separately.
            long deadline = SystemClock.elapsedRealtime() + 1_800;
            for (Map.Entry<String, Future<Integer>> entry : futures.entrySet()) {
                try {
                    // Each get waits for what is left of the deadline but at least 50 ms: if the
                    // first wait used 1700 ms, the next waits max(50, 100) = 100 ms. Failed or
                    // late futures are skipped, so their countries are left out.
                    latency.put(entry.getKey(), entry.getValue().get(Math.max(50, deadline
                            - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS));
                } catch (Exception ignored) {
                }
            }
            StringBuilder summary = new StringBuilder();
            for (String code : futures.keySet()) {
                Integer value = latency.get(code);
                summary.append(' ').append(code).append('=')
                        .append(value == null ? "down" : value + "ms");
            }
            Log.i("ObtatixDoor", "auto timing:" + summary);
        } finally {
            // Interrupts tasks still running after the deadline and stops the pool from taking new
            // work.
            executor.shutdownNow();
        }
        return latency;
    }

    /** Лучшая другая страна среди доступных авто-режиму, кроме исключённых. */
    static String alternative(List<AutoCountry.Row> rows, Set<String> excluded, Probe probe) {
        List<CountryRoutePolicy.Candidate> candidates = new ArrayList<>();
        // Probes run one after another on the calling thread under a 5000 ms total budget.
        long deadline = SystemClock.elapsedRealtime() + 5_000;
        for (AutoCountry.Row row : rows) {
            if (row.code.equals("RU") || !row.available || !row.auto || row.probeHost.isEmpty()
                    || excluded.contains(row.code)) continue;
            long remaining = deadline - SystemClock.elapsedRealtime();
            // Once the budget is spent, the remaining rows are skipped rather than probed.
            if (remaining < 1) break;
            // Each probe gets at most 800 ms, less near the end: with 500 ms left the timeout is
            // 500.
            candidates.add(new CountryRoutePolicy.Candidate(row.code, row.code, true, true,
                    probe.measure(row.probeHost, row.probePort, (int) Math.min(800, remaining))));
        }
        return CountryRoutePolicy.best(candidates, true, excluded);
    }

    /** Проверяет выбор по сохранённому списку стран; для «AUTO» выбирает страну по замеру. */
    static String locationFor(Context context, String location) {
        if ("AUTO".equals(location)) {
            // On the main thread AUTO is returned unresolved instead of blocking on the network.
            if (Looper.myLooper() == Looper.getMainLooper()) return "AUTO";
            // A failed refresh is not fatal; the code goes on with whatever rows returns.
            if (stale(context)) refresh(context);
            List<AutoCountry.Row> rows = rows(context);
            Map<String, Integer> latency = measure(rows);
            // If no country answered in time, AUTO is returned unchanged; otherwise
            // AutoCountry.pick chooses using the measured latencies.
            return latency.isEmpty() ? "AUTO" : AutoCountry.pick(rows, latency);
        }
        // Explicit choices are only checked against the stored list, with no probing; an
        // unavailable one throws with a message in both languages via AppUpdates.tr.
        if (!isAvailable(context, location)) {
            throw new IllegalStateException(AppUpdates.tr(
                    "Выбранная страна сейчас недоступна. Выберите другую страну или «Авто».",
                    "The selected country is unavailable right now. Choose another country or Auto."));
        }
        return location;
    }
}
