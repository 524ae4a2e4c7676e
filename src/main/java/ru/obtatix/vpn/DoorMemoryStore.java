/*
 * Backs EntryDoors.Memory with DoorMemory records and DoorRating stats kept in the "door_memory"
 * SharedPreferences. Each interface method forwards to a static synchronized method that loads
 * both maps once, builds a network id by salting and hashing a description of the current non-VPN
 * network plus "#" and the pin, then delegates and writes the result back. attach stores the
 * context and installs the singleton into EntryDoors.ROTATION.memory. The shared static maps and
 * salt are touched only under the class lock.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.util.Collection;
import java.util.Map;

/** Связывает память дверей и рейтинг с prefs приложения и текущей сетью. До {@link #attach}
 * {@link #app} == null, и все методы ничего не читают и не пишут: хинт пустой, очки нулевые. */
final class DoorMemoryStore implements EntryDoors.Memory {
    /**
     * The single instance that attach hands to EntryDoors.
     */
    private static final DoorMemoryStore INSTANCE = new DoorMemoryStore();

    /**
     * volatile so a context stored by attach is seen by other threads in attached() and the null
     * checks.
     */
    private static volatile android.content.Context app;
    static void attach(android.content.Context context) {
        if (context == null) return;
        app = context.getApplicationContext();
        // From here on, EntryDoors rotation sends hints and outcomes to this store.
        EntryDoors.ROTATION.memory = INSTANCE;
    }
    @Override public String hint(String doNow, String pin, Collection<String> order) { return hintImpl(doNow, pin, order); }
    @Override public void ok(String doId, String doNow, String pin) { succeeded(doId, doNow, pin); }
    @Override public void failed(String doId, String doNow, String pin) { failedImpl(doId, doNow, pin); }
    @Override public double score(String doId, String pin) { return scoreImpl(doId, pin); }
    /**
     * The timed variants update both the door memory and the rating.
     */
    @Override public void ok(String doId, String doNow, String pin, long timeMs) {
        succeeded(doId, doNow, pin); rate(doId, pin, true, timeMs);
    }
    @Override public void failed(String doId, String doNow, String pin, long timeMs) {
        failedImpl(doId, doNow, pin); rate(doId, pin, false, timeMs);
    }
    // Загружаются лениво в load(); память дверей хранится под ключом "v3", рейтинг под "rating1".
    private static Map<String, DoorMemory.Record> map;

    private static Map<String, DoorRating.Stat> stats;

    /**
     * Stays "" until load runs.
     */
    private static String salt = "";

    private DoorMemoryStore() {
    }

    static boolean attached() {
        return app != null;
    }

    private static synchronized void load() {
        // A non-null map marks both maps as loaded; load is reentrant from the other synchronized
        // methods because they share the class lock.
        if (map != null) return;
        String[] dash = new String[1];
        String raw = "";
        // A failed read falls back to "", giving an empty map and a fresh salt.
        try { raw = app.getSharedPreferences("door_memory", Context.MODE_PRIVATE).getString("v3", ""); } catch (RuntimeException ignored) {}
        map = DoorMemory.parse(raw, dash);
        // Если сохранённой соли нет, создаём новую.
        salt = dash[0].isEmpty() ? DoorMemory.newSalt() : dash[0];
        String rawStats = "";
        try { rawStats = app.getSharedPreferences("door_memory", Context.MODE_PRIVATE).getString("rating1", ""); } catch (RuntimeException ignored) {}
        stats = DoorRating.parse(rawStats);
    }

    private static void save() {
        // apply writes asynchronously and overwrites the whole record list each time.
        try { app.getSharedPreferences("door_memory", Context.MODE_PRIVATE).edit().putString("v3", DoorMemory.serialize(map, salt)).apply(); } catch (RuntimeException ignored) {}
    }

    /** Очки двери в текущей сети, чем выше тем надёжнее. 0, когда память ещё не подключена. */
    static synchronized double scoreImpl(String doId, String pin) {
        if (app == null) return 0;
        load();
        // If describe returns "", the text is "#" + pin, still non-empty, so all undescribable
        // networks share one id per pin.
        return DoorRating.scoreOf(stats, DoorMemory.networkId(salt, describe() + "#" + pin), doId, System.currentTimeMillis());
    }

    /** Записать исход попытки и её задержку для двери в текущей сети. */
    static synchronized void rate(String doId, String pin, boolean ok, long latencyMs) {
        if (app == null) return;
        load();
        DoorRating.record(stats, DoorMemory.networkId(salt, describe() + "#" + pin), doId, ok, latencyMs, System.currentTimeMillis());
        // Stats go under "rating1" after each record.
        try { app.getSharedPreferences("door_memory", Context.MODE_PRIVATE).edit().putString("rating1", DoorRating.serialize(stats)).apply(); } catch (RuntimeException ignored) {}
    }

    /** Описание текущей сети (не VPN): тип и IPv4-шлюз по умолчанию, для сотовой вместо шлюза код
     * оператора. Пустая строка, если сеть не удалось описать. */
    private static String describe() {
        // Returns the first non-VPN internet network that gives a gateway or an operator code.
        try {
            ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities caps = manager.getNetworkCapabilities(network);
                // VPN transports are skipped so the tunnel itself is not described.
                if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                String type = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cell"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "eth" : "other";
                String route = "";
                LinkProperties links = manager.getLinkProperties(network);
                if (links != null) {
                    for (RouteInfo routeInfo : links.getRoutes()) {
                        // Takes the first default route with an IPv4 gateway.
                        if (routeInfo.isDefaultRoute() && routeInfo.hasGateway()
                                && routeInfo.getGateway() instanceof Inet4Address) {
                            route = routeInfo.getGateway().getHostAddress();
                            break;
                        }
                    }
                }
                String instance = "";
                if (type.equals("cell")) {
                    TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
                    // String.valueOf turns a null operator into the text "null".
                    String op = telephony == null ? "" : String.valueOf(telephony.getNetworkOperator());
                    // For cellular networks the operator code replaces the gateway.
                    route = "";
                    instance = op;
                }
                // Networks giving neither are skipped; a result looks like "wifi|<gateway>|" or
                // "cell||<operator>".
                if (!route.isEmpty() || !instance.isEmpty()) return type + "|" + route + "|" + instance;
            }
        } catch (RuntimeException ignored) {
        }
        return "";
    }

    /** Дверь, на которой эта сеть последний раз заработала, если текущая дверь недавно отказала. */
    static synchronized String hintImpl(String doNow, String pin, Collection<String> doors) {
        if (app == null) return null;
        load();
        // null whenever preferFor finds no remembered door worth trying.
        return DoorMemory.preferFor(map, DoorMemory.networkId(salt, describe() + "#" + pin), doNow, doors, System.currentTimeMillis());
    }

    static synchronized void succeeded(String doId, String doNow, String pin) {
        if (app == null) return;
        load();
        DoorMemory.recordSuccess(map, DoorMemory.networkId(salt, describe() + "#" + pin), doId, doNow, System.currentTimeMillis());
        // Saves after every success, together with the salt.
        save();
    }

    static synchronized void failedImpl(String doId, String doNow, String pin) {
        if (app == null) return;
        load();
        DoorMemory.recordFailure(map, DoorMemory.networkId(salt, describe() + "#" + pin), doId, doNow, System.currentTimeMillis());
        // Saves even when recordFailure ignored the call.
        save();
    }
}
