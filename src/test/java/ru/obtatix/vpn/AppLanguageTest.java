/*
 * Checks that AppLanguage turns Russian interface text and exceptions into English. The setup step
 * saves "en" before each test. error() must prefer a catalog translation of the exception's own
 * message over the generic connection-failure text, and fall back to that text only when the
 * message is unknown.
 */
package ru.obtatix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.SocketTimeoutException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLanguageTest {
    @Before
    public void english() {
        // initialize runs before save, because save is asserted to succeed against this
        // application's context.
        AppLanguage.initialize(RuntimeEnvironment.getApplication());
        assertTrue(AppLanguage.save("en"));
    }

    @Test
    public void knownMessageIsTranslatedBeforeTheNetworkRule() {
        // The timeout carries a catalog message, so its translation wins over the timeout's
        // generic wording.
        assertEquals("Getting settings…", AppLanguage.error(new SocketTimeoutException("Получаем настройки…")));
        assertEquals("Getting settings…", AppLanguage.text("Получаем настройки…"));
    }

    @Test
    public void unknownMessageFallsToTheErrorKind() {
        // The expected text is looked up through the catalog rather than written out, so the test
        // follows whatever English the catalog holds.
        assertEquals(TranslationCatalog.text("Не удалось связаться с сервером. Проверьте интернет и повторите попытку.", "en"),
                AppLanguage.error(new SocketTimeoutException("timeout 30000 ms")));
        // An unknown key returns the caller's fallback, here "", for "en".
        assertEquals("", GeneratedTranslations.text("нет такого текста", "", "en"));
    }
}
