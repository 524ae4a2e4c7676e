/*
 * Keeps one account scope's routing preferences as JSON, with a revision check on each save. The
 * constructor fixes a per-scope directory and the paths of the current file, a backup of the
 * replaced copy and a lock file. save checks the caller's copy, takes an exclusive lock on the
 * lock file, rereads the stored revision, copies the current file over the backup, then writes the
 * next revision. load and loadLastGood both decode through read, which refuses any schema but 1
 * and any other scope.
 */
package ru.obtatix.vpn;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.obtatix.vpn.RoutingPreferences.Preferences;
import ru.obtatix.vpn.RoutingPreferences.Rule;
import ru.obtatix.vpn.RoutingPreferences.Source;

/**
 * Saved routing preferences of one account scope, in filesDir/routing359/<hash of scope>. Each save
 * checks the revision it was based on and keeps the replaced copy as the last good one.
 */
final class RoutingPreferencesStore {
    private final File directory;
    private final File current;
    private final File lastGood;
    private final File lockFile;
    private final String scope;

    RoutingPreferencesStore(File filesDir, String scope) throws IOException {
        this.scope = scope;
        directory = new File(new File(filesDir.getCanonicalFile(), "routing359"), RoutingPreferences.hash(scope));
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create routing store");
        // filesDir is made canonical first, so a mismatch here comes from the routing359 or hash
        // part, for example when one of them is a symbolic link; such a directory is refused.
        if (!directory.getCanonicalFile().equals(directory.getAbsoluteFile())) throw new IOException("Unsafe routing store");
        current = new File(directory, "preferences359.json");
        lastGood = new File(directory, "preferences359.last-good.json");
        lockFile = new File(directory, "preferences.lock");
    }

    boolean exists() {
        return current.isFile();
    }

    Preferences load() throws Exception {
        return read(current);
    }

    /** The preferences that the latest save replaced. */
    Preferences loadLastGood() throws Exception {
        if (!lastGood.isFile()) throw new IOException("Предыдущие настройки не найдены");
        return read(lastGood);
    }

    /**
     * Stores the preferences as the revision after expectedRevision and returns them; refuses when
     * the stored revision is not expectedRevision (nothing stored counts as 0).
     */
    Preferences save(Preferences preferences, long expectedRevision) throws Exception {
        // This first check runs before any locking, so a copy from another scope, or one whose
        // revision differs from the base it claims, fails without touching disk.
        if (!preferences.accountScope.equals(scope) || preferences.revision != expectedRevision) {
            throw new IOException("Настройки изменились. Откройте их заново.");
        }
        try (RandomAccessFile locked = new RandomAccessFile(lockFile, "rw");
             FileLock ignored = locked.getChannel().lock()) {
            // The revision is reread under the lock so that two savers based on the same revision
            // cannot both succeed. Example: stored 4 and expected 4 writes 5, and a second saver
            // still holding 4 then reads 5 and is refused. A missing file counts as 0, so a first
            // save passes 0 and stores revision 1.
            long stored = exists() ? read(current).revision : 0L;
            if (stored != expectedRevision) throw new IOException("Настройки изменились. Откройте их заново.");
            Preferences next = new Preferences(expectedRevision + 1, preferences.accountScope,
                    preferences.mode, preferences.rules());
            // The copy runs before the replace, so after that save the backup holds revision 4
            // while current holds 5. On a first save there is nothing to copy, and loadLastGood
            // keeps throwing until a second save.
            if (exists()) Files.copy(current.toPath(), lastGood.toPath(), StandardCopyOption.REPLACE_EXISTING);
            RoutingBaseCache.replace(directory, "preferences-", current,
                    encode(next).toString().getBytes(StandardCharsets.UTF_8));
            return next;
        }
    }

    private Preferences read(File file) throws Exception {
        JSONObject value = RoutingBase.object(CoreConfig.readBounded(file, RoutingBase.MAX));
        RoutingBase.keys(value, "schema", "revision", "scope", "mode", "rules");
        // encode only ever writes schema 1, and a file naming another scope is treated as damaged
        // rather than loaded.
        if (RoutingBase.integer(value, "schema") != 1 || !scope.equals(RoutingBase.string(value, "scope"))) {
            throw new IOException("Сохранённые правила повреждены.");
        }
        JSONArray rows = value.getJSONArray("rules");
        List<Rule> rules = new ArrayList<>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            JSONArray sourceRows = row.getJSONArray("sources");
            List<Source> sources = new ArrayList<>();
            for (int at = 0; at < sourceRows.length(); at++) {
                JSONObject source = sourceRows.getJSONObject(at);
                sources.add(new Source(source.getString("id"), source.getString("origin"), source.getString("origin_id")));
            }
            rules.add(new Rule(row.getString("id"), row.getString("kind"), row.getString("value"),
                    row.getString("scope"), row.getBoolean("enabled"), row.getString("action"),
                    row.getString("origin"), row.getString("origin_id"), sources));
        }
        // The scope comes from this store; it equals the stored one after the check above.
        return new Preferences(RoutingBaseCache.number(value, "revision"), scope,
                RoutingBase.string(value, "mode"), rules);
    }

    /**
     * Key names here must match the ones read expects, or a saved file stops loading.
     */
    private static JSONObject encode(Preferences preferences) throws Exception {
        JSONArray rules = new JSONArray();
        for (Rule rule : preferences.rules()) {
            JSONArray sources = new JSONArray();
            for (Source source : rule.sources()) {
                sources.put(new JSONObject().put("id", source.id).put("origin", source.origin)
                        .put("origin_id", source.originId));
            }
            rules.put(new JSONObject().put("id", rule.id).put("kind", rule.kind).put("value", rule.value)
                    .put("scope", rule.scope).put("enabled", rule.enabled).put("action", rule.action)
                    .put("origin", rule.origin).put("origin_id", rule.originId).put("sources", sources));
        }
        return new JSONObject().put("schema", 1).put("revision", preferences.revision)
                .put("scope", preferences.accountScope).put("mode", preferences.mode).put("rules", rules);
    }
}
