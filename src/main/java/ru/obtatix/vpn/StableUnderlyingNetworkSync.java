/*
 * Runs a retry loop that brings three views of the network into agreement: the current target, the
 * natively bound one and the one published as underlying. Operations supplies the reads and
 * actions; each attempt binds if needed, publishes if needed and rechecks that the target did not
 * change in between. A vanished target or exhausted attempts call failClosed before returning the
 * reason.
 */
package ru.obtatix.vpn;

import java.io.IOException;
import java.util.Objects;

/** Согласует нативную привязку и опубликованную базовую сеть с текущей целевой сетью. */
final class StableUnderlyingNetworkSync {
    static final int DEFAULT_MAX_ATTEMPTS = 3;

    enum Result {
        STABLE,
        NO_TARGET,
        TRANSPORT_NOT_RUNNING,
        CHURN_EXHAUSTED
    }

    interface Operations<N> {
        N currentTarget();

        N nativeBoundTarget();

        N publishedTarget();

        boolean transportRunning();

        void bindNative(N network) throws IOException;

        boolean publishUnderlying(N network) throws IOException;

        void failClosed(Result reason);
    }

    private final int maxAttempts;

    StableUnderlyingNetworkSync() {
        this(DEFAULT_MAX_ATTEMPTS);
    }

    /**
     * At least one attempt is required, otherwise synchronize could never reach STABLE.
     */
    StableUnderlyingNetworkSync(int maxAttempts) {
        if (maxAttempts < 1) throw new IllegalArgumentException("maxAttempts must be positive");
        this.maxAttempts = maxAttempts;
    }

    <N> Result synchronize(Operations<N> operations) throws IOException {
        Objects.requireNonNull(operations, "operations");
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            N target = operations.currentTarget();
            if (target == null) return fail(operations, Result.NO_TARGET);
            // A stopped transport is reported without calling failClosed.
            if (!operations.transportRunning()) return Result.TRANSPORT_NOT_RUNNING;

            if (!Objects.equals(target, operations.nativeBoundTarget())) {
                operations.bindNative(target);
                N bound = operations.currentTarget();
                if (bound == null) return fail(operations, Result.NO_TARGET);
                // If the target moved during binding, the attempt restarts with the new one.
                if (!Objects.equals(target, bound)) continue;
            }

            N afterNative = operations.currentTarget();
            if (afterNative == null) return fail(operations, Result.NO_TARGET);
            if (!Objects.equals(target, afterNative)
                    || !Objects.equals(target, operations.nativeBoundTarget())) {
                continue;
            }

            // Publishing is skipped when the target is already published; a false result throws,
            // without calling failClosed.
            if (!Objects.equals(target, operations.publishedTarget())
                    && !operations.publishUnderlying(target)) {
                throw new IOException("Не удалось выбрать сеть для VPN.");
            }

            N afterPublish = operations.currentTarget();
            if (afterPublish == null) return fail(operations, Result.NO_TARGET);
            // All three values are rechecked after publishing; each target change costs one
            // attempt, so with the default 3 attempts three changes in a row end in
            // CHURN_EXHAUSTED.
            if (!Objects.equals(target, afterPublish)
                    || !Objects.equals(target, operations.nativeBoundTarget())
                    || !Objects.equals(target, operations.publishedTarget())) {
                continue;
            }

            return Result.STABLE;
        }
        return fail(operations, Result.CHURN_EXHAUSTED);
    }

    private static <N> Result fail(Operations<N> operations, Result reason) {
        operations.failClosed(reason);
        return reason;
    }
}
