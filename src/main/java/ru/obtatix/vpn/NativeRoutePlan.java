/*
 * Turns a set of direct IPv4 addresses into the CIDR prefixes that cover all the rest of the IPv4
 * space, so those addresses stay outside the VPN routes. excluding parses and sorts the addresses,
 * then hands each gap between them to range, which splits it into the largest aligned blocks.
 * parse and format convert dotted quads to and from unsigned 32-bit values held in a long.
 */
package ru.obtatix.vpn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

final class NativeRoutePlan {
    static final class Prefix {
        final long first;
        final int length;
        final long last;
        final String address;

        Prefix(long first, int length) {
            this.first = first;
            this.length = length;
            // A length of 0 gives 2^32, which still fits in a long.
            long size = 1L << (32 - length);
            this.last = first + size - 1L;
            this.address = format(first);
        }

        boolean contains(long value) {
            return first <= value && value <= last;
        }
    }

    static final int MAX_ROUTES = 2048;
    static final int MAX_DIRECT_ADDRESSES = 256;

    final List<Prefix> vpnRoutes;
    final int directAddresses;

    private NativeRoutePlan(List<Prefix> routes, int directAddresses) {
        this.vpnRoutes = Collections.unmodifiableList(routes);
        this.directAddresses = directAddresses;
    }

    static NativeRoutePlan excluding(Collection<String> directAddresses)
            throws IOException {
        if (directAddresses == null) {
            throw new IOException("Missing direct route set");
        }
        // The sorted set drops duplicates and orders the addresses, so the gaps computed below
        // never overlap; the cap counts distinct addresses.
        TreeSet<Long> directs = new TreeSet<>();
        for (String address : directAddresses) {
            directs.add(parse(address));
            if (directs.size() > MAX_DIRECT_ADDRESSES) {
                throw new IOException("Direct route capacity exceeded");
            }
        }
        ArrayList<Prefix> routes = new ArrayList<>();
        long next = 0L;
        for (long direct : directs) {
            // When a direct address is 0 or directly follows the previous one, the gap is empty
            // and range adds nothing.
            range(routes, next, direct - 1L);
            next = direct + 1L;
        }
        range(routes, next, 0xffffffffL);
        return new NativeRoutePlan(routes, directs.size());
    }

    private static void range(List<Prefix> routes, long first, long last)
            throws IOException {
        while (first <= last) {
            // Starts from the largest block aligned at first, with zero aligned to the whole
            // space, then halves it until it fits; the range 1..6 becomes 1/32, 2/31, 4/31 and
            // 6/32.
            long size = first == 0L ? (1L << 32) : Long.lowestOneBit(first);
            while (size > last - first + 1L) {
                size >>= 1;
            }
            if (routes.size() >= MAX_ROUTES) {
                throw new IOException("VPN route plan capacity exceeded");
            }
            routes.add(new Prefix(first,
                    32 - Long.numberOfTrailingZeros(size)));
            first += size;
        }
    }

    static long parse(String address) throws IOException {
        // Fifteen characters is the longest possible dotted quad.
        if (address == null || address.length() > 15) {
            throw new IOException("Invalid IPv4 route address");
        }
        // The -1 limit keeps empty parts, so a trailing or doubled dot fails the octet check.
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            throw new IOException("Invalid IPv4 route address");
        }
        long value = 0;
        for (String part : parts) {
            // Rejects leading zeros and more than three digits; values from 256 to 999 are caught
            // just below.
            if (!part.matches("0|[1-9][0-9]{0,2}")) {
                throw new IOException("Invalid IPv4 route address");
            }
            int octet = Integer.parseInt(part);
            if (octet > 255) {
                throw new IOException("Invalid IPv4 route address");
            }
            value = (value << 8) | octet;
        }
        return value;
    }

    static String format(long value) {
        return ((value >>> 24) & 0xffL) + "."
                + ((value >>> 16) & 0xffL) + "."
                + ((value >>> 8) & 0xffL) + "."
                + (value & 0xffL);
    }
}
