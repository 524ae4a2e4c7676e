/*
 * Records connection-stage events and diagnostic reports in a JSON queue kept in
 * SharedPreferences, and uploads that queue in the background. Constructing a ConnectionTrace
 * makes it the active trace. Its event calls append trace entries, and its report call stores the
 * single local report and may queue it. One single-thread scheduler runs flush every 30 seconds
 * after initialize, plus one-off flushes. Flush drops entries older than seven days, posts entries
 * owned by the signed-in account, and writes each report's delivery state back into the
 * "local_report" slot. The queue and that slot are static state guarded by the class lock, so
 * initialize must run before anything that reads context.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConnectionTrace {
    /**
     * Every flush and refreshControl call is submitted here, so uploads and control refreshes run
     * one at a time on this single thread.
     */
    private static final ScheduledExecutorService IO = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set once by initialize to the application context. read, save, delivery and expireLocal
     * dereference it.
     */
    private static Context context;
    /**
     * Most recently constructed trace. flush checks it to hold uploads while a fresh trace is
     * unfinished and less than 5 seconds old.
     */
    private static volatile ConnectionTrace active;
    private final String owner;
    private final String session;
    private final String device;
    private final long started = SystemClock.elapsedRealtime();
    private volatile boolean finished;
    /**
     * elapsedRealtime deadline read by detailed(); 0 or any past value means detailed tracing is
     * off.
     */
    private volatile long detailedUntil;
    private final String version;

    /**
     * Throws if the package version cannot be read. Otherwise this becomes the active trace and a
     * one-off check is scheduled.
     */
    ConnectionTrace(Context value, String username, PoolLease selected) throws Exception {
        owner = username;
        session = selected.sessionId;
        device = selected.deviceId;
        version = value.getPackageManager().getPackageInfo(value.getPackageName(), 0).versionName;
        initialize(value);
        active = this;
        // The 5-second delay matches the startup hold in flush and refreshControl, which would
        // return at once if run earlier. A trace that is replaced or finished by then skips this
        // step.
        IO.schedule(() -> { if (active == this && !finished) { flush(); refreshControl(); } }, 5, TimeUnit.SECONDS);
    }

    private void refreshControl() {
        // Holds the refresh during the first 5 seconds of an unfinished trace, the same window
        // flush waits out.
        if (!finished && SystemClock.elapsedRealtime() - started < 5_000) return;
        try {
            ApiClient client = new ApiClient(4000);
            // When the session account differs from this trace's owner, detailed tracing is
            // switched off instead of queried. Any exception keeps the previous deadline.
            if (!owner.equals(client.connectionSession().getJSONObject("user").getString("username"))) { detailedUntil = 0; return; }
            JSONObject response = client.get("/api/device/trace/control/?device_id=" + device);
            // remaining_seconds is clamped to 0..900. For example, 1200 becomes 900, giving a
            // deadline of now + 900,000 ms. A missing or negative value gives a deadline of now,
            // so detailed() turns false.
            detailedUntil = SystemClock.elapsedRealtime() + Math.min(900, Math.max(0, response.optInt("remaining_seconds"))) * 1_000L;
        } catch (Exception ignored) {}
    }

    boolean detailed() { return SystemClock.elapsedRealtime() < detailedUntil; }

    /**
     * Builds one event wrapped in its own request body and appends it to the persisted queue.
     * elapsed_ms is clamped to 0..86,400,000 (one day). Every failure is swallowed.
     */
    void event(String stage, JSONObject details) {
        try {
            JSONObject item = new JSONObject().put("id", UUID.randomUUID().toString()).put("stage", stage)
                    .put("elapsed_ms", Math.min(86_400_000L, Math.max(0, SystemClock.elapsedRealtime() - started)))
                    .put("details", details == null ? new JSONObject() : details);
            JSONObject body = new JSONObject().put("device_id", device).put("session_id", session).put("version", version)
                    .put("platform", "android").put("events", new JSONArray().put(item));
            // The read-filter-append-save sequence holds the class lock so concurrent event,
            // remove and enqueueReport calls cannot overwrite each other's entries.
            synchronized (ConnectionTrace.class) {
                JSONArray old = read(), fresh = new JSONArray();
                long now = System.currentTimeMillis();
                for (int i = 0; i < old.length(); i++) {
                    // Entries 604,800,000 ms (seven days) old or older are dropped here. An entry
                    // with no time reads as 0 and is dropped too.
                    if (now - old.getJSONObject(i).optLong("time") < 604_800_000L) fresh.put(old.get(i));
                }
                fresh.put(new JSONObject().put("owner", owner).put("time", now).put("id", item.getString("id"))
                        .put("endpoint", "/api/device/trace/").put("body", body));
                save(fresh);
            }
            // These three stages end the trace, which lifts the 5-second hold, then queue an
            // immediate flush. Control is refreshed only if this trace is still active.
            if (stage.equals("connected") || stage.equals("disconnect") || stage.equals("unexpected_stop")) {
                finished = true;
                IO.execute(() -> { flush(); if (active == this) refreshControl(); });
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns an empty array when the queue is absent, unparseable, or 400,000 characters or
     * longer. The next save then writes over the stored queue.
     */
    private static JSONArray read() {
        try {
            String raw = context.getSharedPreferences("structured_trace", Context.MODE_PRIVATE).getString("queue", "[]");
            return raw.length() < 400_000 ? new JSONArray(raw) : new JSONArray();
        } catch (Exception ignored) { return new JSONArray(); }
    }

    /**
     * Idempotent. Only the first call stores the application context, starts the 30-second flush
     * loop and queues an immediate flush, so at most one loop exists.
     */
    static synchronized void initialize(Context value) {
        if (context != null) return;
        context = value.getApplicationContext();
        IO.scheduleWithFixedDelay(() -> { flush(); ConnectionTrace current = active; if (current != null) current.refreshControl(); }, 30, 30, TimeUnit.SECONDS);
        IO.execute(ConnectionTrace::flush);
    }

    /**
     * Stores a report for the given account, using the "installation" device_id or an empty
     * string. Any failure is swallowed.
     */
    static void rememberLocalReport(Context value, String username, String id, AutomaticDiagnostic.Snapshot snapshot) {
        initialize(value);
        try { remember(username, value.getSharedPreferences("installation", Context.MODE_PRIVATE).getString("device_id", ""), value.getPackageManager().getPackageInfo(value.getPackageName(), 0).versionName, id, snapshot); }
        catch (Exception ignored) {}
    }

    /**
     * The one "local_report" slot holds a single report, so each call overwrites the previous one.
     * An empty owner yields state "unassigned", which enqueueReport refuses. The commit is
     * synchronous and a failed write throws, so callers never get a report that was not stored.
     */
    private static synchronized JSONObject remember(
            String username,
            String device,
            String version,
            String id,
            AutomaticDiagnostic.Snapshot snapshot
    ) throws Exception {
        if (username == null) username = "";
        JSONObject event = new JSONObject().put("id", UUID.randomUUID().toString()).put("owner", username)
                .put("source", id).put("body", new JSONObject().put("device_id", device)
                        .put("report_id", "pending").put("app_version", version).put("report", snapshot.text))
                .put("typed_schema", 1).put("typed_sha256", reportDigest(snapshot.text))
                .put("time", System.currentTimeMillis()).put("state", username.isEmpty() ? "unassigned" : "local")
                .put("server_id", 0);
        // The body is built before the random id exists, so its "pending" report_id is replaced
        // with the final id here.
        event.getJSONObject("body").put("report_id", event.getString("id"));
        if (!context.getSharedPreferences("structured_trace", Context.MODE_PRIVATE).edit()
                .putString("local_report", event.toString()).commit())
            throw new IOException("Could not persist diagnostic report");
        return event;
    }

    /**
     * Returns the stored report when its source equals id, and deletes and throws when it has
     * expired. Otherwise it creates a new unassigned report, replacing whatever was stored. id
     * must not be null.
     */
    static synchronized JSONObject localReport(Context value, String id) throws Exception {
        initialize(value);
        String raw = context.getSharedPreferences("structured_trace", Context.MODE_PRIVATE).getString("local_report", "");
        if (!raw.isEmpty()) {
            JSONObject result = new JSONObject(raw);
            // 604,800,000 ms is seven days. A stored report missing its time reads as 0 and counts
            // as expired.
            if (System.currentTimeMillis() - result.optLong("time") > 604_800_000L) {
                expireLocal(result);
                throw new IOException("Diagnostic expired");
            }
            if (id.equals(result.optString("source"))) {
                // Untyped reports are marked legacy and their text is cleared.
                if (!isTypedReport(result)) {
                    result.put("state", "legacy_local");
                    JSONObject body = result.optJSONObject("body");
                    if (body != null) body.put("report", "");
                    context.getSharedPreferences("structured_trace", Context.MODE_PRIVATE).edit()
                            .putString("local_report", result.toString()).commit();
                }
                return result;
            }
        }
        // The owner is empty, so this fresh report is "unassigned" and cannot be queued until an
        // owner is recorded.
        return remember("", value.getSharedPreferences("installation", Context.MODE_PRIVATE).getString("device_id", ""), value.getPackageManager().getPackageInfo(value.getPackageName(), 0).versionName, id, AutomaticDiagnostic.format(value, new Throwable(), null, null));
    }

    private static final String MANUAL_SOURCE = "manual_snapshot_v1";

    /**
     * Reuse the stored report when it is still owned by the requesting account.
     */
    static synchronized JSONObject manualReport(Context value, String username) throws Exception {
        // An owner is required because a manual snapshot is always created with an owner.
        if (username == null || username.isEmpty()) throw new IllegalStateException("Report owner is unknown");
        initialize(value);
        String raw = context.getSharedPreferences("structured_trace", Context.MODE_PRIVATE)
                .getString("local_report", "");
        if (!raw.isEmpty()) {
            JSONObject result = new JSONObject(raw);
            // A report of another owner or an untyped one is never replaced here.
            if (!username.equals(result.optString("owner")) || !isTypedReport(result)) {
                throw new IllegalStateException("Existing report must be preserved");
            }
            // An owned, typed but expired report throws here and is left in place. localReport
            // deletes it instead.
            if (System.currentTimeMillis() - result.optLong("time") > 604_800_000L) {
                throw new IllegalStateException("Existing report expired");
            }
            // Any typed report owned by this account is reused, whatever its source.
            return result;
        }
        // Reached only when the slot is empty. Because the owner is known, the new manual snapshot
        // starts in state "local".
        return remember(username, value.getSharedPreferences("installation", Context.MODE_PRIVATE).getString("device_id", ""),
                value.getPackageManager().getPackageInfo(value.getPackageName(), 0).versionName, MANUAL_SOURCE,
                AutomaticDiagnostic.manual(value));
    }

    static boolean isManualSnapshot(JSONObject report) {
        // A report counts as a manual snapshot only when its source is MANUAL_SOURCE and it still
        // passes the typed-report checks.
        return report != null && MANUAL_SOURCE.equals(report.optString("source")) && isTypedReport(report);
    }

    /**
     * Replace only a delivered manual snapshot.
     */
    static synchronized JSONObject createNewManualReport(Context value, String id, String username) throws Exception {
        // capturedReport checks owner, id, typing and age first, so only the exact delivered
        // snapshot the caller holds can be replaced.
        JSONObject previous = capturedReport(value, id, username);
        if (!isManualSnapshot(previous) || !"delivered".equals(previous.optString("state"))) {
            throw new IllegalStateException("Only a delivered manual snapshot may be replaced");
        }
        // The new snapshot gets a fresh random id, so later calls with the previous id fail
        // capturedReport.
        return remember(username, value.getSharedPreferences("installation", Context.MODE_PRIVATE).getString("device_id", ""),
                value.getPackageManager().getPackageInfo(value.getPackageName(), 0).versionName, MANUAL_SOURCE,
                AutomaticDiagnostic.manual(value));
    }

    /**
     * Matches by report id rather than source. Every mismatch, an untyped report or an age over
     * seven days throws the same exception.
     */
    static synchronized JSONObject capturedReport(Context value, String id, String username) throws Exception {
        initialize(value);
        String raw = context.getSharedPreferences("structured_trace", Context.MODE_PRIVATE).getString("local_report", "");
        if (raw.isEmpty()) throw new IllegalStateException("Report unavailable");
        JSONObject report = new JSONObject(raw);
        if (username == null || username.isEmpty() || !username.equals(report.optString("owner"))
                || id == null || !id.equals(report.optString("id")) || !isTypedReport(report)
                || System.currentTimeMillis() - report.optLong("time") > 604_800_000L)
            throw new IllegalStateException("Report identity changed or expired");
        return report;
    }

    static synchronized void queueCapturedReport(Context value, String id, String username) throws Exception {
        JSONObject report = capturedReport(value, id, username);
        // A delivered report is never queued again, and repeat calls do nothing.
        if ("delivered".equals(report.optString("state"))) return;
        // Queued as manual, so reportDispatch sends it even when automatic diagnostics are
        // disabled.
        enqueueReport(report, true);
        IO.execute(ConnectionTrace::flush);
    }

    /**
     * Returns the SHA-256 digest as lowercase hex, 64 characters for 32 bytes.
     */
    private static String reportDigest(String text) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        // The mask turns a negative byte such as -1 into 255, which prints as "ff" rather than a
        // sign-extended value.
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    /**
     * All three conditions must hold. A missing body or report field, or any exception, returns
     * false, and editing the text without updating the digest makes the report untyped.
     */
    static boolean isTypedReport(JSONObject report) {
        try {
            String text = report.getJSONObject("body").getString("report");
            return report.optInt("typed_schema") == 1
                    && text.startsWith("OBTATIX technical report v1\n")
                    && reportDigest(text).equals(report.optString("typed_sha256"));
        } catch (Exception ignored) { return false; }
    }

    /**
     * Changes the stored report only when its id matches. Queue entries for replaced reports leave
     * the current report untouched. A serverId of 0 keeps any existing server_id.
     */
    private static synchronized void delivery(String id, String state, long serverId) throws Exception {
        String raw = context.getSharedPreferences("structured_trace", Context.MODE_PRIVATE).getString("local_report", "");
        if (raw.isEmpty()) return;
        JSONObject report = new JSONObject(raw);
        if (!id.equals(report.getString("id"))) return;
        report.put("state", state);
        if (serverId > 0) report.put("server_id", serverId);
        if (!context.getSharedPreferences("structured_trace", Context.MODE_PRIVATE).edit()
                .putString("local_report", report.toString()).commit())
            throw new IOException("Could not persist diagnostic delivery");
    }

    /**
     * Untyped or ownerless reports are refused. An existing entry with the same id must have the
     * same owner and byte-identical body JSON. Otherwise a conflict is thrown instead of queuing a
     * second copy.
     */
    private static synchronized void enqueueReport(JSONObject report, boolean manual) throws Exception {
        if (!isTypedReport(report)) throw new IllegalStateException("Legacy diagnostic is copy-only");
        if (report.optString("owner").isEmpty()) throw new IllegalStateException("Report owner is unknown");
        String id = report.getString("id");
        JSONArray queue = read();
        boolean found = false;
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.getJSONObject(i);
            if (!id.equals(item.getString("id"))) continue;
            if (!report.getString("owner").equals(item.getString("owner"))
                    || !report.getJSONObject("body").toString().equals(item.getJSONObject("body").toString()))
                throw new IllegalStateException("Report identity conflict");
            // The manual flag is only ever added here, never cleared. That exempts the entry from
            // the automatic-diagnostics check and ranks it last for eviction.
            if (manual) item.put("manual", true);
            found = true;
        }
        if (!found) {
            // The typed fields are copied so flush can re-run isTypedReport on the queue entry
            // itself.
            queue.put(new JSONObject().put("owner", report.getString("owner")).put("time", report.getLong("time"))
                    .put("manual", manual).put("typed_schema", 1).put("typed_sha256", report.getString("typed_sha256"))
                    .put("id", id).put("endpoint", "/api/device/diagnostics/")
                    .put("body", report.getJSONObject("body")));
        }
        save(queue);
        // After saving, the stored report is marked "queued".
        delivery(id, "queued", 0);
    }

    static void queueLocalReport(Context value, String id, String username) throws Exception {
        // localReport may create a fresh unassigned report with an empty owner. The owner check
        // below then throws for it.
        JSONObject report = localReport(value, id);
        if (username == null || username.isEmpty() || !username.equals(report.optString("owner")))
            throw new IllegalStateException("Report owner is unknown or changed");
        if ("delivered".equals(report.optString("state"))) return;
        enqueueReport(report, true);
        IO.execute(ConnectionTrace::flush);
    }

    static String deliveryMessage(JSONObject report) {
        // A missing or unlisted state, including "local", falls through to the default message.
        return switch (report.optString("state")) {
            case "delivered" -> "Отчёт №" + report.optLong("server_id") + " принят сервером и доступен владельцу.";
            case "legacy_local" -> "Старый подробный отчёт доступен только для копирования; отправка отключена.";
            case "unassigned" -> "Отчёт сохранён на устройстве без подтверждённого аккаунта. Его можно скопировать.";
            case "queued" -> "Отчёт сохранён и ожидает отправки.";
            case "sending" -> "Отправляем сохранённый отчёт…";
            case "retry_wait" -> "Отчёт сохранён. Отправим повторно, когда сервер станет доступен.";
            case "rate_limited" -> "Отчёт сохранён. Сервер ограничил частоту отправки; повторим позже.";
            case "login_required" -> "Отчёт сохранён. Для отправки войдите в тот же аккаунт.";
            case "rejected" -> "Сервер отклонил отчёт. Он сохранён на устройстве и доступен для копирования.";
            case "evicted" -> "Очередь заполнена. Автоматическая отправка отменена; можно скопировать отчёт.";
            case "expired" -> "Срок автоматической отправки отчёта истёк. Его можно скопировать.";
            default -> "Отчёт сохранён на устройстве. Его можно отправить или скопировать.";
        };
    }

    void report(String source, AutomaticDiagnostic.Snapshot snapshot) {
        try {
            // The report takes this trace's owner. It is queued as non-manual only while automatic
            // diagnostics are enabled.
            JSONObject report = remember(owner, device, version, source, snapshot);
            if (AutomaticDiagnostic.enabled(context)) enqueueReport(report, false);
            // Finishing lifts the startup hold so the flush queued here can send at once. If
            // remember throws, none of this runs.
            finished = true; IO.execute(ConnectionTrace::flush);
        } catch (Exception ignored) {}
    }

    private static void save(JSONArray array) {
        try {
            // Trims until there are at most 256 entries and at most 350,000 serialized characters.
            // Each pass removes one entry: the first non-report entry, else the first non-manual
            // report, else entry 0. For example, 257 trace events lose only entry 0.
            while (array.length() > 256 || array.toString().length() > 350_000) {
                int candidate = -1;
                for (int i = 0; i < array.length(); i++) {
                    if (!"/api/device/diagnostics/".equals(array.getJSONObject(i).optString("endpoint"))) { candidate = i; break; }
                }
                if (candidate < 0) {
                    for (int i = 0; i < array.length(); i++) {
                        if (!array.getJSONObject(i).optBoolean("manual")) { candidate = i; break; }
                    }
                }
                if (candidate < 0) candidate = 0;
                JSONObject evicted = array.getJSONObject(candidate);
                // A report pushed out of the queue is marked "evicted" so the user is told it will
                // not be sent automatically.
                if ("/api/device/diagnostics/".equals(evicted.optString("endpoint")))
                    delivery(evicted.getString("id"), "evicted", 0);
                JSONArray kept = new JSONArray();
                for (int i = 0; i < array.length(); i++) if (i != candidate) kept.put(array.get(i));
                array = kept;
            }
        } catch (Exception ignored) {}
        // Trimming errors are swallowed, but the write is still attempted, and a failed commit
        // throws to the caller.
        if (!context.getSharedPreferences("structured_trace", Context.MODE_PRIVATE).edit().putString("queue", array.toString()).commit()) throw new IllegalStateException("Could not persist diagnostic queue");
    }

    private static void remove(String id) throws Exception { remove(Collections.singleton(id)); }

    /**
     * Removes every entry whose id is in the set, under the class lock so entries appended
     * meanwhile are kept.
     */
    private static void remove(Set<String> ids) throws Exception {
        synchronized (ConnectionTrace.class) {
            JSONArray old = read(), fresh = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                JSONObject item = old.getJSONObject(i);
                if (!ids.contains(item.getString("id"))) fresh.put(item);
            }
            save(fresh);
        }
    }

    /**
     * First, under the lock, expires old entries and the local report. Then, without the lock, it
     * posts entries in queue order for the session account. A group from TraceBatch.collect is
     * posted as one body, and its ids are removed only after success.
     */
    private static void flush() {
        ConnectionTrace current = active;
        // Skips the whole flush while the active trace is unfinished and less than 5 seconds old.
        if (current != null && !current.finished && SystemClock.elapsedRealtime() - current.started < 5_000) return;
        try {
            JSONArray batch;
            synchronized (ConnectionTrace.class) {
                JSONArray old = read(); batch = new JSONArray();
                long now = System.currentTimeMillis();
                for (int i = 0; i < old.length(); i++) {
                    JSONObject item = old.getJSONObject(i);
                    if (now - item.optLong("time") <= 604_800_000L) batch.put(item);
                    else delivery(item.getString("id"), "expired", 0);
                }
                // The queue is rewritten only when something expired.
                if (batch.length() != old.length()) save(batch);
                String localRaw = context.getSharedPreferences("structured_trace", Context.MODE_PRIVATE).getString("local_report", "");
                if (!localRaw.isEmpty()) {
                    JSONObject local = new JSONObject(localRaw);
                    if (now - local.optLong("time") > 604_800_000L) expireLocal(local);
                }
            }
            // With nothing queued, no session request is made.
            if (batch.length() == 0) return;
            ApiClient client = new ApiClient(4000);
            // If the session lookup fails, the outer catch marks queued reports "login_required"
            // or "retry_wait".
            String owner = client.connectionSession().getJSONObject("user").getString("username");
            Set<String> done = new HashSet<>();
            for (int i = 0; i < batch.length(); i++) {
                JSONObject queued = batch.getJSONObject(i);
                String id = queued.getString("id");
                // Skips ids already sent as part of an earlier group in this pass.
                if (done.contains(id)) continue;
                if (System.currentTimeMillis() - queued.getLong("time") > 604_800_000L) {
                    delivery(id, "expired", 0);
                    remove(id);
                    continue;
                }
                // Entries of other accounts stay queued until that account is signed in.
                if (!owner.equals(queued.getString("owner"))) continue;
                TraceBatch group = TraceBatch.collect(batch, i, owner, System.currentTimeMillis());
                current = active;
                // The hold is checked again because a new trace may have started during earlier
                // uploads.
                if (current != null && !current.finished && SystemClock.elapsedRealtime() - current.started < 5_000) return;
                boolean report = "/api/device/diagnostics/".equals(queued.getString("endpoint"));
                // Untyped report entries are never posted. They stay until they expire or are
                // evicted.
                if (report && !isTypedReport(queued)) continue;
                // Respects the backoff deadline written by deferReport.
                if (report && queued.optLong("next_attempt") > System.currentTimeMillis()) continue;
                try {
                    // reportDispatch applies the per-owner hourly limit and the
                    // automatic-diagnostics setting. A false result leaves the entry queued.
                    if (report && !reportDispatch(queued)) continue;
                    if (report) delivery(id, "sending", 0);
                    JSONObject response = client.post(queued.getString("endpoint"), group.body);
                    if (report) {
                        long serverId = response.getLong("id");
                        // A missing or non-positive id falls to the generic catch below and ends
                        // as "retry_wait".
                        if (serverId <= 0) throw new IOException("Invalid report acknowledgement");
                        delivery(id, "delivered", serverId);
                    }
                    remove(group.ids);
                    done.addAll(group.ids);
                } catch (ApiClient.Failure failure) {
                    // The retry deadline is pushed back before the state is recorded, for every
                    // failure status.
                    if (report) deferReport(id, failure.status);
                    if (report) delivery(id, switch (failure.status) {
                        case 400, 409, 413 -> "rejected";
                        case 401, 403 -> "login_required";
                        case 429 -> "rate_limited";
                        default -> "retry_wait";
                    }, 0);
                    // 400, 409 and 413 are treated as final. The group is dropped and the pass
                    // moves on to later entries.
                    if (failure.status == 400 || failure.status == 409 || failure.status == 413) {
                        remove(group.ids);
                        done.addAll(group.ids);
                        continue;
                    }
                    // Any other status ends the pass, and the remaining entries wait for the next
                    // 30-second run.
                    return;
                } catch (Exception ignored) {
                    if (report) {
                        deferReport(id, 0);
                        delivery(id, "retry_wait", 0);
                    }
                    return;
                }
            }
        } catch (Exception error) {
            try {
                // A failure outside the per-entry handling, such as the session lookup, marks each
                // queued report. 401 and 403 map to "login_required".
                String state = error instanceof ApiClient.Failure failure
                        && (failure.status == 401 || failure.status == 403) ? "login_required" : "retry_wait";
                JSONArray queue = read();
                for (int i = 0; i < queue.length(); i++) {
                    JSONObject queued = queue.getJSONObject(i);
                    if ("/api/device/diagnostics/".equals(queued.optString("endpoint")))
                        delivery(queued.getString("id"), state, 0);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Deletes the local report. The "diagnostic" and "report_id" status keys are cleared as well,
     * but only when "diagnostic" names this report's source.
     */
    private static void expireLocal(JSONObject report) throws Exception {
        context.getSharedPreferences("structured_trace", Context.MODE_PRIVATE).edit().remove("local_report").commit();
        SharedPreferences status = context.getSharedPreferences("obtatix_vpn_status", Context.MODE_PRIVATE);
        if (report.optString("source").equals(status.getString("diagnostic", "")))
            status.edit().remove("diagnostic").remove("report_id").commit();
    }

    /**
     * Enforces at most four first dispatches per owner per hour. The owner name is hashed into a
     * name-based UUID for the preference keys. Retries of an entry that already has first_dispatch
     * are not counted.
     */
    private static synchronized boolean reportDispatch(JSONObject report) throws Exception {
        long now = System.currentTimeMillis();
        JSONArray queue = read();
        JSONObject current = null;
        for (int i = 0; i < queue.length(); i++) {
            if (report.getString("id").equals(queue.getJSONObject(i).getString("id")))
                current = queue.getJSONObject(i);
        }
        // An entry removed since flush took its snapshot is skipped.
        if (current == null) return false;
        // Automatic entries are sent only while the setting is still enabled.
        if (!current.optBoolean("manual") && !AutomaticDiagnostic.enabled(context)) return false;
        SharedPreferences prefs = context.getSharedPreferences("structured_trace", Context.MODE_PRIVATE);
        String key = UUID.nameUUIDFromBytes(current.getString("owner").getBytes(StandardCharsets.UTF_8)).toString();
        long start = prefs.getLong("report_window_" + key, 0);
        int count = prefs.getInt("report_count_" + key, 0);
        // The window resets after one hour or if the clock went backwards. For example, a window
        // started at 10:00 with count 4 refuses a new report at 10:30, but at 11:00 it resets to 0
        // and allows it.
        if (now - start >= 3_600_000L || now < start) { start = now; count = 0; }
        if (current.optLong("first_dispatch") == 0) {
            if (count >= 4) { delivery(current.getString("id"), "rate_limited", 0); return false; }
            current.put("first_dispatch", now);
            // first_dispatch, the window start and the count are committed together, so a failed
            // write neither sends the report nor uses up quota.
            if (!prefs.edit().putString("queue", queue.toString()).putLong("report_window_" + key, start)
                    .putInt("report_count_" + key, count + 1).commit()) return false;
        }
        return true;
    }
    /**
     * attempts is capped at 8, and the delay is min(1 hour, 30 s × 2^attempts). Attempt 1 waits 60
     * s and attempt 2 waits 120 s. Attempt 7 would be 3,840,000 ms and is capped to 3,600,000. A
     * 429 waits at least 15 minutes, so attempt 1 then waits 900,000 ms.
     */
    private static synchronized void deferReport(String id, int status) throws Exception {
        JSONArray queue = read();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.getJSONObject(i);
            if (!id.equals(item.getString("id"))) continue;
            int attempts = Math.min(8, item.optInt("attempts") + 1);
            long delay = Math.min(3_600_000L, 30_000L * (1L << attempts));
            if (status == 429) delay = Math.max(15 * 60_000L, delay);
            item.put("attempts", attempts).put("next_attempt", System.currentTimeMillis() + delay);
        }
        // The queue is saved even when no entry matched.
        save(queue);
    }
}
