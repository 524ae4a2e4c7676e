/*
 * Reports whether any network carries the VPN transport while the service's own tunnel is not
 * connected, and picks Russian or English text by the app's resolved language.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

final class VpnConflict {
    private VpnConflict() {
    }

    static boolean present(Context context) {
        // A connected snapshot returns false at once, so no networks are scanned while the
        // service's tunnel is up.
        if (ObtatixVpnService.snapshot().isConnected()) return false;
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) return false;
        try {
            // A SecurityException while listing networks is swallowed and the method falls through
            // to false.
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true;
                }
            }
        } catch (SecurityException ignored) {
        }
        return false;
    }

    /**
     * Russian is chosen only when the resolved language is exactly "ru"; anything else gets
     * English.
     */
    static String text(String russian, String english) {
        return "ru".equals(AppLanguage.resolved()) ? russian : english;
    }
}
