/*
 * Runs a local DNS listener on one port over both UDP and TCP, and hands each query to a small
 * bounded worker pool. The two receive threads only read and dispatch. Workers call answer, which
 * validates the query, answers AAAA with an empty reply, forwards anything else through the
 * Exchange, and records the result in the routing session. Sockets opened by workers and exchanges
 * are registered in one shared Resources set so that close can break their blocking I/O. The
 * stopped flag is checked again after each blocking step, so nothing is sent once shutdown has
 * begun.
 */
package ru.obtatix.vpn;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class NativeDnsBroker implements AutoCloseable {
    /**
     * Sends one raw DNS query upstream and returns the raw reply. Implementations register their
     * sockets in the given Resources so that closing the broker aborts them.
     */
    interface Exchange { byte[] query(byte[] b, Resources resources) throws IOException; }
    private final NativeDnsRoutingSession session;
    private final Exchange exchange;
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final ThreadPoolExecutor workers;
    private final Thread udpThread;
    private final Thread tcpThread;
    private final AtomicBoolean stopped = new AtomicBoolean();
    private final Resources resources = new Resources();

    private NativeDnsBroker(NativeDnsRoutingSession s, Exchange e, DatagramSocket u, ServerSocket t) {
        session = s;
        exchange = e;
        udp = u;
        tcp = t;
        // Four fixed threads with a 32-slot queue and AbortPolicy: when all four are busy and the
        // queue is full, execute throws RejectedExecutionException, which the receive loops catch
        // to drop the request instead of blocking.
        workers = new ThreadPoolExecutor(4, 4, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(32), r -> {
                Thread thread = new Thread(r, "OBTATIX policy DNS");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
        udpThread = new Thread(this::receiveUdp, "OBTATIX DNS UDP");
        tcpThread = new Thread(this::receiveTcp, "OBTATIX DNS TCP");
        udpThread.setDaemon(true);
        tcpThread.setDaemon(true);
        // The threads start inside the constructor, after every field they read has been assigned,
        // so the broker is already serving when start returns.
        udpThread.start();
        tcpThread.start();
    }

    /**
     * Binds UDP first, then TCP on the port UDP actually got, so a requested port of 0 yields one
     * ephemeral number shared by both. Bad arguments throw IllegalArgumentException, and any bind
     * failure closes both sockets before rethrowing.
     */
    static NativeDnsBroker start(NativeDnsRoutingSession session, Exchange exchange,
            int requestedPort) throws IOException {
        if (session == null || exchange == null
            || requestedPort < 0 || requestedPort > 65535)
            throw new IllegalArgumentException("Invalid DNS broker setup");
        DatagramSocket udp = new DatagramSocket(null);
        ServerSocket tcp = new ServerSocket();
        try {
            InetAddress local = InetAddress.getByAddress(new byte[]{});
            udp.setReuseAddress(false);
            tcp.setReuseAddress(false);
            udp.bind(new InetSocketAddress(local, requestedPort));
            // Using udp.getLocalPort() rather than requestedPort keeps both listeners on the same
            // port; 16 is the accept backlog.
            tcp.bind(new InetSocketAddress(local, udp.getLocalPort()), 16);
            return new NativeDnsBroker(session, exchange, udp, tcp);
        } catch (IOException | RuntimeException e) {
            udp.close();
            try { tcp.close(); } catch (IOException ignored) {}
            throw e;
        }
    }

    int port() { return udp.getLocalPort(); }

    /**
     * Returns the wire reply, or null when the query itself cannot be parsed, in which case
     * callers send nothing. Rcode 2 is returned when the broker is stopping or when the exchange
     * or session step fails, so the client gets an error reply rather than silence.
     */
    private byte[] answer(byte[] query, boolean tcp) {
        try {
            NativeDnsMessage.Question q = NativeDnsMessage.question(query);
            if (stopped.get()) return NativeDnsMessage.response(query, 2, false);
            // AAAA lookups get an empty answer
            if (q.type == 28) return NativeDnsMessage.response(query, 0, false);
            byte[] out;
            try {
                out = exchange.query(query, resources);
                // Checked after the blocking exchange so that a reply arriving during close is not
                // handed to the session, which close has already closed.
                if (stopped.get()) throw new IOException("DNS broker stopped");
                // The session sees both query and upstream reply before the client does; if it
                // throws, the client gets rcode 2 instead.
                session.prepare(query, out);
                // too large for UDP: answer truncated so the client retries over TCP
                return !tcp && out.length > 512
                    ? NativeDnsMessage.response(query, 0, true) : out;
            } catch (IOException | RuntimeException e) {
                return NativeDnsMessage.response(query, 2, false);
            }
        } catch (IOException | RuntimeException e) { return null; }
    }

    private void receiveUdp() {
        while (!stopped.get()) {
            // The buffer is one byte over the 4096 limit, so an oversized datagram shows up as
            // length 4097 and is skipped instead of being silently cut to 4096.
            byte[] buffer = new byte[4097];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            // Receive fails once close has closed the socket, which ends this thread.
            try { udp.receive(packet); } catch (IOException e) { return; }
            if (packet.getLength() > 4096) continue;
            // Trimmed to the received length because question rejects data whose records do not
            // end exactly at the array end.
            byte[] query = Arrays.copyOf(buffer, packet.getLength());
            SocketAddress address = packet.getSocketAddress();
            try {
                workers.execute(() -> {
                    byte[] out = answer(query, false);
                    if (out == null || stopped.get()) return;
                    try { udp.send(new DatagramPacket(out, out.length, address)); }
                    catch (IOException ignored) {}
                });
            } catch (RejectedExecutionException ignored) {}
        }
    }

    private void receiveTcp() {
        while (!stopped.get()) {
            Socket socket;
            try {
                // Tracked before any read so close can unblock this connection. If the broker has
                // already stopped, track closes the socket and throws, which ends the loop.
                socket = resources.track(tcp.accept());
                // The 4-second read timeout bounds how long a silent client can hold one of the
                // four workers.
                socket.setSoTimeout(4000);
            } catch (IOException e) { return; }
            try {
                workers.execute(() -> {
                    try (Socket client = socket) {
                        DataInputStream in = new DataInputStream(client.getInputStream());
                        // TCP DNS messages carry a two-byte big-endian length prefix. Lengths
                        // outside 17..4096 match question's own limits, and the connection is
                        // closed without a reply.
                        int length = in.readUnsignedShort();
                        if (length < 17 || length > 4096) return;
                        byte[] query = new byte[length];
                        in.readFully(query);
                        byte[] out = answer(query, true);
                        if (out == null || stopped.get()) return;
                        DataOutputStream data = new DataOutputStream(client.getOutputStream());
                        data.writeShort(out.length);
                        data.write(out);
                        data.flush();
                    } catch (IOException ignored) {
                    } finally { resources.forget(socket); }
                });
            } catch (RejectedExecutionException e) {
                // No worker will own a rejected connection, so it is untracked and closed here.
                resources.forget(socket);
                try { socket.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * The long from NativeRoutePlan.parse is used as an IPv4 source address: its low 32 bits
     * become four bytes, most significant first, so 0x0A000001 gives 10.0.0.1. Each query goes
     * first over UDP with a 2-second timeout.
     */
    static Exchange gateway(String value) throws IOException {
        long parsed = NativeRoutePlan.parse(value);
        InetAddress source = InetAddress.getByAddress(new byte[]{(byte) (parsed >>> 24),
            (byte) (parsed >>> 16), (byte) (parsed >>> 8), (byte) parsed});
        InetAddress gateway = InetAddress.getByAddress(new byte[]{});
        return (query, resources) -> {
            byte[] response;
            // Tracking lets broker close abort a blocked receive. The finally block closes and
            // forgets the socket whether or not the exchange succeeds.
            DatagramSocket socket = resources.track(new DatagramSocket(null));
            try {
                socket.bind(new InetSocketAddress(source, 0));
                socket.connect(gateway, 53);
                socket.setSoTimeout(2000);
                socket.send(new DatagramPacket(query, query.length));
                // A 65535-byte buffer holds any UDP payload; the reply is then copied down to its
                // real length.
                DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
                socket.receive(packet);
                response = Arrays.copyOf(packet.getData(), packet.getLength());
            } finally { socket.close(); resources.forget(socket); }
            // A reply shorter than the 12-byte header throws, and answer turns that into rcode 2.
            if (response.length < 12) throw new IOException("Short DNS reply");
            // truncated UDP reply: repeat the query over TCP
            if ((response[2] & 2) == 0) return response;
            Socket tcp = resources.track(new Socket());
            try {
                tcp.bind(new InetSocketAddress(source, 0));
                tcp.connect(new InetSocketAddress(gateway, 53), 2000);
                tcp.setSoTimeout(2000);
                DataOutputStream out = new DataOutputStream(tcp.getOutputStream());
                out.writeShort(query.length);
                out.write(query);
                out.flush();
                DataInputStream in = new DataInputStream(tcp.getInputStream());
                int length = in.readUnsignedShort();
                if (length < 17) throw new IOException("Short DNS reply");
                response = new byte[length];
                in.readFully(response);
                return response;
            } finally {
                // The nested finally still forgets the socket if close throws.
                try { tcp.close(); } finally { resources.forget(tcp); }
            }
        };
    }

    /**
     * Only the first call acts. The listeners are closed to wake the receive threads, then tracked
     * client and upstream sockets to unblock workers, then workers are interrupted and the session
     * is closed. The waits are bounded: 1 s per receive thread and 4 s for the pool.
     */
    @Override
    public void close() {
        if (!stopped.compareAndSet(false, true)) return;
        udp.close();
        try { tcp.close(); } catch (IOException ignored) {}
        resources.close();
        workers.shutdownNow();
        session.close();
        try {
            udpThread.join(1000);
            tcpThread.join(1000);
            workers.awaitTermination(4, TimeUnit.SECONDS);
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /**
     * Registry of open sockets shared by the broker's threads and every exchange call. After
     * close, track refuses new sockets by closing them and throwing IOException.
     */
    static final class Resources {
        private final Set<Closeable> active = ConcurrentHashMap.newKeySet();
        private final AtomicBoolean closed = new AtomicBoolean();

        <T extends Closeable> T track(T value) throws IOException {
            if (closed.get()) {
                value.close();
                throw new IOException("DNS broker stopped");
            }
            active.add(value);
            // The second check covers a close that ran between the first check and the add. Either
            // this check sees the flag, or close's loop closes the value.
            if (!closed.get()) return value;
            active.remove(value);
            value.close();
            throw new IOException("DNS broker stopped");
        }

        void forget(Closeable value) { active.remove(value); }

        void close() {
            // The flag is set before iterating so that any concurrent track either sees it or has
            // already added its value.
            closed.set(true);
            for (Closeable value : active) {
                try { value.close(); }
                catch (IOException ignored) {}
            }
            active.clear();
        }
    }
}
