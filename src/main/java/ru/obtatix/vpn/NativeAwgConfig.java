/*
 * Turns a runtime JSON configuration that holds exactly one wireguard peer into the key=value text
 * the native tunnel reads, and keeps the tunnel address, server and MTU beside it.
 * fromValidatedRuntime checks each field through the number, ipv4 and key helpers, each of which
 * throws IOException at the first bad value. Lines are appended in a fixed order: private key,
 * numeric options, optional signature lines, then the peer block. Any other exception from JSON
 * access or Base64 decoding becomes one generic IOException.
 */
package ru.obtatix.vpn;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAwgConfig {
    final String address;
    final String server;
    final int mtu;
    final String settings;

    private NativeAwgConfig(String address, String server, int mtu, String settings) {
        this.address = address;
        this.server = server;
        this.mtu = mtu;
        this.settings = settings;
    }

    static NativeAwgConfig fromValidatedRuntime(JSONObject config) throws IOException {
        try {
            JSONArray peers = config.getJSONArray("proxies");
            if (peers.length() != 1) {
                throw new IOException("Invalid native peer count");
            }
            JSONObject peer = peers.getJSONObject(0);
            if (!"wireguard".equals(peer.getString("type"))) {
                throw new IOException("Invalid native transport");
            }
            String address = ipv4(peer.getString("ip"));
            String server = ipv4(peer.getString("server"));
            int last = Integer.parseInt(address.substring(address.lastIndexOf('.') + 1));
            if (!address.startsWith("10.90.0.") || last < 2 || last > 201 || server.startsWith("10.90.0.")) {
                throw new IOException("Invalid native address");
            }
            int port = (int) number(peer, "port", 1, 65535);
            int mtu = (int) number(peer, "mtu", 1280, 1500);
            StringBuilder builder = new StringBuilder();
            builder.append("private_key=").append(key(peer, "private-key")).append('\n');
            JSONObject options = peer.getJSONObject("amnezia-wg-option");
            String[] names = {"jc", "jmin", "jmax", "s1", "s2", "s3", "s4", "h1", "h2", "h3", "h4"};
            for (String name : names) {
                // Keys starting with h may go up to 4294967295, the unsigned 32-bit maximum. All
                // other keys stop at 65535.
                builder.append(name).append('=').append(number(options, name, 0, name.startsWith("h") ? 4294967295L : 65535L)).append('\n');
            }
            // jmin and jmax are read again after the loop has validated both. A jmin above jmax is
            // rejected only here, after the text is built but before anything is returned.
            if (number(options, "jmin", 0, 65535) > number(options, "jmax", 0, 65535)) {
                throw new IOException("Invalid native parameters");
            }
            for (String name : new String[]{"i1", "i2", "i3", "i4", "i5"}) {
                if (options.has(name)) {
                    builder.append(name).append('=').append(AwgSignature.validate(options.getString(name))).append('\n');
                }
            }
            // Block for the single peer: allowed IPs cover every IPv4 and IPv6 address, the
            // endpoint is written as server:port, and the keepalive is 25 seconds.
            builder.append("replace_peers=true\n")
                    .append("public_key=").append(key(peer, "public-key")).append("\n")
                    .append("preshared_key=").append(key(peer, "pre-shared-key")).append("\n")
                    .append("endpoint=").append(server).append(':').append(port).append("\n")
                    .append("allowed_ip=0.0.0.0/0\nallowed_ip=::/0\n")
                    .append("persistent_keepalive_interval=25\n");
            return new NativeAwgConfig(address, server, mtu, builder.toString());
        } catch (IOException exception) {
            // Rethrown unchanged so a helper's specific message survives; only the next catch
            // collapses other failures.
            throw exception;
        } catch (Exception exception) {
            throw new IOException("Invalid native configuration");
        }
    }

    private static long number(JSONObject square, String key, long low, long high) throws Exception {
        String text = String.valueOf(square.get(key));
        // String.valueOf lets a JSON number and a numeric string pass alike. 25 passes, while text
        // such as 25.0, -1 or eleven digits fails the pattern.
        if (!text.matches("[0-9]{1,10}")) {
            throw new IOException("Invalid native number");
        }
        long value = Long.parseLong(text);
        if (value < low || value > high) {
            throw new IOException("Invalid native range");
        }
        return value;
    }

    private static String ipv4(String value) throws IOException {
        if (!value.matches("(0|[1-9][0-9]{0,2})(\\.(0|[1-9][0-9]{0,2})){3}")) {
            throw new IOException("Invalid native IP");
        }
        for (String part : value.split("\\.")) {
            if (Integer.parseInt(part) > 255) {
                throw new IOException("Invalid native IP");
            }
        }
        return value;
    }

    private static String key(JSONObject square, String key) throws Exception {
        String encoded = square.getString(key);
        byte[] decoded = Base64.getDecoder().decode(encoded);
        try {
            // Requires 32 bytes in canonical padded Base64, meaning exactly 44 characters that
            // re-encode to the same text. The key is then written as 64 lowercase hex digits.
            if (decoded.length != 32 || encoded.length() != 44
                    || !Base64.getEncoder().encodeToString(decoded).equals(encoded)) {
                throw new IOException("Invalid native key");
            }
            char[] hex = "0123456789abcdef".toCharArray();
            StringBuilder value = new StringBuilder(64);
            for (byte item : decoded) {
                value.append(hex[(item & 0xff) >>> 4]).append(hex[item & 0x0f]);
            }
            return value.toString();
        } finally {
            // Clears the decoded key bytes whether the checks pass or throw.
            java.util.Arrays.fill(decoded, (byte) 0);
        }
    }

    @Override
    public String toString() {
        // Keeps the settings text, which contains the private and preshared keys, out of any
        // string conversion.
        return "Native AWG configuration [private]";
    }
}
