package ru.obtatix.vpn;

import android.os.SystemClock;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Latency to the VPN server as the time of one TCP connect to its port 443. */
final class ServerPing {
    static final int PORT = 443;
    static final int TIMEOUT_MS = 1_500;

    private ServerPing() {
    }

    static long measure(String host) throws IOException {
        long startedAt = SystemClock.elapsedRealtime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, PORT), TIMEOUT_MS);
        }
        return SystemClock.elapsedRealtime() - startedAt;
    }
}
