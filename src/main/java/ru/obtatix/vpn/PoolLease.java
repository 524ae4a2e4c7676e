/*
 * Holds the device session lease for one tunnel start. The constructor fixes the location and
 * device id. request posts connect, heartbeat or disconnect to the session endpoint and turns each
 * ready or renewed reply into a deadline on the monotonic clock; heartbeat and release drive it
 * afterwards. deadline and ended are volatile for lock-free reads, and request and release update
 * them under the object's lock. Once ended, only a disconnect may still be sent. Bootstrap terms
 * from a connect reply are handed out only for the matching access id and within ten seconds of
 * their observedAt.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Client side of the device session lease: connect, heartbeat and disconnect
 * for one tunnel start. The deadline is tracked on the monotonic clock and
 * capped by the server's expiry and lease length.
 */
final class PoolLease {
    final ApiClient api = new ApiClient(5_000);
    /**
     * A new random id for each lease; a connect bootstrap must echo it back or the reply is
     * rejected.
     */
    final String sessionId = UUID.randomUUID().toString();
    final String deviceId;
    final String location;
    final boolean automaticCountry;

    /**
     * Monotonic elapsedRealtime instant at which the lease lapses; zero means no live lease.
     */
    private volatile long deadline;
    private long nextHeartbeat;
    private volatile boolean ended;
    private AccessTerms bootstrapTerms;
    private String bootstrapAccessId;

    PoolLease(Context context) {
        this(context, null);
    }

    /**
     * Creates the lease. A specific country may be requested only when the
     * selected country is AUTO, and it must be a two-letter code other than RU.
     */
    PoolLease(Context context, String diagnosticCountry) {
        String selected = CountryChooser.selected(context);
        automaticCountry = "AUTO".equals(selected);
        // Example: with AUTO selected, "JP" passes, while "RU", "jp", or any code when another
        // country is selected, throws.
        if (diagnosticCountry != null
                && (!automaticCountry
                || !diagnosticCountry.matches("[A-Z]{2}")
                || "RU".equals(diagnosticCountry))) {
            throw new IllegalArgumentException("Country switch not authorized");
        }
        location = diagnosticCountry != null
                ? diagnosticCountry : ServerCountries.locationFor(context, selected);
        try {
            deviceId = InstallationIdentity.getOrCreate(context);
        } catch (IllegalStateException error) {
            throw new IllegalStateException(AppUpdates.tr(
                    "Не удалось сохранить устройство.",
                    "Could not save device information."));
        }
    }

    JSONObject request(String action) throws Exception {
        if (ended && !action.equals("disconnect")) {
            throw new IOException("Подключение уже завершено.");
        }
        // The deadline counts from this monotonic start, so time spent waiting for the reply is
        // charged to the lease rather than added to it.
        long started = SystemClock.elapsedRealtime();
        long wallStarted = System.currentTimeMillis();
        JSONObject body = new JSONObject()
                .put("action", action)
                .put("device_id", deviceId)
                .put("session_id", sessionId)
                .put("device_name", "Android");
        if (action.equals("connect")) body.put("include_bootstrap", true)
                .put("location", location);
        JSONObject response;
        try {
            response = api.post("/api/device/session/", body);
        } catch (Exception error) {
            Log.w("ObtatixPaths", "session post failed [" + action + "]: "
                    + error.getClass().getSimpleName() + " " + error.getMessage());
            throw error;
        }
        synchronized (this) {
            // If release ran while the post was in flight, the reply is discarded and the call
            // fails as revoked.
            if (ended && !action.equals("disconnect")) throw new Revoked();
            if (action.equals("disconnect")) return response;
            String state = response.optString("state");
            if (state.equals("ended")) {
                ended = true;
                deadline = 0;
                bootstrapTerms = null;
                bootstrapAccessId = null;
            }
            if (state.equals("ready") && action.equals("connect")
                    && response.has("bootstrap")) {
                JSONObject signed = response.getJSONObject("bootstrap");
                String accessId = response.getJSONObject("access").getString("id");
                // The bootstrap must belong to this session and this access.
                if (signed.getInt("version") != 1
                        || !sessionId.equals(signed.getString("session_id"))
                        || !accessId.equals(signed.getString("access_id"))) {
                    throw new IOException("Сервер вернул профиль другого подключения.");
                }
                bootstrapTerms = AccessTerms.parse(signed.getJSONObject("terms"), started);
                bootstrapAccessId = accessId;
            }
            if (state.equals("ready") || state.equals("renewed")) {
                // Time left is measured against server_now when present, otherwise against the
                // local wall time taken before the post.
                long remaining = ServerTimestamp.parse(response.getString("expires_at"))
                        .toEpochMilli()
                        - (response.has("server_now")
                        ? ServerTimestamp.parse(response.getString("server_now")).toEpochMilli()
                        : wallStarted);
                // Example: 20 minutes left with lease_seconds 300 clamps 1200000 to 900000, then
                // to 300000 ms.
                remaining = Math.min(900_000, Math.max(0, remaining));
                if (response.has("lease_seconds")) {
                    remaining = Math.min(remaining, Math.max(0,
                            response.getLong("lease_seconds") * 1000));
                }
                if (remaining == 0) {
                    throw new IOException("Время подключения истекло. Подключитесь снова.");
                }
                deadline = started + remaining;
                // The first heartbeat falls at a third of the lease, kept between 5 s and 60 s:
                // 300000 ms left gives 60000, and 9000 ms gives 5000.
                nextHeartbeat = started + Math.min(60_000,
                        Math.max(5_000, remaining / 3));
            }
            return response;
        }
    }

    boolean isEnded() {
        return ended;
    }

    long remainingMillis() {
        return ended ? 0 : Math.max(0, deadline - SystemClock.elapsedRealtime());
    }

    boolean expired() {
        return ended || deadline == 0
                || SystemClock.elapsedRealtime() >= deadline;
    }

    /** Returns the bootstrap terms for this access while they are still fresh, else null. */
    AccessTerms initialTerms(String accessId) {
        AccessTerms terms = bootstrapTerms;
        if (expired() || !accessId.equals(bootstrapAccessId) || terms == null
                || SystemClock.elapsedRealtime() - terms.observedAt >= 10_000) {
            return null;
        }
        return terms;
    }

    void heartbeat() throws Exception {
        if (expired()) {
            throw new IOException("Время подключения истекло. Подключитесь снова.");
        }
        if (SystemClock.elapsedRealtime() < nextHeartbeat) return;
        // Moved 15 s ahead before posting, so a failed post is not retried sooner; a ready or
        // renewed reply replaces it inside request.
        nextHeartbeat = SystemClock.elapsedRealtime() + 15_000;
        JSONObject response = request("heartbeat");
        if (!response.optString("state").equals("renewed")
                && !response.optString("state").equals("ready")) {
            // Any other state, including ended, zeroes the deadline so expired reports true from
            // now on.
            deadline = 0;
            throw new Revoked();
        }
    }

    void release() {
        // Marked ended under the lock before the disconnect post, so a concurrent request throws
        // Revoked, while request still lets this disconnect through.
        synchronized (this) {
            if (ended) return;
            ended = true;
            deadline = 0;
            bootstrapTerms = null;
            bootstrapAccessId = null;
        }
        try {
            request("disconnect");
        } catch (Exception ignored) {
            // Best effort; the local lease is already ended.
        }
    }

    static final class Revoked extends IOException {
        Revoked() {
            super("Подключение завершено сервером. Войдите снова.");
        }
    }
}
