/*
 * Parses and builds DNS wire messages with strict checks, throwing IOException on any violation.
 * question accepts only a standard query with one IN-class question whose records end exactly at
 * the array end. inspect checks an upstream reply against its query and collects IPv4 addresses
 * and AAAA presence along the CNAME chain. response builds a header-plus-question reply with a
 * chosen rcode and truncation bit. All three rely on name, which decodes and lowercases a possibly
 * compressed name while bounding hops, label size and total length.
 */
package ru.obtatix.vpn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NativeDnsMessage {
    static final class Question {
        final String host;
        final int type;
        final int kind;
        Question(String host, int type, int kind) {
            this.host = host;
            this.type = type;
            this.kind = kind;
        }
    }

    /**
     * ipv4 holds the formatted addresses found along the CNAME chain, in reply order and without
     * duplicates. ipv6 only says whether any AAAA record was found there. The constructor copies
     * the collection into an unmodifiable list.
     */
    static final class Answer {
        final String host;
        final List<String> ipv4;
        final boolean ipv6;
        Answer(String host, Collection<String> ipv4, boolean ipv6) {
            this.host = host;
            this.ipv4 = Collections.unmodifiableList(new ArrayList<>(ipv4));
            this.ipv6 = ipv6;
        }
    }

    /**
     * end is the offset just past the name where it first appears, that is, after the first
     * compression pointer if there is one.
     */
    private static final class Name {
        final String value;
        final int end;
        Name(String value, int end) { this.value = value; this.end = end; }
    }

    private static IOException invalid() { return new IOException("Invalid DNS message"); }

    /**
     * Big-endian read that throws IOException instead of ArrayIndexOutOfBoundsException when out
     * of range.
     */
    static int u16(byte[] data, int offset) throws IOException {
        if (offset < 0 || offset + 2 > data.length) throw invalid();
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    /**
     * Offsets below 12 are rejected because a name cannot start inside the header. At most 256
     * labels or pointers are followed before the name is rejected.
     */
    private static Name name(byte[] data, int offset) throws IOException {
        StringBuilder out = new StringBuilder();
        int wire = 0;
        int resume = -1;
        for (int hops = 0; hops < 256; hops++) {
            if (offset < 12 || offset >= data.length) throw invalid();
            int length = data[offset++] & 0xff;
            if (length == 0)
                return new Name(out.toString(), resume < 0 ? offset : resume);
            if ((length & 0xc0) == 0xc0) {
                if (offset >= data.length) throw invalid();
                int next = offset + 1;
                offset = ((length & 0x3f) << 8) | (data[offset] & 0xff);
                // compression pointers may only point backwards
                if (offset < 12 || offset >= next - 2) throw invalid();
                // Only the first pointer sets where the record continues. For a pointer at bytes
                // 40-41, next is 42 and the target must be below 40.
                if (resume < 0) resume = next;
                continue;
            }
            if (length > 63 || offset + length > data.length)
                throw invalid();
            // Each label counts its bytes plus its length byte, so with the final zero byte a name
            // stays within 255 bytes; four 63-byte labels add up to 256 and throw.
            wire += length + 1;
            if (wire > 254) throw invalid();
            if (out.length() > 0) out.append('.');
            for (int i = 0; i < length; i++) {
                int c = data[offset++] & 0xff;
                // ASCII uppercase is folded to lowercase so the host comparisons in inspect ignore
                // case. Only letters, digits, hyphen and underscore are accepted.
                if (c >= 'A' && c <= 'Z') c += 32;
                if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
                    || c == '-' || c == '_') out.append((char) c);
                else throw invalid();
            }
        }
        throw invalid();
    }

    /**
     * 17 bytes is a 12-byte header plus the shortest name (one zero byte) plus type and class.
     * Byte 2 must have QR and opcode clear, and there must be exactly one question.
     */
    static Question question(byte[] data) throws IOException {
        if (data == null || data.length < 17 || data.length > 4096
            || (data[2] & 0xf8) != 0 || u16(data, 4) != 1)
            throw invalid();
        Name name = name(data, 12);
        int type = u16(data, name.end);
        int kind = u16(data, name.end + 2);
        int records = u16(data, 6) + u16(data, 8)
            + u16(data, 10);
        if (name.value.isEmpty() || kind != 1
            || skipRecords(data, name.end + 4, records) != data.length)
            throw invalid();
        return new Question(name.value, type, kind);
    }

    private static int skipRecords(byte[] data, int offset, int count) throws IOException {
        // A record needs at least 11 bytes (one name byte plus 10 fixed bytes), so a larger count
        // cannot fit and is rejected before looping.
        if (count > data.length / 11) throw invalid();
        for (int i = 0; i < count; i++) {
            Name name = name(data, offset);
            // After the name come type, class and TTL (8 bytes) and then the data length; the data
            // itself starts at name.end + 10.
            offset = name.end + 10 + u16(data, name.end + 8);
            if (offset > data.length) throw invalid();
        }
        return offset;
    }

    /**
     * Mask 0xfa keeps QR, opcode and TC, so the reply must have QR set, opcode 0 and TC clear,
     * while AA and RD may take any value. Rcode 3 (name error) is allowed alongside 0.
     */
    static Answer inspect(byte[] query, byte[] response) throws IOException {
        Question q = question(query);
        if (response == null || response.length < 17 || response.length > 65535
            || u16(query, 0) != u16(response, 0)
            || (response[2] & 0xfa) != 0x80 || u16(response, 4) != 1)
            throw invalid();
        int rcode = response[3] & 15;
        if (rcode != 0 && rcode != 3) throw invalid();
        Name question = name(response, 12);
        if (!q.host.equals(question.value) || u16(response, question.end) != q.type
            || u16(response, question.end + 2) != q.kind)
            throw invalid();
        int offset = question.end + 4;
        int answers = u16(response, 6);
        int records = answers + u16(response, 8) + u16(response, 10);
        if (records > response.length / 11) throw invalid();
        Map<String, String> cnames = new HashMap<>();
        Map<String, List<String>> ipv4 = new HashMap<>();
        Set<String> ipv6 = new HashSet<>();
        for (int index = 0; index < records; index++) {
            Name owner = name(response, offset);
            int type = u16(response, owner.end);
            int kind = u16(response, owner.end + 2);
            int length = u16(response, owner.end + 8);
            int data = owner.end + 10;
            offset = data + length;
            if (offset > response.length) throw invalid();
            // Only answer-section records of class IN are collected. Authority and additional
            // records are parsed only to check bounds.
            if (index < answers && kind == 1) {
                if (type == 1) {
                    if (length != 4) throw invalid();
                    long address = 0;
                    for (int i = data; i < offset; i++)
                        address = (address << 8) | (response[i] & 255);
                    ipv4.computeIfAbsent(owner.value, k -> new ArrayList<>())
                        .add(NativeRoutePlan.format(address));
                } else if (type == 28) {
                    if (length != 16) throw invalid();
                    ipv6.add(owner.value);
                } else if (type == 5) {
                    Name alias = name(response, data);
                    if (alias.end != offset || alias.value.isEmpty()) throw invalid();
                    // A repeated CNAME owner is allowed only if it names the same target.
                    String old = cnames.put(owner.value, alias.value);
                    if (old != null && !old.equals(alias.value)) throw invalid();
                }
            }
        }
        if (offset != response.length) throw invalid();
        // follow the CNAME chain from the asked host, collecting its addresses
        Set<String> chain = new HashSet<>();
        String host = q.host;
        LinkedHashSet<String> reported = new LinkedHashSet<>();
        boolean aaaa = false;
        // Up to 32 names are visited. A cycle such as a -> b -> a fails on the second a, and a
        // 33rd step also throws.
        for (int i = 0; i < 33; i++) {
            if (i == 32 || !chain.add(host)) throw invalid();
            List<String> values = ipv4.get(host);
            // A name that has a CNAME may not also carry addresses in the same reply.
            if (cnames.containsKey(host) && (values != null || ipv6.contains(host)))
                throw invalid();
            if (values != null) reported.addAll(values);
            aaaa |= ipv6.contains(host);
            host = cnames.get(host);
            if (host == null) break;
        }
        // A name-error reply that still yields addresses is treated as inconsistent.
        if (rcode == 3 && (!reported.isEmpty() || aaaa)) throw invalid();
        return new Answer(q.host, reported, aaaa);
    }

    /**
     * Keeps the query's header and question and drops everything after it. QR is set, TC is
     * optional, the query's RD bit is kept, RA is set with the rcode, and the record counts are
     * zeroed. For example, rcode 2 with RD set gives byte 2 = 0x81 and byte 3 = 0x82.
     */
    static byte[] response(byte[] query, int rcode, boolean truncated) throws IOException {
        question(query);
        byte[] out = Arrays.copyOf(query, name(query, 12).end + 4);
        out[2] = (byte) (0x80 | (truncated ? 2 : 0) | (query[2] & 1));
        out[3] = (byte) (0x80 | rcode);
        for (int i = 6; i < 12; i++) out[i] = 0;
        return out;
    }

}
