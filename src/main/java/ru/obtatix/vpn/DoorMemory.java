/*
 * Keeps, in a caller-owned map keyed by the 16-hex id from networkId, the door each network last
 * worked on and the time of its recorded failure on the current door. recordSuccess and
 * recordFailure create or update a Record and then call trim, which drops stale records and caps
 * the map at MAX_NETWORKS. preferFor turns that record into a hint only under tight time windows.
 * serialize and parse move the map and its salt to and from tab-separated text, and parse keeps
 * only lines that pass strict patterns.
 */
package ru.obtatix.vpn;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Запоминает, на какой двери каждая сеть заработала в последний раз и когда она впервые не смогла
 * на текущей. Сеть хранится только как солёный SHA-256 хеш; сырых адресов здесь нет.
 */
final class DoorMemory {
    /**
     * Cap enforced both by trim and while parsing.
     */
    static final int MAX_NETWORKS = 16;
    static final long FIRST_FAILURE_WINDOW_MS = 6L * 60 * 60 * 1000;
    static final long KEEP_MS = 14L * 24 * 60 * 60 * 1000;
    /**
     * Matches the 16 hex characters that networkId returns.
     */
    private static final Pattern NET = Pattern.compile("[0-9a-f]{16}");
    /**
     * newSalt yields 32 hex characters, inside this 16 to 64 range.
     */
    private static final Pattern SALT = Pattern.compile("[0-9a-f]{16,64}");
    /**
     * Empty is allowed because a record created by recordFailure keeps good as "" and must survive
     * a save and reload.
     */
    private static final Pattern DOOR = Pattern.compile("[A-Za-z0-9_.-]*");

    /**
     * An empty good means no working door is known; zero timestamps mean unset.
     */
    static final class Record {
        String good = "";
        long goodAt;
        long firstFailedAt;
    }

    private DoorMemory() {
    }

    static String preferFor(
            Map<String, Record> store,
            String network,
            String doIdNow,
            Collection<String> knownDoors,
            long now) {
        if (store == null || network == null || network.isEmpty()
                || doIdNow == null || knownDoors == null) return null;
        Record record = store.get(network);
        // No hint when nothing is remembered, when the remembered door is already current, or when
        // it is no longer among the known doors.
        if (record == null || record.good.isEmpty() || record.good.equals(doIdNow)
                || !knownDoors.contains(record.good)) return null;
        // The failure mark must be set and at most six hours old, e.g. a failure at t gives no
        // hint at t + 7 h; a clock earlier than the mark also gives none.
        if (record.firstFailedAt <= 0L || now < record.firstFailedAt
                || now - record.firstFailedAt > FIRST_FAILURE_WINDOW_MS) return null;
        // The remembered success must also be within 14 days and not in the future.
        if (now < record.goodAt || now - record.goodAt > KEEP_MS) return null;
        return record.good;
    }

    static void recordSuccess(Map<String, Record> store, String network, String doIdWorked, String doIdNow, long now) {
        if (store == null || network == null || network.isEmpty()
                || doIdWorked == null || doIdWorked.isEmpty()) return;
        Record record = store.get(network);
        if (record == null) {
            record = new Record();
            store.put(network, record);
        }
        record.good = doIdWorked;
        record.goodAt = now;
        // Only a success on the current door clears the failure mark; a success on another door
        // keeps it, so the hint stays active.
        if (doIdWorked.equals(doIdNow)) record.firstFailedAt = 0L;
        trim(store, now);
    }

    static void recordFailure(Map<String, Record> store, String network, String doIdFailed, String doIdNow, long now) {
        // Failures count only for the current door.
        if (store == null || network == null || network.isEmpty()
                || doIdFailed == null || !doIdFailed.equals(doIdNow)) return;
        Record record = store.get(network);
        if (record == null) {
            record = new Record();
            store.put(network, record);
        }
        // Each qualifying failure overwrites the mark with now, so the six-hour window runs from
        // the latest recorded failure.
        record.firstFailedAt = now;
        trim(store, now);
    }

    static void trim(Map<String, Record> store, long now) {
        Iterator<Map.Entry<String, Record>> old = store.entrySet().iterator();
        while (old.hasNext()) {
            long stamp = newest(old.next().getValue());
            // Records whose newest stamp lies in the future are kept here.
            if (now >= stamp && now - stamp > KEEP_MS) old.remove();
        }
        while (store.size() > MAX_NETWORKS) {
            String oldest = null;
            long oldestTime = Long.MAX_VALUE;
            for (Map.Entry<String, Record> entry : store.entrySet()) {
                long stamp = newest(entry.getValue());
                // Strict < keeps the first of equal stamps in map iteration order.
                if (stamp < oldestTime) {
                    oldestTime = stamp;
                    oldest = entry.getKey();
                }
            }
            // Only reached when every stamp is Long.MAX_VALUE; returning stops an endless loop.
            if (oldest == null) return;
            store.remove(oldest);
        }
    }

    private static long newest(Record record) {
        // A record's age is taken from whichever of its two times is more recent.
        return Math.max(record.goodAt, record.firstFailedAt);
    }

    static String serialize(Map<String, Record> store, String salt) {
        // Layout: a "salt\t<salt>" line, then one "<network>\t<good>\t<goodAt>\t<firstFailedAt>"
        // line per record.
        StringBuilder out = new StringBuilder("salt\t").append(salt).append('\n');
        for (Map.Entry<String, Record> entry : store.entrySet()) {
            Record record = entry.getValue();
            out.append(entry.getKey()).append('\t').append(record.good)
                    .append('\t').append(record.goodAt).append('\t').append(record.firstFailedAt).append('\n');
        }
        return out.toString();
    }

    static Map<String, Record> parse(String raw, String[] saltOut) {
        LinkedHashMap<String, Record> out = new LinkedHashMap<>();
        // Cleared first so the caller sees "" when no valid salt line exists; saltOut needs at
        // least one slot.
        saltOut[0] = "";
        // Input over 16 KiB is ignored whole.
        if (raw == null || raw.isEmpty() || raw.length() > 16 * 1024) return out;
        for (String line : raw.split("\n", -1)) {
            // Strips a trailing CR so CRLF text parses too.
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            String[] fields = line.split("\t", -1);
            if (fields.length == 2 && fields[0].equals("salt") && SALT.matcher(fields[1]).matches()) {
                saltOut[0] = fields[1];
                continue;
            }
            if (fields.length != 4 || out.size() >= MAX_NETWORKS
                    || !NET.matcher(fields[0]).matches() || fields[1].length() > 32
                    || !DOOR.matcher(fields[1]).matches()) continue;
            try {
                // One to fifteen digits cannot overflow a long and excludes negative values.
                if (!fields[2].matches("[0-9]{1,15}") || !fields[3].matches("[0-9]{1,15}")) continue;
                Record record = new Record();
                record.good = fields[1];
                record.goodAt = Long.parseLong(fields[2]);
                record.firstFailedAt = Long.parseLong(fields[3]);
                out.put(fields[0], record);
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    static String newSalt() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return hex(bytes);
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking to 0..255 gives two digits per byte, e.g. -1 becomes "ff".
        for (byte value : bytes) out.append(String.format("%02x", value & 0xff));
        return out.toString();
    }

    static String networkId(String salt, String description) {
        // "" serves callers as no network, and their isEmpty checks then skip recording.
        if (salt == null || salt.isEmpty() || description == null || description.isEmpty()) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((salt + "|" + description).getBytes(StandardCharsets.UTF_8));
            // Keeps the first 16 hex characters, i.e. 64 bits, the form NET accepts.
            return hex(digest).substring(0, 16);
        } catch (NoSuchAlgorithmException cannotHappen) {
            return "";
        }
    }
}
