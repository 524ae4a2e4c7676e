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

/**
 * Starts the server stand-ins (stubs/server) as their own process for a test class and stops them
 * after it; paid terms come only from the state file among the test resources.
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
        // The app's literal probe addresses are put on this machine's loopback, so a probe of
        // them never leaves it; the server stand-in answers there too.
        for (String address : new String[]{"1.1.1.1/32", "8.8.8.8/32"}) {
            if (new ProcessBuilder("ip", "addr", "replace", address, "dev", "lo").inheritIO().start().waitFor() != 0) {
                throw new IllegalStateException("cannot point " + address + " at this machine");
            }
        }
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("standin.classpath", "target/test-classes"),
                "ru.obtatix.standin.StandInServer", "target/standin/standin.p12", "standin");
        if (paid) builder.command().add("src/test/resources/standin/paid.json");
        server = builder.redirectErrorStream(true)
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
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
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
