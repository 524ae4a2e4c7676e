/*
 * Settings tests under Robolectric, with the StandIns class rule running the non-paid server
 * process for the whole class. Each test opens Settings from a freshly launched MainActivity and
 * reads any dialog through ShadowDialog's latest dialog. The tests cover the update check, the
 * language choice and the notification-permission step of the quick-control wizard.
 */
package ru.obtatix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The rule starts the server process before the first test and stops it after the last.
     */
    @ClassRule public static final StandIns STAND_INS = new StandIns(false);
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Launches a new activity on each call, so its texts follow the current language.
     */
    private MainActivity settings() {
        MainActivity main = Jobs.launch();
        Jobs.click(main.getWindow().getDecorView(), AppLanguage.text("Настройки"));
        return main;
    }

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void updateCheckRefusesTheStandInSignature() throws Exception {
        MainActivity main = settings();
        Jobs.click(main.getWindow().getDecorView(), AppLanguage.text("Версии и обновления"));
        // The update check completes off the main thread; await idles the looper for up to 10 s
        // until the dialog shows the up-to-date text in either language.
        Jobs.await(() -> ShadowDialog.getLatestDialog() != null
                && Jobs.withText(dialog(), AppUpdates.tr("Установлена актуальная версия.", "You're up to date.")) != null, 10_000);
        // The server's log must show the request for latest.json, proving the check reached the
        // server.
        assertTrue(Jobs.serverLog().contains("GET updates.example/static/downloads/obtatix/latest.json"));
    }

    @Test
    public void languageChoiceSwitchesTheTexts() throws Exception {
        MainActivity main = settings();
        Jobs.click(main.getWindow().getDecorView(), AppLanguage.text("Язык приложения"));
        // Item 1 picks Russian, as the texts checked next show.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        MainActivity russian = settings();
        assertTrue(Jobs.texts(russian).contains("Приложения без VPN"));
        assertTrue(Jobs.texts(russian).contains("Русский"));
        // The label is the literal Russian text, because the app now resolves Russian.
        Jobs.click(russian.getWindow().getDecorView(), "Язык приложения");
        // Item 2 picks English, which resolved() then reports as "en".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals("en", AppLanguage.resolved());
        assertTrue(Jobs.texts(settings()).contains("Apps without VPN"));
    }

    @Test
    public void wizardStepTakesThePermissionResult() throws Exception {
        MainActivity main = settings();
        Jobs.click(main.getWindow().getDecorView(), AppUpdates.tr("Быстрое управление", "Quick controls"));
        // Tapping Allow in the wizard dialog must request POST_NOTIFICATIONS.
        Jobs.click(dialog(), AppUpdates.tr("Разрешить", "Allow"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Granting in the shadow changes only the permission state, so the result is delivered by
        // hand with the wizard's request code.
        main.onRequestPermissionsResult(QuickControlWizard.REQ_PERMISSION,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The wizard step shows a check mark once it has taken the grant.
        Jobs.await(() -> Jobs.withText(dialog(), "✓") != null, 5_000);
    }
}
