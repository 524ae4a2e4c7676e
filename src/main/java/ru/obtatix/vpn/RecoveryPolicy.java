/*
 * Pure rules that decide whether an automatic reconnect should run and how long to wait before it.
 */
package ru.obtatix.vpn;

final class RecoveryPolicy {
    static boolean retry(boolean active, boolean reconnecting, boolean connected,
                         boolean stopped, boolean hasProfile, boolean protectionDisabled,
                         boolean online) {
        return active && !reconnecting && !connected && !stopped && online &&
                (hasProfile || !protectionDisabled);
    }

    /**
     * With protection disabled, waits 2^attempt seconds with attempt clamped to 0..5, so 0 gives
     * 1000, 3 gives 8000 and 5 gives 32000, capped to 30000.
     */
    static long delayMillis(int attempt, boolean protectionDisabled) {
        if (!protectionDisabled) return 2_000L;
        return Math.min(30_000L, 1_000L << Math.max(0, Math.min(5, attempt)));
    }
}
