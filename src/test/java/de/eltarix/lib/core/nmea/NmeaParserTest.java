/*
 * Runs sentences through IpcNMEAClient.createNMEA and checks the typed objects it returns:
 * checksum handling, field errors, time, date and position conversion, empty fields becoming null,
 * and the PPM, QSZ and RBX receiver sentences. A sentence that parses comes back as its own
 * subclass, while a rejected one comes back as a plain NMEAString with an error code. Each test
 * initializes the library and makes a fresh client.
 */
package de.eltarix.lib.core.nmea;

import static de.eltarix.lib.core.nmea.IpcNMEAServerTest.nmea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.eltarix.lib.core.LibInit;
import de.eltarix.lib.core.errors.ErrorInfo;
import de.eltarix.lib.utils.time.SimpleDate;
import de.eltarix.lib.utils.time.SimpleTime;

/** The parser's rules, through IpcNMEAClient.createNMEA (the same parser the server runs). */
@RunWith(RobolectricTestRunner.class)
public class NmeaParserTest {
	private IpcNMEAClient client;

	@Before
	public void createClient() {
		assertTrue(LibInit.INSTANCE.initialize(LibInit.Packages.PPMCommander));
		client = new IpcNMEAClient();
	}

	@Test
	public void checksumMustMatchWhenGiven() {
		HDTString hdt = (HDTString) client.createNMEA("$GPHDT,123.4,T*31");
		assertEquals(123.4f, hdt.getHeading(), 1e-4f);
		assertTrue(hdt.getValid());
		// Without a checksum the sentence is still parsed as HDT.
		assertTrue(client.createNMEA("$GPHDT,123.4,T") instanceof HDTString);

		NMEAString wrong = client.createNMEA("$GPHDT,123.4,T*32");
		// A mismatching checksum yields the base NMEAString class, not HDTString, flagged invalid
		// with EC_NMEA_Checksum.
		assertEquals(NMEAString.class, wrong.getClass());
		assertFalse(wrong.getValid());
		assertEquals(ErrorInfo.EC_NMEA_Checksum, wrong.getErrorCode());
		NMEAString malformed = client.createNMEA(nmea("GPHDT,12x.4,T"));
		// The non-numeric heading "12x.4" gives EC_NMEA_Invalid, a code distinct from the checksum
		// mismatch above.
		assertEquals(ErrorInfo.EC_NMEA_Invalid, malformed.getErrorCode());
	}

	@Test
	public void timesAndDatesArePackedAsTheTimeClassesRead() {
		GGAString gga = (GGAString) client.createNMEA(nmea("GPGGA,235959.57,4807.0380,S,01131.0020,W,1,08,0.9,545.4,M,,M,,"));
		// 235959.57 becomes 23:59:59 with 5 in the last field; the second decimal is dropped.
		assertEquals(new SimpleTime((byte) 23, (byte) 59, (byte) 59, (byte) 5), gga.getUtcTime());
		// ddmm.mmmm with S gives a negative angle: 48 + 7.038/60 = 48.1173 degrees, negated; the
		// getter returns radians, hence toDegrees.
		assertEquals(-(48 + 7.038 / 60), Math.toDegrees(gga.getPosition().getLatitude()), 1e-9);
		assertEquals(-(11 + 31.002 / 60), Math.toDegrees(gga.getPosition().getLongitude()), 1e-9);
		// The empty geoid separation field is read as null rather than zero.
		assertNull(gga.getGeoidHeight());

		RMCString rmc = (RMCString) client.createNMEA(nmea("GPRMC,000000,V,,,,,,,311299,,,N"));
		// The two-digit year 99 in ddmmyy is read as 1999.
		assertEquals(new SimpleDate((short) 1999, (byte) 12, (byte) 31), rmc.getUtcDate());
		assertNull(rmc.getPosition());
		// With status V and empty position fields, the position is null and FAA mode N maps to
		// Invalid.
		assertEquals(RMCString.FAAMode.Invalid, rmc.getFaaMode());

		ZDAString zda = (ZDAString) client.createNMEA(nmea("GPZDA,120000.00,01,02,2024,-01,30"));
		assertEquals(new SimpleDate((short) 2024, (byte) 2, (byte) 1), zda.getUtcDate());
		// The local zone hours field "-01" keeps its sign.
		assertEquals(Byte.valueOf((byte) -1), zda.getLocalZoneHours());
	}

	@Test
	public void receiverSentencesFollowTheFormatOfTheParser() {
		PPMString ppm = (PPMString) client.createNMEA(
				nmea("PPMS4,150624,103510.00,A,3f2a9c,5,23,38.5,87,3,1.2.0,4.1.7,ZED-F9P,HPG 1.32,B,2.4.1,U"));
		// Fields are read by position: 87 is the eighth field after PPMS4, and the firmware text
		// "HPG 1.32" keeps its inner space.
		assertEquals(87, ppm.getBatteryCapa());
		assertEquals(PPMString.TiltStatus.Active, ppm.getTiltStatus());
		assertEquals(PPMString.PowerSupply.USB, ppm.getPowerSupply());
		assertEquals("HPG 1.32", ppm.getFirmwareUBlox());

		QSZString qsz = (QSZString) client.createNMEA(nmea("PQSZ,0.01,-0.02,0.98,64"));
		// The third PQSZ value is the z axis of the g-sensor, and the fourth is the battery as an
		// Integer.
		assertEquals(0.98, qsz.getGsensor().getZ(), 1e-9);
		assertEquals(Integer.valueOf(64), qsz.getBattery());

		RBXString rbx = (RBXString) client.createNMEA(nmea("PRBX,0.1,0.2,1.0,3.5,0,-1,55,1,"));
		// The fourth PRBX value is the x rotation rate; getPdop is null here, with the sentence's
		// last field empty.
		assertEquals(3.5, rbx.getRotRate().getX(), 1e-9);
		assertEquals(Boolean.TRUE, rbx.isCharging());
		assertNull(rbx.getPdop());
	}
}
