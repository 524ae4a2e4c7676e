/*
 * Logs in with two requests to a fixed HTTPS login page. A GET gathers the CSRF and session
 * cookies. A POST sends the token, trimmed login, password, one-time code and a remember flag
 * together with those cookies, and then the response is classified. 429 means rate limiting, 200
 * means the form came back (closed account, second factor or bad credentials), and only a 302 to
 * the site root counts as success. collect filters Set-Cookie headers into one map shared by both
 * requests, and header turns that map into the returned Cookie header.
 */
package ru.obtatix.vpn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Login with account name and password through the site's login form; returns the cookie header. */
final class TvLogin {
    private TvLogin() {}

    /** The server asks for a one-time code. */
    static final class SecondFactorRequired extends IOException {
        SecondFactorRequired() { super("Проверочный код"); }
    }

    /** The server reports the account as closed. */
    static final class AccountClosed extends IOException {
        AccountClosed() {
            super("Аккаунт закрыт. Обратитесь в поддержку для восстановления доступа.");
        }
    }

    static String authenticate(String login, String password) throws IOException {
        return authenticate(login, password, "");
    }

    static String authenticate(String login, String password, String otp) throws IOException {
        // The limit counts code points of the trimmed login, so a surrogate pair counts once; the
        // password is not trimmed.
        if (login == null || login.trim().isEmpty() ||
                login.trim().codePointCount(0, login.trim().length()) > 254 ||
                password == null || password.isEmpty()) {
            throw new IOException("Введите логин и пароль своего кабинета.");
        }
        // Only the session cookie and a validated CSRF token are kept.
        Map<String, String> cookies = new TreeMap<>();
        HttpURLConnection get = open();
        try {
            if (get.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Не удалось открыть вход. Проверьте интернет.");
            collect(get.getHeaderFields(), cookies);
        } finally { get.disconnect(); }
        // collect already limits values to 16-128 letters or digits; this narrows the token to
        // 32-64.
        String csrf = cookies.get("csrftoken");
        if (csrf == null || !csrf.matches("[A-Za-z0-9]{32,64}"))
            throw new IOException("Не удалось подготовить защищённый вход.");
        // An empty code is allowed and sent as an empty otp field, which is what the two-argument
        // overload passes.
        if (otp == null || otp.length() > 64) throw new IOException("Проверьте код подтверждения.");
        // Every value is URL-encoded as UTF-8; next=%2F is the already encoded '/'.
        byte[] form = ("csrfmiddlewaretoken=" + encode(csrf) +
                "&username=" + encode(login.trim()) +
                "&password=" + encode(password) +
                "&remember=1" +
                "&otp=" + encode(otp) +
                "&next=%2F").getBytes(StandardCharsets.UTF_8);
        HttpURLConnection post = open();
        try {
            post.setRequestMethod("POST");
            // The map holds at least the checked CSRF token here, so header returns a value rather
            // than null.
            post.setRequestProperty("Cookie", header(cookies));
            post.setRequestProperty("Origin", "https://vpn-account.example");
            post.setRequestProperty("Referer", "https://vpn-account.example/login/");
            post.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=utf-8");
            post.setDoOutput(true);
            // Content-Length comes from the byte count, so the body must be written in full before
            // the response code is read.
            post.setFixedLengthStreamingMode(form.length);
            try (OutputStream out = post.getOutputStream()) { out.write(form); }
            int code = post.getResponseCode();
            if (code == 429)
                throw new IOException("Слишком много попыток. Подождите перед повторным входом.");
            // A 200 answer to the POST means the form was shown again, so every path in this
            // branch throws.
            if (code == HttpURLConnection.HTTP_OK) {
                // A closed account is reported by a header before the page is read.
                if ("account-closed".equals(post.getHeaderField("X-Obtatix-Auth")))
                    throw new AccountClosed();
                try (InputStream in = post.getInputStream();
                     ByteArrayOutputStream page = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int read; (read = in.read(buffer)) != -1;) {
                        // Reading stops with an error once the page would pass 256 KiB, instead of
                        // buffering an unbounded body.
                        if (page.size() + read > 256 * 1024)
                            throw new IOException("Некорректный ответ входа.");
                        page.write(buffer, 0, read);
                    }
                    // Without the second-factor marker in the decoded page, the answer is taken as
                    // wrong credentials.
                    if (page.toString("UTF-8").contains("data-otp-required=\"true\""))
                        throw new SecondFactorRequired();
                }
                throw new IOException("Проверьте логин и пароль.");
            }
            // Success is a redirect to the site root.
            if (code != HttpURLConnection.HTTP_MOVED_TEMP ||
                    !"/".equals(post.getHeaderField("Location"))) {
                throw new IOException(code == HttpURLConnection.HTTP_OK
                        ? "Проверьте логин и пароль." : "Вход пока недоступен. Попробуйте позже.");
            }
            // Cookies set by the redirect overwrite the GET's in the same map, so a rotated
            // session or token replaces the old one.
            collect(post.getHeaderFields(), cookies);
            // Both cookies must be present and the CSRF token valid.
            if (!cookies.containsKey("obtatix_session") ||
                    !cookies.containsKey("csrftoken") ||
                    !cookies.get("csrftoken").matches("[A-Za-z0-9]{32,64}"))
                throw new IOException("Сервер не подтвердил вход.");
            // Returns "csrftoken=...; obtatix_session=...", in TreeMap name order.
            return header(cookies);
        } finally {
            // The form bytes hold the password and are zeroed whether the login succeeds or
            // throws.
            Arrays.fill(form, (byte) 0);
            post.disconnect();
        }
    }

    private static HttpURLConnection open() throws IOException {
        HttpURLConnection http = (HttpURLConnection)
                new URL("https://vpn-account.example/login/").openConnection();
        // Redirects must not be followed, because the 302 and its Location header are the success
        // signal.
        http.setInstanceFollowRedirects(false);
        http.setConnectTimeout(15_000);
        http.setReadTimeout(25_000);
        http.setUseCaches(false);
        http.setRequestProperty("User-Agent", ApiClient.userAgent() + " TV");
        return http;
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Keeps only obtatix_session and csrftoken, host-only or for the exact domain, with values of
     * 16-128 letters or digits. Other values are dropped, and any earlier value stays in place.
     */
    static void collect(Map<String, List<String>> headers, Map<String, String> cookies) {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(entry.getKey()) || entry.getValue() == null) continue;
            for (String raw : entry.getValue()) {
                if (raw == null || raw.length() > 8192) continue;
                try {
                    // HttpCookie.parse throws IllegalArgumentException on malformed input; the
                    // catch below then skips that whole header line.
                    for (HttpCookie cookie : HttpCookie.parse(raw)) {
                        if (!cookie.getName().equals("obtatix_session") &&
                                !cookie.getName().equals("csrftoken")) continue;
                        // A cookie without a Domain attribute is host-only and kept; one scoped to
                        // any other domain is skipped.
                        if (cookie.getDomain() != null &&
                                !cookie.getDomain().equalsIgnoreCase("vpn-account.example") &&
                                !cookie.getDomain().equalsIgnoreCase(".vpn-account.example")) continue;
                        // Max-Age=0 deletes the cookie.
                        if (cookie.getMaxAge() == 0) {
                            cookies.remove(cookie.getName());
                            continue;
                        }
                        if (cookie.getValue().matches("[A-Za-z0-9]{16,128}"))
                            cookies.put(cookie.getName(), cookie.getValue());
                    }
                } catch (IllegalArgumentException ignored) {
                    // Unparseable cookies are ignored.
                }
            }
        }
    }

    /**
     * Joins entries as name=value with "; " in the map's iteration order; an empty map yields null
     * rather than a header.
     */
    static String header(Map<String, String> cookies) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            if (out.length() > 0) out.append("; ");
            out.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return out.length() == 0 ? null : out.toString();
    }
}
