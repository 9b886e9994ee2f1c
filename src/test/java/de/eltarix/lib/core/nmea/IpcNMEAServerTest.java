/*
 * Before each test a server is started on the fixed port and an NMEAModel client connects to it,
 * with one Recorder taking its updates and status calls; after each test the client is stopped
 * before the server. Data enters through the server's file reader, its TCP reader against the
 * receiver stub, or feedExternalString on the on-board reader, and each test then polls the
 * Recorder until the expected types, missing counts or values have arrived. Further cases cover a
 * second client's subscriptions, the GSV merge with GSA flags and the NMEA data log.
 */
package de.eltarix.lib.core.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.eltarix.lib.core.LibInit;
import de.eltarix.lib.core.enums.DeviceEnums;
import de.eltarix.lib.core.enums.IpcEnums;
import de.eltarix.lib.core.nmea.NMEAString.NmeaType;
import de.eltarix.lib.core.tcp.TcpIpMode;

/** The server, its readers and logs, and the client hub, seen through NMEAModel as the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class IpcNMEAServerTest {
	/**
	 * Server and client share this port, so it must be free on the machine running the tests.
	 */
	private static final short PORT = 3915;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Recorder rec = new Recorder();
	private IpcNMEAServer server;
	private NMEAModel model;

	@Before
	public void startServerAndClient() {
		assertTrue(LibInit.INSTANCE.initialize(LibInit.Packages.PPMCommander));
		server = new IpcNMEAServer();
		// The server must be listening before the client connects.
		assertTrue(server.startServer(PORT));
		model = new NMEAModel();
		model.startClient(PORT);
		model.registerUpdateListener(rec);
		model.registerStatusListener(rec);
	}

	@After
	public void stop() {
		model.stopClient();
		server.stopServer();
	}

	@Test
	public void fileReaderDeliversEachSentenceTypeOfTheSimulationFile() {
		assertTrue(server.startFileReader(new File("src/main/assets/demo.nmea").getAbsolutePath(), true, 200));
		assertEquals(DeviceEnums.Source.File, server.getInputSource());

		// Waits until each listed sentence type has been passed on at least once.
		rec.await(() -> rec.types.containsAll(EnumSet.of(NmeaType.Gga, NmeaType.Gsa, NmeaType.Gsv, NmeaType.Gst,
				NmeaType.Zda, NmeaType.Rmc, NmeaType.Hdt, NmeaType.PmS4)));
		// the file begins without a fix
		NMEAUnion data = model.getNmeaData();
		assertEquals(GGAString.Quality.NoFix, data.getGga().getGpsQuality());
		assertEquals(RMCString.FixStatus.Warning, data.getRmc().getFixStatus());
		// The satellite count and battery capacity come from the bundled demo file, so changing
		// that asset changes them.
		assertEquals(19, data.getGsv().getSatellites().size());
		assertEquals(87, data.getPpm().getBatteryCapa());
		// The first source change the model reports is the switch to the file.
		assertEquals(DeviceEnums.Source.File, rec.sources.get(0));
	}

	@Test
	public void tcpIpReaderReadsTheReceiverReplacement() throws Exception {
		Process receiver = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
				"stubs/receiver/NmeaReceiver.java", "0", "src/main/assets/demo.nmea", "200")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			String first = new BufferedReader(new InputStreamReader(receiver.getInputStream())).readLine();
			// The stub's first output line reads "port " and the number, so "port 40123" gives
			// 40123.
			int port = Integer.parseInt(first.substring("port ".length()));
			assertTrue(server.startTcpIpReader(new TcpIpMode("", "127.0.0.1", (short) port, 1000), true));

			assertEquals(DeviceEnums.Source.TcpIp, server.getInputSource());
			rec.await(() -> rec.types.contains(NmeaType.Gga) && rec.types.contains(NmeaType.Zda));
			// The year comes from the ZDA sentences in the demo file.
			assertEquals(2024, model.getNmeaData().getZda().getUtcDate().getYear());
		} finally {
			receiver.destroy();
		}
	}

	@Test
	public void tcpIpReaderFailsWhereNothingListens() throws Exception {
		int port;
		// Port 0 makes the system pick a free port, and the socket is closed at once, so nothing
		// listens there when the reader connects.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		assertFalse(server.startTcpIpReader(new TcpIpMode("", "127.0.0.1", (short) port, 1000), true));
		// After the failed start the server reports no input source.
		assertEquals(DeviceEnums.Source.Offline, server.getInputSource());
	}

	@Test
	public void anotherClientConnectsOverTcpAndGetsWhatItSubscribedUntilItUnsubscribes() throws Exception {
		// A client that connects and leaves at once must not keep the server from serving the next
		// one.
		new Socket("127.0.0.1", PORT).close();
		List<String> got = new CopyOnWriteArrayList<>();
		IpcNMEAClient other = new IpcNMEAClient();
		other.setRawDataListener((source, line, isRmc) -> got.add(line));
		// The proxy serves every method of the listener interface alike, recording the simple
		// class name of the first argument.
		other.setNmeaListener((IpcNMEAClient.INMEADataListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IpcNMEAClient.INMEADataListener.class }, (p, m, args) -> got.add(args[0].getClass().getSimpleName())));
		assertTrue(other.startClient("localhost", PORT));
		// GGA and RMC parsed sentences plus the on-board raw lines are subscribed before any data
		// is fed.
		assertTrue(other.setNotificiations(IpcEnums.Group.NMEA, IpcEnums.SUB_NMEA_GGA | IpcEnums.SUB_NMEA_RMC));
		assertTrue(other.setNotificiations(IpcEnums.Group.RawData, IpcEnums.SUB_RAW_ONBOARD));
		assertTrue(server.startOnBoardReader());
		feed(gga("103510.00", "4807.0380"), rmc("103510.00"));
		rec.await(() -> got.size() == 4);
		// For each sentence the raw line arrives first and its parsed object after it.
		assertEquals(List.of(gga("103510.00", "4807.0380"), "GGAString", rmc("103510.00"), "RMCString"), got);

		assertTrue(other.clearNotificiations(IpcEnums.Group.NMEA, IpcEnums.SUB_NMEA_GGA | IpcEnums.SUB_NMEA_RMC));
		assertTrue(other.clearNotificiations(IpcEnums.Group.RawData, IpcEnums.SUB_RAW_ONBOARD));
		// After both groups are cleared only ZDA is subscribed, so of the three lines fed next
		// only the ZDA adds an entry, making the fifth one ZDAString.
		assertTrue(other.setNotificiations(IpcEnums.Group.NMEA, IpcEnums.SUB_NMEA_ZDA));
		feed(gga("103511.00", "4807.0380"), rmc("103511.00"), nmea("GPZDA,103511.00,15,06,2024,00,00"));
		// one connection keeps the order: whatever came before the ZDA has arrived with it
		rec.await(() -> got.size() >= 5);
		assertEquals("ZDAString", got.get(4));
		other.stopClient();
	}

	@Test
	public void checksumFailingAndMalformedLinesAreDroppedAndCountedAsMissing() {
		assertTrue(server.startOnBoardReader());
		feed(gga("103510.00", "4807.0380"), rmc("103510.00"));
		// wrong checksum
		feed(gga("103511.00", "4807.0380").replaceAll("\\*..$", "*00"), rmc("103511.00"));
		// malformed latitude under a right checksum
		feed(gga("103512.00", "48x7.0380"), rmc("103512.00"));
		// The last batch has a valid GGA and two RMCs, so RMC arrives more often than GGA.
		feed(gga("103513.00", "4807.0380"), rmc("103513.00"), rmc("103514.00"));

		rec.await(() -> rec.missing.size() >= 2);
		// The two reports count 1 and then 2 missing GGA, for the wrong checksum and the malformed
		// latitude.
		assertEquals(Map.of(NmeaType.Gga, 1), rec.missing.get(0));
		assertEquals(Map.of(NmeaType.Gga, 2), rec.missing.get(1));
		// RMC passes 1 + 1 + 1 + 2 = 5 times, while GGA passes only the first and last batch's
		// sentence, 2.
		rec.await(() -> count(NmeaType.Rmc) == 5);
		assertEquals(2, count(NmeaType.Gga));
	}

	@Test
	public void gsvCycleMergesTheTalkersWithTheInUseFlagsOfGsa() {
		assertTrue(server.startOnBoardReader());
		// The two GSA lines mark 02, 05 and 65 in use; the GPGSV pair lists five satellites and
		// the GLGSV line two.
		feed(gga("103510.00", "4807.0380"),
				nmea("GNGSA,A,3,02,05,,,,,,,,,,,1.5,0.8,1.2,1"),
				nmea("GNGSA,A,3,65,,,,,,,,,,,,1.5,0.8,1.2,2"),
				nmea("GPGSV,2,1,05,02,45,120,44,05,30,200,40,12,60,045,47,33,20,300,35"),
				nmea("GPGSV,2,2,05,24,50,090,,"),
				nmea("GLGSV,1,1,02,65,40,100,42,66,25,160,38"),
				gga("103511.00", "4807.0380"));

		rec.await(() -> rec.types.contains(NmeaType.Gsv));
		GSVString gsv = model.getNmeaData().getGsv();
		List<String> inUse = new ArrayList<>();
		for (GSVString.SatInfo sat : gsv.getSatellites()) {
			inUse.add(sat.getSystem() + "/" + sat.getTalker() + "/" + sat.getPrn() + "/" + sat.getInUse());
		}
		// Satellites keep the GSV order; 33, sent under GP, is listed as Sbas, and 24 without a
		// signal value is still listed.
		assertEquals(List.of("Gps/GP/2/true", "Gps/GP/5/true", "Gps/GP/12/false", "Sbas/GP/33/false",
				"Gps/GP/24/false", "Glonass/GL/65/true", "Glonass/GL/66/false"), inUse);
		// In view 5 + 2 = 7, in use 3 from the GSA lines, and 2 GPGSV plus 1 GLGSV messages make
		// 3.
		assertEquals(Short.valueOf((short) 7), gsv.getViewSatCount());
		assertEquals(Short.valueOf((short) 3), gsv.getUsedSatCount());
		assertEquals(Byte.valueOf((byte) 3), gsv.getMsgCount());
	}

	@Test
	public void nmeaDataLogWritesTheLinesReceived() throws Exception {
		File log = new File(folder.getRoot(), "logs/nmea.log");
		assertTrue(server.startOnBoardReader());
		// The logs folder does not exist yet, so starting the log must create it for the file to
		// be written.
		assertTrue(server.startNmeaDataLog(log.getPath(), true));
		assertTrue(server.isNmeaDataLogOn());
		feed(gga("103510.00", "4807.0380"), "$GPTXT,broken*00", rmc("103510.00"));

		assertEquals(log.getPath(), server.stopNmeaDataLog());
		assertFalse(server.isNmeaDataLogOn());
		// The log holds each line exactly as fed, CRLF-terminated, including the GPTXT with its
		// wrong checksum.
		assertEquals(gga("103510.00", "4807.0380") + "\r\n$GPTXT,broken*00\r\n" + rmc("103510.00") + "\r\n",
				new String(Files.readAllBytes(log.toPath()), StandardCharsets.US_ASCII));
	}

	private void feed(String... lines) {
		for (String line : lines) {
			// Each line must be accepted by the server; this does not assert that it parses.
			assertTrue(server.feedExternalString(line));
		}
	}

	private int count(NmeaType type) {
		int n = 0;
		for (NmeaType t : rec.types) {
			n += t == type ? 1 : 0;
		}
		return n;
	}

	/**
	 * The same XOR checksum as for any NMEA sentence, without a line end since feed passes single
	 * lines; "A" gives "$A*41".
	 */
	static String nmea(String body) {
		int cs = 0;
		for (char c : body.toCharArray()) {
			cs ^= c;
		}
		return String.format("$%s*%02X", body, cs);
	}

	private static String gga(String time, String lat) {
		return nmea("GPGGA," + time + "," + lat + ",N,01131.0020,E,4,12,0.8,545.4,M,46.9,M,1.0,0001");
	}

	private static String rmc(String time) {
		return nmea("GPRMC," + time + ",A,4807.0380,N,01131.0020,E,0.5,54.7,150624,2.1,E,R,S");
	}

	/** What NMEAModel passes on, collected from its client's thread. */
	static final class Recorder implements NMEAModel.INMEAUpdate, NMEAModel.INMEAStatus {
		/**
		 * The lists allow concurrent use: the callbacks add from the client's thread while the
		 * test thread polls them in await.
		 */
		final List<NmeaType> types = new CopyOnWriteArrayList<>();
		final List<Map<NmeaType, Integer>> missing = new CopyOnWriteArrayList<>();
		final List<DeviceEnums.Source> sources = new CopyOnWriteArrayList<>();

		@Override
		public void onNMEAChanged(NMEAUnion nmeaUnion, NmeaType nmeaType) {
			types.add(nmeaType);
		}

		@Override
		public void onNMEAMissing(Map<NmeaType, Integer> missingTypes) {
			// Copied, so each record keeps the counts as they were at that call.
			missing.add(new HashMap<>(missingTypes));
		}

		@Override
		public void onNMEADeviceSource(DeviceEnums.Source newSource, DeviceEnums.Source oldSource) {
			sources.add(newSource);
		}

		/**
		 * Device data is not checked by any test here.
		 */
		@Override
		public void onNMEADeviceData(int baudrate, int baudrateAlt, int noDataSince) {
		}

		/**
		 * Polls every 20 ms and fails with "timed out" after 20 seconds; an interrupt ends the
		 * wait as an AssertionError.
		 */
		void await(BooleanSupplier condition) {
			long end = System.currentTimeMillis() + 20000;
			while (!condition.getAsBoolean()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}
}
