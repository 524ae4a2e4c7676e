/*
 * Checks a signed update manifest before its contents are used. builtInKey rebuilds the RSA public
 * key only if its SHA-256 digest matches KEY_FINGERPRINT. verify takes that key, checks the key id
 * and the RSA signature over the raw payload bytes, then parses the payload and enforces package,
 * version, hash, size and URL rules, returning the parsed payload object. allowedUrl limits
 * download URLs to HTTPS on the hosts listed in HOSTS.
 */
package ru.obtatix.vpn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateManifest {
    static final String KEY_ID = "obtatix-update-2026-09";
    static final String KEY_FINGERPRINT =
            "003221b1d63e862e613aef6265827b2fce048da969806c2a3c249047bacef312";
    private static final String PUBLIC_KEY_DER_BASE64 =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAu79NzpjnKUonGGiseB3LrLcB2GIOXtTuafVmLExRezW9YuY2m6/Lm6GpDv2h0Y1FriW/pX0mStSBAb5LaMaHhC7XJ36iy5eo3DWchZfIG/zeshNXVpxkRa4Mb9szzobz1R08Xpgwh0Ip1QVkwpcblqz+gJ1q+1XBYIgjtmk4zdNG0vMBxmRKRwayJm93xNENUKJYjezyci6PiAVeBfh+k/7Z9TC755R1mMB563b8aKT9Yzacx984omvpLGLPjWFVFthS3FGInE5WGGb79SIlyoyFHRdvlKzhFAn2LMOE273F8L6XNGsyXeALr4IOd13CgxSwGthBIQkspN5g6PIhP8cXTVYzwaFAD3dc3uSVQO8dDBjWV0iRUHSZoSp48dmj8TaInQaOTxouM6dQZ9BkTtsYy9moIxX/UIMJ/UrAzQmMt6wTc8thUIYijjWGlIocLnuTSzLik0g0GPh+fx7LMMSeaJ45OUmUrwEjQZzb2TqaLG3lsJS307iD30d3kvelAgMBAAE=";
    private static final String[] HOSTS = {"downloads.example", "updates.example"};

    private UpdateManifest() {}

    static PublicKey builtInKey() throws Exception {
        byte[] encoded = Base64.getDecoder().decode(PUBLIC_KEY_DER_BASE64);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder hex = new StringBuilder();
        // %02x on a Byte prints two lowercase hex digits even for negative values, which matches
        // the lowercase fingerprint text.
        for (byte value : digest.digest(encoded)) hex.append(String.format("%02x", value));
        if (!hex.toString().equals(KEY_FINGERPRINT)) throw new IOException("key");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    static JSONObject verify(JSONObject document, String currentPackage, int currentVersion,
                             PublicKey key) throws Exception {
        // Strict form: the version may not carry the -test suffix.
        return verify(document, currentPackage, currentVersion, key, false);
    }

    static JSONObject verify(JSONObject document, String currentPackage, int currentVersion,
                             PublicKey key, boolean debugOptional) throws Exception {
        if (!KEY_ID.equals(document.optString("key_id"))) throw new IOException("key_id");
        byte[] payload;
        byte[] signature;
        try {
            payload = Base64.getDecoder().decode(document.getString("payload"));
            signature = Base64.getDecoder().decode(document.getString("signature"));
        } catch (IllegalArgumentException malformed) {
            // Malformed Base64 is reported as IOException("encoding"), while a missing field still
            // makes getString throw JSONException.
            throw new IOException("encoding");
        }
        // The payload must be between 1 and 16384 bytes.
        if (payload.length == 0 || payload.length > 16 * 1024) throw new IOException("size");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload);
        // The payload is parsed as JSON only after the signature check passes, so unsigned bytes
        // never reach the parser.
        if (!verifier.verify(signature)) throw new IOException("signature");
        JSONObject app = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        if (!currentPackage.equals(app.optString("package"))) throw new IOException("package");
        // The version must be strictly newer: with currentVersion 5, a versionCode of 5 or less
        // fails as "rollback".
        if (app.getInt("versionCode") <= currentVersion) throw new IOException("rollback");
        // Accepts for example 0.2.0-beta.12; the beta number starts with 1 to 9 and has at most
        // six digits, and the -test suffix is allowed only when debugOptional is true.
        if (!app.getString("version").matches(debugOptional
                ? "0\\.2\\.0-beta\\.[1-9][0-9]{0,5}(-test)?"
                : "0\\.2\\.0-beta\\.[1-9][0-9]{0,5}")) {
            throw new IOException("version");
        }
        if (!app.getString("sha256").matches("[0-9a-f]{64}")) throw new IOException("sha256");
        long bytes = app.getLong("bytes");
        // Allowed sizes run from 1024 bytes to 150 MiB, which is 157286400 bytes.
        if (bytes < 1024 || bytes > 150L * 1024 * 1024) throw new IOException("bytes");
        if (!allowedUrl(app.getString("url"))) throw new IOException("url");
        JSONArray mirrors = app.optJSONArray("mirrors");
        if (mirrors != null) {
            for (int index = 0; index < mirrors.length(); index++) {
                Object value = mirrors.opt(index);
                if (!(value instanceof String) || !((String) value).startsWith("https://")
                        || ((String) value).length() >= 400)
                    throw new IOException("mirror");
            }
        }
        return app;
    }

    static boolean allowedUrl(String value) {
        if (value == null || value.length() >= 400 || !value.startsWith("https://")
                || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) return false;
        String host = value.substring(8);
        int end = host.indexOf('/');
        if (end >= 0) host = host.substring(0, end);
        for (String allowed : HOSTS) if (host.equals(allowed)) return true;
        return false;
    }
}
