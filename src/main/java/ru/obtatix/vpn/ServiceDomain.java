/*
 * Holds the service host names and checks login URLs against them; loginPath returns the raw path
 * of an acceptable URL, or null otherwise.
 */
package ru.obtatix.vpn;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

public final class ServiceDomain {
    public static final String HOST = "portal.example";
    public static final String ORIGIN = "https://" + HOST;
    public static final String LEGACY_HOST = "legacy-portal.example";

    private ServiceDomain() {}

    public static boolean isRuleHost(String host) {
        return HOST.equals(host) || LEGACY_HOST.equals(host);
    }

    static String loginPath(String value, String loginPrefix) {
        if (value == null || value.length() > 200) return null;
        try {
            final URI u = new URI(value);
            // Accepts only plain https to either host on the default port. An explicit :443 also
            // fails, because getPort then returns 443 rather than -1.
            if (
                !"https".equals(u.getScheme())
                    || !isRuleHost(u.getHost())
                    || u.getPort() != -1
                    || u.getRawUserInfo() != null
                    || u.getRawQuery() != null
                    || u.getRawFragment() != null
            ) {
                return null;
            }
            final String path = u.getRawPath();
            // The prefix is quoted so it matches literally. With prefix /login/, the path /login/
            // plus 40 letters and a trailing slash passes, while one with 31 letters fails.
            final String expected = Pattern.quote(loginPrefix) + "[A-Za-z0-9_-]{32,64}/";
            return path != null && path.matches(expected) ? path : null;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }
}
