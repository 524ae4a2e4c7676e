/*
 * Validates and decodes the routing snapshot. parse reads an envelope holding a version, a
 * lowercase hex SHA-256 and Base64 data, and checks the digest against the decoded bytes. Only
 * then does it parse those bytes as a snapshot whose default route must be vpn, returning its
 * three rule lists in a RoutingRuleCompiler.Base. object enforces the size cap, strict UTF-8 and
 * the Strict grammar before org.json builds the object, while keys, integer, string and array give
 * the exact field and type checks that the binding class reuses.
 */
package ru.obtatix.vpn;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoutingBase {
    static final int MAX = 4 * 1024 * 1024;

    /**
     * Oversized payloads are rejected before decoding. Malformed UTF-8 throws instead of being
     * replaced, and Strict must accept the text before org.json parses it.
     */
    static JSONObject object(byte[] payload) throws Exception {
        if (payload.length > MAX) throw new IOException("Routing snapshot too large");
        String text = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(payload)).toString();
        new Strict(text).validate();
        return new JSONObject(text);
    }

    /**
     * The object's key set must equal the required names exactly. With required a and b, an object
     * holding a and c fails as unknown on c, and one holding only a fails as missing. Repeated
     * required names count once.
     */
    static void keys(JSONObject object, String... required) throws Exception {
        Set<String> expected = new HashSet<>(Arrays.asList(required));
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            if (!expected.remove(iterator.next())) {
                throw new IOException("Unknown routing field");
            }
        }
        if (!expected.isEmpty()) throw new IOException("Missing routing field");
    }

    /**
     * Accepts only values org.json stored as Integer or Long within 0..Integer.MAX_VALUE, so 1.0,
     * "1", -1 and 2147483648 are all rejected.
     */
    static int integer(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof Integer) && !(value instanceof Long)
            || ((Number) value).longValue() < 0
            || ((Number) value).longValue() > Integer.MAX_VALUE) {
            throw new IOException("Invalid routing integer");
        }
        return ((Number) value).intValue();
    }

    static String string(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof String)) throw new IOException("Invalid routing text");
        return (String) value;
    }

    static RoutingRuleCompiler.Base parse(JSONObject envelope) throws Exception {
        keys(envelope, "version", "sha256", "data");
        if (integer(envelope, "version") != 1) {
            throw new IOException("Unsupported routing schema");
        }
        String sha256 = string(envelope, "sha256");
        String encoded = string(envelope, "data");
        // The text length is capped before decoding. The digest must be lowercase because it is
        // compared as a string with hex output.
        if (!sha256.matches("[a-f0-9]{64}")
            || encoded.length() > MAX
            || !encoded.matches("[A-Za-z0-9+/]*={0,2}")
        ) {
            throw new IOException("Invalid routing envelope");
        }
        byte[] decoded = Base64.getDecoder().decode(encoded);
        if (decoded.length > MAX) throw new IOException("Routing snapshot too large");
        // Integrity is checked over the decoded bytes before any JSON parsing of them.
        if (!hex(MessageDigest.getInstance("SHA-256").digest(decoded))
            .equals(sha256)) {
            throw new IOException("Routing integrity mismatch");
        }
        JSONObject snapshot = object(decoded);
        keys(snapshot, "version", "default_route", "direct_domains",
            "vpn_overrides", "direct_ipv4");
        if (integer(snapshot, "version") != 1
            || !string(snapshot, "default_route").equals("vpn")) {
            throw new IOException("Unsupported routing default");
        }
        return new RoutingRuleCompiler.Base(sha256,
            array(snapshot, "direct_domains"),
            array(snapshot, "vpn_overrides"),
            array(snapshot, "direct_ipv4"));
    }

    static List<String> array(JSONObject object, String key) throws Exception {
        Object raw = object.get(key);
        if (!(raw instanceof JSONArray)) {
            throw new IOException("Routing array required");
        }
        JSONArray rows = (JSONArray) raw;
        // At most 100000 entries are allowed, and each must be a JSON string; null or numbers are
        // rejected rather than converted.
        if (rows.length() > 100_000) {
            throw new IOException("Routing array too large");
        }
        List<String> rules = new ArrayList<>();
        for (int index = 0; index < rows.length(); index++) {
            Object value = rows.get(index);
            if (!(value instanceof String)) throw new IOException("Routing entry must be text");
            rules.add((String) value);
        }
        return rules;
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) {
            // Masking with 255 drops the sign, so byte -1 prints as ff; each byte gives two
            // lowercase digits.
            out.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        return out.toString();
    }

    /**
     * Recursive-descent checker that accepts only plain JSON. It rejects duplicate keys within one
     * object, bad escapes or raw control characters in strings, malformed numbers, trailing
     * commas, nesting past 16 levels and more than 500000 values in all. at is the read position
     * shared by every method.
     */
    static final class Strict {
        final String s;
        int at;
        int nodes;

        Strict(String value) {
            s = value;
        }

        /**
         * After the single top-level value only whitespace may remain, so two concatenated
         * documents fail.
         */
        void validate() throws Exception {
            value(0);
            space();
            if (at != s.length()) bad();
        }

        void bad() throws IOException {
            throw new IOException("Malformed/duplicate routing JSON");
        }

        void space() {
            while (at < s.length() && " \t\r\n".indexOf(s.charAt(at)) >= 0) at++;
        }

        boolean take(char expected) {
            space();
            if (at < s.length() && s.charAt(at) == expected) {
                at++;
                return true;
            }
            return false;
        }

        String quoted() throws Exception {
            space();
            int start = at;
            if (at >= s.length() || s.charAt(at++) != '"') bad();
            boolean closed = false;
            while (at < s.length()) {
                char value = s.charAt(at++);
                if (value == '"') {
                    closed = true;
                    break;
                }
                if (value < 0x20) bad();
                if (value == '\\') {
                    if (at == s.length()) bad();
                    char escaped = s.charAt(at++);
                    if (escaped == 'u') {
                        for (int index = 0; index < 4; index++) {
                            if (at == s.length() || Character.digit(s.charAt(at++), 16) < 0) {
                                bad();
                            }
                        }
                    } else if ("\"\\/bfnrt".indexOf(escaped) < 0) bad();
                }
            }
            if (!closed) bad();
            return new JSONArray("[" + s.substring(start, at) + "]").getString(0);
        }

        void value(int depth) throws Exception {
            space();
            // nodes is never reset, so the limit covers the whole document rather than one branch.
            if (depth > 16 || ++nodes > 500_000 || at == s.length()) bad();
            char value = s.charAt(at);
            if (value == '{') {
                at++;
                Set<String> keys = new HashSet<>();
                // An empty object is allowed. Otherwise each member needs a quoted key, a colon
                // and a value, and a comma must be followed by another member because quoted
                // rejects anything but a quote.
                if (take('}')) return;
                do {
                    if (!keys.add(quoted())) bad();
                    if (!take(':')) bad();
                    value(depth + 1);
                    if (take('}')) return;
                } while (take(','));
                bad();
            } else if (value == '[') {
                at++;
                if (take(']')) return;
                do {
                    value(depth + 1);
                    if (take(']')) return;
                } while (take(','));
                bad();
            } else if (value == '"') quoted();
            else if (s.startsWith("true", at)) at += 4;
            else if (s.startsWith("false", at)) at += 5;
            else if (s.startsWith("null", at)) at += 4;
            else {
                // Collects number-like characters, then requires the strict JSON number form. So
                // 01, 1., +1 and .5 fail while -0.5e+3 passes, and any other unexpected character
                // yields an empty match that fails.
                int start = at;
                while (at < s.length() && "-+0123456789.eE".indexOf(s.charAt(at)) >= 0) at++;
                String number = s.substring(start, at);
                if (!number.matches("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")) {
                    bad();
                }
            }
        }
    }
}
