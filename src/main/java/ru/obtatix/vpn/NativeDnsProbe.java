/*
 * Checks whether an upstream DNS server answers a query sent over UDP from a given local address,
 * within one second. ready builds the query with a random two-byte ID and returns true only if
 * valid accepts the reply. Any exception in ready gives false. valid and nameEnd re-check the
 * reply's header and record bounds without throwing.
 */
package ru.obtatix.vpn;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

final class NativeDnsProbe {
    static boolean ready(String address) {
        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.bind(new InetSocketAddress(InetAddress.getByName(address), 0));
            socket.connect(InetAddress.getByName(""), 53);
            socket.setSoTimeout(1000);

            byte[] header = {0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0};
            byte[] id = new byte[2];
            // The random ID lets valid match the reply to this query.
            new SecureRandom().nextBytes(id);
            header[0] = id[0];
            header[1] = id[1];

            ByteArrayOutputStream query = new ByteArrayOutputStream();
            query.write(header);
            for (String label : "".split("\\.")) {
                byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
                query.write(bytes.length);
                query.write(bytes);
            }
            query.write(new byte[]{});
            byte[] out = query.toByteArray();

            socket.send(new DatagramPacket(out, out.length));
            byte[] response = new byte[4096];
            DatagramPacket packet = new DatagramPacket(response, response.length);
            socket.receive(packet);
            return valid(out, response, packet.getLength());
        } catch (Exception e) { return false; }
    }

    /**
     * n is the received length. The reply must be at least as long as the query, echo its ID, and
     * have QR set. Opcode and TC must be clear (mask 0x7a), rcode must be 0, and there must be one
     * question and at least one answer. The question bytes must match the query's byte for byte,
     * so records start at query.length.
     */
    static boolean valid(byte[] query, byte[] response, int n) {
        if (query == null || response == null || n < query.length
            || n > response.length || query.length < 17)
            return false;
        if (response[0] != query[0] || response[1] != query[1]
            || (response[2] & 0x80) == 0 || (response[2] & 0x7a) != 0
            || (response[3] & 0xf) != 0 || response[4] != 0 || response[5] != 1
            || (response[6] == 0 && response[7] == 0))
            return false;
        for (int i = 12; i < query.length; i++) if (query[i] != response[i]) return false;

        int offset = query.length;
        int answers = u16(response, 6);
        int records = answers + u16(response, 8)
            + u16(response, 10);
        // Each record takes at least 11 bytes, so a larger count cannot fit in n bytes.
        if (records > n / 11) return false;
        boolean ipv4 = false;
        for (int i = 0; i < records; i++) {
            int after = nameEnd(response, offset, n);
            if (after < 0 || after + 10 > n) return false;
            int type = u16(response, after);
            int cls = u16(response, after + 2);
            int length = u16(response, after + 8);
            offset = after + 10 + length;
            if (offset > n) return false;
            // At least one answer-section IN A record with exactly 4 data bytes is required, and
            // the records must end exactly at n.
            if (i < answers && type == 1 && cls == 1) {
                if (length != 4) return false;
                ipv4 = true;
            }
        }
        return ipv4 && offset == n;
    }

    /**
     * No bounds check here: callers read only offsets 6-10 of a reply at least 17 bytes long, or
     * offsets already checked against n.
     */
    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xff) * 256) + (data[offset + 1] & 0xff);
    }

    /**
     * Returns the offset just past the name, or -1 in place of an exception. It follows the same
     * backward-only pointer rule and 254-byte limit as NativeDnsMessage.name, with at most 128
     * steps and no check of label characters.
     */
    private static int nameEnd(byte[] data, int offset, int n) {
        int wire = 0;
        int end = -1;
        for (int i = 0; i < 128; i++) {
            if (offset >= n) return -1;
            int length = data[offset++] & 0xff;
            if (length == 0) return end >= 0 ? end : offset;
            if ((length & 0xc0) == 0xc0) {
                if (offset >= n) return -1;
                int next = offset + 1;
                offset = ((length & 0x3f) * 256) + (data[offset] & 0xff);
                if (offset < 12 || offset >= next - 2) return -1;
                if (end < 0) end = next;
                continue;
            }
            if (length > 63 || offset + length > n) return -1;
            offset += length;
            wire += length + 1;
            if (wire > 254) return -1;
        }
        return -1;
    }
}
