package de.eltarix.lib.core.ntrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.eltarix.lib.core.LibInit;
import de.eltarix.lib.core.nmea.IpcNMEAServer;
import de.eltarix.lib.core.nmea.NMEAModel;
import de.eltarix.lib.core.trs.RefSystem;
import de.eltarix.lib.core.usb.UsbMode;

/** NTRIP against the caster replacement of stubs/caster, started on a free port. */
@RunWith(RobolectricTestRunner.class)
public class NtripTest {
	private static Process caster;
	private static short port;

	@BeforeClass
	public static void startCaster() throws Exception {
		// the app's ports are shorts: a free one below 32768
		int free = 20000 + new Random().nextInt(10000);
		while (!isFree(free)) {
			free++;
		}
		port = (short) free;
		File log = new File("target/caster.log");
		caster = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/caster/Caster.java",
				Integer.toString(free)).redirectErrorStream(true).redirectOutput(log).start();
		for (int i = 0; i < 300 && !new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("listening"); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean isFree(int port) {
		try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@AfterClass
	public static void stopCaster() {
		caster.destroy();
	}

	@Before
	public void load() {
		LibInit.INSTANCE.initialize(LibInit.Packages.PPMCommander);
	}

	/** Records what the model hands its RTCM monitors. */
	static final class Monitor implements NMEAModel.IRTCMMonitor {
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();

		@Override public void onRTCMInputOpened() { events.add("opened"); }
		@Override public void onRTCMInputFailed(String error) { events.add("failed: " + error); }
		@Override public void onRTCMInputClosed() { events.add("closed"); }
		@Override public void onRTCMRawDataReceived() { }
		@Override public void onRTCMRefSystemChanged(RefSystem rtcmRefSystem) { }
		@Override public void onRTCMDataMsgsParsed(short[] ids, byte mask) {
			StringBuilder text = new StringBuilder("messages");
			for (short id : ids) {
				text.append(' ').append(id);
			}
			events.add(text.append(" mask ").append(mask).toString());
		}

		String next() throws InterruptedException {
			String event = events.poll(15, TimeUnit.SECONDS);
			return event == null ? "nothing" : event;
		}
	}

	private IpcNMEAServer server;
	private NMEAModel model;
	private final Monitor monitor = new Monitor();

	private void startServer(short ipcPort) {
		server = new IpcNMEAServer();
		assertTrue(server.startServer(ipcPort));
		model = new NMEAModel();
		model.startClient(ipcPort);
		model.registerRTCMMonitor(monitor);
	}

	private void stopServer() {
		model.stopClient();
		server.stopServer();
	}

	@Test
	public void theCastersSourceTableAndTheCasterListAreListed() {
		NtripSource[] sources = new NtripTable().loadStreams("127.0.0.1", port);
		assertEquals(2, sources.length);
		assertEquals("DEMO", sources[0].getMountPoint());
		assertEquals("B", sources[0].getAuthentification());
		assertTrue(sources[0].getSendNMEA());
		assertEquals("OPEN", sources[1].getMountPoint());

		assertEquals(0, new NtripTable().loadCasters().length);
		System.setProperty("corelib.casters.url", "127.0.0.1:" + port);
		NtripCaster[] casters = new NtripTable().loadCasters();
		System.clearProperty("corelib.casters.url");
		assertEquals(1, casters.length);
		assertEquals(port, casters[0].getPortNr());
		assertEquals("DEU", casters[0].getCountry());
	}

	@Test
	public void aSessionDeliversTheRtcmMessageNumbersUntilItIsStopped() throws Exception {
		startServer((short) 3921);
		assertTrue(server.loadNtripHTTP("127.0.0.1", port, "DEMO", "demo", "demo"));
		assertFalse(server.isNtripClosed());
		assertEquals("opened", monitor.next());
		// 1021 and 1023: bits 0 and 2 of the mask
		assertEquals("messages 1005 1021 1023 1074 1084 1230 mask 5", monitor.next());
		assertTrue(server.getNtripConnectData().isEqual("127.0.0.1", port, "DEMO", null));
		server.stopNtripData();
		assertTrue(server.isNtripClosed());
		assertEquals("closed", monitor.next());
		stopServer();
	}

	@Test
	public void wrongCredentialsAMissingMountpointAndTlsFailWithTheirReason() throws Exception {
		startServer((short) 3922);
		server.loadNtripHTTP("127.0.0.1", port, "DEMO", "demo", "wrong");
		assertTrue(monitor.next().contains("access denied"));
		server.loadNtripHTTP("127.0.0.1", port, "NOWHERE", "demo", "demo");
		assertTrue(monitor.next().contains("mountpoint not found"));
		server.loadNtripTLS("127.0.0.1", port, "DEMO", "demo", "demo");
		assertTrue(monitor.next().contains("TLS"));
		stopServer();
	}

	@Test
	public void autoConnectOpensTheSessionWhenAnInputOpens() throws Exception {
		startServer((short) 3923);
		server.setNtripAutoConnect("127.0.0.1", port, false, "OPEN", null, null);
		assertEquals(null, monitor.events.poll(1, TimeUnit.SECONDS));
		assertTrue(server.startOnBoardReader());
		assertEquals("opened", monitor.next());
		assertTrue(monitor.next().startsWith("messages"));
		server.stopNtripData();
		assertEquals("closed", monitor.next());
		stopServer();
	}

	@Test
	public void theRtcmBytesReachTheReceiverOnUsb() throws Exception {
		// a connected socket stands in for the USB device's descriptor
		try (ServerSocket usb = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket device = new Socket(InetAddress.getLoopbackAddress(), usb.getLocalPort());
				Socket receiver = usb.accept()) {
			startServer((short) 3924);
			assertTrue(server.startUSBReader(new UsbMode(UsbMode.VENDOR_STMICRO, -1, descriptorOf(device), 115200), -1));
			assertTrue(server.routeRTCMtoUSB(true, 1));
			assertTrue(server.loadNtripHTTP("127.0.0.1", port, "OPEN", null, null));
			receiver.setSoTimeout(15000);
			assertEquals(0xD3, receiver.getInputStream().read());
			stopServer();
		}
	}

	/** The descriptor number of a socket, found through /proc (Linux). */
	private static int descriptorOf(Socket socket) throws IOException {
		String port = String.format(":%04X", socket.getLocalPort());
		String inode = null;
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			for (String line : Files.readAllLines(Paths.get(table))) {
				String[] f = line.trim().split("\\s+");
				if (f[1].endsWith(port)) {
					inode = "socket:[" + f[9] + "]";
				}
			}
		}
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().equals(inode)) {
					return Integer.parseInt(fd.getName());
				}
			} catch (IOException e) {
				// gone meanwhile
			}
		}
		return -1;
	}
}
