package ru.obtatix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.View;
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
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ConnectPaidTest {
    @ClassRule public static final StandIns STAND_INS = new StandIns(true);
    private final Context app = RuntimeEnvironment.getApplication();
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
        Jobs.await(() -> ObtatixVpnService.snapshot().isConnected(), 60_000);
    }

    @After
    public void stop() throws Exception {
        if (service == null) return;
        try {
            app.startService(new android.content.Intent(app, ObtatixVpnService.class)
                    .setAction(ObtatixVpnService.ACTION_DISCONNECT));
            Jobs.runStartedServices(service);
            Jobs.await(() -> "stopped".equals(ObtatixVpnService.snapshot().state), 20_000);
        } finally {
            service.destroy();
        }
    }

    @Test
    public void powerButtonWithPaidTermsConnects() throws Exception {
        connect();
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(901));
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "engine/mihomo/engine.log").toPath()));
        assertTrue(log, log.contains("RESTful API listening"));
    }

    @Test
    public void notificationButtonDisconnects() throws Exception {
        connect();
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(901);
        View small = shown.contentView.apply(app, new FrameLayout(app));
        small.findViewById(R.id.btn1).performClick();
        Jobs.runStartedServices(service);
        Jobs.await(() -> "stopped".equals(ObtatixVpnService.snapshot().state), 20_000);
    }

    @Test
    public void lostNetworkComesBackConnected() throws Exception {
        connect();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        Network wifi = manager.getActiveNetwork();
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(wifi);
        Runnable available = () -> {
            for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
                callback.onAvailable(wifi);
                callback.onCapabilitiesChanged(wifi, capabilities);
            }
        };
        available.run();
        Jobs.await(() -> wifi.equals(MultiPathProfile.underlying), 20_000);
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
        Jobs.await(() -> {
            try {
                return StandInServicesTest.fetch("https://primary-panel.example/_standin/log")
                        .contains("\\\"action\\\":\\\"disconnect\\\"");
            } catch (Exception e) {
                return false;
            }
        }, 10_000);
    }
}
