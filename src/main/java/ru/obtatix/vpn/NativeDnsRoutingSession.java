/*
 * Tracks which IPv4 addresses from DNS answers a routing policy sends directly and keeps the
 * native route plan in step with them. Each prepare call inspects a response against its question
 * and checks the addresses against earlier claims. When the set of direct addresses changes, it
 * builds a plan that excludes them and passes it to the updater before recording anything. A
 * failed update marks the session failed, and prepare then refuses every later call, as it does
 * after close. All state is guarded by the session's own lock.
 */
package ru.obtatix.vpn;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class NativeDnsRoutingSession {
    interface Updater {
        void apply(NativeRoutePlan plan) throws IOException;
    }

    private static final int MAX_SESSION_ADDRESSES = 8192;

    private final NativeRoutingPolicy policy;
    private final Updater updater;
    /**
     * Maps each address seen so far to whether it was routed direct; an address keeps its first
     * route until close, and a later answer giving it the other route throws.
     */
    private final Map<String, Boolean> claims = new HashMap<>();
    /**
     * Direct addresses currently excluded from the VPN routes, in the order they were first added.
     */
    private final Set<String> pinned = new LinkedHashSet<>();
    private boolean closed;
    private boolean failed;

    NativeDnsRoutingSession(NativeRoutingPolicy policy, Updater updater) {
        if (policy == null || updater == null) {
            throw new IllegalArgumentException("Missing DNS routing dependency");
        }
        this.policy = policy;
        this.updater = updater;
    }

    synchronized boolean failed() {
        return failed;
    }

    synchronized void prepare(byte[] response, byte[] question) throws IOException {
        if (closed || failed) {
            throw new IOException("DNS routing session closed");
        }
        NativeDnsMessage.Answer answer = NativeDnsMessage.inspect(response, question);
        boolean direct = policy.isDnsDirect(answer.host);
        if (direct && answer.ipv6) {
            throw new IOException("IPv6 direct routing unavailable");
        }
        // Works on a copy so that pinned and claims stay untouched if any check below or the
        // update throws.
        Set<String> next = new LinkedHashSet<>(pinned);
        int added = 0;
        for (String address : answer.ipv4) {
            Boolean existing = claims.get(address);
            if (existing != null && existing != direct) {
                throw new IOException("Conflicting destination routes");
            }
            if (existing == null) {
                // Only addresses new to the session count toward the cap, so repeated answers cost
                // nothing; with 8190 claims and 3 new addresses, 8193 exceeds 8192 and the call
                // throws.
                added++;
            }
            if (direct) {
                if (!publicAddress(address)) {
                    throw new IOException("Non-public direct destination");
                }
                next.add(address);
            }
        }
        if (claims.size() + added > MAX_SESSION_ADDRESSES) {
            throw new IOException("DNS routing session capacity exceeded");
        }
        // Answers routed through the VPN, or direct ones already pinned, leave the set unchanged
        // and need no native update.
        if (!next.equals(pinned)) {
            NativeRoutePlan plan = NativeRoutePlan.excluding(next);
            try {
                updater.apply(plan);
            } catch (IOException | RuntimeException e) {
                failed = true;
                throw new IOException("Native route update failed", e);
            }
        }
        // Claims are recorded only after the update succeeded, so a rejected answer leaves no
        // trace.
        for (String address : answer.ipv4) {
            claims.put(address, direct);
        }
        pinned.clear();
        pinned.addAll(next);
    }

    synchronized void close() {
        closed = true;
        pinned.clear();
        claims.clear();
    }

    private static boolean publicAddress(String address) throws IOException {
        long value = NativeRoutePlan.parse(address);
        String[] reserved = {"0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10",
                "127.0.0.0/8", "169.254.0.0/16", "172.16.0.0/12",
                "192.0.0.0/24", "192.0.2.0/24", "192.168.0.0/16",
                "198.18.0.0/15", "198.51.100.0/24", "203.0.113.0/24",
                "224.0.0.0/3"};
        for (String item : reserved) {
            String[] parts = item.split("/");
            long mask = (0xffffffffL << (32 - Integer.parseInt(parts[1]))) & 0xffffffffL;
            if ((value & mask) == NativeRoutePlan.parse(parts[0])) {
                return false;
            }
        }
        return true;
    }
}
