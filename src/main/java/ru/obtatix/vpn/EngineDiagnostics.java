/*
 * Builds startup diagnostic reports for a VPN engine from package info, device build fields, a
 * process status string, the engine log file and an optional exception chain. describe makes a
 * short header with versions, device, ABIs, a process code and fixed error codes; describeFailure
 * puts that header first, then an optional startup trace, filtered log error lines and up to four
 * exceptions of the cause chain. readLog is the only file reader: it accepts only a file named
 * engine.log under files/engine and returns at most a head and a tail window, adding log-state
 * codes to a caller's set that classify then extends with keyword codes. safeDetail rewrites any
 * free text so that only whitelisted words, short numbers and basic punctuation remain.
 * transportCounters and fixedCodes reuse readLog to give counts or codes without any log text.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class EngineDiagnostics {
    /**
     * Size in bytes of each of the two windows readLog reads, 131072, so at most 256 KiB of log is
     * ever loaded.
     */
    private static final int LOG_WINDOW = 128 * 1024;
    /**
     * Character cap for the header built by describe.
     */
    private static final int MAX_TEXT = 2500;
    /**
     * Character cap for describeFailure; log lines stop being added at MAX_REPORT - 2000 = 6000
     * characters so that room is left for the tail lines and the exception section.
     */
    private static final int MAX_REPORT = 8000;
    /**
     * Exception messages equal to one of these strings are printed without going through
     * safeDetail; matching is exact, so a message worded even slightly differently at the throw
     * site gets redacted.
     */
    private static final Set<String> APP_MESSAGES = new HashSet<>(Arrays.asList(
            "Сначала разрешите VPN-подключение в запросе Android.",
            "Android не разрешил создать VPN-интерфейс.",
            "В этой сборке отсутствует VPN-движок для устройства.",
            "VPN-движок не смог запуститься на устройстве.",
            "VPN-движок не подтвердил готовность интерфейса. Попробуйте подключиться снова.",
            "VPN-движок остановился во время проверки подключения.",
            "VPN-сервер пока не подтвердил подключение. Повторите подключение через несколько секунд.",
            "VPN-сервер не ответил. Проверьте интернет и повторите подключение.",
            "Время проверки VPN-сервера истекло.",
            "Некорректный ответ VPN-движка.",
            "Не удалось проверить срок доступа. Проверьте интернет и повторите подключение.",
            "Сначала загрузите личный профиль в приложении.",
            "Автозапуск не завершился за отведённое время."));
    /**
     * Whitelist of lowercase words: safeDetail keeps a word only if its lowercased form is listed,
     * and describeFailure shows an exception's simple class name only if listed. Entries with dots
     * or hyphens work because safeDetail's word pattern lets these characters follow the first
     * letter.
     */
    private static final Set<String> DETAIL_WORDS = new HashSet<>(Arrays.asList((
            "parse config configuration error failed failure yaml json found unknown escape "
                    + "character line column cannot unmarshal marshal into expected did not find "
                    + "key value mapping sequence scalar document end stream invalid unsupported "
                    + "malformed format duplicate tag anchor alias unexpected eof input output "
                    + "syntax at in on of for from to is are was be with without and or the a an "
                    + "but no such file directory permission denied operation permitted open read "
                    + "write close stat mkdir path subpath home safe_paths out memory allocate "
                    + "too many files descriptor bad argument system call function implemented "
                    + "start initial load loading download geosite geoip geodata rule rules "
                    + "provider providers proxy proxies dns tun listening initialize "
                    + "initialization resolve nameserver address port network connection refused "
                    + "timeout timed deadline exceeded context canceled cancelled authentication "
                    + "required missing empty http status code response size limit incompatible "
                    + "behavior classical payload protobuf phase request headers body elapsed "
                    + "received fatal panic runtime netpoll goroutine stack overflow bounds slice "
                    + "length capacity index range cannot link executable dlopen library symbol "
                    + "locate relocation segment page-aligned alignment elf class e_machine "
                    + "wrong instead bit bytes fdsan attempted owned unowned actually expected "
                    + "seccomp disallowed prevented signal sigsys sigabrt sigsegv sigbus sigill "
                    + "sigkill sigterm sigtrap sigfpe ebadf eacces eperm enoexec enoent emfile "
                    + "enomem enosys eaddrinuse einval bool boolean int integer string str map "
                    + "slice float null true false tcp udp tls quic inet4-address inet6-address "
                    + "file-descriptor auto-route auto-redirect dns-hijack enhanced-mode rule-set "
                    + "ip-cidr ip-cidr6 domain domain-suffix network geosite.dat geoip.dat "
                    + "ioexception sockettimeoutexception connectexception unknownhostexception "
                    + "sslhandshakeexception illegalargumentexception illegalstateexception "
                    + "securityexception interruptedexception linkageerror unsatisfiedlinkerror "
                    + "exception throwable redacted").split(" +")));

    /**
     * Accepted app version shape, for example 1.4.2 or 1.4.2-beta.3; anything else is printed as
     * unknown.
     */
    private static final Pattern VERSION = Pattern.compile(
            "[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}(?:-[A-Za-z]{1,12}(?:\\.[0-9]{1,5})?)?");
    /**
     * Matches a whole status such as "exit 1", "exit_code=137" or "signal 9", in any case; group 1
     * is the keyword and group 2 is one to three digits.
     */
    private static final Pattern STATUS = Pattern.compile(
            "(?i)^(exit|exit[_ -]?code|signal|signaled)[ :=]+([0-9]{1,3})$");

    /**
     * Mutable progress fields that callers set during startup; only describe reads them, and it
     * clamps every number so odd values cannot produce odd text.
     */
    public static final class StartupTrace {
        public Stage stage = Stage.PREPARE_PROFILE;
        public NetworkKind network = NetworkKind.UNKNOWN;
        public boolean controllerReady;
        public int attempts;
        public ProbeResult probe = ProbeResult.NOT_STARTED;
        public long elapsedMillis;
        public int httpStatus;

        /**
         * Each line starts with a newline so the result can follow the header directly. Clamps:
         * attempts -3 prints 0, elapsed 5,000,000 prints 3600000, and an HTTP status outside
         * 100..599 prints 0.
         */
        String describe() {
            return "\nЭтап: " + stage
                    + "\nСеть: " + network
                    + "\nИнтерфейс подтверждён: " + controllerReady
                    + "\nПроверка сервера: " + probe
                    + "\nПопыток: " + Math.max(0, Math.min(1000, attempts))
                    + "\nHTTP проверки: " + (httpStatus >= 100 && httpStatus <= 599 ? httpStatus : 0)
                    + "\nПрошло мс: " + Math.max(0L, Math.min(3_600_000L, elapsedMillis));
        }
    }

    /**
     * Enum names are printed as they are in the trace, so renaming a constant changes the report
     * text.
     */
    public enum Stage {
        AUTH_SESSION, SESSION_ALLOCATE, PREPARE_PROFILE, CHECK_ACCESS,
        CREATE_TUN, START_ENGINE, WAIT_ENGINE, CHECK_SERVER, CONNECTED
    }

    public enum NetworkKind { WIFI, CELLULAR, ETHERNET, OTHER, NONE, UNKNOWN }

    public enum ProbeResult { NOT_STARTED, PENDING, OK, HTTP_ERROR, TIMEOUT, IO_ERROR, INVALID_RESPONSE }

    private EngineDiagnostics() {
    }

    /**
     * Same report without a startup trace section.
     */
    public static String describeFailure(Context context, File engineLog, String status, Throwable error) {
        return describeFailure(context, engineLog, status, error, null);
    }

    public static String describeFailure(
            Context context, File engineLog, String status, Throwable error, StartupTrace startupTrace) {
        // describe reads the log once to collect codes for the header; the log is then read a
        // second time below for the detail lines.
        StringBuilder report = new StringBuilder(describe(context, engineLog, status));
        if (startupTrace != null) {
            report.append(startupTrace.describe());
        }
        report.append("\n\nПодробности ошибок (личные значения скрыты):");
        // A throwaway set is passed because any log-state code from this second read is already in
        // the header.
        String log = readLog(context, engineLog, new LinkedHashSet<>());
        Set<String> uniqueLines = new LinkedHashSet<>();
        // The -1 limit keeps trailing empty pieces, and the pattern splits both LF and CRLF
        // endings.
        for (String rawLine : log.split("\\r?\\n", -1)) {
            String lower = rawLine.toLowerCase(Locale.ROOT);
            // Only lines whose lowercase text contains one of these keywords are considered; all
            // other lines are ignored.
            if (any(lower, "error", "fatal", "warn", "panic", "failed", "exception",
                    "yaml:", "fdsan", "seccomp")) {
                String cleaned = safeDetail(rawLine);
                if (!cleaned.isEmpty()) {
                    // After redaction many raw lines become identical; the LinkedHashSet keeps one
                    // copy each in first-seen order.
                    uniqueLines.add(cleaned);
                }
            }
        }
        List<String> lines = new ArrayList<>(uniqueLines);
        if (lines.isEmpty()) report.append("\nВ журнале нет распознанных строк ошибок.");
        int index = 0;
        // Adds lines in order while report plus the next line stays under 6000 characters.
        while (index < lines.size() && report.length() + lines.get(index).length() < MAX_REPORT - 2000) {
            appendDetail(report, lines.get(index++));
        }
        if (index < lines.size()) {
            int tailStart = Math.max(index, lines.size() - 2);
            if (tailStart > index) {
                appendDetail(report, "[" + (tailStart - index)
                        + " intermediate error lines omitted]");
            }
            for (int i = tailStart; i < lines.size(); i++) appendDetail(report, lines.get(i));
        }
        // Walks at most four throwables; the identity set stops the loop when a cause chain loops
        // back on an earlier throwable.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = error;
        for (int depth = 0; current != null && depth < 4 && seen.add(current); depth++, current = current.getCause()) {
            String simpleName = current.getClass().getSimpleName();
            // For example SocketTimeoutException is listed and shown, while a class name not in
            // DETAIL_WORDS prints as Throwable.
            String type = DETAIL_WORDS.contains(simpleName.toLowerCase(Locale.ROOT))
                    ? simpleName : "Throwable";
            // A null message becomes the text "null", which is a whitelisted word and so survives
            // safeDetail.
            String message = String.valueOf(current.getMessage());
            if (!APP_MESSAGES.contains(message)) {
                message = safeDetail(message);
            }
            appendDetail(report, "Java: " + type + ": " + message);
            if (current instanceof BootStartupRetry.Expired) {
                long budget = ((BootStartupRetry.Expired) current).budgetMillis;
                // The budget is printed only when it is positive and not above the default budget.
                if (budget > 0 && budget <= BootStartupRetry.DEFAULT_BUDGET_MILLIS) {
                    appendDetail(report, "Connect startup budget expired " + budget + " ms");
                }
            }
            if (current instanceof BootStartupRetry.LastFailure) {
                BootStartupRetry.LastFailure last =
                        (BootStartupRetry.LastFailure) current;
                // Same 100..599 rule as StartupTrace, anything else printing 0.
                int httpStatus = last.httpStatus >= 100 && last.httpStatus <= 599
                        ? last.httpStatus : 0;
                appendDetail(report, "Connect startup last transport "
                        + last.kind.name() + " HTTP " + httpStatus);
            }
            if (current instanceof ApiClient.RequestTimeout) {
                ApiClient.RequestTimeout timeout =
                        (ApiClient.RequestTimeout) current;
                // The timeout line is written only when the trace id is 32 lowercase hex
                // characters, the phase is one of three names, elapsed is within a day and
                // received bytes are at most 8 MiB; otherwise nothing is added for it.
                if (timeout.traceId.matches("[a-f0-9]{32}")
                        && timeout.phase.matches("request|headers|body")
                        && timeout.elapsedMillis >= 0
                        && timeout.elapsedMillis <= 86_400_000L
                        && timeout.receivedBytes >= 0
                        && timeout.receivedBytes <= 8 * 1024 * 1024L) {
                    appendDetail(report, "HTTP timeout trace " + timeout.traceId
                            + " phase " + timeout.phase
                            + " elapsed " + timeout.elapsedMillis
                            + " received " + timeout.receivedBytes);
                }
            }
        }
        String result = report.toString();
        // appendDetail checks length only before appending, so the report can pass MAX_REPORT; it
        // is cut to 7980 characters plus the marker.
        if (result.length() > MAX_REPORT) {
            result = result.substring(0, MAX_REPORT - 20) + "\n[report truncated]";
        }
        // Then trims one character at a time until the UTF-8 form is at most 24,000 bytes.
        while (result.getBytes(StandardCharsets.UTF_8).length > 24_000) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Once the report has reached MAX_REPORT further details are dropped, but one append can still
     * push it past the cap.
     */
    private static void appendDetail(StringBuilder report, String value) {
        if (report.length() < MAX_REPORT) report.append('\n').append(value);
    }

    /**
     * Redaction runs in a fixed order: specific shapes such as URLs, secrets, quotes, paths and
     * addresses are replaced first, then every remaining word is checked against DETAIL_WORDS,
     * then characters are limited and markers merged.
     */
    private static String safeDetail(String raw) {
        // An exact timeout summary is returned unchanged when its numbers are in range; parts[4]
        // is elapsed and parts[6] is received, for example "timeout phase body elapsed 1500
        // received 2048".
        if (raw.matches("timeout phase (request|headers|body) elapsed [0-9]{1,8} received [0-9]{1,8}")) {
            String[] parts = raw.split(" ");
            if (Long.parseLong(parts[4]) <= 86_400_000L
                    && Long.parseLong(parts[6]) <= 8 * 1024 * 1024L) {
                return raw;
            }
        }
        // Lines with braces may carry structured configuration; such lines and
        // oversized ones are withheld as a whole.
        if (raw.indexOf('{') >= 0 || raw.length() > 4096) {
            return "[configuration or oversized line redacted]";
        }
        // For key=value log lines only the text after msg= is kept, with surrounding quotes
        // removed and escaped quotes, newlines, carriage returns and tabs turned into plain
        // characters or spaces.
        int msg = raw.indexOf("msg=");
        if (msg >= 0) {
            raw = raw.substring(msg + 4);
            raw = raw.trim();
            if (raw.startsWith("\"") && raw.endsWith("\"")) raw = raw.substring(1, raw.length() - 1);
            raw = raw.replace("\\\"", "\"").replace("\\n", " ")
                    .replace("\\r", " ").replace("\\t", " ");
        }
        // Removes terminal color escape sequences.
        raw = raw.replaceAll("\\u001B\\[[0-9;]*[A-Za-z]", "");
        raw = raw.replaceAll("(?i)\\b[a-z][a-z0-9+.-]*://[^\\s<>]+", " [redacted] ");
        // After one of these key names followed by : or =, everything to the end of the line is
        // replaced.
        raw = raw.replaceAll("(?i)\\b(?:private[-_ ]?key|public[-_ ]?key|pre[-_ ]?shared[-_ ]?key|"
                + "psk|secret|password|authorization|token|cookie|label|username|endpoint)"
                + "\\s*[:=]\\s*.*", " [redacted] ");
        // Quoted, single-quoted and backtick-quoted text is replaced as a whole.
        raw = raw.replaceAll("\"[^\"]*\"|'[^']*'|`[^`]*`", " [redacted] ");
        // Paths that start with a slash or a drive letter are replaced up to the next space, comma
        // or semicolon.
        raw = raw.replaceAll("(?i)(?:[a-z]:[\\\\/]|/)[^\\s,;]+", " [redacted] ");
        // IPv4 addresses with an optional port; the lookbehind avoids starting inside a longer
        // token.
        raw = raw.replaceAll("(?<![A-Za-z0-9])(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(?::[0-9]+)?",
                " [redacted] ");
        // Two or more colon-ended hex groups count as an IPv6 address, so clock times such as
        // 12:30:45 are replaced too.
        raw = raw.replaceAll("(?i)(?<![a-z0-9])(?:[a-f0-9]{0,4}:){2,}[a-f0-9:.%]*",
                " [redacted] ");
        // Runs of 20 or more key- or id-like characters are replaced.
        raw = raw.replaceAll("[A-Za-z0-9_+=./:-]{20,}", " [redacted] ");
        // Runs of seven or more digits are replaced; shorter numbers stay, since the word pass
        // below only looks at tokens starting with a letter or underscore.
        raw = raw.replaceAll("[0-9]{7,}", "[redacted]");
        // Each word token, which may contain digits and . + - after its first character, is kept
        // only if whitelisted; the pattern is compiled on every call.
        Matcher words = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_.+-]*").matcher(raw);
        StringBuffer filtered = new StringBuffer();
        while (words.find()) {
            String word = words.group();
            String replacement = DETAIL_WORDS.contains(word.toLowerCase(Locale.ROOT))
                    ? word
                    : "[redacted]";
            words.appendReplacement(filtered, Matcher.quoteReplacement(replacement));
        }
        words.appendTail(filtered);
        raw = filtered.toString();
        // Any character outside this ASCII set becomes a space, so letters of other scripts never
        // reach the report.
        raw = raw.replaceAll("[^A-Za-z0-9 \\t:.,;!?()\\[\\]_=+*/<>-]", " ");
        // Merges runs of redaction markers into one.
        raw = raw.replaceAll("(?:\\[redacted\\]\\s*){2,}", "[redacted] ");
        raw = raw.replaceAll("\\s+", " ").trim();
        // Caps a line at 350 characters: 330 kept plus " [line truncated]" gives 347.
        if (raw.length() > 350) {
            raw = raw.substring(0, 330) + " [line truncated]";
        }
        return raw;
    }

    /** Builds a compact, path-opaque startup diagnostic. */
    public static String describe(Context context, File engineLog, String status) {
        // Stays unknown if context is null or the lookup throws; a null versionName is turned into
        // unknown by the overload below.
        String appVersion = "unknown";
        try {
            if (context != null) {
                PackageInfo info = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                appVersion = info.versionName;
            }
        } catch (Exception ignored) {
        }
        return describe(context, engineLog, status, appVersion);
    }

    /** Builds the diagnostic with an explicitly given app version. */
    public static String describe(Context context, File engineLog, String status, String appVersion) {
        // Shared code set: readLog adds log-state codes first, then classify adds keyword codes,
        // and insertion order sets the order printed.
        Set<String> codes = new LinkedHashSet<>();
        String processState = processCode(status);
        String log = readLog(context, engineLog, codes);
        classify(log, codes);
        if (codes.isEmpty()) codes.add("NO_KNOWN_ERROR");

        // Versions that do not fully match VERSION are printed as unknown.
        String version = appVersion == null || !VERSION.matcher(appVersion).matches()
                ? "unknown" : appVersion;
        String androidVersion = Build.VERSION.RELEASE;
        // Accepts one to three numeric parts of one or two digits, such as 14 or 8.1.0.
        if (androidVersion == null || !androidVersion.matches("[0-9]{1,2}(?:\\.[0-9]{1,2}){0,2}")) {
            androidVersion = "unknown";
        }
        int apiLevel = Build.VERSION.SDK_INT;
        String device = deviceValue(Build.MANUFACTURER) + " / " + deviceValue(Build.MODEL);
        String abi = abiNames();
        // An API level of 100 or more is printed as unknown.
        String report = "OBTATIX VPN · диагностика запуска\n"
                + "Приложение: " + version + "\n"
                + "Android: " + androidVersion + " (API "
                + (apiLevel < 100 ? String.valueOf(apiLevel) : "unknown") + ")\n"
                + "Устройство: " + device + "\n"
                + "ABI: " + abi + "\n"
                + "Процесс: " + processState + "\n"
                + "Коды: " + String.join(", ", codes);
        // Cut to 2500 characters.
        return report.length() > MAX_TEXT
                ? report.substring(0, MAX_TEXT)
                : report;
    }

    /**
     * Counts fixed log tokens without exposing raw log lines.
     */
    static JSONObject transportCounters(Context context, File engineLog) {
        // If anything throws, the counters already put are returned and the rest are missing.
        JSONObject counters = new JSONObject();
        try {
            // Tokens are searched case-sensitively in the raw text; readLog's state codes are
            // dropped here.
            String normalized = readLog(context, engineLog, new LinkedHashSet<>());
            String[][] fixed = {
                {"handshake_sent", "OBTATIX_DIAG handshake_sent"},
                {"handshake_retry", "OBTATIX_DIAG handshake_retry"},
                {"junk_sent", "OBTATIX_DIAG junk_sent"},
                {"send_errors", "OBTATIX_DIAG send_error"},
                {"handshake_received", "OBTATIX_DIAG handshake_received"},
                {"dns_errors", "dns resolve failed"}
            };
            for (String[] item : fixed) {
                int count = 0;
                int at = 0;
                // Counts non-overlapping matches by resuming after the end of each hit.
                while ((at = normalized.indexOf(item[1], at)) >= 0) {
                    count++;
                    at += item[1].length();
                }
                counters.put(item[0], count);
            }
        } catch (Exception ignored) {
        }
        return counters;
    }

    /** Fixed error codes only, without device or app fields. */
    static String fixedCodes(Context context, File engineLog) {
        // Same codes as the header, joined with a bare comma and without the process code.
        Set<String> codes = new LinkedHashSet<>();
        classify(readLog(context, engineLog, codes), codes);
        if (codes.isEmpty()) codes.add("NO_KNOWN_ERROR");
        return String.join(",", codes);
    }

    /**
     * The trimmed value must start with a letter or digit and be at most 64 characters from a
     * small set, so "ABC 12" is kept and a value with a comma or slash becomes unknown.
     */
    private static String deviceValue(String value) {
        String safe = value == null ? "" : value.trim();
        return safe.matches("[A-Za-z0-9][A-Za-z0-9 ()_+-]{0,63}") ? safe : "unknown";
    }

    /**
     * Only these seven ABI names are reported, in SUPPORTED_ABIS order with duplicates removed;
     * any other name is dropped.
     */
    private static String abiNames() {
        Set<String> abis = new LinkedHashSet<>();
        if (Build.SUPPORTED_ABIS != null) {
            for (String abi : Build.SUPPORTED_ABIS) {
                if (abi == null) continue;
                switch (abi) {
                    case "arm64-v8a":
                    case "armeabi-v7a":
                    case "armeabi":
                    case "x86_64":
                    case "x86":
                    case "mips64":
                    case "mips":
                        abis.add(abi);
                        break;
                    default:
                        break;
                }
            }
        }
        return abis.isEmpty() ? "unknown" : String.join(", ", abis);
    }

    /**
     * Maps a status string to a fixed code; null or longer than 80 characters gives an empty state
     * and ends as PROCESS_UNKNOWN.
     */
    private static String processCode(String raw) {
        String state = raw == null || raw.length() > 80 ? "" : raw.trim();
        String lower = state.toLowerCase(Locale.ROOT);
        if (lower.equals("running") || lower.equals("alive")) return "PROCESS_RUNNING";
        if (lower.equals("not-started") || lower.equals("not_started")) return "PROCESS_NOT_STARTED";
        if (lower.equals("unknown") || lower.equals("unavailable")) return "PROCESS_UNKNOWN";

        String upper = state.toUpperCase(Locale.ROOT);
        // For example exec-errno=13 gives EXEC_EACCES, an unlisted errno from 1 to 4095 gives
        // EXEC_OTHER_ERROR, and 0 gives PROCESS_UNKNOWN.
        if (lower.matches("exec-errno=[0-9]{1,4}")) {
            int errno = Integer.parseInt(lower.substring("exec-errno=".length()));
            switch (errno) {
                case 1: return "EXEC_EPERM";
                case 2: return "EXEC_ENOENT";
                case 8: return "EXEC_ENOEXEC";
                case 9: return "EXEC_EBADF";
                case 12: return "EXEC_ENOMEM";
                case 13: return "EXEC_EACCES";
                case 22: return "EXEC_EINVAL";
                case 24: return "EXEC_EMFILE";
                default:
                    return errno > 0 && errno <= 4095 ? "EXEC_OTHER_ERROR" : "PROCESS_UNKNOWN";
            }
        }
        // Bare signal names match in any case, for example sigsegv gives SIGNAL_SIGSEGV.
        for (String signal : new String[]{
                "SIGSYS", "SIGABRT", "SIGSEGV", "SIGBUS", "SIGILL",
                "SIGKILL", "SIGTERM", "SIGTRAP", "SIGFPE"}) {
            if (upper.equals(signal)) return "SIGNAL_" + signal;
        }
        Matcher matcher = STATUS.matcher(state);
        if (!matcher.matches()) return "PROCESS_UNKNOWN";
        int value = Integer.parseInt(matcher.group(2));
        boolean exit = matcher.group(1).toLowerCase(Locale.ROOT).startsWith("exit");
        // Exit codes 0..255 give EXIT_n, for example exit_code=137 gives EXIT_137; 256..999 give
        // PROCESS_UNKNOWN.
        if (exit) return value <= 255 ? "EXIT_" + value : "PROCESS_UNKNOWN";

        // Standard Linux signal numbers: signal 11 gives SIGNAL_SIGSEGV, signal 10 gives
        // SIGNAL_OTHER, and 0 or above 64 gives PROCESS_UNKNOWN.
        switch (value) {
            case 6: return "SIGNAL_SIGABRT";
            case 11: return "SIGNAL_SIGSEGV";
            case 31: return "SIGNAL_SIGSYS";
            case 7: return "SIGNAL_SIGBUS";
            case 4: return "SIGNAL_SIGILL";
            case 9: return "SIGNAL_SIGKILL";
            case 15: return "SIGNAL_SIGTERM";
            case 5: return "SIGNAL_SIGTRAP";
            case 8: return "SIGNAL_SIGFPE";
            default:
                return value > 0 && value <= 64 ? "SIGNAL_OTHER" : "PROCESS_UNKNOWN";
        }
    }

    /**
     * Returns the log text or an empty string; every empty result adds one of LOG_UNAVAILABLE,
     * LOG_PATH_REJECTED, LOG_EMPTY or LOG_UNREADABLE, and a long log adds LOG_WINDOWED.
     */
    private static String readLog(Context context, File engineLog, Set<String> codes) {
        if (context == null || engineLog == null) {
            codes.add("LOG_UNAVAILABLE");
            return "";
        }
        try {
            // Canonical paths resolve links and dot segments, so the file must really be named
            // engine.log and lie at or below files/engine.
            File root = context.getFilesDir().getCanonicalFile();
            File directory = new File(root, "engine").getCanonicalFile();
            File canonical = engineLog.getCanonicalFile();
            if (!directory.getPath().startsWith(root.getPath() + File.separator)
                    || !canonical.getPath().startsWith(directory.getPath() + File.separator)
                    || !canonical.getName().equals("engine.log")) {
                codes.add("LOG_PATH_REJECTED");
                return "";
            }
            if (!canonical.isFile()) {
                codes.add("LOG_UNAVAILABLE");
                return "";
            }
            try (RandomAccessFile input = new RandomAccessFile(canonical, "r")) {
                long length = input.length();
                if (length == 0) {
                    codes.add("LOG_EMPTY");
                    return "";
                }
                // The head window holds the first min(length, 128 KiB) bytes; files no larger than
                // that are returned whole.
                int first = (int) Math.min(length, LOG_WINDOW);
                byte[] head = new byte[first];
                input.readFully(head);
                String startup = new String(head, StandardCharsets.UTF_8);
                if (length <= LOG_WINDOW) return startup;
                // The tail window never overlaps the head. For 200 KiB, 72 KiB are read from
                // offset 128 KiB; for 1 MiB, the last 128 KiB are read and the middle is skipped,
                // which is when LOG_WINDOWED is added. Each window is decoded on its own, so a
                // character split at an edge becomes a replacement character.
                int latest = (int) Math.min(length - first, LOG_WINDOW);
                byte[] tail = new byte[latest];
                input.seek(length - latest);
                input.readFully(tail);
                if (length > 2L * LOG_WINDOW) codes.add("LOG_WINDOWED");
                return startup + "\n" + new String(tail, StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {
            codes.add("LOG_UNREADABLE");
            return "";
        }
    }

    /**
     * Plain substring test; callers pass already lowercased text.
     */
    private static boolean any(String lower, String... patterns) {
        for (String pattern : patterns) {
            if (lower.contains(pattern)) return true;
        }
        return false;
    }

    /**
     * Runs each check on the whole log at once, so a code is added at most once, and pairs of
     * keywords may come from different lines, as with library plus not found.
     */
    private static void classify(String text, Set<String> codes) {
        String value = text.toLowerCase(Locale.ROOT);
        if (any(value, "context deadline exceeded", "i/o timeout", "timed out", "dial timeout")) {
            codes.add("NETWORK_TIMEOUT");
        }
        if (any(value, "connection refused", "econnrefused")) codes.add("NETWORK_REFUSED");
        if (any(value, "network is unreachable", "no route to host", "enetunreach", "ehostunreach")) {
            codes.add("NETWORK_UNREACHABLE");
        }
        if (any(value, "dns resolve failed", "dns query failed", "resolve ip error",
                "no such host", "all dns requests failed")) {
            codes.add("DNS_LOOKUP_FAILED");
        }
        if (any(value, "tls handshake timeout", "tls: failed to verify certificate", "x509:")) {
            codes.add("TLS_FAILED");
        }
        if (any(value, "fdsan", "attempted to close file descriptor",
                "file descriptor ownership")) {
            codes.add("ANDROID_FDSAN");
        }
        if (any(value, "seccomp", "bad system call", "disallowed system call")) {
            codes.add("ANDROID_SECCOMP");
        }
        for (String signal : new String[]{"sigsys", "sigabrt", "sigsegv", "sigbus", "sigill",
                "sigkill", "sigterm", "sigtrap", "sigfpe"}) {
            // The lookarounds stop a signal name from matching inside a longer identifier.
            if (Pattern.compile("(?<![a-z0-9_])" + signal + "(?![a-z0-9_])")
                    .matcher(value).find()) {
                codes.add("SIGNAL_" + signal.toUpperCase(Locale.ROOT));
            }
        }
        // A numeric fatal signal 31 also counts as SIGSYS.
        if (Pattern.compile("\\bfatal signal\\s+31\\b").matcher(value).find()) {
            codes.add("SIGNAL_SIGSYS");
        }
        if (any(value, "cannot link executable", "dlopen failed", "linker: error",
                "linker64: error")) {
            codes.add("ANDROID_LINKER");
        }
        if (any(value, "cannot locate symbol", "undefined symbol", "symbol not found")) {
            codes.add("LINKER_SYMBOL_MISSING");
        }
        if (value.contains("library") && any(value, "not found", "couldn't find",
                "cannot find")) {
            codes.add("LINKER_DEPENDENCY_MISSING");
        }
        if (any(value, "bad elf magic", "invalid elf", "unexpected e_machine",
                "wrong elf class", "is 32-bit instead of 64-bit",
                "is 64-bit instead of 32-bit")) {
            codes.add("LINKER_ABI_MISMATCH");
        }
        if (any(value, "unsupported relocation", "unknown relocation")) {
            codes.add("LINKER_RELOCATION");
        }
        if (any(value, "failed to map segment", "load segment is not page-aligned",
                "not page-aligned", "elf load command address/offset not properly aligned")) {
            codes.add("LINKER_LOAD_ALIGNMENT");
        }
        if (any(value, "bad file descriptor", "ebadf", "invalid file descriptor")) {
            codes.add("FD_INVALID");
        }
        if (any(value, "permission denied", "eacces")) codes.add("OS_EACCES");
        if (any(value, "operation not permitted", "eperm")) codes.add("OS_EPERM");
        if (any(value, "exec format error", "enoexec")) codes.add("OS_ENOEXEC");
        if (any(value, "no such file or directory", "enoent")) codes.add("OS_ENOENT");
        if (any(value, "too many open files", "emfile")) codes.add("OS_EMFILE");
        if (any(value, "cannot allocate memory", "out of memory", "enomem")) {
            codes.add("OS_ENOMEM");
        }
        if (any(value, "function not implemented", "enosys")) codes.add("OS_ENOSYS");
        if (any(value, "address already in use", "eaddrinuse")) codes.add("OS_EADDRINUSE");
        if (any(value, "panic:", "fatal error:")) codes.add("RUNTIME_FATAL");
        if (any(value, "runtime: netpoll", "runtime.netpoll")) codes.add("GO_NETPOLL");
        if (any(value, "parse config error", "failed to parse config",
                "configuration parse error")) codes.add("CONFIG_PARSE_FAILED");
        // Both markers may appear anywhere in the log, not necessarily on the same line.
        if (value.contains("yaml:") && value.contains("unknown escape character")) {
            codes.add("CONFIG_YAML_ESCAPE");
        }
        if (value.contains("yaml:") && value.contains("cannot unmarshal")) {
            codes.add("CONFIG_YAML_TYPE");
        }
        if (value.contains("path is not subpath of home directory or safe_paths")) {
            codes.add("CONFIG_PATH_REJECTED");
        }
        // The last checks cover TUN setup and geosite loading; their order sets where these codes
        // appear in the list.
        if (any(value, "start tun listening error", "failed to create tun",
                "failed to initialize tun")) codes.add("TUN_INIT_FAILED");
        if (any(value, "load geosite error", "failed to load geosite", "can't load geosite")) {
            codes.add("GEOSITE_LOAD_FAILED");
        }
    }
}
