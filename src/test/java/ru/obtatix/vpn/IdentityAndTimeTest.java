package ru.obtatix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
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
        prefs.edit().putString("device_id", "ABC").commit();
        String id = InstallationIdentity.getOrCreate(context);
        assertNotEquals("ABC", id);
        assertEquals(UUID.fromString(id).toString(), id);
        assertEquals(id, prefs.getString("device_id", ""));
        assertEquals(id, InstallationIdentity.getOrCreate(context));
    }

    @Test
    public void serverTimestampsNeedAnOffset() {
        assertEquals(Instant.parse("2026-12-17T09:00:00Z"), ServerTimestamp.parse("2026-12-17T12:00:00+03:00"));
        assertEquals(Instant.parse("2026-12-17T09:00:00.250Z"), ServerTimestamp.parse("2026-12-17T09:00:00.25Z"));
        assertThrows(RuntimeException.class, () -> ServerTimestamp.parse("2026-12-17T09:00:00"));
        assertThrows(RuntimeException.class, () -> ServerTimestamp.parse("2026-13-17T09:00:00Z"));
        assertThrows(RuntimeException.class, () -> ServerTimestamp.parse(null));
    }

    @Test
    public void restartBudgetAllowsThreeSpacedRestartsPerTenMinutes() {
        RestartBudget budget = new RestartBudget();
        assertTrue(budget.allow(1_000));
        assertFalse(budget.allow(20_000));
        assertTrue(budget.allow(31_000));
        assertTrue(budget.allow(61_000));
        assertFalse(budget.allow(500_000));
        assertTrue(budget.allow(601_000));
    }
}
