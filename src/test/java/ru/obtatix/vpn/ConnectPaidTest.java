/*
 * Connects the VPN end to end with paid access terms and checks what follows from a live
 * connection. connect() resets the shared network fields, signs in, installs the engine, sets up
 * Wi-Fi, presses the power button and waits until the service reports a connection. The tests then
 * read the engine's files under the app's files directory, the connection notification, network
 * callbacks, stored settings and Jobs.serverLog(). stop() runs after each test and takes any
 * started service back to "stopped" before destroying it.
 */
package ru.obtatix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import ru.obtatix.standin.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class ConnectPaidTest {
    /**
     * The true flag is the paid counterpart of the false one in CabinetTest and ConnectUnpaidTest,
     * so connections here complete.
     */
    @ClassRule public static final StandIns STAND_INS = new StandIns(true);
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This stays null until a test starts the service, and stop() then has nothing to do.
     */
    private ServiceController<ObtatixVpnService> service;
    private MainActivity activity;

    private void connect() throws Exception {
        // A new phone for each test: no network is left over from the one before.
        MultiPathProfile.underlying = null;
        ApiClient.recoveryNetwork = null;
        StandIns.signIn();
        StandIns.installEngine(app);
        StandIns.wifi(app);
        ShadowVpnService.setPrepareResult(null);
        activity = Jobs.launch();
        Jobs.find(activity, VpnPowerButton.class).performClick();
        service = Jobs.runStartedServices(null);
        // A connect may take up to 60 seconds to be reported.
        Jobs.await(() -> ObtatixVpnService.snapshot().isConnected(), 60_000);
    }

    @After
    public void stop() throws Exception {
        if (service == null) return;
        try {
            // The disconnect intent is only queued here. runStartedServices then delivers it to
            // the existing controller.
            app.startService(new Intent(app, ObtatixVpnService.class)
                    .setAction(ObtatixVpnService.ACTION_DISCONNECT));
            Jobs.runStartedServices(service);
            Jobs.await(() -> "stopped".equals(ObtatixVpnService.snapshot().state), 20_000);
        } finally {
            // The controller is destroyed even when waiting for "stopped" fails.
            service.destroy();
        }
    }

    @Test
    public void powerButtonWithPaidTermsConnects() throws Exception {
        connect();
        // 901 is the id of the notification whose first button a later test presses to disconnect.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(901));
        // This log line shows that the engine started its control API.
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "engine/mihomo/engine.log").toPath()));
        assertTrue(log, log.contains("RESTful API listening"));
        // The first path goes in through one of the profile's entry doors.
        String engine = new String(Files.readAllBytes(new File(app.getFilesDir(), "engine/mihomo/config.json").toPath()));
        // Only the start of the server value is matched.
        assertTrue(engine, engine.contains("\"server\":\"192.0.2.1"));
    }

    @Test
    public void notificationButtonDisconnects() throws Exception {
        connect();
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(901);
        // The RemoteViews are inflated into real views so that the button can be clicked as the
        // user would.
        View small = shown.contentView.apply(app, new FrameLayout(app));
        small.findViewById(R.id.btn1).performClick();
        // The click sends an intent to the service, which only takes effect once the started
        // services are run.
        Jobs.runStartedServices(service);
        Jobs.await(() -> "stopped".equals(ObtatixVpnService.snapshot().state), 20_000);
    }

    @Test
    public void lostNetworkComesBackConnected() throws Exception {
        connect();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        Network wifi = manager.getActiveNetwork();
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(wifi);
        // Replays onAvailable and then onCapabilitiesChanged, with the saved capabilities, to
        // every registered callback.
        Runnable available = () -> {
            for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
                callback.onAvailable(wifi);
                callback.onCapabilitiesChanged(wifi, capabilities);
            }
        };
        available.run();
        Jobs.await(() -> wifi.equals(MultiPathProfile.underlying), 20_000);
        // After onLost the service must drop its underlying network before it is offered again.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) callback.onLost(wifi);
        Jobs.await(() -> MultiPathProfile.underlying == null, 20_000);
        available.run();
        Jobs.await(() -> wifi.equals(MultiPathProfile.underlying) && ObtatixVpnService.snapshot().isConnected(), 60_000);
    }

    @Test
    public void powerButtonAgainDisconnectsAndReleasesTheLease() throws Exception {
        connect();
        Jobs.find(activity, VpnPowerButton.class).performClick();
        Jobs.runStartedServices(service);
        Jobs.await(() -> "stopped".equals(ObtatixVpnService.snapshot().state), 20_000);
        assertEquals("VPN выключен", ObtatixVpnService.snapshot().message);
        Jobs.await(() -> Jobs.serverLog().contains("\\\"action\\\":\\\"disconnect\\\""), 10_000);
    }

    @Test
    public void signOutWhileConnectedReleasesTheLeaseFirst() throws Exception {
        connect();
        String disconnect = "\\\"action\\\":\\\"disconnect\\\"";
        // With limit -1, split keeps trailing empty strings, so the length is the number of
        // matches plus one. Comparing with the count taken before sign-out ignores disconnects
        // that were logged earlier.
        int before = Jobs.serverLog().split(java.util.regex.Pattern.quote(disconnect), -1).length;
        Jobs.click(root(), AppLanguage.text("Настройки"));
        Jobs.click(root(), AppLanguage.text("Выйти"));
        Jobs.runStartedServices(service);
        // The panel hears the disconnect: the lease goes before the session does.
        Jobs.await(() -> !ControlNotifications.signedIn()
                && Jobs.serverLog().split(java.util.regex.Pattern.quote(disconnect), -1).length > before, 20_000);
        assertEquals("stopped", ObtatixVpnService.snapshot().state);
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void autostartSealsTheProfileAndASystemStartConnects() throws Exception {
        connect();
        Jobs.click(root(), AppLanguage.text("Настройки"));
        // Turning the option on seals the current profile, which is awaited through
        // AutoStartStore.
        Jobs.click(root(), AppLanguage.text("Включать VPN после перезагрузки устройства."));
        Jobs.runStartedServices(service);
        Jobs.await(() -> AutoStartStore.hasProfile(app), 10_000);
        Jobs.click(root(), AppLanguage.text("Главная"));
        Jobs.find(activity, VpnPowerButton.class).performClick();
        Jobs.runStartedServices(service);
        Jobs.await(() -> "stopped".equals(ObtatixVpnService.snapshot().state), 20_000);
        // An intent with the VpnService interface action stands for a start made by the system
        // rather than by the app. It is given flags 0 and start id 7.
        service.withIntent(new Intent("android.net.VpnService")
                .setClass(app, ObtatixVpnService.class)).startCommand(0, 7);
        Jobs.await(() -> ObtatixVpnService.snapshot().isConnected(), 60_000);
        Jobs.click(root(), AppLanguage.text("Настройки"));
        Jobs.click(root(), AppLanguage.text("Включать VPN после перезагрузки устройства."));
        Jobs.runStartedServices(service);
        // Turning the option off must clear both the switch and the sealed profile.
        assertFalse(AutoStartStore.enabled(app));
        assertFalse(AutoStartStore.hasProfile(app));
    }

    @Test
    public void bypassedAppIsLeftOutOfTheTunnel() throws Exception {
        // An installed app outside the catalog goes through the VPN until the user switches it.
        String reader = "com.example.reader";
        ComponentName main = new ComponentName(reader, reader + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The package is registered with a launcher activity, so the picker lists it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        activity = Jobs.launch();
        Jobs.click(root(), AppLanguage.text("Настройки"));
        Jobs.click(root(), AppLanguage.text("Приложения без VPN"));
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Jobs.await(() -> Jobs.withText(picker, reader) != null, 10_000);
        Jobs.click(picker, reader);
        Jobs.click(picker, AppLanguage.text("Сохранить"));
        Jobs.await(() -> !ShadowDialog.getLatestDialog().isShowing(), 10_000);
        // The activity is finished because connect() launches a new one.
        activity.finish();
        connect();
        // The builder shadow records the calls made while the tunnel is built as text, including
        // every disallowed package.
        assertTrue(ShadowVpnServiceBuilder.established.contains("disallowed " + reader));
    }

    @Test
    public void failureReportIsSentAndGetsTheServerId() throws Exception {
        // Unlike connect(), no engine is installed here, and the attempt is awaited into the
        // "error" state.
        StandIns.signIn();
        StandIns.wifi(app);
        ShadowVpnService.setPrepareResult(null);
        activity = Jobs.launch();
        Jobs.find(activity, VpnPowerButton.class).performClick();
        service = Jobs.runStartedServices(null);
        Jobs.await(() -> "error".equals(ObtatixVpnService.snapshot().state), 60_000);
        Jobs.click(root(), AppLanguage.text("Диагностика"));
        Jobs.click(root(), AppLanguage.text("Отправить отчёт владельцу"));
        // The test presses Diagnostics again on each poll to refresh the screen. The pattern, with
        // (?s) so that dots cross line breaks, matches "Отчёт" or "Report", then an optional space
        // and "№", then digits.
        Jobs.await(() -> {
            Jobs.click(root(), AppLanguage.text("Диагностика"));
            return Jobs.texts(activity).matches("(?s).*(Отчёт|Report) ?№?[0-9]+.*");
        }, 40_000);
    }

    @Test
    public void savedPersonalRuleReachesTheEngineOnTheNextConnect() throws Exception {
        connect();
        Jobs.click(root(), AppLanguage.text("Настройки"));
        Jobs.await(() -> Jobs.withText(root(), AppLanguage.text("Свои правила")) != null, 5_000);
        Jobs.click(root(), AppLanguage.text("Свои правила"));
        Jobs.await(() -> Jobs.withText(root(), AppLanguage.text("Мои правила сайтов")) != null, 20_000);
        Jobs.click(root(), AppLanguage.text("Мои правила сайтов"));
        Jobs.click(root(), AppLanguage.text("Добавить домен / IP / подсеть"));
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) Jobs.find(form.getWindow().getDecorView(), EditText.class)).setText("example.net");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming the form a different dialog must appear, and its positive button is
        // pressed next.
        Jobs.await(() -> ShadowDialog.getLatestDialog() != form, 5_000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets queued work from the dialog finish before saving.
        shadowOf(Looper.getMainLooper()).idle();
        Jobs.click(root(), AppLanguage.text("Сохранить режим и правила"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.await(() -> Jobs.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                AppLanguage.text("Сохранено. Применится при следующем подключении.")) != null, 20_000);
        Jobs.click(root(), AppLanguage.text("Главная"));
        Jobs.find(activity, VpnPowerButton.class).performClick();
        // Disconnecting and then reconnecting makes the service build a new engine file with the
        // saved rules.
        Jobs.runStartedServices(service);
        Jobs.await(() -> "stopped".equals(ObtatixVpnService.snapshot().state), 20_000);
        Jobs.find(activity, VpnPowerButton.class).performClick();
        Jobs.runStartedServices(service);
        Jobs.await(() -> ObtatixVpnService.snapshot().isConnected(), 60_000);
        String engine = new String(Files.readAllBytes(new File(app.getFilesDir(), "engine/mihomo/config.json").toPath()));
        // A saved domain turns into a DOMAIN-SUFFIX rule that routes the site DIRECT.
        assertTrue(engine, engine.contains("\"DOMAIN-SUFFIX,example.net,DIRECT\""));
    }
}
