/*
 * Unit tests under Robolectric for InstallationIdentity and RestartBudget. InstallationIdentity is
 * expected to keep a canonical UUID under "device_id" in the "installation" preferences.
 * RestartBudget is given millisecond timestamps and decides whether each restart is allowed.
 */
package ru.obtatix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdentityAndTimeTest {
    @Test
    public void installationIdIsStoredOnceAndReplacesABadValue() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("installation", Context.MODE_PRIVATE);
        // Seeds a value that is not a UUID, so getOrCreate has to replace it rather than return
        // it.
        prefs.edit().putString("device_id", "ABC").commit();
        String id = InstallationIdentity.getOrCreate(context);
        assertNotEquals("ABC", id);
        // Round-tripping through UUID.fromString proves the id is in canonical UUID form; a
        // malformed string would throw here.
        assertEquals(UUID.fromString(id).toString(), id);
        assertEquals(id, prefs.getString("device_id", ""));
        // A second call must return the stored id, not make a new one.
        assertEquals(id, InstallationIdentity.getOrCreate(context));
    }

    @Test
    public void restartBudgetAllowsThreeSpacedRestartsPerTenMinutes() {
        RestartBudget budget = new RestartBudget();
        // Trace: 1 s allowed; 20 s refused only 19 s later; 31 s and 61 s allowed, making three in
        // the window; 500 s refused as a fourth within ten minutes of 1 s; 601 s allowed once the
        // first restart is 600 000 ms old.
        assertTrue(budget.allow(1_000));
        assertFalse(budget.allow(20_000));
        assertTrue(budget.allow(31_000));
        assertTrue(budget.allow(61_000));
        assertFalse(budget.allow(500_000));
        assertTrue(budget.allow(601_000));
    }
}
