/*
 * Builds a panel profile, attaches an access and routing policy to it, writes it to a file and
 * runs CoreConfig.prepare on that file. The test then checks the result both on the returned
 * CoreConfig and in the engine JSON file it wrote. The checks cover the path order, the controller
 * address and secret, TUN settings, the merged rules and the removal of keys meant only for the
 * app. They also cover how one entry door's endpoint becomes the first path's server.
 */
package ru.obtatix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreConfigTest {
    @Test
    public void prepareWritesTheEngineFileFromAPanelProfile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String accessId = UUID.randomUUID().toString();
        String device = InstallationIdentity.getOrCreate(context);
        // The token is the unpadded URL-safe Base64 of a small JSON claim, followed by
        // ":signature". It is placed in the rule-provider URL.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(new JSONObject()
                .put("v", 1).put("id", accessId).put("generation", 5).put("scope", "rules")
                .toString().getBytes(StandardCharsets.UTF_8)) + ":signature";
        JSONObject profile = new JSONObject()
                .put("proxies", new JSONArray()
                        .put(new JSONObject().put("name", "jp-1").put("type", "wireguard").put("server", "127.0.0.1").put("port", 51820))
                        .put(new JSONObject().put("name", "jp-2").put("type", "wireguard").put("server", "127.0.0.1").put("port", 51821)))
                .put("proxy-groups", new JSONArray().put(new JSONObject().put("name", "Japan").put("type", "select")
                        .put("proxies", new JSONArray().put("jp-2").put("jp-1"))))
                .put("rule-providers", new JSONObject().put("obtatix-policy", new JSONObject()
                        .put("type", "http").put("url", "https://portal.example/connect/" + token + "/rules.yaml")))
                .put("rules", new JSONArray().put("MATCH,Japan"))
                .put(CoreConfig.DOORS, new JSONArray()
                        .put(new JSONObject().put("id", "home").put("name", "Home").put("endpoint", "198.51.100.10:443"))
                        .put(new JSONObject().put("id", "direct").put("name", "Direct").put("endpoint", "198.51.100.20:443")));
        JSONObject groups = new JSONObject();
        // All seven routing groups are switched on for the custom policy.
        for (String group : new String[]{"youtube", "telegram", "whatsapp", "steam", "games", "rest", "ru"}) groups.put(group, true);
        RoutingContext.attach(profile, new JSONObject().put("customer_id", 7).put("id", accessId)
                .put("policy", new JSONObject().put("routing_mode", "custom").put("rules", groups)
                        .put("domain_rules", new JSONArray().put(new JSONObject()
                                .put("domain", "example.com").put("match", "domain").put("route", "direct")))), device);
        File source = new File(context.getFilesDir(), "active-source.json");
        Files.write(source.toPath(), profile.toString().getBytes(StandardCharsets.UTF_8));
        // The profile is read back with a limit of 3145728 bytes, that is 3 × 1024 × 1024.
        RoutingContext routing = new RoutingContext(context,
                new JSONObject(new String(CoreConfig.readBounded(source, 3145728), StandardCharsets.UTF_8)), accessId);

        CoreConfig config = CoreConfig.prepare(context, source.getPath(), accessId, routing);

        // The path order follows the "Japan" group, jp-2 then jp-1, not the order of the proxy
        // list.
        assertEquals(Arrays.asList("jp-2", "jp-1"), config.pathOrder);
        JSONObject engine = new JSONObject(new String(Files.readAllBytes(config.configFile.toPath()), StandardCharsets.UTF_8));
        assertEquals("127.0.0.1:" + config.controllerPort, engine.getString("external-controller"));
        assertEquals(config.controllerSecret, engine.getString("secret"));
        assertTrue(engine.getJSONObject("tun").getBoolean("enable"));
        // The engine is told to use file descriptor 3 for the TUN device.
        assertEquals(3, engine.getJSONObject("tun").getInt("file-descriptor"));
        JSONObject group = engine.getJSONArray("proxy-groups").getJSONObject(0);
        assertEquals("Japan", group.getString("name"));
        assertEquals("[\"jp-2\",\"jp-1\"]", group.getJSONArray("proxies").toString());
        JSONArray rules = engine.getJSONArray("rules");
        // The custom domain rule is merged in as DIRECT, while MATCH,Japan stays the last rule.
        assertTrue(rules.toString().contains("\"DOMAIN-SUFFIX,example.com,DIRECT\""));
        assertEquals("MATCH,Japan", rules.getString(rules.length() - 1));
        assertFalse(engine.has(RoutingContext.KEY));
        assertFalse(engine.has(CoreConfig.DOORS));
        // The entry doors put one of their endpoints on the first path.
        String server = engine.getJSONArray("proxies").getJSONObject(1).getString("server");
        assertTrue(server, server.equals("198.51.100.10") || server.equals("198.51.100.20"));
        // The returned vpnServer must be the same host that was written into the file.
        assertEquals(server, config.vpnServer);
        assertEquals(new File(context.getFilesDir(), "engine/mihomo/engine.log").getCanonicalFile(),
                config.logFile.getCanonicalFile());
    }
}
