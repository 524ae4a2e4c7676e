package ru.obtatix.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.webkit.CookieManager;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import ru.obtatix.standin.AndroidKeyStoreStandIn;
import ru.obtatix.standin.PaidStandInServer;
import ru.obtatix.standin.StandInServer;

/**
 * Starts the server stand-ins (stubs/server) as their own process for a test class and stops them
 * after it; paid terms come only from the test-only PaidStandInServer.
 */
public class StandIns extends ExternalResource {
    private final boolean paid;
    private Process server;

    public StandIns(boolean paid) {
        this.paid = paid;
    }

    @Override
    protected void before() throws Exception {
        // The phone's key store, which autostart and the television's session seal their data with.
        AndroidKeyStoreStandIn.install();
        // The app's literal probe addresses, the countries' probes and their entry doors are put on
        // this machine's loopback, so nothing sent to them leaves it; the server stand-in answers there.
        for (String address : StandInServer.loopbackAddresses()) {
            if (ip("replace", address) != 0) throw new IllegalStateException("cannot point " + address + " at this machine");
        }
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("standin.classpath", "target/test-classes"),
                (paid ? PaidStandInServer.class : StandInServer.class).getName(), "target/standin/standin.p12", "standin")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/standin/server.log"))).start();
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
                return;
            } catch (IOException notYet) {
                if (!server.isAlive()) throw new IllegalStateException("stand-in server did not start");
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in server did not answer");
    }

    @Override
    protected void after() {
        server.destroy();
        try {
            server.waitFor();
            for (String address : StandInServer.loopbackAddresses()) ip("del", address);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (IOException noIp) {
            // Without ip, before() added no address.
        }
    }

    private static int ip(String command, String address) throws IOException, InterruptedException {
        return new ProcessBuilder("ip", "addr", command, address + "/32", "dev", "lo").inheritIO().start().waitFor();
    }

    /** Signs in as the stand-in's demo account with the TV password form, keeping the session as the phone does. */
    static String signIn() throws IOException {
        String header = TvLogin.authenticate("demo", "demo-password");
        // A phone keeps the session in the WebView's cookies (a television test may have left its own source).
        ApiClient.useCookieSource(LegacySessionMigration::current);
        CookieManager.getInstance().setCookie(ApiClient.ORIGIN,
                SessionCookies.session(header) == null ? "" : "obtatix_session=" + SessionCookies.session(header));
        return header;
    }

    /** The phone's Wi-Fi: the active network, validated and with internet, as the service wants it. */
    static Network wifi(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        return network;
    }

    /** The engine binary the installed package carries, which ShadowNativeCore launches. */
    static void installEngine(Context context) throws IOException {
        File dir = new File(context.getFilesDir().getParentFile(), "lib");
        dir.mkdirs();
        context.getApplicationInfo().nativeLibraryDir = dir.getPath();
        new File(dir, "libmihomo.so").createNewFile();
    }
}
