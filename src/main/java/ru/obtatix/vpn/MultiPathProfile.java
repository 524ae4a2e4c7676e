package ru.obtatix.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The paths (entries of the engine's "Japan" group) of the active profile and the network they
 * run over. The service sets `underlying`; CoreConfig.prepare sets the profile's order.
 */
final class MultiPathProfile {
    /** The physical network the tunnel runs over, or null when none is selected. */
    static volatile Network underlying;
    private static volatile List<String> order = Collections.emptyList();

    private MultiPathProfile() {
    }

    /** True when the underlying network (or, without one, the active network) is cellular. */
    static boolean isMobile(Context context) {
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            Network network = underlying != null ? underlying : cm.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * "mobile:<mcc+mnc>" (or "mobile" with no operator code) on cellular; Wi-Fi networks cannot
     * be told apart without location access, so every Wi-Fi is the generic "wifi".
     */
    static String networkKey(Context context, boolean mobile) {
        if (!mobile) return "wifi";
        try {
            TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
            String code = telephony == null ? "" : telephony.getNetworkOperator();
            return code != null && code.matches("[0-9]{5,6}") ? "mobile:" + code : "mobile";
        } catch (RuntimeException ignored) {
            return "mobile";
        }
    }

    /** The profile's path order; both network kinds start from the order the panel gave. */
    static List<String> baseOrder(boolean mobile) {
        return new ArrayList<>(order);
    }

    static void setOrder(List<String> names) {
        order = Collections.unmodifiableList(new ArrayList<>(names));
    }

    /** A name that can stand in a controller URL path unescaped. */
    static boolean validName(String name) {
        return name != null && name.matches("[A-Za-z0-9._-]{1,64}");
    }

    /** The path that last carried the tunnel on each network. */
    static final class PathMemory {
        private PathMemory() {
        }

        static void remember(Context context, String network, String name) {
            if (network == null || !validName(name)) return;
            context.getSharedPreferences("path_memory", Context.MODE_PRIVATE).edit()
                    .putString(network, name).apply();
        }

        static String recall(Context context, String network) {
            String name = context.getSharedPreferences("path_memory", Context.MODE_PRIVATE)
                    .getString(network, null);
            return validName(name) ? name : null;
        }
    }
}
