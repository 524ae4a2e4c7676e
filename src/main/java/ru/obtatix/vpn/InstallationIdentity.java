/*
 * Returns a stable per-installation id, creating and saving a random lowercase UUID the first time
 * or whenever the stored value is not in canonical form.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

/** The installation's own id: a random UUID kept in prefs "installation", key "device_id". */
final class InstallationIdentity {
    private InstallationIdentity() {
    }

    /**
     * Synchronized so that two callers in this process cannot each create and store a different
     * id.
     */
    static synchronized String getOrCreate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("installation", Context.MODE_PRIVATE);
        String stored = prefs.getString("device_id", "");
        if (canonical(stored)) return stored;
        String created = UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
        // commit writes synchronously; if saving fails, this throws instead of returning an id
        // that was never stored.
        if (!prefs.edit().putString("device_id", created).commit()) {
            throw new IllegalStateException("device id could not be stored");
        }
        return created;
    }

    private static boolean canonical(String value) {
        try {
            // Only the exact lowercase form that UUID.toString produces counts: an uppercase copy
            // or the empty default fails the check and is replaced.
            return value != null && UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }
}
