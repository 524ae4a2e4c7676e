/*
 * Scores doors per network from decayed success and failure counts and a smoothed success latency,
 * stored in a caller-owned map keyed "<network>|<door>". record decays the stored counts to now,
 * adds the new outcome, updates the latency average and trims the map. score applies the same
 * decay at read time without storing it. order uses a Score to rank every door but the first.
 * serialize and parse move the map to and from tab-separated text, with parse checking ranges.
 */
package ru.obtatix.vpn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Рейтинг дверей по сетям: успехи и неудачи с экспоненциальным забыванием и сглаженная задержка
 * успешных подключений. */
final class DoorRating {
    /**
     * After 72 h a count weighs 0.5, after 144 h 0.25.
     */
    static final long HALF_LIFE_MS = 72L * 60 * 60 * 1000;
    static final long KEEP_MS = 14L * 24 * 60 * 60 * 1000;
    /** Наибольшее число хранимых строк рейтинга. */
    static final int MAX_LINES = 64;
    /**
     * A 16-hex network id, then "|", then a door id of 1 to 32 characters, the same form record
     * builds.
     */
    private static final Pattern KEY = Pattern.compile("[0-9a-f]{16}[|][A-Za-z0-9_.-]{1,32}");

    /**
     * ok and fail are decayed counts, ewma is a latency in ms, and at is the time of the last
     * update.
     */
    static final class Stat {
        double ok;
        double fail;
        double ewma;
        long at;
    }

    /** Очки двери по её id. */
    interface Score {
        double of(String doId);
    }

    /** Первая дверь остаётся на месте, остальные упорядочены по убыванию очков; при равных очках
     * исходный порядок сохраняется. */
    static List<EntryDoors.Door> order(List<EntryDoors.Door> doors, Score score) {
        List<EntryDoors.Door> out = new ArrayList<EntryDoors.Door>(doors.size());
        if (doors.isEmpty()) return out;
        // The first door keeps its place whatever its score.
        out.add(doors.get(0));
        List<EntryDoors.Door> rest = new ArrayList<EntryDoors.Door>(doors.subList(1, doors.size()));
        double[] points = new double[rest.size()];
        for (int i = 0; i < rest.size(); i++) {
            // A scorer that throws gives that door 0 points.
            try { points[i] = score.of(rest.get(i).id); } catch (RuntimeException unlucky) { points[i] = 0; }
        }
        // Устойчивая сортировка вставками по заранее посчитанным очкам.
        for (int i = 1; i < rest.size(); i++) {
            EntryDoors.Door candidate = rest.get(i);
            double rating = points[i];
            int j = i - 1;
            // Strict < never moves a door past an equal one, e.g. points A 2, B 5, C 5 become B,
            // C, A with B still ahead of C.
            while (j >= 0 && points[j] < rating) {
                rest.set(j + 1, rest.get(j));
                points[j + 1] = points[j];
                j--;
            }
            rest.set(j + 1, candidate);
            points[j + 1] = rating;
        }
        out.addAll(rest);
        return out;
    }

    /** Успехи ×10 минус неудачи ×15 с учётом забывания; при заметных успехах вычитается штраф за
     * задержку, не больше 8. */
    static double score(Stat stat, long now) {
        if (stat == null) return 0;
        double weight = decay(stat, now);
        // Example with weight 1, ok 2, fail 1: 20 - 15 = 5; with ewma 3000 the penalty of 3 leaves
        // 2, and an ewma of 20000 costs only the cap of 8.
        double points = stat.ok * weight * 10 - stat.fail * weight * 15;
        if (stat.ok * weight > 0.5) points -= Math.min(8, stat.ewma / 1000);
        return points;
    }

    /** Очки двери в сети; 0, если записи нет. */
    static double scoreOf(Map<String, Stat> map, String network, String doId, long now) {
        if (map == null || network == null || network.isEmpty() || doId == null) return 0;
        // A door with no record scores 0.
        return score(map.get(network + "|" + doId), now);
    }

    private static double decay(Stat stat, long now) {
        // Timestamps at or after now mean no decay.
        if (now <= stat.at) return 1;
        return Math.pow(0.5, (now - stat.at) / (double) HALF_LIFE_MS);
    }

    static void record(Map<String, Stat> map, String network, String doId, boolean ok, long ms, long now) {
        if (map == null || network == null || network.isEmpty() || doId == null || doId.isEmpty()) return;
        String key = network + "|" + doId;
        Stat stat = map.get(key);
        if (stat == null) { stat = new Stat(); map.put(key, stat); }
        double weight = decay(stat, now);
        // Old counts are decayed first, so the new outcome is added at full weight and at moves to
        // now.
        stat.ok *= weight;
        stat.fail *= weight;
        stat.at = now;
        if (ok) {
            stat.ok += 1;
            // Latency is clamped to 0..120000 ms.
            double latency = Math.max(0, Math.min(ms, 120000));
            // The first success seeds the average; later ones blend 70/30, e.g. 1000 and then 2000
            // give 1300.
            stat.ewma = stat.ewma <= 0 ? latency : stat.ewma * 0.7 + latency * 0.3;
        } else {
            stat.fail += 1;
        }
        trim(map, now);
    }

    static void trim(Map<String, Stat> map, long now) {
        Iterator<Map.Entry<String, Stat>> old = map.entrySet().iterator();
        while (old.hasNext()) {
            Stat stat = old.next().getValue();
            // Entries stamped in the future are kept.
            if (now >= stat.at && now - stat.at > KEEP_MS) old.remove();
        }
        while (map.size() > MAX_LINES) {
            String eldest = null;
            long earliest = Long.MAX_VALUE;
            for (Map.Entry<String, Stat> entry : map.entrySet()) {
                // The entry with the earliest at is evicted, the first such in iteration order.
                if (entry.getValue().at < earliest) {
                    earliest = entry.getValue().at;
                    eldest = entry.getKey();
                }
            }
            // Only reached when every at is Long.MAX_VALUE; returning stops an endless loop.
            if (eldest == null) return;
            map.remove(eldest);
        }
    }

    static String serialize(Map<String, Stat> map) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Stat> entry : map.entrySet()) {
            Stat stat = entry.getValue();
            // Locale.ROOT keeps '.' as the decimal mark so Double.parseDouble reads it back; ewma
            // is stored as whole ms.
            out.append(entry.getKey()).append('\t')
                    .append(String.format(Locale.ROOT, "%.3f", stat.ok)).append('\t')
                    .append(String.format(Locale.ROOT, "%.3f", stat.fail)).append('\t')
                    .append(Math.round(stat.ewma)).append('\t').append(stat.at).append('\n');
        }
        return out.toString();
    }

    static Map<String, Stat> parse(String raw) {
        LinkedHashMap<String, Stat> out = new LinkedHashMap<>();
        // Input over 16 KiB is ignored whole.
        if (raw == null || raw.isEmpty() || raw.length() > 16 * 1024) return out;
        for (String line : raw.split("\n", -1)) {
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            String[] fields = line.split("\t", -1);
            if (fields.length != 5 || out.size() >= MAX_LINES || !KEY.matcher(fields[0]).matches()) continue;
            try {
                // at needs one to fifteen digits; a bad count field makes parseDouble throw, and
                // the line is skipped.
                if (!fields[4].matches("[0-9]{1,15}")) continue;
                Stat stat = new Stat();
                stat.ok = Double.parseDouble(fields[1]);
                stat.fail = Double.parseDouble(fields[2]);
                stat.ewma = Double.parseDouble(fields[3]);
                stat.at = Long.parseLong(fields[4]);
                double sum = stat.ok + stat.fail + stat.ewma;
                // A NaN in any field makes the sum NaN; the bounds also reject negatives,
                // infinities and outliers.
                if (Double.isNaN(sum) || stat.ok < 0 || stat.fail < 0 || stat.ewma < 0
                        || stat.ok > 1000 || stat.fail > 1000 || stat.ewma > 1_000_000) continue;
                out.put(fields[0], stat);
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    private DoorRating() {
    }
}
