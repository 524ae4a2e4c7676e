/*
 * Builds a plain-text technical report of key=value lines from the app version, API level, OS
 * release, an optional startup trace, an error class and up to four links of its cause chain. The
 * values appended here are enum names, clamped numbers, HTTP codes within 100–599, or strings that
 * match a strict pattern; exception messages are never appended. manual() produces a report marked
 * source=MANUAL with error=NONE, and the four-argument format is the automatic path. enabled()
 * reads the user's setting, which defaults to on.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

final class AutomaticDiagnostic {
    /**
     * The setting defaults to true, but a RuntimeException while reading it is treated as
     * disabled.
     */
    static boolean enabled(Context context) {
        try {
            return context.getSharedPreferences("diagnostic_settings",
                    Context.MODE_PRIVATE)
                    .getBoolean("automatic_error_reports", true);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static Snapshot manual(Context context) {
        return format(context, null, null, null, true);
    }

    static Snapshot format(Context context, Throwable error,
                           EngineDiagnostics.StartupTrace trace, File coreLog) {
        return format(context, error, trace, coreLog, false);
    }

    private static Snapshot format(Context context, Throwable error,
                                   EngineDiagnostics.StartupTrace trace,
                                   File coreLog, boolean manual) {
        // Falls back to "unknown" when the version is missing, the lookup fails, or it is not 1–64
        // characters starting with a letter or digit.
        String version = "unknown";
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionName;
            if (version == null
                    || !version.matches("[A-Za-z0-9][A-Za-z0-9._+-]{0,63}")) {
                version = "unknown";
            }
        } catch (Exception ignored) {
        }
        StringBuilder output = new StringBuilder()
                .append("OBTATIX technical report v1\n")
                .append("platform=android\n")
                .append("app_version=").append(version)
                .append("\napi=").append(bound(Build.VERSION.SDK_INT, 99L));
        // The os line appears only for one to three numeric parts, such as "14" or "13.0.1"; a
        // codename-style release is omitted.
        String androidVersion = Build.VERSION.RELEASE;
        if (androidVersion != null
                && androidVersion.matches("[0-9]{1,2}(\\.[0-9]{1,2}){0,2}")) {
            output.append("\nos=").append(androidVersion);
        }
        // Null enum fields print placeholders instead of failing.
        if (trace != null) {
            output.append("\nstage=").append(trace.stage == null
                            ? "UNKNOWN" : trace.stage.name())
                    .append("\nnetwork=").append(trace.network == null
                            ? "UNKNOWN" : trace.network.name())
                    .append("\nprobe=").append(trace.probe == null
                            ? "NOT_STARTED" : trace.probe.name())
                    .append("\ncontroller=").append(trace.controllerReady ? 1 : 0)
                    .append("\nattempts=").append(bound(trace.attempts, 1000L))
                    .append("\nhttp=").append(status(trace.httpStatus))
                    .append("\nelapsed_ms=")
                    .append(bound(trace.elapsedMillis, 60L * 60L * 1000L));
        }
        if (manual) output.append("\nsource=MANUAL");
        // The order of the checks matters: SocketTimeoutException is tested before IOException
        // because it is a subclass. A null error on the automatic path is reported as
        // ENGINE_STOPPED.
        output.append("\nerror=")
                .append(manual ? "NONE"
                        : error == null ? "ENGINE_STOPPED"
                        : error instanceof ApiClient.Failure ? "HTTP"
                        : error instanceof SocketTimeoutException
                        ? "TIMEOUT"
                        : error instanceof IOException ? "IO"
                        : error instanceof LinkageError ? "LINKAGE" : "UNKNOWN")
                .append("\ncore_codes=")
                .append(EngineDiagnostics.fixedCodes(context, coreLog));
        output.append("\n")
                .append(HandoverTrace.automaticSummary(context));
        // An identity set plus a depth limit of 4 ends cause cycles. For a chain a→b→a, the loop
        // stops when a is seen a second time.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        int depth = 0;
        for (Throwable current = error; current != null
                && depth < 4 && seen.add(current);
             current = current.getCause(), depth++) {
            if (current instanceof ApiClient.Failure) {
                // An http line can appear both from the trace and here from a cause, and once for
                // each Failure in the chain.
                output.append("\nhttp=").append(status(
                        ((ApiClient.Failure) current).status));
            }
            if (current instanceof BootStartupRetry.LastFailure) {
                BootStartupRetry.LastFailure retry =
                        (BootStartupRetry.LastFailure) current;
                output.append("\nlast_transport=").append(retry.kind.name())
                        .append("\nlast_http=").append(status(retry.httpStatus));
            }
            if (current instanceof BootStartupRetry.Expired) {
                output.append("\nbudget_ms=").append(bound(
                        ((BootStartupRetry.Expired) current).budgetMillis,
                        BootStartupRetry.DEFAULT_BUDGET_MILLIS));
            }
            if (current instanceof ApiClient.RequestTimeout) {
                ApiClient.RequestTimeout request =
                        (ApiClient.RequestTimeout) current;
                // Emitted only for a 32-character lowercase hex trace id and a known phase.
                // Elapsed time is capped at one day and received bytes at 8 MiB.
                if (request.traceId.matches("[a-f0-9]{32}")
                        && request.phase.matches("request|headers|body")) {
                    output.append("\nrequest_trace=").append(request.traceId)
                            .append("\nphase=").append(request.phase)
                            .append("\nrequest_elapsed_ms=")
                            .append(bound(request.elapsedMillis,
                                    24L * 60L * 60L * 1000L))
                            .append("\nreceived_bytes=")
                            .append(bound(request.receivedBytes,
                                    8L * 1024L * 1024L));
                }
            }
        }
        return new Snapshot(output.toString());
    }

    /**
     * Clamps to the range 0..maximum: bound(-5, 99) gives 0 and bound(150, 99) gives 99.
     */
    private static long bound(long value, long maximum) {
        return Math.max(0L, Math.min(maximum, value));
    }

    /**
     * Codes outside 100–599, such as -1 or 0, become 0.
     */
    private static int status(int value) {
        return value < 100 || value > 599 ? 0 : value;
    }

    /**
     * The constructor is private, so only format creates a Snapshot.
     */
    static final class Snapshot {
        final String text;
        private Snapshot(String text) {
            this.text = text;
        }
    }
}
