/*
 * Robolectric shadow standing in for the phone's VPN (README, "Stand-ins"): VpnService.Builder
 * keeps the addresses, routes, DNS servers and excluded apps it is given, and establish hands back
 * a real descriptor for the interface, as Android does once the user has consented
 * (ShadowVpnService.setPrepareResult(null) is that consent).
 */
package ru.obtatix.standin;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** What the latest established interface was built with. */
    public static volatile List<String> established = new ArrayList<>();
    private final List<String> settings = new ArrayList<>();
    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        settings.add("address " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        settings.add("route " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        settings.add("dns " + address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        // As on the phone, only an installed app can be left out.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        settings.add("disallowed " + packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", ".dev");
        tun.deleteOnExit();
        established = new ArrayList<>(settings);
        return ShadowTunDescriptor.establish(tun);
    }
}
