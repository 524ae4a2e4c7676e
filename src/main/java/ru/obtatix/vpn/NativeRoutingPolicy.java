/*
 * Builds a domain routing policy from a JSON object and decides whether a host should go direct or
 * through the VPN. compile accepts only a custom mode with a positive revision, exactly seven
 * categories all set to true, and at most 200 unique domain rules. Any other shape, JSON error or
 * malformed host yields the same IOException with the user-facing message. Rules are sorted so
 * that the first match found by isDirect and isDnsDirect is the most specific one, and hosts
 * matching no rule go through the VPN.
 */
package ru.obtatix.vpn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeRoutingPolicy {
    private static final int MAX_RULES = 200;
    /**
     * The single message carried by every rejection this class raises.
     */
    private static final String FEATURE_ERROR =
            "Правила этого подключения ещё не перенесены в AmneziaWG. Используйте выпущенную версию OBTATIX.";

    private static final class Rule {
        final String host;
        /**
         * Either "full", matching only the exact host, or "domain", matching the host and all its
         * subdomains.
         */
        final String match;
        final boolean direct;

        Rule(String host, String match, boolean direct) {
            this.host = host;
            this.match = match;
            this.direct = direct;
        }
    }

    private final List<Rule> rules;
    final long revision;

    private NativeRoutingPolicy(List<Rule> rules, long revision) {
        this.rules = Collections.unmodifiableList(rules);
        this.revision = revision;
    }

    static NativeRoutingPolicy compile(JSONObject policy) throws IOException {
        try {
            if (policy == null || !"custom".equals(policy.getString("routing_mode"))
                    || policy.getLong("revision") < 1) {
                throw unsupported();
            }
            JSONObject categories = policy.getJSONObject("rules");
            // Exactly seven keys, each of them one of the names checked below, means no extra
            // categories can slip through.
            if (categories.length() != 7) {
                throw unsupported();
            }
            for (String category : new String[]{
                    "youtube", "telegram", "whatsapp", "steam",
                    "games", "ru", "rest"}) {
                if (!Boolean.TRUE.equals(categories.get(category))) {
                    throw unsupported();
                }
            }
            JSONArray source = policy.getJSONArray("domain_rules");
            if (source.length() > MAX_RULES) {
                throw unsupported();
            }
            ArrayList<Rule> parsed = new ArrayList<>();
            Set<String> keys = new HashSet<>();
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.getJSONObject(i);
                String host = host(item.getString("domain"));
                String match = item.getString("match");
                String route = item.getString("route");
                if ((!match.equals("domain") && !match.equals("full"))
                        || (!route.equals("direct") && !route.equals("vpn"))
                        || !keys.add(match + ":" + host)) {
                    throw unsupported();
                }
                parsed.add(new Rule(host, match, route.equals("direct")));
            }
            // Full rules come first, then hosts with more labels, then longer hosts; a full rule
            // for a.example.com sorts before a domain rule for m.example.com, which sorts before
            // one for example.com.
            parsed.sort((a, b) -> {
                if (!a.match.equals(b.match)) {
                    return a.match.equals("full") ? -1 : 1;
                }
                int labels = Integer.compare(b.host.split("\\.").length,
                        a.host.split("\\.").length);
                if (labels != 0) {
                    return labels;
                }
                return Integer.compare(b.host.length(), a.host.length());
            });
            return new NativeRoutingPolicy(parsed, policy.getLong("revision"));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw unsupported();
        }
    }

    /**
     * The host is normalized and validated first, so an invalid name or an IP literal throws
     * instead of returning false.
     */
    boolean isDirect(String host) throws IOException {
        host = host(host);
        for (Rule rule : rules) {
            // The leading dot stops badexample.com from matching a domain rule for example.com.
            if (host.equals(rule.host)
                    || (rule.match.equals("domain")
                    && host.endsWith("." + rule.host))) {
                return rule.direct;
            }
        }
        return false;
    }

    /**
     * Accepts DNS names whose labels may start with an underscore, such as service records, which
     * the host check would reject.
     */
    boolean isDnsDirect(String name) throws IOException {
        if (name == null) {
            throw unsupported();
        }
        String host = name.toLowerCase(Locale.ROOT);
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        // Labels with a leading underscore are validated without it;
        // rule matching below still uses the full name.
        String[] labels = host.split("\\.", -1);
        StringBuilder policyHost = new StringBuilder();
        for (String label : labels) {
            if (policyHost.length() > 0) {
                policyHost.append('.');
            }
            policyHost.append(label.startsWith("_") ? label.substring(1) : label);
        }
        // Only validates; the stripped copy is discarded.
        host(policyHost.toString());
        // Checked again on the full name, because stripping underscores made the validated copy
        // shorter.
        if (host.length() > 253) {
            throw unsupported();
        }
        for (Rule rule : rules) {
            if (host.equals(rule.host)
                    || (rule.match.equals("domain")
                    && host.endsWith("." + rule.host))) {
                return rule.direct;
            }
        }
        return false;
    }

    /**
     * Throws if any rule routes a host direct.
     */
    void requireFullTunnelCompatible() throws IOException {
        for (Rule rule : rules) {
            if (rule.direct) {
                throw unsupported();
            }
        }
    }

    private static String host(String value) throws IOException {
        // 254 leaves room for one trailing dot on a 253-character name.
        if (value == null || value.isEmpty() || value.length() > 254) {
            throw unsupported();
        }
        String host = value.toLowerCase(Locale.ROOT);
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        // Strings of only digits and dots are refused so IPv4 literals are never treated as host
        // names.
        if (host.length() > 253 || host.matches("[0-9.]+")) {
            throw unsupported();
        }
        for (String label : host.split("\\.", -1)) {
            // Each label has 1 to 63 letters, digits or hyphens and neither starts nor ends with a
            // hyphen; empty labels from doubled dots fail here.
            if (!label.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) {
                throw unsupported();
            }
        }
        return host;
    }

    private static IOException unsupported() {
        return new IOException(FEATURE_ERROR);
    }
}
