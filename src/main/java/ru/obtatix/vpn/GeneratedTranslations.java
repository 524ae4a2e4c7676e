package ru.obtatix.vpn;

import java.util.Locale;

/** Chooses between a Russian source text and its English form; TranslationCatalog holds the table. */
final class GeneratedTranslations {
    private GeneratedTranslations() {
    }

    /**
     * The Russian text for "ru"; otherwise the given English, else the catalog's, else "" when no
     * English is known.
     */
    static String text(String ru, String en, String language) {
        String source = ru == null ? "" : ru;
        if ("ru".equals(language)) return source;
        if (en != null && !en.isEmpty()) return en;
        return TranslationCatalog.has(source) ? TranslationCatalog.text(source, "en") : "";
    }

    /** An explicit "ru" or "en" preference wins; otherwise the device language, from a full tag. */
    static String resolve(String preference, String deviceLanguageTag) {
        String language = deviceLanguageTag == null ? ""
                : Locale.forLanguageTag(deviceLanguageTag).getLanguage();
        return TranslationCatalog.resolve(preference, language);
    }

    static boolean supported(String language) {
        return "ru".equals(language) || "en".equals(language);
    }
}
