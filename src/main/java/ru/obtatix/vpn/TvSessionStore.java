/*
 * Keeps one session string in memory and stores it in a private SharedPreferences file, encrypted
 * with AES-GCM under an Android Keystore key. initialize must run first: it captures the
 * application context and decrypts any stored blob into the volatile cookie, which get returns
 * without locking. set encrypts and writes a value and creates the key on first use. clear wipes
 * the memory copy, the preferences and the keystore entry. A stored blob that cannot be read ends
 * in clear, so a lost key or corrupt data leaves no session.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class TvSessionStore {
    private static final String NAME = "tv_session";
    private static final String ALIAS = "obtatix.tv.session.v1";
    /**
     * Assigned only by initialize; set needs it non-null, and clear returns right after nulling
     * the cookie while it is still null.
     */
    private static Context context;
    /**
     * Volatile so get can read it without taking the class lock that the writers hold.
     */
    private static volatile String cookie;

    private TvSessionStore() {}

    static synchronized void initialize(Context app) {
        context = app.getApplicationContext();
        cookie = null;
        String encoded = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString("value", "");
        // An absent or empty preference means nothing was stored, so the cookie stays null.
        if (encoded.isEmpty()) return;
        try {
            // Stored blob: 12-byte GCM IV followed by ciphertext and tag.
            byte[] blob = Base64.decode(encoded, Base64.NO_WRAP);
            // 29 is the smallest usable blob: 12 IV bytes, a 16-byte tag and at least one
            // ciphertext byte.
            if (blob.length < 29 || blob.length > 2048) throw new IllegalArgumentException();
            Cipher decryptor = Cipher.getInstance("AES/GCM/NoPadding");
            // key(false) throws instead of creating a key when none exists, and the catch below
            // turns that into clear.
            decryptor.init(
                    Cipher.DECRYPT_MODE,
                    key(false),
                    new GCMParameterSpec(128, blob, 0, 12));
            cookie = new String(decryptor.doFinal(blob, 12, blob.length - 12), StandardCharsets.UTF_8);
        } catch (Exception unreadable) {
            // Drops both the stored blob and the key, so an unreadable blob is not kept for a
            // later start.
            clear();
        }
    }

    static String get() {
        return cookie;
    }

    /**
     * The memory copy changes before persisting is tried and keeps the new value even if
     * persisting fails.
     */
    static synchronized void set(String value) {
        if (value == null || value.length() > 1024) throw new IllegalArgumentException();
        cookie = value;
        try {
            Cipher encryptor = Cipher.getInstance("AES/GCM/NoPadding");
            encryptor.init(Cipher.ENCRYPT_MODE, key(true));
            byte[] encrypted = encryptor.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The Keystore picks a fresh random IV because the key requires randomized encryption;
            // storing it first lets initialize read it back from the first 12 bytes.
            byte[] iv = encryptor.getIV();
            byte[] blob = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, blob, 0, iv.length);
            System.arraycopy(encrypted, 0, blob, iv.length, encrypted.length);
            String encoded = Base64.encodeToString(
                    blob, Base64.NO_WRAP);
            context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
                    .edit().putString("value", encoded).apply();
        } catch (Exception unavailable) {
            // If encryption or key creation fails, the stored blob is removed so an older value
            // cannot return on the next initialize.
            context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().clear().apply();
        }
    }

    static synchronized void clear() {
        cookie = null;
        if (context == null) return;
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().clear().apply();
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            // With the key deleted, the next set generates a new one.
            store.deleteEntry(ALIAS);
        } catch (Exception ignored) {}
    }

    /**
     * Returns the key under ALIAS, or when it is absent creates a 256-bit GCM key without user
     * authentication if create is true; otherwise throws IllegalStateException.
     */
    private static SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        if (!create) throw new IllegalStateException();
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build());
        return generator.generateKey();
    }
}
