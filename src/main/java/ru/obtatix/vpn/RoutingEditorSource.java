package ru.obtatix.vpn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Resolves the routing preferences source for one authenticated cabinet.
 *
 * <p>The scope is derived from the cabinet owner plus the device UUID.</p>
 */
final class RoutingEditorSource {
    enum Status { SIGNED_OUT, LOADING, READY, ERROR }

    final File root;
    final String scope;

    /** Stored preferences, or preferences migrated from the legacy policy. */
    final RoutingPreferences.Preferences initial;

    /** {@code true} when the legacy policy carried no recognised mode. */
    final boolean compatibility;

    /** The legacy policy used for migration, or {@code null} if preferences were already stored. */
    final JSONObject legacyPolicy;

    /** Creates a source for a verified binding, optionally from a provisioning profile. */
    RoutingEditorSource(File root, Binding binding,
                           JSONObject provisioningProfile) throws Exception {
        if (binding == null) {
            throw new IOException("Сначала проверьте вход в текущий кабинет.");
        }
        this.root = root;
        this.scope = binding.scope;

        if (provisioningProfile != null) {
            // A profile for a different customer is refused before anything is read or written
            // under this scope.
            if (provisioningProfile.getLong("customer_id") != binding.customer) {
                throw new IOException("Профиль относится к другому кабинету.");
            }
            // Validates the identifier and the presence of a policy object, throwing a JSON or
            // argument exception when either is missing or malformed.
            UUID.fromString(provisioningProfile.getString("id"));
            provisioningProfile.getJSONObject("policy");
        }

        final RoutingPreferencesStore preferences =
                new RoutingPreferencesStore(root, scope);
        // Stored preferences always win, and the provisioning profile is then only validated,
        // never applied.
        if (preferences.exists()) {
            initial = preferences.load();
            legacyPolicy = null;
            compatibility = false;
            return;
        }

        if (provisioningProfile != null) {
            UUID.fromString(provisioningProfile.getString("id"));
            // The policy is copied through its string form so later changes to the caller's
            // profile object cannot alter the retained legacy policy.
            legacyPolicy = new JSONObject(provisioningProfile.getJSONObject("policy").toString());
            // The provisioning policy is stored before migration so that a later start without a
            // profile can take the other branch and rebuild the same preferences from the saved
            // copy.
            RoutingContext.preserveLegacy(root, scope, legacyPolicy);
        } else {
            final File profile = new File(root.getCanonicalFile(),
                    "routing359/" + RoutingPreferences.hash(scope));
            final File original = new File(profile, "original-legacy-policy359.json");
            if (!original.isFile()) {
                throw new MissingProfile();
            }
            // Comparing canonical and absolute forms rejects a stored policy file reached through
            // a symbolic link or other redirection, so only a file physically inside this scope's
            // directory is read.
            if (!original.getCanonicalFile().equals(original.getAbsoluteFile())) {
                throw new IOException("Не удалось проверить сохранённые правила.");
            }
            final JSONObject envelope = RoutingBase.object(read(original));
            RoutingBase.keys(envelope, "schema", "policy", "sha256");
            // The digest is recomputed over the re-serialised policy, so both schema 1 and a
            // matching sha256 field are required before the legacy policy is trusted for
            // migration.
            if (RoutingBase.integer(envelope, "schema") != 1
                    || !RoutingPreferences.hash(envelope.getJSONObject("policy").toString())
                    .equals(RoutingBase.string(envelope, "sha256"))) {
                throw new IOException(
                        "Сохранённые правила повреждены. Обновите кабинет.");
            }
            legacyPolicy = new JSONObject(envelope.getJSONObject("policy").toString());
        }

        final String mode = RoutingContext.legacyMode(legacyPolicy);
        // A legacy policy with no recognised mode migrates as personal-only and is flagged as
        // compatibility.
        compatibility = mode == null;
        initial = RoutingPreferences.migrate(
                scope,
                mode != null ? mode : "personal-only",
                RoutingContext.legacyRules(legacyPolicy),
                false);
    }

    /** Returns the stored preferences, or the initial ones if none are stored yet. */
    RoutingPreferences.Preferences load() throws Exception {
        final RoutingPreferencesStore store = new RoutingPreferencesStore(root, scope);
        // Re-checks the store on each call, so preferences saved after construction replace the
        // initial ones.
        return store.exists() ? store.load() : initial;
    }

    private static byte[] read(File file) throws Exception {
        // The length check rejects large files early; the running total below still enforces the
        // limit if the file grows while being read.
        if (file.length() > 1_048_576L) {
            throw new IOException("Сохранённые правила слишком велики.");
        }
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[8192];
            int total = 0;
            for (int count; (count = input.read(buffer)) != -1; ) {
                total += count;
                // A file of exactly 1,048,576 bytes is accepted; one more byte fails.
                if (total > 1_048_576) {
                    throw new IOException("Сохранённые правила слишком велики.");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /** Thrown only before the first preference file has been established. */
    static final class MissingProfile extends IOException {
        MissingProfile() {
            super("Сохранённые правила этого кабинета пока не получены. Обновите кабинет;"
                    + " другой профиль выбран не будет.");
        }
    }

    /** Whether the HTTP status is an authorization denial. */
    static boolean supportDenied(int httpStatus) {
        return httpStatus == 401 || httpStatus == 403;
    }

    static final class Binding {
        final String account;
        final String cookie;
        final long customer;
        final String device;
        final String scope;

        Binding(String account, String cookie,
                long customer, String deviceId) {
            if (account == null || account.trim().isEmpty() || cookie == null
                    || cookie.isEmpty() || customer <= 0L) {
                throw new IllegalArgumentException("Не удалось проверить текущий кабинет.");
            }
            // Round-tripping through UUID requires the canonical lowercase hyphenated form, so an
            // uppercase or otherwise non-canonical identifier is refused rather than producing a
            // second scope for the same device.
            device = UUID.fromString(deviceId).toString();
            if (!device.equals(deviceId)) {
                throw new IllegalArgumentException("Не удалось проверить устройство.");
            }
            this.account = account;
            this.cookie = cookie;
            this.customer = customer;
            scope = RoutingPreferences.stableScope(customer, deviceId);
        }
    }

    /**
     * Tracks the current authorization epoch.
     *
     * <p>Each load, denial and logout advances the epoch, so a result belonging
     * to an older epoch is discarded.</p>
     */
    static final class Gate {
        private long epoch;
        private volatile Binding binding;
        private volatile Status status = Status.SIGNED_OUT;

        /**
         * Starting a load drops the previous binding, so no caller sees an old binding as current
         * while the new one is pending.
         */
        synchronized long begin() {
            epoch++;
            binding = null;
            status = Status.LOADING;
            return epoch;
        }

        synchronized Binding accept(long loadEpoch, String account,
                String cookie, long customer, String deviceId) {
            // A stale or already finished load returns null without constructing a Binding, so
            // invalid arguments from an outdated load never throw.
            if (loadEpoch == epoch && status == Status.LOADING) {
                return accept(loadEpoch,
                        new Binding(account, cookie, customer, deviceId));
            }
            return null;
        }

        /** Accepts the binding only for the current, still loading epoch. */
        synchronized Binding accept(long loadEpoch, Binding replacement) {
            if (loadEpoch != epoch || status != Status.LOADING) {
                return null;
            }
            // The epoch is checked before null, so a stale caller gets null even with a null
            // replacement.
            if (replacement == null) {
                throw new IllegalArgumentException("Не удалось проверить текущий кабинет.");
            }
            binding = replacement;
            status = Status.READY;
            return replacement;
        }

        synchronized void failed(long loadEpoch) {
            // Failure of an outdated load is ignored so it cannot overwrite the state of a newer
            // load, a denial or a logout.
            if (loadEpoch == epoch && status == Status.LOADING) {
                binding = null;
                status = Status.ERROR;
            }
        }

        /** Authorization denial that also invalidates any outstanding load. */
        synchronized void deny() {
            epoch++;
            binding = null;
            status = Status.ERROR;
        }

        synchronized void clear() {
            epoch++;
            binding = null;
            status = Status.SIGNED_OUT;
        }

        /** @return the current Binding, or {@code null} if none has been accepted. */
        Binding binding() {
            return binding;
        }

        Status status() {
            return status;
        }

        /** Whether the given binding is the accepted one and the gate is ready. */
        boolean current(Binding token) {
            // Identity comparison means an equal but separately built Binding is never current,
            // and any epoch change invalidates tokens handed out earlier.
            return token != null && binding == token && status == Status.READY;
        }
    }
}
