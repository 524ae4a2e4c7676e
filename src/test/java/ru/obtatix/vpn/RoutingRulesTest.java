/*
 * Plain JUnit tests, without Robolectric, of the routing rules. They cover RoutingRuleCompiler
 * turning Preferences into ordered rule strings that end in MATCH, RoutingPreferences.resolve
 * choosing an action, RoutingPreferencesStore saving with a revision check and a last-good copy,
 * and RoutingPreferences.migrate. The expected strings show a VPN action written with the target
 * Japan.
 */
package ru.obtatix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import ru.obtatix.vpn.RoutingPreferences.Preferences;
import ru.obtatix.vpn.RoutingPreferences.Rule;

public class RoutingRulesTest {
    /**
     * One fixed scope shared by every Preferences value and by the store.
     */
    private static final String SCOPE = "customer:7/device:3f0c2b8e-1d5a-4c1e-9a57-0b6f2f3e4d5c";

    /**
     * Builds an enabled rule from "manual", with its remaining constructor arguments fixed.
     */
    static Rule rule(String id, String kind, String value, String scope, String action) {
        return new Rule(id, kind, value, scope, true, action, "manual", "", null);
    }

    /**
     * Compiles at revision 1 with a null third argument and returns only the rule strings.
     */
    private static List<String> compile(String mode, RoutingRuleCompiler.Base base, Rule... rules) {
        return RoutingRuleCompiler.compile(new Preferences(1, SCOPE, mode, Arrays.asList(rules)), base, null).rules;
    }

    @Test
    public void mostSpecificRuleOfEachLayerComesFirst() {
        List<String> domains = compile(RoutingPreferences.PERSONAL, null,
                rule("a", "domain", "example.com", "suffix", "DIRECT"),
                rule("b", "domain", "mail.example.com", "full", "VPN"));
        // The full-domain VPN rule comes before the suffix rule, though it was given second: order
        // follows specificity, not input order.
        assertEquals(Arrays.asList("DOMAIN,mail.example.com,Japan", "DOMAIN-SUFFIX,example.com,DIRECT",
                "MATCH,Japan"), domains);
        List<String> networks = compile(RoutingPreferences.PERSONAL, null,
                rule("a", "cidr", "10.0.0.0/8", "network", "VPN"),
                rule("b", "ip", "10.1.2.3", "network", "DIRECT"));
        // A single address becomes a /32 and comes before the wider /8.
        assertEquals(Arrays.asList("IP-CIDR,10.1.2.3/32,DIRECT", "IP-CIDR,10.0.0.0/8,Japan", "MATCH,Japan"), networks);
    }

    @Test
    public void directDomainMeetingVpnAddressGoesToVpn() {
        List<String> rules = compile(RoutingPreferences.PERSONAL, null,
                rule("a", "domain", "example.com", "suffix", "DIRECT"),
                rule("b", "cidr", "203.0.113.0/24", "network", "VPN"));
        assertEquals("AND,((DOMAIN-SUFFIX,example.com),(IP-CIDR,203.0.113.0/24)),Japan", rules.get(0));
        assertEquals("DOMAIN-SUFFIX,example.com,DIRECT", rules.get(1));
        // A more specific direct network beats the VPN network, as resolve decides.
        Rule[] nested = {rule("a", "domain", "example.com", "suffix", "DIRECT"),
                rule("b", "cidr", "10.0.0.0/8", "network", "VPN"), rule("c", "cidr", "10.1.0.0/16", "network", "DIRECT")};
        assertEquals("DIRECT", RoutingPreferences.resolve(new Preferences(1, SCOPE, RoutingPreferences.PERSONAL,
                Arrays.asList(nested)), null, "example.com", "10.1.2.3", true).action);
        // The compiler agrees: its AND rule uses the /16 DIRECT network.
        assertEquals("AND,((DOMAIN-SUFFIX,example.com),(IP-CIDR,10.1.0.0/16)),DIRECT",
                compile(RoutingPreferences.PERSONAL, null, nested).get(0));
    }

    @Test
    public void modesAndTheAutomaticBase() {
        // A base whose lists, judging by the output below, give suffix ru DIRECT, blocked.ru VPN
        // and the CIDR DIRECT.
        RoutingRuleCompiler.Base base = new RoutingRuleCompiler.Base("d",
                Collections.singletonList("ru"), Collections.singletonList("blocked.ru"),
                Collections.singletonList("77.88.0.0/18"));
        Rule personal = rule("a", "domain", "example.org", "full", "DIRECT");
        // AUTO order: personal rules, then the base's VPN suffixes, then its direct suffixes, then
        // direct CIDRs with no-resolve, then MATCH; blocked.ru before ru lets the narrower suffix
        // win.
        assertEquals(Arrays.asList("DOMAIN,example.org,DIRECT", "DOMAIN-SUFFIX,blocked.ru,Japan",
                "DOMAIN-SUFFIX,ru,DIRECT", "IP-CIDR,77.88.0.0/18,DIRECT,no-resolve", "MATCH,Japan"),
                compile(RoutingPreferences.AUTO, base, personal));
        // With no base, the third argument becomes a VPN suffix rule ahead of the personal rules.
        RoutingRuleCompiler.Spec noBase = RoutingRuleCompiler.compile(
                new Preferences(1, SCOPE, RoutingPreferences.AUTO, Collections.singletonList(personal)), null, "portal.example");
        assertEquals(Arrays.asList("DOMAIN-SUFFIX,portal.example,Japan", "DOMAIN,example.org,DIRECT", "MATCH,Japan"), noBase.rules);
        // FULL keeps only the final MATCH and drops personal and base rules.
        assertEquals(Collections.singletonList("MATCH,Japan"), compile(RoutingPreferences.FULL, base, personal));
    }

    @Test
    public void storeChecksTheRevisionAndKeepsTheLastGoodCopy() throws Exception {
        File dir = Files.createTempDirectory("routing").toFile();
        RoutingPreferencesStore store = new RoutingPreferencesStore(dir, SCOPE);
        Rule first = rule("a", "domain", "example.com", "suffix", "DIRECT");
        // The first save, expecting revision 0, returns revision 1.
        Preferences saved = store.save(new Preferences(0, SCOPE, RoutingPreferences.AUTO,
                Collections.singletonList(first)), 0);
        assertEquals(1, saved.revision);
        assertTrue(store.exists());
        // Expecting revision 1 stores revision 2, with the mode switched and the rules cleared.
        Preferences next = store.save(saved.with(RoutingPreferences.PERSONAL, Collections.emptyList()), 1);
        assertEquals(2, next.revision);
        // Saving again with the stale expected revision 1 must throw.
        assertThrows(Exception.class, () -> store.save(saved, 1));
        // A new store on the same directory reads what was saved to disk.
        Preferences loaded = new RoutingPreferencesStore(dir, SCOPE).load();
        assertEquals(RoutingPreferences.PERSONAL, loaded.mode);
        // The last good copy is the revision before the latest, compared in canonical form.
        Preferences previous = store.loadLastGood();
        assertEquals(1, previous.revision);
        assertEquals(RoutingPreferences.canonical(saved), RoutingPreferences.canonical(previous));
    }

    @Test
    public void migrationKeepsCompleteLegacyRules() {
        Rule legacy = rule("a", "domain", "example.com", "suffix", "DIRECT");
        // One complete legacy rule survives migration.
        assertEquals(1, RoutingPreferences.migrate(SCOPE, RoutingPreferences.PERSONAL,
                Collections.singletonList(legacy), true).rules().size());
    }
}
