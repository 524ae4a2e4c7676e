/*
 * Queues connection-attempt reports in shared preferences and uploads them to the API on one
 * background thread. event() builds a report with a ClientContext snapshot, appends it to the
 * stored queue with a cap of 100 entries, and schedules a flush. flush() also runs every 60
 * seconds after initialize() has been called. Each entry carries an owner and is posted only while
 * the current session's username matches it. Queue reads and writes share the class lock, and
 * initialize() must run before any queue access because prefs() needs the stored application
 * context.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConnectionTelemetry {
    /**
     * 604,800,000 ms is 7 days; older entries are discarded without being sent.
     */
    private static final long RETENTION = 604_800_000L;
    private static final int LIMIT = 100;
    private static final ScheduledExecutorService IO = Executors.newSingleThreadScheduledExecutor();
    private static Context context;
    static volatile String pathId = "";

    static synchronized void initialize(Context value) {
        // Only the first call stores the context and starts the periodic flush; later calls return
        // at once.
        if (context != null) return;
        context = value.getApplicationContext();
        IO.scheduleWithFixedDelay(ConnectionTelemetry::flush, 10, 60, TimeUnit.SECONDS);
    }

    static String serverCode(String selection) {
        if ("RU".equals(selection)) return "ru";
        // An "AUTO" selection is reported as "jp"; any other unknown value, including null, gives
        // "unknown".
        if ("JP".equals(selection) || "AUTO".equals(selection)) return "jp";
        return "unknown";
    }

    static void event(Context value, String owner, String stage, boolean success, String errorCode, long durationMs, String serverSelection) {
        initialize(value);
        // Without an owner no report is queued, because flush() could never match it to a user.
        if (owner == null || owner.isEmpty()) return;
        try {
            SharedPreferences installation = value.getSharedPreferences("installation", Context.MODE_PRIVATE);
            String device = installation.getString("device_id", "");
            // Throws if the stored device id is not a UUID, including the empty default; the catch
            // below then drops the report.
            UUID.fromString(device);
            String app = value.getPackageManager().getPackageInfo(value.getPackageName(), 0).versionName;
            // duration_ms is clamped to 0..86,400,000 (one day), and error_code is blank on
            // success.
            JSONObject body = new JSONObject()
                    .put("device_id", device)
                    .put("attempt_id", UUID.randomUUID().toString())
                    .put("app_version", app)
                    .put("transport", EngineMode.nativeAwg(value) ? "native-awg" : "mihomo-awg")
                    .put("server_code", serverCode(serverSelection))
                    .put("path_id", pathId)
                    .put("network_kind", MultiPathProfile.isMobile(value) ? "mobile" : "wifi")
                    .put("mccmnc", operatorCode(value))
                    .put("stage", stage)
                    .put("outcome", success ? "success" : "failure")
                    .put("error_code", success ? "" : errorCode)
                    .put("duration_ms", Math.max(0, Math.min(86_400_000L, durationMs)));
            body.put("client_context", ClientContext.collect(value, success));
            JSONObject item = new JSONObject().put("owner", owner).put("time", System.currentTimeMillis()).put("body", body);
            synchronized (ConnectionTelemetry.class) {
                JSONArray old = read();
                JSONArray next = new JSONArray();
                // Copies only the newest 99 old entries so the queue holds at most 100 with the
                // new one, e.g. 100 stored entries start at index 1.
                for (int i = Math.max(0, old.length() - LIMIT + 1); i < old.length(); i++) next.put(old.get(i));
                next.put(item);
                save(next);
            }
            // Runs on the single IO thread, so it never overlaps the periodic flush.
            IO.execute(ConnectionTelemetry::flush);
        } catch (Exception ignored) {
        }
    }

    private static String operatorCode(Context value) {
        try {
            TelephonyManager telephony = value.getSystemService(TelephonyManager.class);
            // Uses the registered network operator rather than the SIM operator, and keeps only a
            // 5- or 6-digit code.
            String code = telephony == null ? "" : telephony.getNetworkOperator();
            return code != null && code.matches("[0-9]{5,6}") ? code : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("connection_telemetry", Context.MODE_PRIVATE);
    }

    private static JSONArray read() {
        try {
            String raw = prefs().getString("queue", "[]");
            // A stored queue longer than 150,000 characters reads as empty, so the next save
            // overwrites it.
            return raw.length() <= 150_000 ? new JSONArray(raw) : new JSONArray();
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private static void save(JSONArray value) {
        // commit() writes synchronously, so the queue is on disk before the lock is released.
        prefs().edit().putString("queue", value.toString()).commit();
    }

    private static void flush() {
        try {
            JSONArray queue;
            synchronized (ConnectionTelemetry.class) {
                // Works on a snapshot; each removal re-reads the stored queue by attempt_id, so
                // events queued during the upload are kept.
                queue = read();
            }
            if (queue.length() == 0) return;
            ApiClient api = new ApiClient(4_000);
            // If the session or username cannot be fetched, the exception ends this flush and the
            // queue is left untouched.
            String user = api.connectionSession().getJSONObject("user").getString("username");
            long now = System.currentTimeMillis();
            for (int i = 0; i < queue.length(); i++) {
                JSONObject entry = queue.getJSONObject(i);
                JSONObject body = entry.getJSONObject("body");
                // Expired entries are dropped whatever their owner.
                if (now - entry.getLong("time") > RETENTION) {
                    remove(body.getString("attempt_id"));
                    continue;
                }
                // Entries of another user stay queued until that user is signed in.
                if (!user.equals(entry.getString("owner"))) continue;
                try {
                    api.post("/api/device/connection-attempt/", body);
                    remove(body.getString("attempt_id"));
                } catch (ApiClient.Failure failure) {
                    // A 400 on a report with client_context is retried once without it. The
                    // removal changes only this in-memory copy, so a retry that stops the flush
                    // leaves the stored entry with its context.
                    if (failure.status == 400 && body.has("client_context")) {
                        body.remove("client_context");
                        try {
                            api.post("/api/device/connection-attempt/", body);
                            remove(body.getString("attempt_id"));
                            continue;
                        } catch (ApiClient.Failure retryFailure) {
                            // 400, 409 and 413 are treated as permanent and drop the entry; any
                            // other failure stops the flush, leaving later entries for the next
                            // run.
                            if (retryFailure.status == 400 || retryFailure.status == 409 || retryFailure.status == 413) {
                                remove(body.getString("attempt_id"));
                                continue;
                            }
                            return;
                        }
                    }
                    if (failure.status == 400 || failure.status == 409 || failure.status == 413) {
                        remove(body.getString("attempt_id"));
                        continue;
                    }
                    return;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the same class lock as the synchronized blocks above, so it cannot interleave with
     * event() appending.
     */
    private static synchronized void remove(String attemptId) throws Exception {
        JSONArray old = read();
        JSONArray next = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject entry = old.getJSONObject(i);
            if (!attemptId.equals(entry.getJSONObject("body").getString("attempt_id"))) next.put(entry);
        }
        save(next);
    }

}
