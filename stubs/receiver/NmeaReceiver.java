/*
 * Replacement for a GNSS receiver that streams NMEA over TCP/IP (the app's TCP/IP input source),
 * which can't be had here: it listens on 127.0.0.1 and sends the lines of an NMEA file to every
 * client, over and over, one epoch (the lines from one GGA to the next) per interval. Used by the
 * tests and the start command.
 *
 *   java stubs/receiver/NmeaReceiver.java <port> <nmea file> [<interval ms>]
 *
 * Port 0 takes a free port. The first line written to standard output is "port <number>".
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public final class NmeaReceiver {

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java NmeaReceiver.java <port> <nmea file> [<interval ms>]");
            System.exit(2);
        }
        List<String> lines = Files.readAllLines(Paths.get(args[1]), StandardCharsets.ISO_8859_1);
        long interval = args.length > 2 ? Long.parseLong(args[2]) : 1000;
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 8, InetAddress.getLoopbackAddress());
        System.out.println("port " + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket client = server.accept();
            new Thread(() -> send(client, lines, interval)).start();
        }
    }

    private static void send(Socket client, List<String> lines, long interval) {
        boolean first = true;
        try (client; OutputStream out = client.getOutputStream()) {
            while (true) {
                for (String line : lines) {
                    if (line.length() > 6 && line.startsWith("GGA,", 3)) {
                        if (!first) {
                            Thread.sleep(interval);
                        }
                        first = false;
                    }
                    out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException gone) {
            // the client closed the connection
        }
    }
}
