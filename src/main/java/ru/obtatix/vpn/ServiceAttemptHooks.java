/*
 * Keeps per-owner attempt state for connection diagnostics and forwards accepted events to a Sink.
 * capture turns a lowercase UUID string into a Ref, and every Ref for the same owner shares one
 * State. record checks and updates that State before passing the event on, and phase and
 * everConnected read it back. The identity map is guarded by this object's lock, and each State by
 * its own monitor, so record calls for different owners do not block each other. cause maps a
 * failure and the last known phase to a diagnostic cause.
 */
package ru.obtatix.vpn;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.UnresolvedAddressException;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import ru.obtatix.vpn.diagnostics.BetaAttempt;

final class ServiceAttemptHooks {
    interface Sink {
        void record(UUID owner, BetaAttempt.Kind kind, BetaAttempt.Network network, BetaAttempt.Cause cause);
    }

    /**
     * Handle returned by capture. It holds the State directly, so it keeps working after its owner
     * is evicted from the map, but a later capture of that id gets a fresh State.
     */
    static final class Ref {
        final UUID id;
        final long ticket;
        private final State state;
        private Ref(UUID i, long t, State s) { id = i; ticket = t; state = s; }
    }

    enum Phase { UNKNOWN, AUTH, CONFIG, BUILD, TUNNEL, ENGINE, SERVER, CONNECTED }

    /**
     * Flags that gate record: connected and disconnect are set only once, handover and recovery
     * toggle between start and end, and terminal refuses every later event.
     */
    private static final class State {
        Phase phase = Phase.UNKNOWN;
        boolean connected;
        boolean disconnect;
        boolean terminal;
        boolean handover;
        boolean recovery;
    }

    private final LinkedHashMap<UUID, State> identities = new LinkedHashMap<>();
    private final Sink sink;

    ServiceAttemptHooks(Sink s) { sink = s; }

    synchronized Ref capture(long ticket, String rawOwner) {
        // Only the lowercase hyphenated form is accepted, so an uppercase id yields null before
        // parsing.
        if (rawOwner == null || !rawOwner.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) return null;
        final UUID id;
        try { id = UUID.fromString(rawOwner); } catch (IllegalArgumentException ignored) { return null; }
        State state = identities.get(id);
        // LinkedHashMap keeps insertion order and get does not change it, so the first key is the
        // earliest captured id still retained.
        if (state == null) {
            // Drop the oldest identity once the cap is reached.
            if (identities.size() == 64) identities.remove(identities.keySet().iterator().next());
            state = new State();
            identities.put(id, state);
        }
        return new Ref(id, ticket, state);
    }

    int retainedIdentities() {
        synchronized (this) { return identities.size(); }
    }

    boolean everConnected(Ref r) {
        if (r == null) return false;
        synchronized (r.state) { return r.state.connected; }
    }

    Phase phase(Ref r) {
        if (r == null) return Phase.UNKNOWN;
        synchronized (r.state) { return r.state.phase; }
    }

    boolean record(
        Ref r,
        BetaAttempt.Kind kind,
        BetaAttempt.Network network,
        BetaAttempt.Cause cause
    ) {
        if (r == null || kind == null || network == null || cause == null) return false;
        synchronized (r.state) {
            final State s = r.state;
            if (s.terminal) return false;
            if (kind == BetaAttempt.Kind.CONNECTED) {
                if (s.connected) return false;
                s.connected = true;
            }
            if (kind == BetaAttempt.Kind.DISCONNECT_REQUEST) {
                if (s.disconnect) return false;
                s.disconnect = true;
            }
            if (kind == BetaAttempt.Kind.HANDOVER_START) {
                if (s.handover) return false;
                s.handover = true;
            }
            if (kind == BetaAttempt.Kind.HANDOVER_END) {
                if (!s.handover) return false;
                s.handover = false;
            }
            if (kind == BetaAttempt.Kind.RECOVERY_START) {
                if (s.recovery) return false;
                s.recovery = true;
            }
            if (kind == BetaAttempt.Kind.RECOVERY_END) {
                if (!s.recovery) return false;
                s.recovery = false;
            }
            switch (kind) {
                case AUTH_START: s.phase = Phase.AUTH; break;
                case CONFIG_START: s.phase = Phase.CONFIG; break;
                case BUILD_START: s.phase = Phase.BUILD; break;
                case TUNNEL_INSTALL: s.phase = Phase.TUNNEL; break;
                case ENGINE_START: s.phase = Phase.ENGINE; break;
                case SERVER_CHECK: s.phase = Phase.SERVER; break;
                case CONNECTED: s.phase = Phase.CONNECTED; break;
                default: break;
            }
            // This is set after the phase switch, and the terminal event itself is still
            // forwarded; only the events that follow it are refused.
            if (
                kind == BetaAttempt.Kind.FAILURE
                    || kind == BetaAttempt.Kind.CANCEL
                    || kind == BetaAttempt.Kind.DISCONNECTED
            ) s.terminal = true;
            // The sink runs under the State lock, and the flags set above stay set if it throws.
            // For example, a CONNECTED whose sink call failed still blocks a second CONNECTED,
            // even though this call returned false.
            try {
                sink.record(r.id, kind, network, cause);
                return true;
            } catch (RuntimeException ignored) {
                return false;
            }
        }
    }

    static BetaAttempt.Cause cause(Throwable t, boolean auth, Phase phase) {
        if (auth) return BetaAttempt.Cause.AUTH;
        Throwable c = t;
        // Walks at most eight links of the cause chain and returns on the first link that matches;
        // within one link, cancellation is checked before timeout and DNS.
        for (int depth = 0; depth < 8 && c != null; ++depth, c = c.getCause()) {
            if (c instanceof CancellationException || c instanceof InterruptedException) return BetaAttempt.Cause.CANCELLED;
            if (c instanceof SocketTimeoutException || c instanceof TimeoutException) return BetaAttempt.Cause.TIMEOUT;
            if (c instanceof UnknownHostException || c instanceof UnresolvedAddressException) return BetaAttempt.Cause.DNS;
        }
        // && binds tighter than ||, so BUILD always gives CONFIG. CONFIG gives CONFIG only when
        // the outer throwable itself is an IllegalArgumentException, so an IllegalStateException
        // in CONFIG falls through to UNKNOWN.
        if (phase == Phase.BUILD || phase == Phase.CONFIG && t instanceof IllegalArgumentException) return BetaAttempt.Cause.CONFIG;
        if (phase == Phase.ENGINE || phase == Phase.TUNNEL) return BetaAttempt.Cause.ENGINE;
        return BetaAttempt.Cause.UNKNOWN;
    }
}
