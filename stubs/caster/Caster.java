/*
 * Replacement for an NTRIP caster, which the app's NTRIP jobs talk to and which can't be had here:
 * a small NTRIP 1 caster on 127.0.0.1, written by this project, used by the tests and the start
 * command.
 *
 *   java stubs/caster/Caster.java [--tls <keystore> <password>] <port> [<user>:<password>] [<rtcm file>]
 *
 * With --tls it speaks NTRIP over TLS, with the key and certificate of the keystore (PKCS12 or JKS,
 * e.g. made by keytool -genkeypair).
 * Defaults: user "demo", password "demo", the stream stubs/caster/demo.rtcm (made by make_rtcm.py).
 * - GET /           answers "SOURCETABLE 200 OK" with a CAS; record for itself, a NET; record and one
 *                   STR; record per mountpoint, ended by ENDSOURCETABLE.
 * - GET /DEMO       needs Basic authorisation with the user and password: "ICY 200 OK", then the RTCM 3
 *                   frames of the file once a second until the client closes; wrong or missing
 *                   credentials get "401 Unauthorized".
 * - GET /OPEN       the same stream without authorisation.
 * - any other path  the source table, as NTRIP 1 casters answer an unknown mountpoint.
 * Lines the client sends on a stream (its GGA) are printed to standard output.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Caster {
	private final int m_Port;
	private final String m_Credentials;
	private final byte[] m_Stream;

	private Caster(int port, String credentials, byte[] stream) {
		m_Port = port;
		m_Credentials = credentials;
		m_Stream = stream;
	}

	public static void main(String[] args) throws Exception {
		String[] tls = args.length >= 3 && args[0].equals("--tls") ? Arrays.copyOfRange(args, 1, 3) : null;
		if (tls != null) {
			args = Arrays.copyOfRange(args, 3, args.length);
		}
		if (args.length < 1) {
			System.err.println("usage: java Caster.java [--tls <keystore> <password>] <port> [<user>:<password>] [<rtcm file>]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		String credentials = args.length > 1 ? args[1] : "demo:demo";
		byte[] stream = Files.readAllBytes(Paths.get(args.length > 2 ? args[2] : "stubs/caster/demo.rtcm"));
		ServerSocket server;
		if (tls != null) {
			char[] password = tls[1].toCharArray();
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(KeyStore.getInstance(new File(tls[0]), password), password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			server = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} else {
			server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}
		System.out.println("Caster listening on 127.0.0.1:" + server.getLocalPort() + (tls != null ? " (TLS)" : ""));
		System.out.flush();
		Caster caster = new Caster(server.getLocalPort(), credentials, stream);
		while (true) {
			Socket client = server.accept();
			Thread thread = new Thread(() -> caster.serve(client));
			thread.setDaemon(true);
			thread.start();
		}
	}

	private String sourceTable() {
		String table = "CAS;127.0.0.1;" + m_Port + ";Caster replacement;Project;0;DEU;52.50;13.40;0.0.0.0;0;stubs/caster\r\n"
				+ "NET;PROJECT;Project;B;N;none;none;none;none\r\n"
				+ "STR;DEMO;Demo Berlin;RTCM 3.2;1005(1),1074(1),1084(1),1230(1),1021(1),1023(1);2;GPS+GLO;PROJECT;DEU;52.50;13.40;1;0;stubs caster;none;B;N;2400;\r\n"
				+ "STR;OPEN;Demo Berlin open;RTCM 3.2;1005(1),1074(1),1084(1),1230(1),1021(1),1023(1);2;GPS+GLO;PROJECT;DEU;52.50;13.40;0;0;stubs caster;none;N;N;2400;\r\n"
				+ "ENDSOURCETABLE\r\n";
		return "SOURCETABLE 200 OK\r\nServer: NTRIP Caster replacement/1.0\r\nContent-Type: text/plain\r\n"
				+ "Content-Length: " + table.length() + "\r\n\r\n" + table;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return c < 0 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
	}

	private void serve(Socket client) {
		try (Socket socket = client) {
			socket.setSoTimeout(10000);
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String request = readLine(in);
			String authorization = null;
			for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
				if (header.regionMatches(true, 0, "Authorization:", 0, 14)) {
					authorization = header.substring(14).trim();
				}
			}
			String[] parts = request == null ? new String[0] : request.split(" ");
			String path = parts.length > 1 ? parts[1] : "/";
			System.out.println("Caster: " + request);
			boolean open = path.equals("/OPEN");
			if (!open && !path.equals("/DEMO")) {
				out.write(sourceTable().getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			String expected = "Basic " + Base64.getEncoder().encodeToString(m_Credentials.getBytes(StandardCharsets.UTF_8));
			if (!open && !expected.equals(authorization)) {
				out.write(("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"" + path + "\"\r\n"
						+ "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			out.write("ICY 200 OK\r\n".getBytes(StandardCharsets.ISO_8859_1));
			socket.setSoTimeout(0);
			Thread gga = new Thread(() -> {
				try {
					for (String line = readLine(in); line != null; line = readLine(in)) {
						System.out.println("Caster: from client " + line);
					}
				} catch (IOException e) {
					// the stream ends with the client
				}
			});
			gga.setDaemon(true);
			gga.start();
			while (true) {
				out.write(m_Stream);
				out.flush();
				Thread.sleep(1000);
			}
		} catch (IOException | InterruptedException e) {
			System.out.println("Caster: client gone (" + e.getMessage() + ")");
		}
	}
}
