package ru.obtatix.vpn;

import java.util.Locale;
import java.util.function.BinaryOperator;

/**
 * Builds the user-visible status strings in Russian or English.
 */
final class TrafficFormat {
    /** Optional translation hook: (russian, english) -> text to show. */
    static BinaryOperator<String> translator;
    /** Connection states. */
    static final int OFF = 0, CONNECTING = 1, CONNECTED = 2;
    private TrafficFormat() {}

    /**
     * When translator is set it chooses the text, and the ru flag is ignored.
     */
    private static String localize(boolean ru, String russian, String english) {
        return translator != null ? translator.apply(russian, english) : ru ? russian : english;
    }

    /** "1,2 МБ" / "1.2 MB" — one decimal below 100, integer above. */
    static String size(long bytes, boolean ru) {
        String[] units = ru
                ? new String[]{"Б", "КБ", "МБ", "ГБ", "ТБ"}
                : new String[]{"B", "KB", "MB", "GB", "TB"};
        // Negative byte counts display as zero.
        double v = Math.max(0, bytes);
        int u = 0;
        // Divides by 1024 per unit and stops at TB, so very large values show as TB numbers above
        // 1024. For example, 1 234 567 bytes is about 1.18 MB and prints as "1.2 MB".
        while (v >= 1024 && u < units.length - 1) { v /= 1024; u++; }
        // Integer bytes stay exact; larger units below 100 carry one visible decimal.
        String num = u == 0 || v >= 100
                ? String.format(Locale.ROOT, "%.0f", v)
                : String.format(Locale.ROOT, "%.1f", v);
        // Locale.ROOT formatting always yields a dot, which Russian output turns into a decimal
        // comma.
        if (ru) num = num.replace('.', ',');
        return num + " " + units[u];
    }

    /** "1,2 МБ/с" / "1.2 MB/s". */
    static String rate(long bytesPerSec, boolean ru) {
        return size(bytesPerSec, ru) + (ru ? "/с" : "/s");
    }

    /** Localized state word. */
    static String stateWord(int state, boolean ru) {
        if (state == CONNECTED) return localize(ru, "Подключено", "Connected");
        if (state == CONNECTING) return localize(ru, "Подключение…", "Connecting…");
        return localize(ru, "Выключено", "Off");
    }

    /** Title: product name and state word. */
    static String title(int state, boolean ru) {
        // The product name is not passed through localization.
        return "Secure Tunnel · " + stateWord(state, ru);
    }

    /** One line: optional prefix, then download and upload rates. */
    static String line(String prefix, TrafficMeter.Sample s, boolean ru) {
        StringBuilder b = new StringBuilder();
        // A null or empty prefix adds no leading separator.
        if (prefix != null && !prefix.isEmpty()) b.append(prefix).append(" · ");
        b.append("↓ ").append(rate(s.downPerSec, ru))
         .append(" · ↑ ").append(rate(s.upPerSec, ru));
        return b.toString();
    }

    /** Shorter form of the same line, without separators between the rates. */
    static String lineCompact(String prefix, TrafficMeter.Sample s, boolean ru) {
        return (prefix != null && !prefix.isEmpty() ? prefix + " · " : "")
                + "↓" + rate(s.downPerSec, ru)
                + " ↑" + rate(s.upPerSec, ru);
    }

    /** Total transferred: "Передано: 312 МБ" / "Transferred: 312 MB". */
    static String total(TrafficMeter.Sample s, boolean ru) {
        return localize(ru, "Передано: ", "Transferred: ") + size(s.total(), ru);
    }

    /** Label for the on/off action. */
    static String actionLabel(int state, boolean ru) {
        return state == OFF ? localize(ru, "Включить", "Turn on") : localize(ru, "Выключить", "Turn off");
    }

    /** Display name of a two-letter country code in the given locale; empty if the code is invalid. */
    static String countryName(String code, String locale) {
        // Only two ASCII letters are accepted, and case is normalized before the lookup.
        if (code == null || !code.matches("[A-Za-z]{2}")) return "";
        // The Locale carries only a region. The locale argument is a language tag naming the
        // display language.
        String name = new Locale("", code.toUpperCase(Locale.ROOT))
                .getDisplayCountry(Locale.forLanguageTag(locale));
        return name == null ? "" : name;
    }

    /** State word, followed by the summary only when connected. */
    static String tileSubtitle(int state, String stateOnlySummary, boolean ru) {
        String word = stateWord(state, ru);
        // The summary is appended only when connected and non-empty; otherwise only the state word
        // is returned.
        return state == CONNECTED && stateOnlySummary != null && !stateOnlySummary.isEmpty()
                ? word + " · " + stateOnlySummary
                : word;
    }
}
