package ru.obtatix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StandInServicesTest {
    @ClassRule public static final StandIns STAND_INS = new StandIns(false);
    private final Context context = RuntimeEnvironment.getApplication();

    static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** The access terms of the signed-in account, read from the address its profile names. */
    static AccessTerms terms(Context context) throws Exception {
        PoolLease lease = new PoolLease(context);
        lease.api.connectionSession();
        String id = lease.request("connect").getJSONObject("access").getString("id");
        JSONObject profile = lease.api.get("/api/accesses/" + id + "/managed-config/?device_id=" + lease.deviceId);
        lease.release();
        String status = AccessTerms.statusUrl(profile.getJSONObject("rule-providers")
                .getJSONObject("obtatix-policy").getString("url"));
        return AccessTerms.parse(new JSONObject(fetch(status)), 0);
    }

    @Test
    public void sessionNeedsASignIn() throws Exception {
        ApiClient.Failure refused = assertThrows(ApiClient.Failure.class, () -> new ApiClient().session());
        assertEquals(401, refused.status);
        StandIns.signIn();
        JSONObject session = new ApiClient().session();
        assertEquals("demo", session.getJSONObject("user").getString("username"));
        assertFalse(session.getString("csrfToken").isEmpty());
    }

    @Test
    public void leaseConnectsThenReleases() throws Exception {
        StandIns.signIn();
        PoolLease lease = new PoolLease(context);
        lease.api.connectionSession();
        assertEquals("ready", lease.request("connect").getString("state"));
        assertFalse(lease.expired());
        lease.release();
        assertTrue(lease.isEnded());
        assertThrows(Exception.class, lease::heartbeat);
        assertTrue(fetch("https://primary-panel.example/_standin/log")
                .contains("\\\"action\\\":\\\"disconnect\\\",\\\"device_id\\\":\\\"" + lease.deviceId));
    }

    @Test
    public void countriesComeFromThePanel() throws Exception {
        StandIns.signIn();
        AtomicBoolean refreshed = new AtomicBoolean();
        Thread worker = new Thread(() -> refreshed.set(ServerCountries.refresh(context, new ApiClient())));
        worker.start();
        worker.join();
        assertTrue(refreshed.get());
        assertTrue(AutoCountry.isAvailable(ServerCountries.rows(context), "NL"));
        assertFalse(AutoCountry.isAvailable(ServerCountries.rows(context), "US"));
    }

    @Test
    public void unpaidTermsBlock() throws Exception {
        StandIns.signIn();
        AccessTerms terms = terms(context);
        assertTrue(terms.blocked(1));
        assertEquals("https://t.me/obtatix_support", terms.telegram);
    }
}
