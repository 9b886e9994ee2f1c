package receiver;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Replacement for a GNSS receiver that streams NMEA over TCP/IP (the app's TCP/IP input source),
 * which can't be had on this machine. It listens on a port of this machine and sends the lines of an
 * NMEA file to every client, over and over, one epoch (the lines from one GGA to the next) per
 * interval.
 *
 * Run: java stubs/servers/receiver/NmeaReceiver.java PORT NMEA-FILE [INTERVAL-MS]
 */
public final class NmeaReceiver implements Closeable {
    private final ServerSocket server;
    private final List<String> lines;
    private final long intervalMs;
    private final Set<Socket> clients = new HashSet<>();

    /** Starts listening; port 0 takes a free one (see getPort). */
    public NmeaReceiver(int port, Path nmeaFile, long intervalMs) throws IOException {
        this.lines = Files.readAllLines(nmeaFile, StandardCharsets.ISO_8859_1);
        this.intervalMs = intervalMs;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(this::accept, "receiver-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                synchronized (clients) {
                    clients.add(client);
                }
                Thread send = new Thread(() -> send(client), "receiver-send");
                send.setDaemon(true);
                send.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void send(Socket client) {
        boolean first = true;
        try (client; OutputStream out = client.getOutputStream()) {
            while (!server.isClosed()) {
                for (String line : lines) {
                    if (line.length() > 6 && line.startsWith("GGA,", 3)) {
                        if (!first) {
                            Thread.sleep(intervalMs);
                        }
                        first = false;
                    }
                    out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException gone) {
            // the client closed the connection or the receiver was closed
        } finally {
            synchronized (clients) {
                clients.remove(client);
            }
        }
    }

    /** Stops listening and ends every connection. */
    @Override
    public void close() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: NmeaReceiver PORT NMEA-FILE [INTERVAL-MS]");
            System.exit(2);
        }
        long interval = args.length > 2 ? Long.parseLong(args[2]) : 1000;
        NmeaReceiver receiver = new NmeaReceiver(Integer.parseInt(args[0]), Path.of(args[1]), interval);
        System.out.println("NMEA receiver on port " + receiver.getPort());
        Thread.currentThread().join();
    }
}
