/*
 * Turns progress samples into a speed estimate and idle time and formats them as a three-line
 * status text. Callers pass byte counts with millisecond timestamps to sample, then call describe.
 */
package ru.obtatix.vpn;

import java.util.Locale;

final class UpdateTransfer {
    private long previous = -1;
    private long lastChange;

    private double speed;
    private long lastTime;

    void sample(long downloaded, long now) {
        downloaded = Math.max(0, downloaded);
        // The first sample, or a byte count that went backwards, resets the baseline and sets
        // speed to 0.
        if (previous < 0 || downloaded < previous) {
            previous = downloaded;
            lastTime = now;
            lastChange = now;
            speed = 0;
            return;
        }
        if (downloaded > previous) {
            long elapsed = now - lastTime;
            // Speed is in bytes per second: 500000 new bytes over 250 ms gives 2000000.
            if (elapsed > 0) speed = (downloaded - previous) * 1000.0 / elapsed;
            previous = downloaded;
            lastChange = now;
            lastTime = now;
        }
        // Five seconds without new bytes drops the speed to 0.
        if (now - lastChange >= 5000) speed = 0;
    }

    long idleSeconds(long now) {
        return Math.max(0, (now - lastChange) / 1000);
    }

    static String size(long bytes) {
        // Uses decimal megabytes: 1500000 bytes prints as 1.5 MB.
        return String.format(Locale.ROOT, "%.1f MB", Math.max(0, bytes) / 1_000_000.0);
    }

    String describe(long downloaded, long total) {
        String speedText = speed >= 1_000_000
                ? String.format(Locale.ROOT, "%.1f MB/s", speed / 1_000_000)
                : String.format(Locale.ROOT, "%.0f KB/s", speed / 1000);
        String remaining = AppUpdates.tr("Осталось: рассчитываем…", "Remaining: calculating…");
        if (speed > 0 && total > downloaded) {
            long seconds = (long) Math.ceil((total - downloaded) / speed);
            // Minutes round up: 61 seconds gives (61 + 59) / 60 = 2 min.
            remaining = AppUpdates.tr("Примерно осталось: ", "Estimated remaining: ")
                    + (seconds < 60
                    ? seconds + AppUpdates.tr(" с", " s")
                    : (seconds + 59) / 60 + AppUpdates.tr(" мин", " min"));
        }
        return size(downloaded) + " / " + (total > 0 ? size(total) : "—")
                + "\n" + AppUpdates.tr("Скорость: ", "Speed: ") + speedText
                + "\n" + remaining;
    }
}
