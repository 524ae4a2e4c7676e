package ru.obtatix.vpn;

import android.content.Context;
import android.net.Network;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RulesFetcher {
    private static final int MAX_RULES = 512;
    private static final int MAX_BYTES = 2 * 1024 * 1024;

    static final class Result {
        final JSONArray rules;
        final boolean unavailable;

        Result(JSONArray rules, boolean unavailable) {
            this.rules = rules;
            this.unavailable = unavailable;
        }
    }

    static Result load(Context context, String url, String uuid) {
        File dir = new File(context.getFilesDir(), "rules-cache");
        if (QaHooks.rulesOff(context, dir, uuid)) {
            return new Result(new JSONArray(), true);
        }
        File yaml = new File(dir, uuid + ".yaml");
        File etagFile = new File(dir, uuid + ".etag");
        String savedEtag = read(etagFile);
        boolean haveCache = yaml.isFile();
        int timeout = haveCache ? 3000 : 6000;

        String panel = ApiClient.panelHost();
        String legacy = "panel-primary.example".equals(panel) ? "panel-reserve.example" : "panel-primary.example";
        String[] hosts = new String[] { panel, legacy };
        for (String host : hosts) {
            try {
                // тот же путь правил, но на очередном хосте панели
                String newUrl = url.replace("//" + hostOf(url) + "/", "//" + host + "/");
                HttpURLConnection conn = open(newUrl, timeout);
                try {
                    if (haveCache && savedEtag != null) {
                        conn.setRequestProperty("If-None-Match", savedEtag);
                    }
                    int code = conn.getResponseCode();
                    if (code == 304 && haveCache) {
                        Log.i("ObtatixRules", "not modified, cache used");
                        return new Result(parse(read(yaml)), false);
                    }
                    if (code != 200) throw new IOException("rules http " + code);
                    String body;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            bos.write(buf, 0, n);
                            if (bos.size() > MAX_BYTES) throw new IOException("rules too large");
                        }
                    }
                    body = bos.toString("UTF-8");
                    JSONArray rules = parse(body);
                    dir.mkdirs();
                    write(yaml, body);
                    String etag = conn.getHeaderField("ETag");
                    if (etag != null && etag.length() < 200) write(etagFile, etag);
                    else etagFile.delete();
                    Log.i("ObtatixRules", "downloaded " + rules.length() + " rules");
                    return new Result(rules, false);
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                Log.i("ObtatixRules", "fetch failed via " + host + ": " + e.getClass().getSimpleName());
            }
        }
        if (haveCache) {
            try {
                Log.i("ObtatixRules", "cache used (network failed)");
                return new Result(parse(read(yaml)), false);
            } catch (Exception ignored) { }
        }
        Log.w("ObtatixRules", "no rules available: everything goes through the VPN");
        return new Result(new JSONArray(), true);
    }

    // открывает ссылку правил через резервную или базовую сеть, если она задана
    private static HttpURLConnection open(String url, int timeoutMs) throws IOException {
        Network n = ApiClient.recoveryNetwork != null ? ApiClient.recoveryNetwork : MultiPathProfile.underlying;
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection) (n != null ? n.openConnection(u) : u.openConnection());
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        c.setRequestProperty("User-Agent", ApiClient.userAgent());
        ApiClient.addClientHeaders(c);
        return c;
    }

    private static String hostOf(String url) {
        return url.replaceFirst("^https://([^/]+)/.*$", "$1");
    }

    // JSON с массивом payload или yaml-список строк вида "- ..."
    static JSONArray parse(String yaml) throws IOException {
        JSONArray out = new JSONArray();
        String trimmed = yaml.trim();
        if (trimmed.startsWith("{")) {
            try {
                JSONObject obj = new JSONObject(trimmed);
                JSONArray payload = obj.optJSONArray("payload");
                if (payload != null) {
                    if (payload.length() > MAX_RULES) throw new IOException("too many rules");
                    for (int i = 0; i < payload.length(); i++) {
                        String r = payload.optString(i, "");
                        if (!r.isEmpty() && r.indexOf('\u0000') < 0) out.put(r);
                    }
                    return out;
                }
            } catch (JSONException ignored) { /* не json -> пробуем yaml */ }
        }
        Log.i("ObtatixRules", "yaml lines=" + yaml.split("\r?\n").length
            + " head=" + trimmed.substring(0, Math.min(60, trimmed.length())).replace('\n', ' '));
        for (String lineRaw : yaml.split("\r?\n")) {
            String line = lineRaw.trim();
            if (!line.startsWith("- ")) continue;
            String val = line.substring(2).trim();
            if (val.length() >= 2 && val.charAt(0) == '\'' && val.endsWith("'")) {
                val = val.substring(1, val.length() - 1).replace("''", "'");
            } else if (val.length() >= 2 && val.charAt(0) == '"' && val.endsWith("\"")) {
                val = val.substring(1, val.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            }
            if (!val.isEmpty() && val.indexOf('\u0000') < 0) {
                out.put(val);
                if (out.length() > MAX_RULES) throw new IOException("too many rules");
            }
        }
        return out;
    }

    private static String read(File f) {
        if (!f.isFile() || f.length() > MAX_BYTES) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    private static void write(File f, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
