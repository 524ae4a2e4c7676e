/*
 * Checks the summary and row dump that HandoverTrace builds from recorded handover events. Tests
 * write events through the static record and observe calls, then compare automaticSummary's
 * key=value lines or the line count of text(). readinessThenEngineConnectedIsSummarised feeds
 * registration, readiness and engine connection in that order and expects a five-line summary.
 * rowsStayBoundedAndReadable writes past the row cap and expects the dump to keep exactly MAX_ROWS
 * lines.
 */
package ru.obtatix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HandoverTraceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Records a RECOVERY_READINESS observation from the monitor on a worker thread, turning the
     * flag into READY or NOT_READY; only caps varies between calls, the other numbers stay 1 to 5.
     */
    private void readiness(boolean ready, int caps) {
        HandoverTrace.observe(context, HandoverTrace.Event.RECOVERY_READINESS,
                ready ? HandoverTrace.Decision.READY : HandoverTrace.Decision.NOT_READY,
                HandoverTrace.Source.MONITOR, false, 1, 2, caps, 3, 4, 5,
                HandoverTrace.ThreadKind.WORKER);
    }

    @Test
    public void readinessThenEngineConnectedIsSummarised() {
        HandoverTrace.record(context, HandoverTrace.Event.REGISTRATION,
                HandoverTrace.Decision.REGISTERED, 7, true, HandoverTrace.ThreadKind.MAIN);
        readiness(true, 3);
        HandoverTrace.record(context, HandoverTrace.Event.ENGINE_CONNECTED,
                HandoverTrace.Decision.CONNECTED, 7, false, HandoverTrace.ThreadKind.WORKER);
        // The expected summary takes caps 3 from the readiness call and the outcome CONNECTED from
        // the last record; LT5S holds because the three events follow each other at once.
        assertEquals("handover_readiness=READY\nhandover_mode=MIHOMO\nhandover_caps=3"
                + "\nhandover_age=LT5S\nhandover_outcome=CONNECTED",
                HandoverTrace.automaticSummary(context));
    }

    @Test
    public void rowsStayBoundedAndReadable() {
        // One hundred rows, more than the cap, so older rows have to be dropped for the assertion
        // below to pass.
        for (int i = 0; i < 100; i++) {
            HandoverTrace.record(context, HandoverTrace.Event.ROUTE_EVENT,
                    HandoverTrace.Decision.LOST, i, false, HandoverTrace.ThreadKind.MAIN);
        }
        readiness(false, 7);
        String[] rows = HandoverTrace.text().split("\n");
        // After 101 writes the dump still has exactly MAX_ROWS newline-separated rows.
        assertEquals(HandoverTrace.MAX_ROWS, rows.length);
        // The summary still reports the newest readiness after the older rows have been dropped.
        assertTrue(HandoverTrace.automaticSummary(context).startsWith("handover_readiness=NOT_READY\n"));
    }
}
