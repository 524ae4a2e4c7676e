package ru.obtatix.vpn;

import static org.junit.Assert.assertEquals;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ConnectUnpaidTest {
    @ClassRule public static final StandIns STAND_INS = new StandIns(false);

    @Test
    public void powerButtonWithUnpaidTermsEndsExpired() throws Exception {
        StandIns.signIn();
        StandIns.installEngine(RuntimeEnvironment.getApplication());
        StandIns.wifi(RuntimeEnvironment.getApplication());
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = Jobs.launch();
        Jobs.find(activity, VpnPowerButton.class).performClick();
        Jobs.runStartedServices(null);
        Jobs.await(() -> "expired".equals(ObtatixVpnService.snapshot().state), 30_000);
        assertEquals("Срок доступа закончился. Откройте «Тариф и оплата» для продления.",
                ObtatixVpnService.snapshot().message);
    }
}
