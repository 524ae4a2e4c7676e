/*
 * Signs a device in through a login service over HTTPS, keeping the session's cookies and CSRF
 * token between calls. begin or beginPhone fetches a CSRF token and then starts either a browser
 * approval or a phone-scan claim, returning the code to show. poll is then called repeatedly until
 * it returns the cookie header or throws. Every call goes through request, which sends the stored
 * cookies, adds the CSRF token to POSTs, caps the response size and records response cookies.
 * abort, which may run on another thread, stops current and later requests, while revoke still
 * sends the cancel call and then forgets the session.
 */
package ru.obtatix.vpn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class BrowserLogin {
    static final class Challenge {
        final String url;
        final String code;
        final int seconds;

        /**
         * Without an explicit lifetime a challenge is given 600 seconds.
         */
        Challenge(String u, String c) { this(u, c, 600); }
        Challenge(String u, String c, int s) { url = u; code = c; seconds = s; }
    }

    static final class Expired extends IOException {
        Expired() { super("Вход отменён или время ожидания истекло."); }
    }

    /**
     * Cookies gathered from each successful response and sent back on later requests.
     */
    private final Map<String, String> cookies = new TreeMap<>();
    /**
     * Set by begin or beginPhone and sent as X-CSRFToken on every POST; revoke only calls the
     * server when it is set.
     */
    private String csrf;
    /**
     * Volatile because abort may run on a different thread from the requests.
     */
    private volatile boolean cancelled;
    private volatile HttpURLConnection current;

    /**
     * Both values must match in full: the URL is the fixed approval path with a 32 to 64 character
     * token of letters, digits, underscore or hyphen followed by /?provider=yandex, and the code
     * is exactly six digits.
     */
    static void validate(String url, String code) throws IOException {
        if (url == null || !url.matches(
                Pattern.quote("https://login-service.example")
                        + "/auth/device/approve/[A-Za-z0-9_-]{32,64}/"
                        + Pattern.quote("?provider=yandex"))
                || code == null || !code.matches("[0-9]{6}")) {
            throw new IOException("Некорректный ответ сервера входа.");
        }
    }

    Challenge begin() throws Exception {
        csrf = request("/auth/device/", null, false).getString("csrfToken");
        if (!csrf.matches("[A-Za-z0-9]{32,64}")) {
            throw new IOException("Не удалось подготовить защищённый вход.");
        }
        JSONObject start = request("/auth/device/start/", "provider=yandex&platform=android", false);
        String url = start.getString("url");
        String code = start.getString("code");
        validate(url, code);
        return new Challenge(url, code);
    }

    /**
     * Returns null while waiting; a non-null result is the cookie header, returned only after the
     * session confirms a known role and a obtatix_session cookie exists.
     */
    String poll() throws Exception {
        // Polling is a POST with an empty body, so it also carries the CSRF token.
        JSONObject poll = request("/login/tv/poll/", "", false);
        String status = poll.getString("status");
        if (status.equals("waiting")) return null;
        if (status.equals("expired")) throw new Expired();
        if (!status.equals("complete")) throw new IOException("Сервер не подтвердил вход.");
        // A complete status alone is not accepted; the session endpoint must report a 1 to 150
        // character username and an owner or customer role.
        JSONObject user = request("/api/session/", null, false).getJSONObject("user");
        String username = user.getString("username");
        String role = user.getString("role");
        if (username.isEmpty() || username.length() > 150
                || (!role.equals("owner") && !role.equals("customer"))
                || !cookies.containsKey("obtatix_session")) {
            throw new IOException("Сервер не подтвердил аккаунт.");
        }
        return TvLogin.header(cookies);
    }

    Challenge beginPhone(String scan) throws Exception {
        if (scan == null || !scan.matches("/auth/phone/scan/[A-Za-z0-9_-]{32,64}/"))
            throw new IOException("Неверный QR-код входа.");
        csrf = request("/auth/device/", null, false).getString("csrfToken");
        if (!csrf.matches("[A-Za-z0-9]{32,64}"))
            throw new IOException("Не удалось подготовить вход.");
        // The token is the 32 to 64 character segment between the scan prefix and the trailing
        // slash, e.g. /auth/phone/scan/abcd…/ yields abcd…; the regex above guarantees that slash
        // exists.
        JSONObject claim = request("/auth/phone/claim/",
                "token=" + scan.substring("/auth/phone/scan/".length(), scan.length() - 1),
                false);
        String code = claim.getString("code");
        int seconds = claim.getInt("expires_in");
        // Phone challenges carry no URL and a server-given lifetime of 1 to 300 seconds.
        if (!code.matches("[0-9]{6}") || seconds < 1 || seconds > 300)
            throw new IOException("Некорректный ответ сервера входа.");
        return new Challenge(null, code, seconds);
    }

    void abort() {
        cancelled = true;
        HttpURLConnection connection = current;
        // Disconnecting unblocks a connect or read in progress on another thread.
        if (connection != null) connection.disconnect();
    }

    void revoke() {
        try {
            // forceRevoke lets this cancel call through even after abort; any failure is ignored,
            // and the local session is cleared regardless.
            if (csrf != null) request("/auth/device/cancel/", "", true);
        } catch (Exception ignored) {
        } finally {
            cookies.clear();
            csrf = null;
        }
    }

    private JSONObject request(String path, String body, boolean forceRevoke) throws Exception {
        // Cancellation is checked before connecting, again before sending, and on every read
        // chunk; revoke bypasses all three.
        if (cancelled && !forceRevoke) throw new InterruptedIOException("Вход отменён.");
        URL target = new URL("https://login-service.example" + path);
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        current = connection;
        // Redirects are not followed, so only a direct 200 from the service is accepted.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "ObtatixVPN-Android BrowserLogin");
        connection.setRequestProperty("Accept", "application/json");
        String cookie = TvLogin.header(cookies);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        try {
            if (cancelled && !forceRevoke) throw new InterruptedIOException("Вход отменён.");
            // A non-null body, even an empty one, makes the request a POST with the CSRF and
            // origin headers; null means GET.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("X-CSRFToken", csrf);
                connection.setRequestProperty("Origin", "https://login-service.example");
                connection.setRequestProperty("Referer", "https://login-service.example/");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoOutput(true);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int status = connection.getResponseCode();
            // 410 is reported as Expired so callers can tell an expired login from other failures;
            // 429 gets its own message.
            if (status == 410) throw new Expired();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException(status == 429
                        ? "Слишком много попыток входа. Попробуйте позже."
                        : "Вход пока недоступен. Попробуйте снова.");
            }
            // The declared length is checked first; when it is unknown (-1), the read loop still
            // enforces the same 64 KiB cap.
            if (connection.getContentLength() > 65_536) throw new IOException("Некорректный ответ сервера.");
            // Cookies are recorded only from 200 responses within the size limit.
            TvLogin.collect(connection.getHeaderFields(), cookies);
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] data = new byte[4_096];
                int read;
                while ((read = input.read(data)) != -1) {
                    if (cancelled && !forceRevoke) throw new InterruptedIOException();
                    if (output.size() + read > 65_536) {
                        throw new IOException("Некорректный ответ сервера.");
                    }
                    output.write(data, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            // Clears current and disconnects whether the request returned or threw.
            current = null;
            connection.disconnect();
        }
    }
}
