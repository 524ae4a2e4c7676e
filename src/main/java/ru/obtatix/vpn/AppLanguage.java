/*
 * Keeps the application context so static helpers can read and store the interface language in the
 * private "installation" preferences, and turns text and exceptions into messages in the resolved
 * language. Until initialize runs, preference reports "system" and save returns false. resolved
 * combines the stored preference with the device's first locale through GeneratedTranslations, and
 * both text and error build on it.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.content.res.Resources;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

final class AppLanguage {
    /**
     * Written by initialize and read by every static helper; volatile so a value set on one thread
     * is visible to readers on other threads.
     */
    private static volatile Context application;

    private AppLanguage() {
    }

    static void initialize(Context context) {
        // The application context is kept rather than the caller's, so the static field does not
        // hold on to an activity.
        application = context.getApplicationContext();
    }

    static String preference() {
        Context context = application;
        return context == null
                ? "system"
                : context.getSharedPreferences("installation", Context.MODE_PRIVATE)
                .getString("language", "system");
    }

    static String resolved() {
        // Only the first locale of the system configuration is considered.
        Locale device = Resources.getSystem().getConfiguration().getLocales().get(0);
        return GeneratedTranslations.resolve(preference(), device.toLanguageTag());
    }

    static boolean save(String language) {
        // Only "system" or a language GeneratedTranslations supports is accepted; anything else is
        // rejected before storage is touched.
        if (!"system".equals(language) && !GeneratedTranslations.supported(language)) {
            return false;
        }
        Context context = application;
        // commit writes synchronously and reports success, so the result tells the caller whether
        // the choice was stored; a missing context also gives false.
        return context != null && context.getSharedPreferences(
                "installation", Context.MODE_PRIVATE).edit().putString("language", language).commit();
    }

    static String error(Throwable error) {
        // A closed account keeps its own message, translated, with a fixed code appended.
        if (error instanceof TvLogin.AccountClosed) {
            return text(error.getMessage()) + " · VPN-AUTH-902";
        }
        String source = error == null ? "" : error.getMessage();

        // A message that already has an English translation is shown translated as is.
        String translated = GeneratedTranslations.text(source, "", "en");
        if (translated != null && !translated.isEmpty()) {
            return text(source);
        }

        // These three network failure types share one connection message.
        if (error instanceof SocketTimeoutException
                || error instanceof ConnectException
                || error instanceof UnknownHostException) {
            return text("Не удалось связаться с сервером. Проверьте интернет и повторите попытку.");
        }

        // Only a 401 status asks the user to sign in again; other statuses fall through to the
        // general message.
        if (error instanceof ApiClient.Failure
                && ((ApiClient.Failure) error).status == 401) {
            return text("Войдите в аккаунт заново.");
        }

        return text("Не удалось выполнить действие. Повторите попытку или откройте диагностику ошибок.");
    }

    // Translates into the resolved language, falling back to the catalog's English text.
    static String text(String value) {
        return GeneratedTranslations.text(value, TranslationCatalog.text(value, "en"), resolved());
    }
}
