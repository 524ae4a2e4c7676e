/*
 * Builds one upload request from a JSON queue of pending requests, starting at a given entry. A
 * non-trace entry goes out alone; trace entries matching the first are merged into a single events
 * array, and ids records which queue entries the batch covers.
 */
package ru.obtatix.vpn;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class TraceBatch {
    final Set<String> ids = new LinkedHashSet<String>();
    final JSONObject body;
    private TraceBatch(JSONObject body) { this.body = body; }

    static TraceBatch collect(JSONArray queue, int start, String owner, long now)
            throws Exception {
        JSONObject first = queue.getJSONObject(start);
        JSONObject firstBody = first.getJSONObject("body");
        if (!owner.equals(first.getString("owner")))
            throw new IllegalArgumentException("Owner mismatch");
        // Parsing the first body's text gives a separate object, so replacing its events below
        // leaves the queued entry untouched.
        TraceBatch batch = new TraceBatch(new JSONObject(firstBody.toString()));
        if (!"/api/device/trace/".equals(first.getString("endpoint"))) {
            batch.ids.add(first.getString("id"));
            return batch;
        }
        JSONArray events = new JSONArray();
        batch.body.put("events", events);
        // Scans from the first entry itself and stops at 64 events; 7 days is 604,800,000 ms, and
        // entries older than that relative to now are skipped.
        for (int i = start; i < queue.length() && events.length() < 64; i++) {
            JSONObject candidate = queue.getJSONObject(i);
            JSONObject b = candidate.getJSONObject("body");
            if (owner.equals(candidate.getString("owner"))
                    && first.getString("endpoint").equals(candidate.getString("endpoint"))
                    && now - candidate.getLong("time") <= 7L * 24L * 60L * 60L * 1000L) {
                boolean sameContext = true;
                // Each context field must match the first body; a field missing from the first
                // body makes getString throw.
                for (String key : new String[]{"device_id", "session_id", "version", "platform"})
                    sameContext &= firstBody.getString(key).equals(b.optString(key));
                if (!sameContext) continue;
                JSONArray list = b.getJSONArray("events");
                if (list.length() != 1) continue;
                String id = candidate.getString("id");
                // An event is taken only when it is the entry's single event and carries the
                // entry's own id, and the set refuses repeated ids, so each id is merged once in
                // queue order.
                if (id.equals(list.getJSONObject(0).getString("id")) && batch.ids.add(id))
                    events.put(list.get(0));
            }
        }
        // Reached when no entry qualifies, not even the first, e.g. when the first is over 7 days
        // old.
        if (batch.ids.isEmpty()) throw new IllegalArgumentException("Empty event batch");
        return batch;
    }
}
