package ru.obtatix.vpn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.obtatix.vpn.RoutingPreferences.Preferences;
import ru.obtatix.vpn.RoutingPreferences.Rule;

/**
 * Turns routing preferences and the automatic base into the engine's ordered rule lines (first
 * match wins), deciding as RoutingPreferences.resolve does.
 */
final class RoutingRuleCompiler {
    /** The engine's select group that carries VPN traffic. */
    static final String VPN = "Japan";

    private RoutingRuleCompiler() {
    }

    /** A parsed automatic base: domains sent direct, domains kept on VPN, direct IPv4 prefixes. */
    static final class Base {
        final String digest;
        final List<String> directDomains;
        final List<String> vpnDomains;
        final List<String> prefixes;

        Base(String digest, List<String> directDomains, List<String> vpnDomains, List<String> prefixes) {
            this.digest = digest;
            this.directDomains = Collections.unmodifiableList(new ArrayList<>(directDomains));
            this.vpnDomains = Collections.unmodifiableList(new ArrayList<>(vpnDomains));
            this.prefixes = Collections.unmodifiableList(new ArrayList<>(prefixes));
        }
    }

    /** The compiled rules (auto+personal without a base runs as personal-only). */
    static final class Spec {
        final List<String> rules;

        Spec(List<String> rules) {
            this.rules = Collections.unmodifiableList(rules);
        }
    }

    /** `domain`, when given, is the service's own host, which always stays on the VPN. */
    static Spec compile(Preferences preferences, Base base, String domain) {
        String mode = preferences.mode;
        if (mode.equals(RoutingPreferences.AUTO) && base == null) mode = RoutingPreferences.PERSONAL;
        List<String> rules = new ArrayList<>();
        if (domain != null) rules.add("DOMAIN-SUFFIX," + RoutingPreferences.domain(domain) + "," + VPN);
        if (!mode.equals(RoutingPreferences.FULL)) {
            List<Rule> domains = new ArrayList<>();
            List<Rule> networks = new ArrayList<>();
            for (Rule rule : preferences.rules()) {
                if (rule.enabled) (rule.kind.equals("domain") ? domains : networks).add(rule);
            }
            // The most specific rule of each layer wins, as in resolve; equal winners that disagree
            // are a conflict, so VPN comes first among them.
            Comparator<Rule> specific = Comparator.comparingInt(Rule::specificity).reversed()
                    .thenComparing(rule -> rule.action.equals("DIRECT"));
            domains.sort(specific);
            networks.sort(specific);
            for (Rule rule : domains) {
                // A direct domain winner goes direct only if the network winner, when one matches,
                // is direct too; a VPN network winner is a conflict, which goes to VPN.
                if (rule.action.equals("DIRECT")) {
                    for (Rule network : networks) {
                        rules.add("AND,((" + domainRule(rule) + "),(" + networkRule(network) + ")),"
                                + target(network.action));
                    }
                }
                rules.add(domainRule(rule) + "," + target(rule.action));
            }
            for (Rule rule : networks) rules.add(networkRule(rule) + "," + target(rule.action));
            if (mode.equals(RoutingPreferences.AUTO)) {
                // The base decides only what no personal rule matched; its prefixes apply to raw
                // addresses alone, so they never resolve a name.
                for (String value : base.vpnDomains) rules.add("DOMAIN-SUFFIX," + value + "," + VPN);
                for (String value : base.directDomains) rules.add("DOMAIN-SUFFIX," + value + ",DIRECT");
                for (String value : base.prefixes) rules.add("IP-CIDR," + value + ",DIRECT,no-resolve");
            }
        }
        rules.add("MATCH," + VPN);
        return new Spec(rules);
    }

    private static String domainRule(Rule rule) {
        return (rule.scope.equals("full") ? "DOMAIN," : "DOMAIN-SUFFIX,") + rule.value;
    }

    private static String networkRule(Rule rule) {
        boolean v6 = rule.value.indexOf(':') >= 0;
        String network = rule.kind.equals("ip") ? rule.value + (v6 ? "/128" : "/32") : rule.value;
        return (v6 ? "IP-CIDR6," : "IP-CIDR,") + network;
    }

    private static String target(String action) {
        return action.equals("DIRECT") ? "DIRECT" : VPN;
    }
}
