/*
 * Keeps an encrypted VPN profile for automatic start, gated by an enabled flag and a random
 * generation UUID in private preferences. setEnabled mints a generation. save passes that
 * generation, the installation id and an AndroidKeyStore AES key to AutoStartCrypto, then writes
 * the sealed bytes atomically into the no-backup directory. load opens them only while the
 * caller's generation is still current. Disabling or forgetting writes a new generation and
 * deletes both the file and the key, so any caller still holding the old generation is refused.
 * Every entry point is synchronized on the class, so the flag, the file and the key change
 * together.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class AutoStartStore {
    private static final String PREFS = "vpn_autostart";
    /**
     * Keystore alias of the single key; forgetFiles deletes it, after which key(false) throws and
     * no saved envelope can be opened.
     */
    private static final String ALIAS = "obtatix.vpn.autostart.v1";

    private AutoStartStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static synchronized void clearCachedProfile(Context context) {
        forgetFiles(context);
    }

    /**
     * Both the flag and a well-formed generation are required, so a missing or malformed
     * generation reads as disabled.
     */
    public static synchronized boolean enabled(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs.getBoolean("enabled", false)
                && validUuid(prefs.getString("generation", ""));
    }

    /**
     * Enabling while already enabled keeps the existing generation and profile. Otherwise the old
     * file and key are removed before a fresh generation is committed, and a failed commit falls
     * back to clear.
     */
    public static synchronized void setEnabled(Context context, boolean enabled) {
        if (!enabled) {
            clear(context);
            return;
        }
        if (enabled(context)) return;
        forgetFiles(context);
        if (!prefs(context).edit()
                .putBoolean("enabled", true)
                .putString("generation", UUID.randomUUID().toString())
                .commit()) clear(context);
    }

    /**
     * Writes a new generation even while disabling, so any caller still holding the old one fails
     * current(); it also drops the stored autostart failure status.
     */
    public static synchronized void clear(Context context) {
        prefs(context).edit()
                .putBoolean("enabled", false)
                .putString("generation", UUID.randomUUID().toString())
                .commit();
        context.getSharedPreferences("obtatix_vpn_status", Context.MODE_PRIVATE)
                .edit()
                .remove("autostart_failure")
                .apply();
        forgetFiles(context);
    }

    /**
     * Leaves the enabled flag set but rotates the generation, so an in-flight save or load using
     * the old generation is rejected.
     */
    static synchronized void forgetProfile(Context context) {
        prefs(context).edit()
                .putString("generation", UUID.randomUUID().toString())
                .commit();
        forgetFiles(context);
    }

    /**
     * Checks only presence and a size of 32 to MAX_ENVELOPE bytes; the contents are not decrypted
     * here.
     */
    public static synchronized boolean hasProfile(Context context) {
        try {
            File file = file(context).getBaseFile();
            return enabled(context) && file.isFile()
                    && file.length() >= 32L
                    && file.length() <= AutoStartCrypto.MAX_ENVELOPE;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Returns an empty string when disabled, and current() rejects an empty string.
     */
    static synchronized String generation(Context context) {
        return enabled(context) ? prefs(context).getString("generation", "") : "";
    }

    static synchronized boolean current(Context context, String expectedGeneration) {
        return expectedGeneration != null && !expectedGeneration.isEmpty()
                && enabled(context)
                && expectedGeneration.equals(prefs(context).getString("generation", ""));
    }

    /**
     * Checks the generation before sealing and again after it; key(true) creates the key on first
     * use.
     */
    static synchronized boolean save(Context context, String expectedGeneration,
                                     String nodeName, String deployment, byte[] config) {
        if (!current(context, expectedGeneration)) return false;
        AtomicFile file = null;
        FileOutputStream stream = null;
        byte[] sealed = null;
        try (AutoStartCrypto.Profile profile =
                     new AutoStartCrypto.Profile(nodeName, deployment, config)) {
            String installation = installation(context);
            sealed = AutoStartCrypto.seal(key(true), installation,
                    expectedGeneration, profile);
            // The generation may have changed while sealing.
            if (!current(context, expectedGeneration)) return false;
            file = file(context);
            // AtomicFile writes to a separate file; syncing before finishWrite makes sure the
            // committed file holds flushed data.
            stream = file.startWrite();
            stream.write(sealed);
            stream.getFD().sync();
            file.finishWrite(stream);
            // Cleared so that a later exception does not call failWrite on a stream that
            // finishWrite has already committed.
            stream = null;
            return true;
        } catch (Exception ignored) {
            if (file != null && stream != null) file.failWrite(stream);
            // After a failure the generation is rotated only if it still matches, so the store is
            // not left holding a half-written profile.
            if (current(context, expectedGeneration)) forgetProfile(context);
            return false;
        } finally {
            // Sealed bytes are wiped on every path, including early returns.
            if (sealed != null) Arrays.fill(sealed, (byte) 0);
        }
    }

    /**
     * A stale generation throws CancellationException rather than IOException, so callers can tell
     * a superseded request from a failure. Any read or decrypt failure forgets the profile and
     * reports a message asking the user to connect manually.
     */
    static synchronized AutoStartCrypto.Profile load(Context context,
                                                     String expectedGeneration)
            throws IOException {
        if (!current(context, expectedGeneration)) {
            throw new CancellationException();
        }
        byte[] sealed = null;
        try {
            sealed = CoreConfig.readBounded(file(context).getBaseFile(), AutoStartCrypto.MAX_ENVELOPE);
            return AutoStartCrypto.open(key(false), installation(context),
                    expectedGeneration, sealed);
        } catch (Exception failure) {
            forgetProfile(context);
            throw new IOException("Профиль автозапуска недоступен. "
                    + "Откройте приложение и подключитесь вручную.");
        } finally {
            if (sealed != null) Arrays.fill(sealed, (byte) 0);
        }
    }

    /**
     * The directory is canonicalized, and the file is rejected if its canonical path differs from
     * its absolute path, for example when it resolves through a link elsewhere.
     */
    private static AtomicFile file(Context context) throws IOException {
        File directory = context.getNoBackupFilesDir().getCanonicalFile();
        File file = new File(directory, "vpn-autostart.bin");
        if (!directory.isDirectory()
                || !file.getCanonicalFile().equals(file.getAbsoluteFile())) {
            throw new IOException("Недоступно защищённое хранилище.");
        }
        return new AtomicFile(file);
    }

    /**
     * Throws until a well-formed device_id exists, so sealing and opening both need that value.
     */
    private static String installation(Context context) throws IOException {
        String value = context.getSharedPreferences("installation", Context.MODE_PRIVATE)
                .getString("device_id", "");
        if (!validUuid(value)) {
            throw new IOException("Сначала подключитесь из приложения.");
        }
        return value;
    }

    /**
     * Requires an exact round trip. "1-1-1-1-1" parses but prints as
     * "00000001-0001-0001-0001-000000000001", and an uppercase UUID prints in lowercase, so both
     * are rejected.
     */
    private static boolean validUuid(String value) {
        if (value == null) return false;
        try {
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static SecretKey key(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS)) {
            return (SecretKey) keyStore.getKey(ALIAS, null);
        }
        if (!create) throw new IOException("Ключ автозапуска недоступен.");
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build());
        return generator.generateKey();
    }

    /**
     * Best effort: each step swallows its own errors, so a file-deletion failure still lets the
     * key be removed, which leaves any surviving file unopenable.
     */
    private static void forgetFiles(Context context) {
        try {
            file(context).delete();
        } catch (Exception ignored) {
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(ALIAS);
        } catch (Exception ignored) {
        }
    }
}
