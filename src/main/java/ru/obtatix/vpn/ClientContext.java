/*
 * Builds a JSON diagnostic snapshot of the device, its network, the current entry door and path,
 * and the last failure, to go with a connection report. collect() is the entry point: it calls
 * device(), network() and connection(), then adds a result block from the static fields, which
 * other code sets before collect() runs. Every string is passed through clean/cut/token/sanitize,
 * which strip characters, mask long key-like runs and IP addresses, and cap length. doorLog()
 * separately returns a bounded, sanitized tail of the app's own door, guard and path log lines.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;

import org.json.JSONObject;

final class ClientContext {
    static final boolean SEND = true;
    /**
     * The failure details are volatile statics that collect() reads at call time, so a value
     * written on another thread is the one reported.
     */
    static volatile String reason = "other";
    static volatile String step = "";
    static volatile String errorCode = "";
    static volatile String coreMessage = "";
    static volatile long offlineSeconds;

    static JSONObject collect(Context context, boolean success) {
        JSONObject object = new JSONObject();
        try {
            object.put("v", 1);
            object.put("device", device(context));
            object.put("network", network(context));
            object.put("connection", connection(success));
            // offline_seconds is clamped at 0 from below, so a negative value is sent as 0.
            object.put("result", new JSONObject()
                    .put("step", token(step, 32))
                    .put("error_code", token(errorCode, 64))
                    .put("core_message", sanitize(coreMessage, 200))
                    .put("offline_seconds", Math.max(0, offlineSeconds))
                    .put("reason", reason));
        } catch (Exception ignored) {
        }
        // The catch above means a failure part way through still returns the object with only the
        // fields added before it.
        return object;
    }

    private static JSONObject device(Context context) throws Exception {
        JSONObject object = new JSONObject();
        // sdk is clamped to the range 21..99, e.g. 19 becomes 21 and 34 stays 34; a package name
        // ending in ".qa" reports "qa", any other "release".
        object.put("manufacturer", cut(clean(Build.MANUFACTURER), 32))
                .put("model", cut(clean(Build.MODEL), 48))
                .put("android", cut(String.valueOf(Build.VERSION.RELEASE), 8))
                .put("sdk", Math.max(21, Math.min(99, Build.VERSION.SDK_INT)))
                .put("package", context.getPackageName().endsWith(".qa") ? "qa" : "release");
        try {
            // versionCode is looked up separately so a failed lookup only leaves out app_code
            // instead of the whole device block.
            object.put("app_code", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception ignored) {
        }
        return object;
    }

    private static JSONObject network(Context context) throws Exception {
        JSONObject object = new JSONObject();
        String type = "none";
        boolean validated = false;
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            // The transport is read only from MultiPathProfile.underlying; with no underlying
            // network, type stays "none" and validated stays false. A null ConnectivityManager
            // throws inside the try and is caught with the same result.
            NetworkCapabilities capabilities = MultiPathProfile.underlying == null ? null : cm.getNetworkCapabilities(MultiPathProfile.underlying);
            if (capabilities != null) {
                // Wi-Fi is checked before cellular, so a network carrying both transports reports
                // "wifi".
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) type = "wifi";
                else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) type = "mobile";
                else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) type = "ethernet";
                validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        } catch (RuntimeException ignored) {
        }
        object.put("type", type).put("validated", validated);
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        if (telephony != null) {
            String code = telephony.getSimOperator();
            // Only a 5- or 6-digit code is kept; anything else, including null, is sent as an
            // empty string.
            object.put("mccmnc", code == null || !code.matches("[0-9]{5,6}") ? "" : code);
            object.put("operator", cut(clean(telephony.getSimOperatorName()), 32));
            object.put("roaming", telephony.isNetworkRoaming());
            object.put("generation", generation(telephony));
            try {
                // The R check short-circuits, so getActiveModemCount() is never called below API
                // 30 and the flag is false there.
                object.put("dual_sim_active", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && telephony.getActiveModemCount() > 1);
            } catch (RuntimeException ignored) {
            }
        }
        AudioManager audio = context.getSystemService(AudioManager.class);
        // The device counts as in a call in both carrier call mode and VoIP communication mode.
        object.put("in_call", audio != null && (audio.getMode() == AudioManager.MODE_IN_CALL || audio.getMode() == AudioManager.MODE_IN_COMMUNICATION));
        return object;
    }

    private static JSONObject connection(boolean success) throws Exception {
        JSONObject object = new JSONObject();
        String door = EntryDoors.ROTATION.currentId();
        object.put("door_id", token(door == null ? "" : door, 32))
                .put("door_host", cut(EntryDoors.ROTATION.currentHost(), 64))
                .put("panel_host", ApiClient.panelHost());
        String path = ConnectionTelemetry.pathId;
        // path_id is capped at 39 characters, while protocol() reads the full, uncut path.
        object.put("path_id", cut(path == null ? "" : path, 39))
                .put("protocol", protocol(path))
                .put("doors_tried", EntryDoors.ROTATION.triedRows(success));
        return object;
    }

    /**
     * "awg" is both the default for a null or empty path and the first match, so "x-awg-hy2" gives
     * "awg" and "jp-hy2-1" gives "hy2".
     */
    private static String protocol(String path) {
        if (path == null || path.isEmpty() || path.contains("awg")) return "awg";
        if (path.contains("hy2")) return "hy2";
        if (path.contains("reality")) return "reality";
        return "awg";
    }

    /**
     * Maps the data network type to a generation label; unlisted types and any runtime failure
     * give "unknown".
     */
    private static String generation(TelephonyManager telephony) {
        try {
            switch (telephony.getDataNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "lte";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5g";
                default:
                    return "unknown";
            }
        } catch (RuntimeException ignored) {
            return "unknown";
        }
    }

    private static String clean(String value) {
        // Keeps only letters, digits, space, dot, underscore, plus and minus, e.g. "Acme (Global)"
        // becomes "Acme Global"; null becomes "".
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9 ._+-]", "");
    }

    private static String cut(String value, int limit) {
        value = value == null ? "" : value;
        return value.length() > limit ? value.substring(0, limit) : value;
    }

    private static String token(String value, int limit) {
        // Stricter than clean(): no spaces or plus signs, so "tls fail!" becomes "tlsfail" before
        // the length cap.
        return cut(value == null ? "" : value.replaceAll("[^A-Za-z0-9_.-]", ""), limit);
    }

    static String sanitize(String value, int limit) {
        if (value == null) return "";
        value = value.replaceAll("[A-Za-z0-9+/]{20,}={0,2}", "<key>")
                .replaceAll("\\b(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(?::[0-9]{1,5})?\\b", "<ip>")
                .replaceAll("\\b(?:[0-9a-fA-F]{1,4}:){2,7}[0-9a-fA-F]{1,4}\\b", "<ip>")
                .replace('\n', ' ').replace('\r', ' ');
        return cut(value, limit);
    }

    static String doorLog() {
        try {
            // Dumps at most the last 1500 logcat lines in time format, at Info or above, from the
            // three app tags only; "*:S" silences every other tag.
            Process process = new ProcessBuilder("logcat", "-d", "-v", "time", "-t", "1500", "ObtatixDoor:I", "ObtatixGuard:I", "ObtatixPaths:I", "*:S")
                    .redirectErrorStream(true).start();
            ArrayDeque<String> lines = new ArrayDeque<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.addLast(sanitize(line, 300));
                    // Only the newest 200 sanitized lines are kept, each at most 300 characters.
                    if (lines.size() > 200) lines.removeFirst();
                }
            }
            StringBuilder result = new StringBuilder();
            for (String line : lines) {
                // Lines are appended oldest first until the next one would pass 32768 characters.
                // At up to 301 characters each, 200 lines can reach 60200, so the newest kept
                // lines are the ones dropped.
                if (result.length() + line.length() + 1 > 32768) break;
                result.append(line).append('\n');
            }
            return result.toString();
        } catch (Exception ignored) {
            // Any failure to start logcat or read its output yields an empty log.
            return "";
        }
    }
}
