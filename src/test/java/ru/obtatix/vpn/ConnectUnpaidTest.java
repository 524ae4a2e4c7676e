/*
 * Checks that with unpaid terms every way of starting the VPN ends in the "expired" state with a
 * user-facing message. Before each test, device() signs in, installs the engine, sets up Wi-Fi and
 * marks the VPN permission as granted. Each test then starts a connection from the power button or
 * the quick settings tile and calls expired() to run the started service and wait. One test first
 * picks a country, which is then checked in the lease request recorded in the server log.
 */
package ru.obtatix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.service.quicksettings.Tile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ConnectUnpaidTest {
    /**
     * The false flag sets up access that has ended, so each connect here stops in "expired".
     */
    @ClassRule public static final StandIns STAND_INS = new StandIns(false);
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void device() throws Exception {
        StandIns.signIn();
        StandIns.installEngine(app);
        StandIns.wifi(app);
        ShadowVpnService.setPrepareResult(null);
    }

    /**
     * Builds and runs the service from the started intents, then waits up to 30 seconds for
     * "expired".
     */
    private static void expired() throws Exception {
        Jobs.runStartedServices(null);
        Jobs.await(() -> "expired".equals(ObtatixVpnService.snapshot().state), 30_000);
    }

    @Test
    public void powerButtonWithUnpaidTermsEndsExpired() throws Exception {
        MainActivity activity = Jobs.launch();
        Jobs.find(activity, VpnPowerButton.class).performClick();
        expired();
        assertEquals("Срок доступа закончился. Откройте «Тариф и оплата» для продления.",
                ObtatixVpnService.snapshot().message);
        // The screen follows the STATUS broadcast, which the main thread delivers after the state changes.
        Jobs.await(() -> Jobs.texts(activity).contains(AppLanguage.text(ObtatixVpnService.snapshot().message)), 5_000);
    }

    @Test
    public void chosenCountryReachesTheLeaseRequest() throws Exception {
        // The country refresh runs to the end on a separate thread before the screen opens, so the
        // list already holds the countries.
        Thread refresh = new Thread(() -> ServerCountries.refresh(app, new ApiClient()));
        refresh.start();
        refresh.join();
        MainActivity activity = Jobs.launch();
        Button country = activity.getWindow().getDecorView().findViewWithTag("compact-country");
        country.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView list = Jobs.find(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row's child 1 is taken as a group whose first child is the country-name text.
            // It is compared with the Netherlands name in the resolved language.
            if (((TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0)).getText().toString()
                    .equals(GeneratedTranslations.text("Нидерланды", "Netherlands", AppLanguage.resolved()))) {
                list.performItemClick(row, i, i);
            }
        }
        // The choice is stored as "NL" under "country" in the "interface" preferences.
        assertEquals("NL", app.getSharedPreferences("interface", Context.MODE_PRIVATE).getString("country", ""));
        Jobs.find(activity, VpnPowerButton.class).performClick();
        expired();
        assertTrue(Jobs.serverLog().contains("\\\"location\\\":\\\"NL\\\""));
    }

    @Test
    public void tileTapConnects() throws Exception {
        ServiceController<VpnTileService> tile = Robolectric.buildService(VpnTileService.class).create();
        tile.get().onStartListening();
        // Before the click the tile shows inactive, so any later change comes from the tap.
        assertEquals(Tile.STATE_INACTIVE, tile.get().getQsTile().getState());
        tile.get().onClick();
        expired();
        // The subtitle is updated after the state changes and is awaited for up to 5 seconds.
        Jobs.await(() -> AppUpdates.tr("Доступ закончился", "Access expired").equals(tile.get().getQsTile().getSubtitle()), 5_000);
    }
}
