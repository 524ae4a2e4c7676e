package ru.obtatix.vpn;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.rules.ExternalResource;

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
        CookieManager.getInstance().setCookie(ApiClient.ORIGIN,
                SessionCookies.session(header) == null ? "" : "obtatix_session=" + SessionCookies.session(header));
        return header;
    }

    /** The engine binary the installed package carries, which ShadowNativeCore launches. */
    static void installEngine(Context context) throws IOException {
        File dir = new File(context.getFilesDir().getParentFile(), "lib");
        dir.mkdirs();
        context.getApplicationInfo().nativeLibraryDir = dir.getPath();
        new File(dir, "libmihomo.so").createNewFile();
    }
}
