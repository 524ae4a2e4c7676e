/*
 * Remembers, per network, which connection paths failed and which one last worked, stored as
 * strings in a Store. Failures count up in f:net:id as count|until, and the fifth one quarantines
 * the path and drops it as the working path. held records a working path as id|expiry under w:net,
 * or under w:net:door for door: ids. order, working and describe read these facts, and epoch wipes
 * them when its value changes. Public methods are synchronized, and of hands out one shared
 * instance backed by SharedPreferences.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

final class PathHealth {

    interface Store {
        String get(String key);
        void put(String key, String value);
        void remove(String key);
        List<String> keys();
    }

    static final int MAX_FAILS = 5;
    static final long TTL_MS = 7L * 24 * 3600 * 1000;
    static final long HOLD_MS = 60_000;
    static final long GENERIC_WIFI_QUARANTINE_MS = 24L * 3600 * 1000;

    /**
     * A network named exactly wifi is quarantined for one day; every other network for TTL_MS,
     * seven days.
     */
    static long quarantineMs(String network) {
        return "wifi".equals(network) ? GENERIC_WIFI_QUARANTINE_MS : TTL_MS;
    }

    /** Сбой засчитывается, только если оба условия выполнены. */
    static boolean countsAsFailure(boolean transportAnswered, boolean modeSuspected) {
        return transportAnswered && modeSuspected;
    }

    /**
     * Returns true only when this probe put the path into quarantine. An answer from the transport
     * clears the failure count. Otherwise a failure counts only if both modeSuspected and
     * cachedModeStillFresh are true.
     */
    synchronized boolean recordProbe(String net, String id, boolean transportAnswered,
                                     boolean modeSuspected, boolean cachedModeStillFresh,
                                     long nowMs) {
        if (transportAnswered) {
            answered(net, id);
            return false;
        }
        if (!countsAsFailure(modeSuspected, cachedModeStillFresh)) return false;
        return failed(net, id, nowMs);
    }


    private final Store store;

    PathHealth(Store store) {
        this.store = store;
    }

    private static String failKey(String net, String id) {
        return "f:" + net + ":" + id;
    }

    private static String workKey(String net, String id) {
        // Рабочий door-путь хранится отдельно от остальных путей сети.
        return id.startsWith("door:") ? "w:" + net + ":door" : "w:" + net;
    }

    /**
     * Returns {count, quarantineUntil}. A missing or unparsable entry reads as {0, 0}, which means
     * a healthy path.
     */
    private long[] fails(String net, String id) {
        String raw = store.get(failKey(net, id));
        if (raw == null) return new long[]{0, 0};
        try {
            String[] p = raw.split("\\|");
            return new long[]{Long.parseLong(p[0]), Long.parseLong(p[1])};
        } catch (RuntimeException e) {
            return new long[]{0, 0};
        }
    }

    private void putFails(String net, String id, long count, long until) {
        // A zero entry is deleted rather than stored, so healthy paths leave no keys behind.
        if (count == 0 && until == 0) store.remove(failKey(net, id));
        else store.put(failKey(net, id), count + "|" + until);
    }

    /** Путь заработал: сбросить сбои и карантин, запомнить его рабочим на TTL. */
    synchronized void held(String net, String id, long nowMs) {
        putFails(net, id, 0, 0);
        store.put(workKey(net, id), id + "|" + (nowMs + TTL_MS));
    }

    synchronized boolean failed(String net, String id, long nowMs) {
        long[] fr = fails(net, id);
        long count = fr[0] + 1;
        // Example: after four stored failures, the fifth gives count 5. until becomes now plus the
        // quarantine time and the count resets to 0, so five more failures are needed after the
        // quarantine ends.
        if (count >= MAX_FAILS) {
            long until = nowMs + quarantineMs(net);
            putFails(net, id, 0, until);
            String w = store.get(workKey(net, id));
            // The working entry is removed only if it names this path, so another path's record is
            // kept.
            if (w != null && w.startsWith(id + "|")) store.remove(workKey(net, id));
            return true;
        }
        putFails(net, id, count, fr[1]);
        return false;
    }

    /** Ответ пути сбрасывает счётчик сбоев, карантин остаётся. */
    synchronized void answered(String net, String id) {
        long[] fr = fails(net, id);
        if (fr[0] != 0) putFails(net, id, 0, fr[1]);
    }

    synchronized boolean quarantined(String net, String id, long nowMs) {
        return fails(net, id)[1] > nowMs;
    }

    synchronized String working(String net, long nowMs) {
        return workingOf(net, false, nowMs);
    }

    /** Рабочий door-путь сети. */
    synchronized String workingDoor(String net, long nowMs) {
        return workingOf(net, true, nowMs);
    }

    private String workingOf(String net, boolean door, long nowMs) {
        // Passing "door:" as the id makes workKey pick the door key.
        String key = workKey(net, door ? "door:" : "");
        String raw = store.get(key);
        if (raw == null) return null;
        try {
            String[] p = raw.split("\\|");
            long until = Long.parseLong(p[1]);
            // An expiry further ahead than TTL plus one second cannot come from held (it can
            // appear after the clock moved back), so it is dropped like an expired entry.
            if (until <= nowMs || until - nowMs > TTL_MS + 1000) {
                store.remove(key);
                return null;
            }
            // A quarantined working path is not returned, but its entry is kept, so it counts
            // again once the quarantine lapses within the TTL.
            return quarantined(net, p[0], nowMs) ? null : p[0];
        } catch (RuntimeException e) {
            store.remove(key);
            return null;
        }
    }

    synchronized List<String> order(String net, List<String> eligible, long nowMs) {
        // Рабочий путь первым, затем пути вне карантина.
        List<String> out = new ArrayList<>();
        // The first eligible id decides whether the door or the ordinary working path is looked
        // up.
        String work = workingOf(net, !eligible.isEmpty() && eligible.get(0).startsWith("door:"), nowMs);
        // The working path goes first only if it is still eligible. Example: eligible [a, b, c]
        // with working c and b quarantined gives [c, a].
        if (work != null && eligible.contains(work)) out.add(work);
        for (String id : eligible) {
            if (out.contains(id)) continue;
            if (!quarantined(net, id, nowMs)) out.add(id);
        }
        // Clearing the quarantine here ensures that non-empty input never yields an empty order;
        // empty input returns an empty list.
        if (out.isEmpty() && !eligible.isEmpty()) {
            // Все пути в карантине: сбросить его и вернуть все пути.
            for (String id : eligible) putFails(net, id, 0, 0);
            out.addAll(eligible);
        }
        return out;
    }

    /** Смена эпохи сбрасывает все факты о путях; true, если эпоха сменилась. */
    synchronized boolean epoch(String value) {
        if (value == null || value.isEmpty() || value.length() > 64) return false;
        String old = store.get("epoch");
        if (value.equals(old)) return false;
        // The very first value is stored without a reset, and the method returns false.
        boolean changed = old != null;
        if (changed) resetAll();
        store.put("epoch", value);
        return changed;
    }

    synchronized void resetAll() {
        // Only f: and w: keys are removed; the epoch key survives.
        for (String key : store.keys()) {
            if (key.startsWith("f:") || key.startsWith("w:")) store.remove(key);
        }
    }

    synchronized String describe(String net, String label, List<String> paths, long nowMs) {
        StringBuilder q = new StringBuilder();
        for (String id : paths) {
            if (quarantined(net, id, nowMs)) q.append(id).append(' ');
        }
        String work = working(net, nowMs);
        String wireDoor = workingDoor(net, nowMs);
        return "path memory: net=" + net + (label == null || label.isEmpty() ? "" : " (" + label + ")")
                + " working=" + (work == null ? "-" : work)
                + " door=" + (wireDoor == null ? "-" : wireDoor)
                + " quarantined=[" + q.toString().trim() + "]";
    }

    private static volatile PathHealth shared;

    /**
     * Lazily creates the instance from the application context. put and remove use apply, so reads
     * see a change at once while the disk write happens later.
     */
    static PathHealth of(Context context) {
        PathHealth local = shared;
        if (local == null) {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences("path_health", Context.MODE_PRIVATE);
            local = new PathHealth(new Store() {
                public String get(String key) { return prefs.getString(key, null); }
                public void put(String key, String value) { prefs.edit().putString(key, value).apply(); }
                public void remove(String key) { prefs.edit().remove(key).apply(); }
                public List<String> keys() { return new ArrayList<>(prefs.getAll().keySet()); }
            });
            shared = local;
        }
        return local;
    }
}
