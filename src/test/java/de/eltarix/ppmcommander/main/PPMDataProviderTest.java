/*
 * Reads the GNSS content provider while a simulated track runs. After launch it waits for an
 * RTK-fixed GGA row. It then checks that a change notification came, the converted latitude and
 * the input and tilt status. Each known path must give one row, an unknown column in a projection
 * must be dropped, and an unknown path must give no cursor.
 */
package de.eltarix.ppmcommander.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import de.eltarix.ppmcommander.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PPMDataProviderTest {
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void eachPathGivesOneRowOfTheCurrentValuesAndAnUnknownPathNone() throws Exception {
		host.useSimulationFile("/nmea/track.nmea", false);
		final ContentResolver resolver = host.app.getContentResolver();
		final AtomicBoolean changed = new AtomicBoolean();
		// Registered before launch, so the first data written is already observed; the
		// AtomicBoolean makes the flag set on the notifying thread visible to the test.
		resolver.registerContentObserver(Uri.parse("content://de.eltarix.provider.gnssdata/gga"), false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changed.set(true);
			}
		});
		host.launch();
		// Polls the provider itself, so every later query sees data from a fixed track.
		AppHost.waitFor(() -> "RTK_FIXED".equals(value(resolver, "gga", "gps_quality")));

		assertTrue(changed.get());
		// The provider gives latitude in radians: 48.1334 degrees is about 0.84009 rad, checked to
		// 0.0001.
		assertEquals(Math.toRadians(48.1334), Double.parseDouble(value(resolver, "gga", "latitude")), 0.0001);
		assertEquals("GPS_SIMULATION", value(resolver, "status", "input_type"));
		assertEquals("ACTIVE", value(resolver, "ppms4", "tilt_status"));
		for (String path : new String[]{"gsa", "gst", "rmc", "ptl"}) {
			try (Cursor cursor = resolver.query(Uri.parse("content://de.eltarix.provider.gnssdata/" + path), null, null, null, null)) {
				assertEquals(path, 1, cursor.getCount());
			}
		}
		// an unknown column beside a known one is skipped
		String[][] known = {{"gga", "latitude"}, {"gsa", "pdop"}, {"gst", "dev_pos"}, {"rmc", "speed"}, {"ptl", "easting"}, {"ppms4", "tilt_status"}};
		// Each projection pairs a known column with satellites; the cursor must keep only the
		// known one.
		for (String[] pathColumn : known) {
			try (Cursor cursor = resolver.query(Uri.parse("content://de.eltarix.provider.gnssdata/" + pathColumn[0]),
					new String[]{pathColumn[1], "satellites"}, null, null, null)) {
				assertEquals(pathColumn[0], 1, cursor.getCount());
				assertArrayEquals(new String[]{pathColumn[1]}, cursor.getColumnNames());
			}
		}
		// A path the provider does not know returns null instead of an empty cursor.
		assertNull(resolver.query(Uri.parse("content://de.eltarix.provider.gnssdata/gll"), null, null, null, null));
	}

	/**
	 * Asserts exactly one row and returns its first column as text, since the projection names
	 * only that column.
	 */
	private static String value(ContentResolver resolver, String path, String column) {
		try (Cursor cursor = resolver.query(Uri.parse("content://de.eltarix.provider.gnssdata/" + path), new String[]{column}, null, null, null)) {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			return cursor.getString(0);
		}
	}
}
