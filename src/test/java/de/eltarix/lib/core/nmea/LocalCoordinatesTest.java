/*
 * Feeds a GGA sentence into a running IpcNMEAServer and checks the PTL sentence that the NMEAModel
 * client receives back. It checks the PTL first as local UTM coordinates with the antenna height
 * taken off, then with a geoid grid applied, and finally for the error codes it carries without a
 * valid system or while waiting for RTCM data. Each test starts the server, the client and the
 * on-board reader in @Before and stops them in @After. PTL updates pass from the listener's thread
 * to the test thread through a blocking queue.
 */
package de.eltarix.lib.core.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.eltarix.lib.core.LibInit;
import de.eltarix.lib.core.coord.CoordLocal;
import de.eltarix.lib.core.coord.Point3D;
import de.eltarix.lib.core.enums.RtcmEnums;
import de.eltarix.lib.core.errors.ErrorInfo;

/** The PTL sentence the library makes after each GGA with the server's local settings. */
@RunWith(RobolectricTestRunner.class)
public class LocalCoordinatesTest {
	// 48.1372 N, 11.5755 E, ellipsoidal height 473 + 47 = 520 m
	private static final String GGA = "$GPGGA,120000.00,4808.2320,N,01134.5300,E,4,12,0.8,473.000,M,47.000,M,1.0,0001*4A";

	private IpcNMEAServer server;
	private NMEAModel model;
	/**
	 * Filled on the model's update thread and drained by ptlOf, which waits for the PTL that
	 * follows the sentence it has just fed.
	 */
	private final BlockingQueue<PTLString> ptls = new LinkedBlockingQueue<>();
	private final NMEAModel.INMEAUpdate updates = new NMEAModel.INMEAUpdate() {
		@Override public void onNMEAMissing(Map<NMEAString.NmeaType, Integer> missing) { }
		@Override public void onNMEAChanged(NMEAUnion union, NMEAString.NmeaType type) {
			// Other sentence types that the model reports are ignored.
			if (type == NMEAString.NmeaType.Ptl) {
				ptls.add(union.getPtl());
			}
		}
	};

	@Before
	public void start() {
		LibInit.INSTANCE.initialize(LibInit.Packages.PPMCommander);
		server = new IpcNMEAServer();
		assertTrue(server.startServer((short) 3931));
		model = new NMEAModel();
		// The server listens on IPC port 3931 before the client connects to the same port.
		model.startClient((short) 3931);
		model.registerUpdateListener(updates);
		assertTrue(server.startOnBoardReader());
	}

	@After
	public void stop() {
		// The client is stopped before the server it is connected to.
		model.stopClient();
		server.stopServer();
	}

	private PTLString ptlOf(String gga) throws InterruptedException {
		assertTrue(server.feedExternalString(gga));
		// Waits up to 10 s; a null result means no PTL arrived, and the test fails with "no PTL".
		PTLString ptl = ptls.poll(10, TimeUnit.SECONDS);
		assertTrue("no PTL", ptl != null);
		return ptl;
	}

	@Test
	public void theGgaPositionInTheLocalSystemMatchesAnIndependentComputationAndTheGeoidGridChangesTheHeight() throws Exception {
		assertTrue(server.setLocalReferenceSystem("src/main/assets/RefSys.csl", "ETRS89 / UTM 32N"));
		server.setLocalTransformationMode(RtcmEnums.TransMode.UserSys, RtcmEnums.FixMode.XYZ);
		server.setAntennaHeight(2.0);
		server.setLocalOffset(new Point3D(0.0, 0.0, 0.0));

		// PROJ 9.1.1 (cct): 691603.7766 5334757.8035 for this point
		CoordLocal local = ptlOf(GGA).getCoord();
		assertEquals(0, local.getErrorCode());
		assertEquals(691603.7766, local.getEasting(), 0.001);
		assertEquals(5334757.8035, local.getNorthing(), 0.001);
		// 518 is the 520 m ellipsoidal height minus the 2.0 m antenna height set above; with no
		// geoid grid loaded yet, the height stays ellipsoidal.
		assertEquals(518.0, local.getAltitude(), 0.001);

		// the test grid: N = 40 + 0.5 * (lat - 45) + 0.25 * (lon - 5)
		assertEquals(0, server.setGeoidHeightsFile("src/test/resources/geoid/test.pbgeoid"));
		// n = 40 + 0.5 × 3.1372 + 0.25 × 6.5755 = 43.212475, so the expected height is 474.787525
		// m.
		double n = 40 + 0.5 * (48.1372 - 45) + 0.25 * (11.5755 - 5);
		assertEquals(518.0 - n, ptlOf(GGA).getCoord().getAltitude(), 0.001);
		// A grid file that does not exist yields EC_FileNotFound.
		assertEquals(ErrorInfo.EC_FileNotFound, server.setGeoidHeightsFile("src/test/resources/geoid/none.pbgeoid"));
	}

	@Test
	public void withoutASystemOrInRtcmModesThePtlCarriesItsError() throws Exception {
		// The unknown system name is rejected, so UserSys mode has no system and the PTL carries
		// EC_TRS_InvRefsys.
		assertFalse(server.setLocalReferenceSystem("src/main/assets/RefSys.csl", "No such system"));
		server.setLocalTransformationMode(RtcmEnums.TransMode.UserSys, RtcmEnums.FixMode.XYZ);
		assertEquals(ErrorInfo.EC_TRS_InvRefsys, ptlOf(GGA).getErrorCode());
		// In RtcmSys mode, with no RTCM reference system received, the PTL reports
		// EC_TRS_RtcmWaitSys.
		server.setLocalTransformationMode(RtcmEnums.TransMode.RtcmSys, RtcmEnums.FixMode.System);
		assertEquals(ErrorInfo.EC_TRS_RtcmWaitSys, ptlOf(GGA).getErrorCode());
	}
}
