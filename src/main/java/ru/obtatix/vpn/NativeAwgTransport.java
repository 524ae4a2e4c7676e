/*
 * Owns at most one native tunnel, tracked by an integer handle where -1 means none. start hands an
 * established TUN descriptor and the settings text to GoBackend and protects the tunnel's sockets.
 * After that, bind, reconfigure, hasHandshake and transfer act on the handle, and close turns it
 * off. Each method that touches the handle is synchronized on the instance, so these calls never
 * interleave.
 */
package ru.obtatix.vpn;

import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.amnezia.awg.GoBackend;

final class NativeAwgTransport implements AutoCloseable {
    interface TunFactory {
        ParcelFileDescriptor establish() throws IOException;
    }

    private int handle = -1;

    synchronized boolean running() {
        return handle >= 0 && GoBackend.awgIsRunning(handle) == 1;
    }

    synchronized void reconfigure(TunFactory factory) throws IOException {
        // Refused unless the tunnel runs and the native side accepts the start of a replacement,
        // which it signals with 0.
        if (!running() || GoBackend.awgBeginTunReplace(handle) != 0) {
            throw new IOException("Не удалось подготовить обновление маршрутов.");
        }
        try (ParcelFileDescriptor descriptor = factory.establish()) {
            if (descriptor == null) {
                throw new IOException("Android не разрешил обновить маршруты VPN.");
            }
            // detachFd hands the descriptor to the native side, so closing the
            // ParcelFileDescriptor afterwards leaves the new TUN open.
            if (GoBackend.awgReplaceTun(handle, descriptor.detachFd()) != 0) {
                throw new IOException("Не удалось применить маршруты VPN.");
            }
        } finally {
            // Runs on every exit path, after a successful replacement as well as after a failure.
            GoBackend.awgCancelTunReplace(handle);
        }
    }

    synchronized void bind(Network network) throws IOException {
        if (handle < 0 || network == null) return;
        int[] descriptors = {GoBackend.awgGetSocketV4(handle), GoBackend.awgGetSocketV6(handle)};
        for (int descriptor : descriptors) {
            if (descriptor < 0) continue;
            // fromFd wraps a duplicate of the native socket descriptor. Closing the wrapper closes
            // only the duplicate, while the binding applies to the shared socket.
            try (ParcelFileDescriptor socket = ParcelFileDescriptor.fromFd(descriptor)) {
                network.bindSocket(socket.getFileDescriptor());
            }
        }
    }

    synchronized void start(VpnService service, ParcelFileDescriptor establishedTun,
                            NativeAwgConfig config) throws IOException {
        if (handle >= 0) {
            throw new IOException("Native tunnel already running");
        }
        System.loadLibrary("wg-go");
        handle = GoBackend.awgTurnOn("ObtatixVPN", establishedTun.detachFd(), config.settings);
        if (handle < 0) {
            throw new IOException("Native tunnel could not start");
        }
        try {
            int v4 = GoBackend.awgGetSocketV4(handle);
            int v6 = GoBackend.awgGetSocketV6(handle);
            // Protecting the sockets keeps the tunnel's own traffic to the server from looping
            // back into the VPN. The IPv4 socket is required; the IPv6 socket is checked only when
            // present.
            if (v4 < 0 || !service.protect(v4) || (v6 >= 0 && !service.protect(v6))) {
                throw new IOException("Native socket protection failed");
            }
        } catch (IOException | RuntimeException exception) {
            // Turns the tunnel off and resets the handle to -1, so a failed start leaves no tunnel
            // behind and start may be called again.
            close();
            throw exception;
        }
    }

    synchronized boolean hasHandshake() {
        if (handle < 0) return false;
        return handshakeFromState(GoBackend.awgGetConfig(handle));
    }

    /** Cumulative {rx, tx} of the running tunnel, or null without one or its counters. */
    synchronized long[] transfer() {
        if (handle < 0) return null;
        return TrafficMeter.parseTransfer(GoBackend.awgGetConfig(handle));
    }

    /**
     * Returns true only when the text is at most 32768 characters with no non-zero errno line,
     * exactly one public_key line, and at most one last_handshake_time_sec holding 1 to 12 digits
     * above zero. For example, one key with last_handshake_time_sec=42 passes, while =0 or a
     * second peer fails.
     */
    static boolean handshakeFromState(String value) {
        if (value == null || value.length() > 32768) {
            return false;
        }
        String[] lines = value.split("\n");
        int publicKeys = 0;
        int timestamps = 0;
        long timestamp = 0L;
        for (String line : lines) {
            if (line.startsWith("errno=") && !line.equals("errno=0")) {
                return false;
            }
            if (line.startsWith("public_key=")) {
                publicKeys++;
            }
            if (line.startsWith("last_handshake_time_sec=")) {
                timestamps++;
                if (timestamps > 1) return false;
                String string = line.substring("last_handshake_time_sec=".length());
                if (!string.matches("[0-9]{1,12}")) {
                    return false;
                }
                try {
                    timestamp = Long.parseLong(string);
                } catch (NumberFormatException exception) {
                    return false;
                }
            }
        }
        return publicKeys == 1 && timestamp > 0;
    }

    @Override
    public synchronized void close() {
        if (handle < 0) return;
        int current = handle;
        // Cleared before awgTurnOff, so a repeated close returns at once.
        handle = -1;
        GoBackend.awgTurnOff(current);
    }
}
