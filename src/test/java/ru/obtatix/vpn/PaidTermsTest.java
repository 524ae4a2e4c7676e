package ru.obtatix.vpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaidTermsTest {
    @ClassRule public static final StandIns STAND_INS = new StandIns(true);

    @Test
    public void paidTermsLetTheTunnelStart() throws Exception {
        StandIns.signIn();
        AccessTerms terms = StandInServicesTest.terms(RuntimeEnvironment.getApplication());
        assertFalse(terms.blocked(1));
        assertTrue(terms.remainingMillis(1) > 29L * 24 * 3600 * 1000);
    }
}
