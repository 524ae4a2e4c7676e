/*
 * Turns the "locations" array of a server payload into Row records and chooses the
 * automatic-selection country by lowest latency. parse validates each entry's code and optional
 * "probe" address, isAvailable looks a code up in the parsed rows, and pick combines the rows with
 * a latency map keyed by the same codes. "RU" is never marked auto and never picked, and pick
 * returns "JP" when no row qualifies.
 */
package ru.obtatix.vpn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Parses the country list and picks the country used for automatic selection.
final class AutoCountry {
    private AutoCountry() {}

    /**
     * One validated location; probeHost is empty and probePort is 0 when the entry had no usable
     * probe address.
     */
    static final class Row {
        final String code;
        final boolean available;
        final boolean auto;
        final String probeHost;
        final int probePort;

        Row(String code, boolean available, boolean auto, String host, int port) {
            this.code = code; this.available = available;
            this.auto = auto; probeHost = host; probePort = port;
        }
    }

    // Input order is preserved, duplicates are skipped and the list is capped at 32 entries.
    static List<Row> parse(JSONObject payload) {
        List<Row> rows = new ArrayList<>();
        JSONArray locations = payload == null ? null : payload.optJSONArray("locations");
        if (locations == null) return rows;
        for (int i = 0; i < locations.length() && rows.size() < 32; i++) {
            JSONObject item = locations.optJSONObject(i);
            if (item == null) continue;
            String code = item.optString("code", "");
            // Only two uppercase ASCII letters pass, so lowercase or longer codes are dropped
            // rather than normalised.
            if (!code.matches("[A-Z]{2}")) continue;
            boolean duplicate = false;
            // Linear scan over at most 32 accepted rows; the first occurrence of a code wins and
            // later ones are skipped.
            for (Row row : rows) duplicate |= row.code.equals(code);
            if (duplicate) continue;
            String probe = item.optString("probe", "");
            String host = ""; int port = 0;
            // Accepts four dotted numbers of up to three digits and a port of up to five digits,
            // so the parseInt calls below cannot throw; an octet such as 300 still passes the
            // regex and is rejected by the range check.
            if (probe.matches("[0-9]{1,3}(?:\\.[0-9]{1,3}){3}:[0-9]{1,5}")) {
                host = probe.substring(0, probe.lastIndexOf(':'));
                port = Integer.parseInt(probe.substring(probe.lastIndexOf(':') + 1));
                // Port 0, the all-zero host and hosts starting with "127." are rejected; any
                // failed check clears both fields so the row keeps no probe.
                boolean good = port >= 1 && port <= 65535
                        && !host.equals("0.0.0.0") && !host.startsWith("127.");
                for (String part : host.split("\\."))
                    if (Integer.parseInt(part) > 255) good = false;
                if (!good) { host = ""; port = 0; }
            }
            // The auto flag is forced off for "RU" whatever the payload says; missing booleans
            // default to false.
            rows.add(new Row(code, item.optBoolean("available", false),
                    item.optBoolean("auto", false) && !code.equals("RU"), host, port));
        }
        return rows;
    }

    static boolean isAvailable(List<Row> rows, String code) {
        // Uses the first matching row; an unknown code counts as unavailable.
        for (Row row : rows) if (row.code.equals(code)) return row.available;
        return false;
    }

    static String pick(List<Row> rows, Map<String, Integer> latencies) {
        String run = null; int best = Integer.MAX_VALUE;
        for (Row row : rows) {
            if (row.code.equals("RU") || !row.available || !row.auto) continue;
            Integer latency = latencies.get(row.code);
            // Missing or negative latencies are skipped, and strict less-than keeps the earlier
            // row on a tie, e.g. two rows both at 40 keep the first.
            if (latency != null && latency >= 0 && latency < best) {
                best = latency; run = row.code;
            }
        }
        // The fallback is returned even when "JP" is absent from the rows or unavailable.
        return run == null ? "JP" : run;
    }
}
