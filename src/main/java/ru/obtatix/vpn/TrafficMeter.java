package ru.obtatix.vpn;

/**
 * Turns cumulative rx/tx byte counters into per-second rates and running totals.
 *
 *   - the first reading only latches a baseline,
 *   - any counter regression re-latches the baseline while keeping the totals
 *     reached so far,
 *   - after a gap, the next reading reports zero rates.
 */
final class TrafficMeter {

    /** Per-second rates and byte totals since the baseline. */
    static final class Sample {
        final long downPerSec, upPerSec, totalDown, totalUp;

        Sample(long downPerSec, long upPerSec, long totalDown, long totalUp) {
            this.downPerSec = downPerSec;
            this.upPerSec = upPerSec;
            this.totalDown = totalDown;
            this.totalUp = totalUp;
        }

        long total() { return totalDown + totalUp; }
    }

    /**
     * The base values are the counter readings that correspond to zero totals, so totals are the
     * current counters minus the base.
     */
    private long baseRx, baseTx, lastRx, lastTx, lastAt;
    private boolean havePrev, gap;
    private Sample last = new Sample(0, 0, 0, 0);

    /** Forget everything: the next counters latch a fresh baseline. */
    synchronized void reset() {
        havePrev = false;
        gap = false;
        last = new Sample(0, 0, 0, 0);
    }

    synchronized Sample last() { return last; }

    /** The next non-latching reading reports zero rates while keeping the totals. */
    synchronized void markGap() {
        gap = true;
    }

    /** Feed one raw counter reading taken at nowMs; negative counters are ignored. */
    synchronized Sample sample(long rx, long tx, long nowMs) {
        // Negative counters return the previous sample and leave the baseline, last readings and
        // timestamp untouched.
        if (rx < 0 || tx < 0) return last;
        Sample s;
        if (!havePrev || rx < lastRx || tx < lastTx) {
            // First reading or a counter regression: latch, report no rate.
            long totalDown = havePrev ? last.totalDown : 0;
            long totalUp = havePrev ? last.totalUp : 0;
            // The baseline is shifted so totals continue from where they were. For example, with
            // totals of 1000 and a counter that restarts at 50, the base becomes -950, and a later
            // reading of 150 reports 1100.
            baseRx = rx - totalDown;
            baseTx = tx - totalUp;
            havePrev = true;
            s = new Sample(0, 0, totalDown, totalUp);
        } else {
            // Rates are bytes per second: 3000 bytes over 1500 ms gives 2000.
            long ms = nowMs - lastAt;
            // An interval of zero or less repeats the previous rate instead of dividing by it.
            long dRx = gap ? 0 : ms > 0 ? ((rx - lastRx) * 1000L) / ms : last.downPerSec;
            long dTx = gap ? 0 : ms > 0 ? ((tx - lastTx) * 1000L) / ms : last.upPerSec;
            // The gap flag covers only one non-latching reading.
            gap = false;
            s = new Sample(dRx, dTx, rx - baseRx, tx - baseTx);
        }
        lastRx = rx;
        lastTx = tx;
        lastAt = nowMs;
        last = s;
        return s;
    }

    /**
     * Sums the values of all lines starting with "rx_bytes=" or "tx_bytes=".
     * Returns {rx, tx}, or null when the text is missing or too long, a value
     * is malformed, or no counter line is present.
     */
    static long[] parseTransfer(String text) {
        if (text == null || text.length() > 32768) return null;
        long rx = 0, tx = 0;
        boolean any = false;
        for (String line : text.split("\n")) {
            boolean isRx = line.startsWith("rx_bytes=");
            boolean isTx = line.startsWith("tx_bytes=");
            if (!isRx && !isTx) continue;
            // Both prefixes are nine characters long, so one length strips either.
            String value = line.substring("rx_bytes=".length());
            // At most 18 digits always fits a long. A sign, space or empty value rejects the whole
            // text.
            if (!value.matches("[0-9]{1,18}")) return null;
            long bytes = Long.parseLong(value);
            if (isRx) rx += bytes; else tx += bytes;
            any = true;
        }
        return any ? new long[]{rx, tx} : null;
    }
}
