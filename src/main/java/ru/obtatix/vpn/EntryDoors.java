/*
 * Turns a JSON list of candidate entry endpoints ("doors") into validated Door objects, orders
 * them, and writes the chosen door's host and port into a connection config. apply drives the
 * path: parse, then orderFor, then the shared Rotation's applyHealth, then choose. With fewer than
 * two doors, apply leaves the config untouched and clears rotation state. Rotation is one shared,
 * synchronized object that remembers the door in flight, per-door failure times, first-door
 * failures per network key and a short log of tried doors. Callers report each attempt's outcome
 * through failedCurrent or okCurrent, which also feed the optional PathHealth store and Memory.
 */
package ru.obtatix.vpn;

import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EntryDoors {
    /**
     * exitId ranks this id above DIRECT_ID wherever each sits in the list.
     */
    static final String COUNTRY_ID = "country";
    static final String DIRECT_ID = "direct";
    /**
     * The cap counts only accepted doors, so invalid or duplicate entries do not use up a slot.
     */
    static final int MAX_DOORS = 8;
    // How long a failed door is skipped before it may be tried again.
    static final long RETRY_AFTER_MS = 60_000;
    /**
     * One shared instance, so failure marks and the current door survive across apply calls.
     */
    @NonNull static final Rotation ROTATION = new Rotation();

    private EntryDoors() {
    }

    /**
     * id, name, host and port are fixed once validated; parse sets russian and prefer afterwards.
     */
    static final class Door {
        @NonNull final String id;
        @NonNull final String name;
        @NonNull final String host;
        final int port;
        boolean russian;
        /**
         * Starts as the shared empty list; parse replaces it with a fresh list holding only "wifi"
         * or "mobile" values.
         */
        @NonNull List<String> prefer = Collections.emptyList();

        Door(@NonNull String id, @NonNull String name, @NonNull String host, int port) {
            this.id = id;
            this.name = name;
            this.host = host;
            this.port = port;
        }

        /**
         * Same host:port shape that door() accepts; Rotation passes it to Memory as the key of the
         * first door.
         */
        @NonNull String endpoint() {
            return host + ":" + port;
        }
    }

    @Nullable static Door door(@Nullable String id, @Nullable String name, @Nullable String endpoint) {
        if (id == null || !id.matches("[A-Za-z0-9_.-]{1,32}")) return null;
        if (name == null || name.isEmpty() || name.length() > 48
                || name.indexOf('\n') >= 0 || name.indexOf('\r') >= 0) return null;
        // Only a dotted numeric IPv4 address with a port matches; host names never do.
        if (endpoint == null || !endpoint.matches("[0-9]{1,3}(?:\\.[0-9]{1,3}){3}:[0-9]{1,5}")) return null;
        int colon = endpoint.lastIndexOf(':');
        String host = endpoint.substring(0, colon);
        for (String octet : host.split("\\.")) {
            // The regex guarantees one to three digits, so parseInt cannot throw here and only
            // values 256 to 999 are caught.
            if (Integer.parseInt(octet) > 255) return null;
        }
        // At most five digits, so the value fits an int; the range check below rejects 0 and
        // anything above 65535.
        int port = Integer.parseInt(endpoint.substring(colon + 1));
        if (port < 1 || port > 65535) return null;
        // Reject unspecified, loopback, multicast and broadcast hosts.
        if (host.equals("0.0.0.0") || host.startsWith("127.") || host.startsWith("224.")
                || host.equals("255.255.255.255")) return null;
        return new Door(id, name, host, port);
    }

    /**
     * Example: [direct, country] gives "country"; a list with neither id gives null.
     */
    @Nullable static String exitId(@NonNull List<Door> doors) {
        for (Door door : doors) {
            if (door.id.equals(COUNTRY_ID)) return COUNTRY_ID;
        }
        for (Door door : doors) {
            if (door.id.equals(DIRECT_ID)) return DIRECT_ID;
        }
        return null;
    }

    /**
     * When any door has the russian flag, the russian doors come first in their given order, then
     * any non-russian "home" door, then the remaining doors in exitFirst order. Example: [a, home,
     * ru1, country] with ru1 flagged gives [ru1, home, country, a].
     */
    @NonNull static List<Door> preferDirect(@NonNull List<Door> doors) {
        boolean hasRussian = false;
        for (Door door : doors) {
            if (door.russian) hasRussian = true;
        }
        if (!hasRussian) return exitFirst(doors);
        List<Door> ordered = new ArrayList<>(doors.size());
        for (Door door : doors) {
            if (door.russian) ordered.add(door);
        }
        for (Door door : doors) {
            if (door.russian || !door.id.equals("home")) continue;
            ordered.add(door);
        }
        // Door does not override equals, so contains matches the very instances already added, and
        // no door appears twice.
        for (Door door : exitFirst(doors)) {
            if (!ordered.contains(door)) ordered.add(door);
        }
        return ordered;
    }

    /**
     * Moves the first door carrying the exit id to the front. With no exit id, equals(null) is
     * false, so the order comes back unchanged.
     */
    @NonNull private static List<Door> exitFirst(@NonNull List<Door> doors) {
        String exit = exitId(doors);
        List<Door> ordered = new ArrayList<>(doors.size());
        for (Door door : doors) {
            if (door.id.equals(exit)) {
                ordered.add(door);
                break;
            }
        }
        for (Door door : doors) {
            if (!door.id.equals(exit)) ordered.add(door);
        }
        return ordered;
    }

    // Doors that prefer the current network type go first. With no prefer
    // lists at all, mobile puts home first unless a Russian door leads.
    @NonNull static List<Door> orderFor(@NonNull List<Door> doors, boolean mobile) {
        // Membership uses the prefer lists whenever any door has one, and the home rule then does
        // not apply. Example: mobile with no prefer lists and [country, home, a] gives [home,
        // country, a].
        List<Door> ordered = preferDirect(doors);
        String suffix = mobile ? "mobile" : "wifi";
        boolean anyPrefer = false;
        for (Door door : ordered) if (!door.prefer.isEmpty()) anyPrefer = true;
        List<Door> tier = new ArrayList<>();
        List<Door> rest = new ArrayList<>();
        for (Door door : ordered) {
            boolean member = anyPrefer
                    ? door.prefer.contains(suffix)
                    : mobile && door.id.equals("home") && !ordered.get(0).russian;
            (member ? tier : rest).add(door);
        }
        // On wifi with no prefer lists the tier is always empty, so the preferDirect order is
        // returned as is.
        if (tier.isEmpty()) return ordered;
        tier.addAll(rest);
        return tier;
    }

    // Parses at most MAX_DOORS valid entries, dropping duplicate ids.
    @NonNull static List<Door> parse(@Nullable JSONArray entries) {
        List<Door> doors = new ArrayList<>();
        if (entries == null) return doors;
        for (int index = 0; index < entries.length() && doors.size() < MAX_DOORS; index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry == null) continue;
            // A missing key gives null here, and door() rejects null.
            Door door = door(entry.optString("id", null), entry.optString("name", null),
                    entry.optString("endpoint", null));
            if (door == null) continue;
            // The flag is set by an explicit "ru": true or by any id starting with "ru".
            door.russian = entry.optBoolean("ru", false) || door.id.startsWith("ru");
            JSONArray prefer = entry.optJSONArray("prefer");
            if (prefer != null) {
                ArrayList<String> tiers = new ArrayList<>();
                // Only the first four values are read. Unknown values are dropped and repeats
                // kept, so a list with no valid value ends up empty and counts as no preference.
                for (int tier = 0; tier < Math.min(4, prefer.length()); tier++) {
                    String value = prefer.optString(tier, "");
                    if (value.equals("wifi") || value.equals("mobile")) tiers.add(value);
                }
                door.prefer = tiers;
            }
            boolean duplicate = false;
            // The first door with a given id wins; a later duplicate is built and then discarded.
            for (Door seen : doors) if (seen.id.equals(door.id)) duplicate = true;
            if (!duplicate) doors.add(door);
        }
        return doors;
    }

    // Buckets a connect failure by its cause.
    @NonNull static String classify(boolean cancelled, boolean authFailed, boolean inAuthWindow,
                                    boolean networkOnline, boolean mobile) {
        // The order of checks sets precedence. Cancelled beats everything, and the auth window
        // beats an auth failure. Example: online on mobile gives "door", online on wifi gives
        // "other", and offline gives "network_down".
        if (cancelled) return "cancelled";
        if (inAuthWindow) return "access";
        if (authFailed) return "api";
        if (!networkOnline) return "network_down";
        return mobile ? "door" : "other";
    }

    static boolean isDoorFault(boolean cancelled, boolean authFailed, boolean inAuthWindow,
                               boolean networkOnline, boolean mobile) {
        // True only when not cancelled, outside the auth window, with no auth failure, online and
        // on mobile.
        return classify(cancelled, authFailed, inAuthWindow, networkOnline, mobile)
                .equals("door");
    }

    @NonNull static String describe(@NonNull JSONArray entries, boolean mobile) {
        List<Door> parsed = parse(entries);
        StringBuilder text = new StringBuilder("entries[");
        for (Door door : parsed) {
            text.append(door.id).append('=').append(door.endpoint())
                    .append(door.russian ? ",ru" : "")
                    .append(door.prefer.isEmpty() ? "" : ",prefer" + door.prefer)
                    .append(' ');
        }
        text.append("] mobile=").append(mobile).append(" order[");
        for (Door door : orderFor(parsed, mobile)) text.append(door.id).append(' ');
        return text.append(']').toString();
    }

    @NonNull static JSONObject apply(@NonNull JSONObject epConfig, @NonNull JSONArray entries,
                                     long now) throws JSONException {
        // Whether the network is mobile comes from the rotation's network key, not from a
        // parameter.
        List<Door> doors = orderFor(parse(entries), ROTATION.mobileKey());
        doors = ROTATION.applyHealth(doors);
        // With zero or one door there is nothing to rotate, so failure marks and the current door
        // are cleared before the config is returned unchanged.
        if (doors.size() < 2) {
            ROTATION.reset();
            return epConfig;
        }
        // The list is non-empty here, so choose returns a door; choose copies the list into
        // lastDoors.
        Door chosen = ROTATION.choose(Collections.unmodifiableList(doors), now);
        // put returns the same object, so the caller's config is changed in place.
        return epConfig
                .put("server", chosen.host)
                .put("port", chosen.port);
    }

    // Remembers which doors failed recently and picks the next door to try,
    // skipping recently failed ones until every door has been spent.
    static final class Rotation {
        /**
         * switchDelay counts down from this after each door change.
         */
        static final long MIN_SWITCH_MS = 5_000;
        /**
         * returnHomeDue fires once this long has passed since the last switch while a door other
         * than the first is current.
         */
        static final long RETURN_HOME_AFTER_MS = 10 * 60_000;

        /**
         * An empty key is never mobile.
         */
        boolean mobileKey() {
            return networkKey.startsWith("mobile");
        }

        // How long a first-door failure on a network is remembered.
        static final long FIRST_FAIL_MEMORY_MS = 3 * 60 * 60_000;

        /**
         * Door id mapped to its last failure time on the caller's clock. A stamp older than
         * RETRY_AFTER_MS, or one later than now, counts as expired.
         */
        private final HashMap<String, Long> failedAt = new HashMap<>();
        /**
         * Read once into a local before each use, because another thread may replace it.
         */
        volatile @Nullable Memory memory;
        private volatile @Nullable PathHealth health;
        private volatile @Nullable BooleanSupplier directCheck;
        /**
         * Failures of mobile-preferring doors on a mobile network. It is reset by a success or a
         * network change; at three, pick stops forcing such a door.
         */
        private int mobileFailStreak;
        // Skips the memory hint on the next pick.
        private boolean noHint;
        /**
         * Id of the door in flight. It is null before the first pick and after reset or
         * beginFresh, which is what lets pick use the memory hint.
         */
        private String current;
        // When the door last changed; -1 = no switch yet.
        private long lastSwitchAt = -1;
        /**
         * Copy of the list given to the last choose; index 0 is the first door that the
         * return-home, first-failure and memory logic refer to.
         */
        private List<Door> lastDoors = Collections.emptyList();
        // First-door failure time per network key.
        private final Map<String, Long> firstFailed = new HashMap<>();
        // When the current door was picked, and the doors this attempt has
        // already spent with their verdicts.
        private long pickedNanos = System.nanoTime();
        /**
         * Rows of {id, ok, ms}, capped at the newest eight and cleared on any success.
         */
        private final ArrayList<Object[]> tried = new ArrayList<>();
        /**
         * Never null; setNetworkKey maps null to "".
         */
        private volatile String networkKey = "";

        void setHealth(@Nullable PathHealth health) { this.health = health; }
        void setDirectCheck(@Nullable BooleanSupplier check) { this.directCheck = check; }

        // Reorders the doors by the health store's verdicts for this network.
        @NonNull List<Door> applyHealth(@NonNull List<Door> ordered) {
            // Doors are matched to the store's keys as "door:<id>". A door whose key is missing
            // from the returned list is left out, and an empty result keeps the given order.
            PathHealth health = this.health;
            if (health == null || ordered.size() < 2) return ordered;
            List<String> keys = new ArrayList<>();
            for (Door door : ordered) keys.add("door:" + door.id);
            List<String> sorted = health.order(networkKey, keys, System.currentTimeMillis());
            List<Door> result = new ArrayList<>();
            for (String key : sorted) {
                for (Door door : ordered) {
                    if (("door:" + door.id).equals(key)) result.add(door);
                }
            }
            return result.isEmpty() ? ordered : result;
        }

        synchronized void setNetworkKey(@Nullable String key) {
            String next = key == null ? "" : key;
            // A new network starts with a clean mobile failure streak.
            if (!next.equals(networkKey)) mobileFailStreak = 0;
            networkKey = next;
        }

        // Whether the first door failed on this network within the memory window.
        synchronized boolean firstFailedHere(long now) {
            // Stale or future stamps are removed on read. Example: a stamp at 1000 read at 1000
            // plus three hours plus one millisecond is removed, and the method returns false.
            Long at = firstFailed.get(networkKey);
            if (at == null) return false;
            if (now < at || now - at > FIRST_FAIL_MEMORY_MS) {
                firstFailed.remove(networkKey);
                return false;
            }
            return true;
        }

        synchronized @Nullable Door choose(@NonNull List<Door> doors, long now) {
            // Resets the attempt timer used by every ms value reported later.
            lastDoors = new ArrayList<>(doors);
            String previous = current;
            pickedNanos = System.nanoTime();
            Door chosen = pick(doors, now);
            // Only changing doors counts as a switch.
            if (chosen != null && !chosen.id.equals(previous)) lastSwitchAt = now;
            return chosen;
        }

        // Time left before another door switch is allowed.
        synchronized long switchDelay(long now) {
            if (lastSwitchAt < 0 || now < lastSwitchAt) return 0;
            // Example: switched at 10_000 and asked at 12_000 gives 3_000. A clock that runs
            // backwards gives 0.
            long left = MIN_SWITCH_MS - (now - lastSwitchAt);
            return left > 0 ? left : 0;
        }

        // Whether it is time to go back to the first door, unless that door
        // is quarantined on this network.
        synchronized boolean returnHomeDue(long now) {
            PathHealth health = this.health;
            // Quarantine is checked against the wall clock, while the switch times use the
            // caller's now.
            if (health != null && !lastDoors.isEmpty() && !networkKey.isEmpty()
                    && health.quarantined(networkKey, "door:" + lastDoors.get(0).id,
                            System.currentTimeMillis())) return false;
            return !lastDoors.isEmpty()
                    && current != null
                    && !current.equals(lastDoors.get(0).id)
                    && lastSwitchAt >= 0 && now >= lastSwitchAt
                    && now - lastSwitchAt >= RETURN_HOME_AFTER_MS;
        }

        // Whether another door than the current one is out of its failure cooldown.
        synchronized boolean hasAlternative(long now) {
            for (Door door : lastDoors) {
                if (door.id.equals(current)) continue;
                Long at = failedAt.get(door.id);
                // A door never failed, past its cooldown, or stamped in the future counts as an
                // alternative.
                if (at != null && now - at < RETRY_AFTER_MS && now >= at) continue;
                return true;
            }
            return false;
        }

        synchronized @Nullable String firstDoorHost() {
            return lastDoors.isEmpty() ? null : lastDoors.get(0).host;
        }

        synchronized void preferFirst() {
            // Also makes the next pick skip the memory hint. The flag is cleared only when pick
            // reaches the ranked loop, so an early mobile pick leaves it set.
            if (!lastDoors.isEmpty()) failedAt.remove(lastDoors.get(0).id);
            noHint = true;
        }

        synchronized void beginFresh() {
            // Unlike reset, failure marks are kept; only the hint eligibility and the switch
            // comparison change.
            current = null;
        }

        synchronized @Nullable String firstDoorId() {
            return lastDoors.isEmpty() ? null : lastDoors.get(0).id;
        }

        synchronized void postponeReturn(long now) {
            // Pushes back both returnHomeDue and switchDelay by restarting their shared timestamp.
            lastSwitchAt = now;
        }

        synchronized void failedCurrent(long now) {
            if (current == null) return;
            // The logged duration is time since the pick, clamped at zero; the oldest row is
            // dropped beyond eight.
            tried.add(new Object[]{current, false, Math.max(0, (System.nanoTime() - pickedNanos) / 1_000_000)});
            if (tried.size() > 8) tried.remove(0);
            PathHealth health = this.health;
            if (health != null && !networkKey.isEmpty()) {
                // The direct check may block, so the probe is recorded off this thread.
                String cell = networkKey;
                String door = current;
                BooleanSupplier direct = this.directCheck;
                Thread count = new Thread(() -> {
                    // With no direct check set, the path beyond the door is assumed alive.
                    boolean egressAlive = direct == null || direct.getAsBoolean();
                    if (health.recordProbe(cell, "door:" + door,
                            false, true, egressAlive, System.currentTimeMillis())) {
                        Log.i("ObtatixPaths", "door " + door + " quarantined on " + cell);
                    }
                }, "obtatix-door-count");
                count.setDaemon(true);
                count.start();
            }
            // Count failures of mobile-preferring doors on a mobile network.
            if (mobileKey()) {
                for (Door door : lastDoors) {
                    // Only a failing door that prefers mobile adds to the streak.
                    if (door.id.equals(current) && door.prefer.contains("mobile")) {
                        mobileFailStreak++;
                        break;
                    }
                }
            }
            // Stamp only when the failing door is the first door.
            if (!lastDoors.isEmpty() && current.equals(lastDoors.get(0).id)) {
                firstFailed.put(networkKey, now);
            }
            // Starts this door's RETRY_AFTER_MS cooldown for pick and hasAlternative.
            failedAt.put(current, now);
            Memory memory = this.memory;
            if (memory != null && !lastDoors.isEmpty()) {
                // Runtime errors from the memory are swallowed, so a broken store never stops
                // failure bookkeeping from finishing.
                try {
                    memory.failed(current, lastDoors.get(0).id, lastDoors.get(0).endpoint(),
                            (System.nanoTime() - pickedNanos) / 1_000_000);
                } catch (RuntimeException ignored) {
                }
            }
        }

        synchronized void okCurrent() {
            // Without a door in flight there is nothing to credit.
            if (current == null) return;
            // A success on the first door clears its failure mark on this network.
            if (!lastDoors.isEmpty() && current.equals(lastDoors.get(0).id)) firstFailed.remove(networkKey);
            tried.clear();
            PathHealth health = this.health;
            if (health != null && !networkKey.isEmpty()) health.answered(networkKey, "door:" + current);
            mobileFailStreak = 0;
            // Clears the cooldown, so this door is immediately eligible again.
            failedAt.remove(current);
            Memory memory = this.memory;
            if (memory != null && !lastDoors.isEmpty()) {
                try {
                    memory.ok(current, lastDoors.get(0).id, lastDoors.get(0).endpoint(),
                            (System.nanoTime() - pickedNanos) / 1_000_000);
                } catch (RuntimeException ignored) {
                }
            }
        }

        synchronized @Nullable String currentId() {
            return current;
        }

        // Doors this attempt actually spent (with verdict), optionally plus
        // the door in flight.
        synchronized @NonNull JSONArray triedRows(boolean includeCurrent) {
            JSONArray result = new JSONArray();
            // Works on a copy, so the in-flight row shown with ok=true is never stored in tried.
            ArrayList<Object[]> rows = new ArrayList<>(tried);
            if (includeCurrent && current != null) rows.add(new Object[]{current, true,
                    Math.max(0, (System.nanoTime() - pickedNanos) / 1_000_000)});
            for (Object[] row : rows) {
                try {
                    result.put(new JSONObject().put("id", row[0]).put("ok", row[1]).put("ms", row[2]));
                } catch (JSONException ignored) {
                }
            }
            return result;
        }

        // The host of the door in flight.
        synchronized @NonNull String currentHost() {
            // Gives "" when no door is current or the current id is not in lastDoors.
            for (Door door : lastDoors) {
                if (door.id.equals(current)) return door.host;
            }
            return "";
        }

        synchronized @NonNull JSONArray summary() {
            JSONArray doors = new JSONArray();
            // Ages use SystemClock.elapsedRealtime; a failure stamp later than that reading gets
            // no age field.
            long now = SystemClock.elapsedRealtime();
            for (Door door : lastDoors) {
                try {
                    JSONObject row = new JSONObject().put("id", door.id).put("host", door.host);
                    Long at = failedAt.get(door.id);
                    row.put("state", door.id.equals(current) ? "current"
                            : (at != null ? "failed" : "untried"));
                    if (at != null && now >= at) row.put("failed_s_ago", (now - at) / 1000);
                    doors.put(row);
                } catch (JSONException ignored) {
                }
            }
            return doors;
        }

        synchronized void reset() {
            // Keeps lastDoors, tried, the first-door stamps and the mobile streak.
            failedAt.clear();
            current = null;
        }

        @Nullable private Door pick(@NonNull List<Door> doors, long now) {
            // Precedence is: a mobile-preferring door, then the memory hint, then the first ranked
            // door out of cooldown, else all cooldowns are cleared and the first door is taken.
            // Example: [a, b], a failed at 0 and now is 30_000 gives b; if both failed within 60
            // s, a is chosen and the marks are wiped.
            if (doors.isEmpty()) {
                current = null;
                return null;
            }
            // On mobile, a mobile-preferring door leads until it has failed three times.
            if (mobileKey() && mobileFailStreak < 3) {
                // This branch ignores cooldowns, so the same mobile door is retried until the
                // streak reaches three.
                for (Door door : doors) {
                    if (door.prefer.contains("mobile")) {
                        current = door.id;
                        return door;
                    }
                }
            }
            Memory memory = this.memory;
            if (current == null && memory != null && !noHint) {
                List<String> ids = new ArrayList<>();
                for (Door door : doors) ids.add(door.id);
                String hinted = null;
                try {
                    hinted = memory.hint(doors.get(0).id, doors.get(0).endpoint(), ids);
                } catch (RuntimeException ignored) {
                }
                if (hinted != null) {
                    for (Door door : doors) {
                        Long failed = failedAt.get(door.id);
                        // The hint counts only when it names a listed door that is out of
                        // cooldown; otherwise the ranked loop decides.
                        if (door.id.equals(hinted) && (failed == null || now - failed >= RETRY_AFTER_MS || now < failed)) {
                            current = door.id;
                            return door;
                        }
                    }
                }
            }
            noHint = false;
            for (Door door : rankSpares(doors)) {
                Long failed = failedAt.get(door.id);
                if (failed == null || now - failed >= RETRY_AFTER_MS || now < failed) {
                    current = door.id;
                    return door;
                }
            }
            failedAt.clear();
            current = doors.get(0).id;
            return doors.get(0);
        }

        // With three or more doors, orders them by the memory's scores.
        @NonNull private List<Door> rankSpares(@NonNull List<Door> doors) {
            Memory memory = this.memory;
            // Fewer than three doors, or no memory, keeps the given order.
            if (memory == null || doors.size() < 3) return doors;
            // Scores are looked up against the first door's endpoint, passed in the parameter
            // named zeroId.
            String doorZero = doors.get(0).endpoint();
            try {
                return DoorRating.order(doors, new DoorRating.Score() {
                    @Override public double of(@NonNull String id) { return memory.score(id, doorZero); }
                });
            } catch (RuntimeException ignored) {
                return doors;
            }
        }
    }

    // Persistent store of door outcomes used to hint and rank doors.
    interface Memory {
        /**
         * Rotation calls only the four-argument ok and failed forms, plus hint and score.
         */
        @Nullable String hint(@NonNull String zeroId, @NonNull String zeroEndpoint, @NonNull Collection<String> ids);
        void ok(@NonNull String id, @NonNull String zeroId, @NonNull String zeroEndpoint);
        void failed(@NonNull String id, @NonNull String zeroId, @NonNull String zeroEndpoint);

        /**
         * The default drops the timing and forwards to the three-argument form; failed below does
         * the same.
         */
        default void ok(@NonNull String id, @NonNull String zeroId, @NonNull String zeroEndpoint, long ms) {
            ok(id, zeroId, zeroEndpoint);
        }

        default void failed(@NonNull String id, @NonNull String zeroId, @NonNull String zeroEndpoint, long maidenMs) {
            failed(id, zeroId, zeroEndpoint);
        }

        /**
         * The default gives every door an equal score of zero.
         */
        default double score(@NonNull String id, @NonNull String zeroId) { return 0.0; }
    }
}
