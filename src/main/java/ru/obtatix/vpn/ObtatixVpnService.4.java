/*
 * Runs one VPN start attempt. startPool checks for a network, then takes a PoolLease or reuses a
 * claimed one, and authenticates a session. It polls the server until an allocation is ready,
 * fetches the profile, writes it to a private temporary file and hands that path to connect. Each
 * attempt carries a ticket: checkCurrent(ticket) runs between steps, and only the attempt whose
 * ticket equals latest may reset shared state or publish a final status. A failure goes first to
 * retryRecoveryClaim or recoverFailure, depending on how far the attempt got; otherwise the lease
 * is cleaned up and an error or stopped state is published.
 */
package ru.obtatix.vpn;
import android.net.VpnService;
import android.os.SystemClock;
import android.system.Os;
import android.util.Log;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;

import ru.obtatix.vpn.diagnostics.BetaAttempt;

public final class ObtatixVpnService extends VpnService {
    /**
     * Static and volatile, so every instance and thread sees the last value written; startPool
     * writes it with AUTO mapped to JP.
     */
    private static volatile String currentLocation = "";
    private long attemptBegan;
    private volatile String automaticGeneration;
    private volatile boolean connectionRequested;
    private ConnectionTrace connectionTrace;
    private boolean nativeMode;
    private volatile PoolLease poolLease;
    private volatile boolean recovering;
    private boolean recoveryAfterConnected;
    private volatile PoolLease recoveryClaim;
    private volatile String recoveryClaimCookie;
    private volatile String recoveryClaimGeneration;
    private String recoveryCountry;
    private long startupBegan;
    private EngineDiagnostics.StartupTrace startupTrace;
    /**
     * Holds the newest ticket; the failure path compares the attempt's ticket with it before
     * recording diagnostics or publishing, so a superseded attempt stays silent.
     */
    private final AtomicLong latest = new AtomicLong();
    private String telemetryOwner = "";
    private String attemptLocation = "AUTO";

    /**
     * Bundles the ticket and id with the typed reference captured once at construction; the typed
     * part is later linked to the lease's session id and receives the BetaAttempt events.
     */
    private static final class AttemptRef {
        final long ticket;
        final String id;
        final ServiceAttemptHooks.Ref typed;

        AttemptRef(long ticket, String id) {
            this.ticket = ticket;
            this.id = id;
            this.typed = AttemptIdentity.capture(ticket, id);
        }
    }

    private void startPool(long ticket, int recoveryEpoch, String recoveredCountry, boolean requireUnderlyingProbe, AttemptRef ref) {
        // When automaticGeneration is set, recoverFailure is never tried and the retry helper is
        // built in degraded mode.
        boolean degradedRecovery = automaticGeneration != null;
        // A fresh recovery only comes after a connected session was lost and not under automatic
        // generation; only such attempts claim and reuse a lease.
        boolean freshRecoveryAttempt = recovering && recoveryAfterConnected && !degradedRecovery;
        // Set once the profile stage is reached; only failures from there on
        // may go through recoverFailure, earlier ones through retryRecoveryClaim.
        boolean reachedProfile = false;
        var profiledStart = StartupProfiler.current();
        // A random name per attempt keeps concurrent attempts from sharing the file; the outer
        // finally deletes it on every exit, even when it was never written.
        var pendingConfig = new File(getFilesDir(), "pending-" + UUID.randomUUID() + ".json");
        try {
            checkCurrent(ticket);
            StartupProfiler.Span profiledSpan;
            // False only when a claimed recovery lease will be reused below, so cleanup is told
            // not to expect a fresh lease.
            boolean createFreshLease = !freshRecoveryAttempt || recoveryClaim == null;
            cleanup(createFreshLease);
            checkCurrent(ticket);
            // Without a ready network the attempt is handed to beginRecovery and returns with no
            // error; the finally block still runs.
            if (!hasReadyUnderlyingNetwork()) {
                beginRecovery(ticket, recoveryEpoch,
                        "Нет интернета. Подключимся, когда появится сеть…",
                        0L, BetaAttempt.Cause.NO_NETWORK);
                return;
            }
            telemetryOwner = "";
            connectionTrace = null;
            attemptBegan = startupBegan = SystemClock.elapsedRealtime();
            startupTrace = new EngineDiagnostics.StartupTrace();
            startupTrace.stage = EngineDiagnostics.Stage.AUTH_SESSION;
            publish(ticket, "starting", "Получаем настройки…", "", "",
                    ConnectionPresentation.Stage.SETTINGS);
            // When asked to, wait up to 30 s for an underlying network.
            if (requireUnderlyingProbe) {
                long networkDeadline = SystemClock.elapsedRealtime() + 30_000;
                // Waits in 1 s steps and only until the deadline; if no network appears the
                // attempt goes on rather than failing here.
                while (!hasUnderlyingNetwork() && SystemClock.elapsedRealtime() < networkDeadline) {
                    checkCurrent(ticket);
                    Thread.sleep(1_000);
                }
            }
            PoolLease lease;
            // A retry of a fresh recovery reuses the claimed lease; otherwise a new lease is built
            // for recoveryCountry.
            if (freshRecoveryAttempt && recoveryClaim != null) lease = recoveryClaim;
            else lease = new PoolLease(this, recoveryCountry);
            // recoveryCountry is consumed by one attempt, so later attempts fall back to the
            // default location.
            recoveryCountry = null;
            poolLease = lease;
            attemptLocation = lease.location;
            // AUTO is reported as JP for the active location.
            currentLocation = "AUTO".equals(lease.location) ? "JP" : lease.location;
            // The first fresh recovery attempt records the lease, session cookie and generation;
            // retries then reuse them instead of starting over.
            if (freshRecoveryAttempt && recoveryClaim == null) {
                recoveryClaimCookie = ApiClient.currentSessionCookie();
                recoveryClaimGeneration = recoveredCountry;
                recoveryClaim = lease;
            }
            String authenticatedCookie;
            // Recovery retries authenticate against the cookie captured when the claim was made,
            // not the current one.
            if (freshRecoveryAttempt) {
                authenticatedCookie = recoveryClaimCookie;
            } else {
                authenticatedCookie = ApiClient.currentSessionCookie();
            }
            // Each retry step aborts with CancellationException if the ticket is stale or the
            // session cookie no longer matches the one this attempt started with.
            var retry = new BootStartupRetry(() -> {
                checkCurrent(ticket);
                if (!ApiClient.cookieMatches(authenticatedCookie)) throw new CancellationException();
            }, 40_000L, degradedRecovery);
            JSONObject data;
            try {
                // The retry is installed on the lease's api only for the auth and allocation
                // phase; the inner finally removes it and closes it even on failure.
                lease.api.useStartupRetry(retry);
                typed(ref, BetaAttempt.Kind.AUTH_START, BetaAttempt.Cause.NONE);
                JSONObject connection = retry.retry(lease.api::connectionSession, ApiClient::temporaryStartupFailure);
                typed(ref, BetaAttempt.Kind.AUTH_END, BetaAttempt.Cause.NONE);
                AttemptIdentity.link(ref.typed, lease.sessionId);
                typed(ref, BetaAttempt.Kind.CONFIG_START, BetaAttempt.Cause.NONE);
                // A response without user.username throws JSONException, which the outer catch
                // handles like any other start failure.
                telemetryOwner = connection.getJSONObject("user").getString("username");
                checkCurrent(ticket);
                try {
                    connectionTrace = new ConnectionTrace(this, telemetryOwner, lease);
                    trace("connect_start");
                } catch (Exception traceSchemaFailure) {
                    // Diagnostics are optional; a failed trace never blocks the start.
                    connectionTrace = null;
                }
                startupTrace.stage = EngineDiagnostics.Stage.SESSION_ALLOCATE;
                // Poll the allocation while the server reports it pending, for at most 60 s.
                long connectDeadline = SystemClock.elapsedRealtime() + 60_000;
                // Example: pending, pending, ready pauses twice for 500 ms and then breaks with
                // ready; ended throws Revoked; any other state breaks and fails below; pending
                // past 60 s throws BudgetExpired.
                while (true) {
                    checkCurrent(ticket);
                    data = retry.retry(() -> lease.request("connect"), ApiClient::temporaryStartupFailure);
                    if ("ended".equals(data.optString("state"))) {
                        throw new PoolLease.Revoked();
                    }
                    if (data.optString("state").equals("ready")) trace("session_allocate");
                    checkCurrent(ticket);
                    if (!data.optString("state").equals("pending")) break;
                    if (SystemClock.elapsedRealtime() >= connectDeadline) {
                        throw new StartupProbe.BudgetExpired(
                                "Сервер готовит подключение. Попробуйте снова чуть позже.");
                    }
                    retry.pause(500L);
                }
            } finally {
                retry.close();
                lease.api.useStartupRetry(null);
            }
            if (!data.optString("state").equals("ready")) {
                throw new IOException("Сейчас нет свободного подключения. Попробуйте позже.");
            }
            startupTrace.stage = EngineDiagnostics.Stage.PREPARE_PROFILE;
            // From here on failures may go to recoverFailure instead of retryRecoveryClaim.
            reachedProfile = true;
            var access = data.getJSONObject("access");
            if (nativeMode) NativeRoutingPolicy.compile(access.optJSONObject("policy")).requireFullTunnelCompatible();
            // Parsing through UUID rejects a malformed id before it is placed in the
            // managed-config URL path.
            String id = UUID.fromString(access.getString("id")).toString();
            JSONObject profile;
            // An embedded bootstrap config saves the separate managed-config request.
            if (data.has("bootstrap")) profile = data.getJSONObject("bootstrap").getJSONObject("config");
            else profile = lease.api.get("/api/accesses/" + id + "/managed-config/?device_id=" + lease.deviceId);
            if (!nativeMode) RoutingContext359.attach(profile, access, lease.deviceId);
            typed(ref, BetaAttempt.Kind.CONFIG_END, BetaAttempt.Cause.NONE);
            // A fresh profiling attempt covers the stages from here on.
            profiledStart = StartupProfiler.beginAttempt();
            profiledSpan = profiledStart.open(StartupProfiler.Stage.TRACE_FETCH);
            try {
                trace("config_fetch");
                checkCurrent(ticket);
            } catch (Exception | LinkageError exception) {
                profiledSpan.fail(exception);
                throw exception;
            } finally {
                profiledSpan.close();
            }
            // Lease expiry is checked only after fetching, so a slow fetch cannot hand over a
            // stale profile.
            if (lease.expired()) throw new IOException("Время подключения истекло. Подключитесь снова.");
            publish(ticket, "starting", "Подготавливаем подключение…", id, "OBTATIX VPN",
                    ConnectionPresentation.Stage.PREPARE);
            profiledSpan = profiledStart.open(StartupProfiler.Stage.HANDOFF_SYNC);
            try {
                // sync forces the bytes to disk before connect gets the path, and chmod 0600
                // limits the file to its owner.
                try (FileOutputStream output = new FileOutputStream(pendingConfig)) {
                    output.write(profile.toString().getBytes(StandardCharsets.UTF_8));
                    output.getFD().sync();
                }
                Os.chmod(pendingConfig.getPath(), 0600);
            } catch (Exception | LinkageError exception) {
                profiledSpan.fail(exception);
                throw exception;
            } finally {
                profiledSpan.close();
            }
            connect(ticket, recoveryEpoch, pendingConfig.getPath(), id, "OBTATIX VPN",
                    recoveredCountry, requireUnderlyingProbe, ref);
        } catch (Exception failure) {
            profiledStart.fail(failure);
            Log.w("ObtatixPaths", "start failed: " + failure.getClass().getSimpleName());
            // Cancellations are not diagnostics, and a superseded attempt does not record over the
            // current one.
            if (ticket == latest.get() && !(failure instanceof CancellationException)) recordDiagnostic(failure);
            if (!(failure instanceof CancellationException)) {
                // Every non-cancelled failure counts against the current entry in the rotation,
                // whatever stage it came from.
                EntryDoors.ROTATION.failedCurrent(SystemClock.elapsedRealtime());
            }
            // Recovery routes are tried in order; if one takes over, the lease is not cleaned up
            // and nothing is published.
            if (freshRecoveryAttempt && !reachedProfile && retryRecoveryClaim(ticket, recoveryEpoch, failure)) return;
            if (reachedProfile && !degradedRecovery && recoverFailure(ticket, recoveryEpoch, failure)) return;
            typedFailure(ref, failure);
            cleanup();
            if (ticket == latest.get()) {
                connectionRequested = false;
                automaticGeneration = null;
                // The message names a network problem only when the budget expired during
                // CHECK_SERVER; otherwise safeMessage filters the exception text.
                publish(ticket, failure instanceof CancellationException ? "stopped" : "error",
                        failure instanceof CancellationException
                                ? "Подключение отменено"
                                : failure instanceof StartupProbe.BudgetExpired
                                && startupTrace != null
                                && startupTrace.stage == EngineDiagnostics.Stage.CHECK_SERVER
                                ? "Ни один вход не отвечает на этой сети. Попробуйте другую сеть или повторите позже."
                                : safeMessage(failure.getMessage()), "", "");
                finishForeground(ticket, recoveryEpoch);
            }
        } finally {
            // Runs on every exit, including after connect returns, and then removes the temporary
            // profile file.
            profiledStart.finish(StartupProfiler.Outcome.INCOMPLETE);
            pendingConfig.delete();
        }
    }

}
