/*
 * Binds one routing connection attempt to the profile it was built from. The constructor records
 * the creating thread, the expected access, customer, device, generation, policy URL and private
 * root, and takes SHA-256 digests of the profile and the legacy policy. claim must then be called
 * once, from that same thread. It throws the same IOException on any divergence: a second call, a
 * wrong thread or root, a routing block with other fields or values, a different policy URL, or
 * any change to the profile or legacy policy since construction.
 */
package ru.obtatix.vpn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoutingAttemptBinding {
    /**
     * Captured at construction; claim rejects calls from any other thread.
     */
    private final Thread owner = Thread.currentThread();
    private final String access;
    private final long customer;
    private final String device;
    private final long generation;
    private final String url;
    private final String profileDigest;
    private final String legacyDigest;
    private final String privateRoot;
    private boolean claimed;

    RoutingAttemptBinding(
        JSONObject profile,
        String access,
        long customer,
        String device,
        long generation,
        String url,
        JSONObject legacy,
        String root
    ) throws Exception {
        // Digests are taken now so that claim can detect later edits to either object; a null
        // legacy policy digests the same as JSON null.
        profileDigest = digest(profile);
        legacyDigest = digest(legacy);
        this.access = access;
        this.customer = customer;
        this.device = device;
        this.generation = generation;
        this.url = url;
        privateRoot = root;
    }

    synchronized void claim(
        JSONObject profile,
        String expectedAccess,
        String directory,
        String exactRoot,
        JSONObject legacyProfile
    ) throws Exception {
        if (claimed) throw mismatch();
        // Set before the checks below, so a claim that fails still uses up the binding and any
        // retry also throws.
        claimed = true;
        if (Thread.currentThread() != owner
            || !privateRoot.equals(exactRoot)
            || !access.equals(expectedAccess)
        ) {
            throw mismatch();
        }
        JSONObject routing = profile.getJSONObject("obtatix-routing359");
        // The routing block must have exactly these six fields, no more and no fewer.
        RoutingBase.keys(routing, "schema", "customer_id", "device_id", "access_id",
            "generation", "legacy_policy");
        // Schema must be 1 and every identity field must equal the constructor's value; the device
        // id must also equal the directory name passed in.
        if (RoutingBase.integer(routing, "schema") != 1
            || !access.equals(RoutingBase.string(routing, "access_id"))
            || customer != RoutingBaseCache.number(routing, "customer_id")
            || generation != RoutingBaseCache.number(routing, "generation")
            || !device.equals(RoutingBase.string(routing, "device_id"))
            || !device.equals(directory)
        ) {
            throw mismatch();
        }
        JSONObject policy = profile.getJSONObject("rule-providers")
            .getJSONObject("obtatix-policy");
        String profileUrl = policy.getString("url");
        if (!url.equals(profileUrl)) throw mismatch();
        RoutingBaseCache.nativeUrl(profileUrl, access, generation);
        // The legacy policy embedded in the profile and the separately supplied legacy profile
        // must both match the digest taken at construction, and the whole profile must be
        // unchanged since then.
        if (!legacyDigest.equals(digest(routing.getJSONObject("legacy_policy")))
            || !legacyDigest.equals(digest(legacyProfile))
            || !profileDigest.equals(digest(profile))
        ) {
            throw mismatch();
        }
    }

    /**
     * Every failed check raises this one exception, whose message asks the user to reconnect, so
     * callers cannot tell which check failed.
     */
    private static IOException mismatch() {
        return new IOException("Профиль подключения изменился. Подключитесь снова.");
    }

    // SHA-256 over a canonical form with sorted object keys
    private static String digest(Object value) throws Exception {
        StringBuilder out = new StringBuilder();
        canonical(value, out, 0);
        return RoutingBase.hex(MessageDigest.getInstance("SHA-256")
            .digest(out.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Appends compact JSON with object keys sorted, so {"b":1,"a":[true]} becomes
     * {"a":[true],"b":1}. Nesting deeper than 24 levels, values of other types, or output beyond 6
     * MiB all throw the mismatch exception.
     */
    private static void canonical(Object value, StringBuilder out, int depth)
        throws Exception {
        if (depth > 24) throw mismatch();
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> names = new ArrayList<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) names.add(keys.next());
            Collections.sort(names);
            out.append('{');
            boolean first = true;
            for (String name : names) {
                if (!first) out.append(',');
                first = false;
                out.append(JSONObject.quote(name)).append(':');
                canonical(object.get(name), out, depth + 1);
            }
            out.append('}');
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            out.append('[');
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) out.append(',');
                canonical(array.get(i), out, depth + 1);
            }
            out.append(']');
        } else if (value == null || value == JSONObject.NULL) {
            out.append("null");
        } else if (value instanceof String) {
            out.append(JSONObject.quote((String) value));
        } else if (value instanceof Boolean) {
            out.append(((Boolean) value).booleanValue() ? "true" : "false");
        } else if (value instanceof Number) {
            out.append(JSONObject.numberToString((Number) value));
        } else throw mismatch();
        if (out.length() > 6 * 1024 * 1024) throw mismatch();
    }
}
