/*
 * Checks RefSystemMgr against the shipped RefSys.csl: the countries and systems it lists, forward
 * and inverse transformations against fixed reference values, and the ErrorInfo returned for a
 * missing or malformed file. loadSystems returns null on success and an ErrorInfo otherwise. Each
 * test makes a fresh manager and releases its native side with destroyJNI afterwards.
 */
package de.eltarix.lib.core.trs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.eltarix.lib.core.LibInit;
import de.eltarix.lib.core.coord.CoordLocal;
import de.eltarix.lib.core.coord.CoordWGS84;
import de.eltarix.lib.core.errors.ErrorInfo;

@RunWith(RobolectricTestRunner.class)
public class RefSystemMgrTest {
	private static final String SHIPPED = "src/main/assets/RefSys.csl";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private RefSystemMgr mgr;

	@Before
	public void load() {
		LibInit.INSTANCE.initialize(LibInit.Packages.PPMCommander);
		mgr = new RefSystemMgr();
	}

	@After
	public void free() {
		// Runs after every test, including failing ones.
		mgr.destroyJNI();
	}

	@Test
	public void theShippedFileListsItsCountriesAndSystems() {
		assertNull(mgr.loadSystems(SHIPPED));
		assertArrayEquals(new String[] { "Deutschland", "Österreich", "Schweiz" }, mgr.getAllCountries());
		assertArrayEquals(new String[] { "CH1903+ / LV95" }, mgr.getSystemsOfCountry("Schweiz"));
		assertEquals(4, mgr.getSystemsOfCountry("Deutschland").length);
		assertNull(mgr.getSystemsOfCountry("Atlantis"));
		// 8 systems across the three countries: 4 in Deutschland and 1 in Schweiz leave 3 for
		// Österreich.
		assertEquals(8, mgr.getSystemCount());
		assertNull(mgr.findSystem("WGS 72 / UTM 1N"));
	}

	/** Expected values from PROJ 9.1.1 (cct) with the same parameters, to 0.1 mm. */
	@Test
	public void transformationsMatchAnIndependentComputation() {
		assertNull(mgr.loadSystems(SHIPPED));
		// Each row holds the system name, latitude and longitude in degrees, ellipsoidal height,
		// then the expected easting, northing and height.
		Object[][] points = {
			{ "ETRS89 / UTM 32N", 48.1372, 11.5755, 520.0, 691603.7766, 5334757.8035, 520.0000 },
			{ "DHDN / Gauss-Krueger 4", 52.5, 13.4, 100.0, 4595175.4875, 5819460.3997, 59.0417 },
			{ "MGI / Gauss-Krueger M31", 47.8, 13.05, 500.0, 428831.3704, 295751.1916, 452.8806 },
			{ "CH1903+ / LV95", 46.95, 7.45, 600.0, 2600865.3778, 1199879.6670, 550.3849 },
		};
		for (Object[] p : points) {
			RefSystem sys = mgr.findSystem((String) p[0]);
			assertEquals(p[0], sys.getName());
			CoordWGS84 wgs84 = new CoordWGS84(Math.toRadians((Double) p[1]), Math.toRadians((Double) p[2]), (Double) p[3], 0);
			CoordLocal local = sys.transformNormal(wgs84);
			assertEquals(0, local.getErrorCode());
			// PROJ inverts the Helmert transformation approximately: up to 0.5 mm apart
			assertEquals((String) p[0], (Double) p[4], local.getEasting(), 0.001);
			assertEquals((String) p[0], (Double) p[5], local.getNorthing(), 0.001);
			// Only ETRS89 / UTM 32N keeps the input height; DHDN, for example, turns 100 m into
			// 59.0417 m.
			assertEquals((String) p[0], (Double) p[6], local.getAltitude(), 0.001);
			CoordWGS84 back = sys.transformInverse(local);
			// 1e-10 rad is about 0.6 mm on the earth's surface (6.37e6 m × 1e-10).
			assertEquals(wgs84.getLatitude(), back.getLatitude(), 1e-10);
			assertEquals(wgs84.getLongitude(), back.getLongitude(), 1e-10);
			assertEquals((Double) p[3], back.getAltitude(), 0.001);
		}
	}

	@Test
	public void aMissingOrBrokenFileGivesTheErrorWithItsText() throws Exception {
		// The path points into an empty temporary folder, so the file does not exist.
		ErrorInfo missing = mgr.loadSystems(new File(folder.getRoot(), "RefSys.csl").getPath());
		assertEquals(ErrorInfo.EC_FileNotFound, missing.getErrorCode());

		File broken = folder.newFile("broken.csl");
		// The second line names a shift that is not defined.
		Files.write(broken.toPath(), ("ELLIPSOID;Bessel;6377397.155;299.1528128\n"
				+ "REFSYS;Deutschland;X;NoShift;NoProj\n").getBytes(StandardCharsets.UTF_8));
		ErrorInfo error = mgr.loadSystems(broken.getPath());
		assertEquals(ErrorInfo.EC_TRS_InvShift, error.getErrorCode());
		// The text must contain "2", the line holding the REFSYS entry.
		assertTrue(error.getErrorText(), error.getErrorText().contains("2"));
		// A failed load leaves the manager with no systems.
		assertEquals(0, mgr.getSystemCount());
	}
}
