/*
 * Binds a routing claim stored in a client config to this installation and supplies the routing
 * preferences used to compile rules. attach writes the claim block under KEY; the constructor
 * reads it back, checks it against the expected access id and the installed device id, keeps a
 * one-time snapshot of the legacy policy on disk, then loads saved preferences or migrates them
 * from that policy. claimForPrepare pins the cached base used by a prepare attempt, compile builds
 * the rule spec from it, and applied records what was compiled. The static helpers serve settings
 * screens without building a context.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.obtatix.vpn.RoutingBaseCache.Cached;
import ru.obtatix.vpn.RoutingPreferences.Preferences;
import ru.obtatix.vpn.RoutingPreferences.Rule;

/** Routing slice: claim binding, preferences persistence, compile hook, and summary. */
final class RoutingContext {
    /**
     * Config key under which attach writes the claim block and the constructor reads it.
     */
    static final String KEY = "obtatix-routing359";

    final RoutingPreferencesStore store;
    final RoutingBaseCache cache;
    final long customer;
    final long generation;
    final String accessId;
    final String scope;
    final String rulesUrl;
    final JSONObject legacyPolicy;
    final Preferences preferences;
    final boolean legacyCompatibility;
    private final RoutingAttemptBinding attemptBinding;
    /**
     * Once true, compile uses preparationBase even when it is null, rather than the live
     * cache.cached.
     */
    private boolean preparationBound;
    private Cached preparationBase;
    Cached compiledAutomatic;
    /**
     * Empty when the last compile used no automatic base; written to shared preferences by
     * applied.
     */
    String appliedBase = "";

    RoutingContext(Context context, JSONObject config, String expectedAccessId) throws Exception {
        JSONObject value = config.getJSONObject(KEY);
        RoutingBase.keys(value, "schema", "customer_id", "device_id", "access_id",
                "generation", "legacy_policy");
        if (RoutingBase.integer(value, "schema") != 1) throw new IOException("Unsupported routing context");
        customer = RoutingBaseCache.number(value, "customer_id");
        accessId = RoutingBase.string(value, "access_id");
        generation = RoutingBaseCache.number(value, "generation");
        // Zero or negative ids, or an access id differing from the caller's, reject the whole
        // context.
        if (customer <= 0 || generation <= 0 || !accessId.equals(expectedAccessId)) throw new IOException("Routing claim mismatch");
        String device = RoutingBase.string(value, "device_id");
        String installed = context.getSharedPreferences("installation", Context.MODE_PRIVATE)
                .getString("device_id", "");
        // The claim is accepted only for the device id stored in this installation's
        // "installation" preferences.
        if (!device.equals(installed)) throw new IOException("Routing device mismatch");
        scope = RoutingPreferences.stableScope(customer, device);
        // Copied through a string round trip so later edits to config do not change the kept
        // policy.
        legacyPolicy = new JSONObject(value.getJSONObject("legacy_policy").toString());
        rulesUrl = config.getJSONObject("rule-providers").getJSONObject("obtatix-policy").getString("url");
        // The return value is not used; an exception from this call aborts construction.
        RoutingBaseCache.nativeUrl(rulesUrl, accessId, generation);

        store = new RoutingPreferencesStore(context.getFilesDir(), scope);
        cache = new RoutingBaseCache(context.getFilesDir(), scope, clock(), new RoutingBaseCache.Http());
        // The snapshot is written before any migration, so the policy as first received stays on
        // disk.
        preserveLegacy(context.getFilesDir(), scope, legacyPolicy);
        Preferences loaded;
        // Saved preferences win over the legacy policy. Without them, a custom policy with any
        // group switched off (legacyMode returns null) sets legacyCompatibility: preferences are
        // migrated as personal-only but never saved, and compile and applied do nothing.
        if (store.exists()) {
            loaded = store.load();
            legacyCompatibility = false;
        } else {
            List<Rule> imported = legacyRules(legacyPolicy);
            String mode = legacyMode(legacyPolicy);
            legacyCompatibility = mode == null;
            loaded = RoutingPreferences.migrate(scope, mode == null ? "personal-only" : mode, imported, false);
            if (!legacyCompatibility) loaded = store.save(loaded, 0L);
        }
        preferences = loaded;
        attemptBinding = new RoutingAttemptBinding(config, accessId, customer, device,
                generation, rulesUrl, legacyPolicy, context.getFilesDir().getCanonicalPath());
    }

    /**
     * wall is epoch milliseconds; boot is elapsed time since boot, which keeps counting in deep
     * sleep and is not moved by clock changes.
     */
    static RoutingBaseCache.Clock clock() {
        return new RoutingBaseCache.Clock() {
            @Override public long wall() { return System.currentTimeMillis(); }
            @Override public long boot() { return SystemClock.elapsedRealtime(); }
        };
    }

    /**
     * The generation comes from the rule provider URL, not from the claim. UUID parsing rejects a
     * malformed id and stores it in canonical lower-case form.
     */
    static void attach(JSONObject config, JSONObject claim, String device) throws Exception {
        JSONObject legacy = claim.getJSONObject("policy");
        long customer = claim.getLong("customer_id");
        String accessId = UUID.fromString(claim.getString("id")).toString();
        long generation = claimGeneration(config.getJSONObject("rule-providers")
                .getJSONObject("obtatix-policy").getString("url"));
        config.put(KEY, new JSONObject()
                .put("schema", 1).put("customer_id", customer).put("device_id", device)
                .put("access_id", accessId)
                .put("generation", generation)
                .put("legacy_policy", new JSONObject(legacy.toString())));
    }

    /**
     * For a path like "/p/abc:sig", splitting on "/" gives ["", "p", "abc:sig"], so index 2 is the
     * token. The part before its last ':' is URL-safe Base64 of a JSON object holding
     * "generation". A token without ':' makes substring throw.
     */
    static long claimGeneration(String provider) throws Exception {
        URI parsed = new URI(provider);
        String token = parsed.getRawPath().split("/")[2];
        byte[] payload = Base64.getUrlDecoder().decode(token.substring(0, token.lastIndexOf(':')));
        JSONObject value = RoutingBase.object(payload);
        return RoutingBaseCache.number(value, "generation");
    }

    /**
     * Rereads the device id, so a change since construction is passed to the binding check. The
     * cache snapshot is captured after the claim succeeds, and compile keeps using it even if the
     * cache changes later.
     */
    void claimForPrepare(Context context, JSONObject config, String accessId) throws Exception {
        String device = context.getSharedPreferences("installation", Context.MODE_PRIVATE)
                .getString("device_id", "");
        attemptBinding.claim(config, accessId, device,
                context.getFilesDir().getCanonicalPath(), legacyPolicy);
        preparationBase = cache.cached;
        preparationBound = true;
    }

    /**
     * Accepts at most 200 rules. match "domain" becomes a suffix rule and "full" an exact one;
     * route "direct" maps to DIRECT and "vpn" to VPN, any other value throws. Ids hash kind,
     * domain and route, so duplicate legacy entries produce equal ids; every rule records a source
     * tagged with the hash of the whole policy.
     */
    static List<Rule> legacyRules(JSONObject value) throws Exception {
        JSONArray rules = value.getJSONArray("domain_rules");
        if (rules.length() > 200) throw new IOException("Legacy domain bound exceeded");
        List<Rule> result = new ArrayList<Rule>();
        String source = "legacy-policy:" + RoutingPreferences.hash(value.toString());
        for (int index = 0; index < rules.length(); index++) {
            JSONObject item = rules.getJSONObject(index);
            RoutingBase.keys(item, "domain", "match", "route");
            String domain = RoutingPreferences.domain(RoutingBase.string(item, "domain"));
            String match = RoutingBase.string(item, "match");
            String route = RoutingBase.string(item, "route");
            if (!Arrays.asList("domain", "full").contains(match) || !Arrays.asList("direct", "vpn").contains(route)) {
                throw new IOException("Unsupported legacy rule");
            }
            String kind = match.equals("domain") ? "suffix" : "full";
            result.add(new Rule("legacy-" + RoutingPreferences.hash(kind + "|" + domain + "|" + route),
                    "domain", domain, kind, true,
                    route.equals("direct") ? "DIRECT" : "VPN", "migration", source, null));
        }
        return result;
    }

    /**
     * smart_ru_direct maps to auto+personal. custom maps to personal-only only if all seven groups
     * are true; e.g. youtube false gives null. Any other mode, or a non-boolean group, throws.
     */
    static String legacyMode(JSONObject policy) throws Exception {
        String mode = RoutingBase.string(policy, "routing_mode");
        if (mode.equals("smart_ru_direct")) return "auto+personal";
        if (!mode.equals("custom")) throw new IOException("Unknown legacy policy mode");
        JSONObject rules = policy.getJSONObject("rules");
        RoutingBase.keys(rules, "youtube", "telegram", "whatsapp", "steam", "games", "rest", "ru");
        boolean all = true;
        for (String key : new String[] {"youtube", "telegram", "whatsapp", "steam", "games", "rest", "ru"}) {
            Object group = rules.get(key);
            if (!(group instanceof Boolean)) throw new IOException("Invalid legacy group");
            all &= (Boolean) group;
        }
        return all ? "personal-only" : null;
    }

    /**
     * Keeps the first policy seen for a scope and never overwrites it. The
     * canonical-versus-absolute checks reject paths that resolve elsewhere, such as through
     * symbolic links. The file lock serializes concurrent callers, so only one writes the
     * snapshot.
     */
    static void preserveLegacy(File filesDirCandidate, String scope, JSONObject policy) throws Exception {
        File filesDir = filesDirCandidate.getCanonicalFile();
        File directory = new File(new File(filesDir, "routing359"), RoutingPreferences.hash(scope));
        File file = new File(directory, "original-legacy-policy359.json");
        File lockFile = new File(directory, "legacy.lock");
        if (!directory.getCanonicalFile().equals(directory.getAbsoluteFile())
                || !file.getCanonicalFile().equals(file.getAbsoluteFile())
                || !lockFile.getCanonicalFile().equals(lockFile.getAbsoluteFile())) {
            throw new IOException("Unsafe legacy path");
        }
        try (RandomAccessFile lockedFile = new RandomAccessFile(lockFile, "rw");
             FileLock fileLock = lockedFile.getChannel().lock()) {
            // An existing snapshot is only verified: its stored sha256 must match the hash of its
            // policy, otherwise it is reported corrupt.
            if (file.exists()) {
                JSONObject preserved = RoutingBase.object(
                        CoreConfig.readBounded(file, 1048576));
                RoutingBase.keys(preserved, "schema", "policy", "sha256");
                if (RoutingBase.integer(preserved, "schema") != 1 ||
                        !RoutingPreferences.hash(preserved.getJSONObject("policy").toString())
                                .equals(RoutingBase.string(preserved, "sha256"))) {
                    throw new IOException("Corrupt original policy");
                }
                return;
            }
            byte[] expected = new JSONObject().put("schema", 1).put("policy", policy)
                    .put("sha256", RoutingPreferences.hash(policy.toString())).toString()
                    .getBytes(StandardCharsets.UTF_8);
            if (expected.length > 1048576) throw new IOException("Legacy snapshot too large");
            // Written to a temporary file in the same directory, synced, then atomically renamed,
            // so readers see either no snapshot or a complete one.
            File temporary = File.createTempFile("legacy-", ".tmp", directory);
            try {
                // Clears read and write for everyone, then grants them back to the owner only.
                temporary.setReadable(false, false);
                temporary.setWritable(false, false);
                temporary.setReadable(true, true);
                temporary.setWritable(true, true);
                try (FileOutputStream stream = new FileOutputStream(temporary)) {
                    stream.write(expected);
                    stream.getFD().sync();
                }
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // After a successful move the temporary path no longer exists; this removes a
                // leftover only when writing or moving failed.
                temporary.delete();
            }
        }
    }

    /**
     * Returns saved preferences or a fresh, unsaved migration. Unlike the constructor, a null
     * legacy mode just yields personal-only preferences with no compatibility flag.
     */
    static Preferences editable(Context context, JSONObject binding, String device) throws Exception {
        long customer = binding.getLong("customer_id");
        String scope = RoutingPreferences.stableScope(customer, device);
        RoutingPreferencesStore store = new RoutingPreferencesStore(context.getFilesDir(), scope);
        if (store.exists()) return store.load();
        JSONObject policy = binding.getJSONObject("policy");
        preserveLegacy(context.getFilesDir(), scope, policy);
        String mode = legacyMode(policy);
        return RoutingPreferences.migrate(scope, mode == null ? "personal-only" : mode,
                legacyRules(policy), false);
    }

    /**
     * Returns null in legacy compatibility. The base is passed to the compiler in every mode, but
     * only auto+personal records it as the applied automatic base.
     */
    RoutingRuleCompiler.Spec compile(String domain) throws Exception {
        if (legacyCompatibility) return null;
        Cached source = preparationBound ? preparationBase : cache.cached;
        compiledAutomatic = preferences.mode.equals("auto+personal") ? source : null;
        appliedBase = compiledAutomatic == null ? "" : compiledAutomatic.base.digest;
        return RoutingRuleCompiler.compile(preferences,
                source == null ? null : source.base, domain);
    }

    /**
     * A failure in markApplied only sets a status message; the revision, mode and base are still
     * recorded. apply() writes the preferences asynchronously.
     */
    void applied(Context context) {
        if (legacyCompatibility) return;
        try {
            cache.markApplied(compiledAutomatic);
        } catch (Exception e) {
            cache.status = "Не удалось сохранить применённую версию; предыдущие снимки сохранены";
        }
        context.getSharedPreferences("routing359-applied", Context.MODE_PRIVATE).edit()
                .putString("scope", scope).putLong("revision", preferences.revision)
                .putString("mode", preferences.mode).putString("base", appliedBase)
                .putLong("applied_wall", System.currentTimeMillis()).apply();
    }

    /**
     * Any mode other than the two named ones gets the whole-internet title.
     */
    static String title(String mode) {
        if (mode.equals("auto+personal")) return "Автоматически + мои исключения";
        if (mode.equals("personal-only")) return "Только мои исключения";
        return "Весь интернет через VPN";
    }

    /**
     * Never throws: a missing binding, or any failure while reading the store or policy, is turned
     * into a message.
     */
    static String summary(Context context, JSONObject binding, String device) {
        try {
            if (binding == null) return "Режим будет получен при подключении";
            RoutingPreferencesStore store = new RoutingPreferencesStore(context.getFilesDir(),
                    RoutingPreferences.stableScope(binding.getLong("customer_id"), device));
            if (!store.exists()) {
                String mode = legacyMode(binding.getJSONObject("policy"));
                return mode == null ? "Прежние правила сохранены" : "Режим: " + title(mode);
            }
            return "Следующее подключение: " + title(store.load().mode);
        } catch (Exception e) {
            return "Настройки требуют проверки; прямой доступ не расширен";
        }
    }
}
