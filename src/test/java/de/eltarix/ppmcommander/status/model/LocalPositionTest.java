/*
 * Checks that the Position page shows UTM 32N easting, northing and height for the replayed input,
 * both without a geoid grid and with an imported one. It also checks that a missing or malformed
 * reference-system file appears as an error in the settings dialog and as a toast. Each test
 * commits preferences and reloads the input sources before it launches the status screen. It then
 * computes the expected coordinates on its own from the GGA in the shared NMEA data and polls the
 * page's visible texts until all three values match.
 */
package de.eltarix.ppmcommander.status.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.ToDoubleFunction;

import app.gnss.AppModels;
import app.prefs3.BasePrefsFragment;
import de.eltarix.lib.core.coord.CoordWGS84;
import de.eltarix.lib.core.nmea.GGAString;
import de.eltarix.lib.core.nmea.PTLString;
import de.eltarix.ppmcommander.AppHost;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

/** The Transform settings as the Position page and the Transform page's dialogs use them. */
@RunWith(RobolectricTestRunner.class)
public class LocalPositionTest {
	/**
	 * The last test expects this exact name inside the formatted error toast, so the preference
	 * value and the assertion have to match.
	 */
	private static final String SYSTEM = "ETRS89 / UTM 32N";
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	/** Fix mode off with the local system: the mode in which applyLocalSettings transforms by the user's system. */
	private void useLocalSystem(boolean geoid) {
		// commit() writes synchronously, so the reload on the next line already sees the new
		// transform settings.
		prefs().edit().putString("pref_lvw_online_trans", "off").putBoolean("pref_obj_trans_local_use", true)
				.putString("pref_obj_trans_ref_system", SYSTEM).putBoolean("pref_obj_trans_geoid_use", geoid).commit();
		// The input sources are reloaded only after the commit, so the model holds the changed
		// settings before any activity starts.
		AppModels.getAppModel().inputSources.load(host.app);
	}

	/**
	 * UTM zone 32N on GRS 1980 by Krüger's series to the third order (Karney 2011, eq. 7-12):
	 * easting, northing and height (less the geoid separation n) of a GGA position.
	 */
	private static double[] utm32(GGAString gga, double n) {
		CoordWGS84 p = gga.getPosition();
		// f is the GRS 1980 flattening (about 0.0033528), e the first eccentricity sqrt(f(2 - f))
		// ≈ 0.0818192, and m the third flattening f / (2 - f) ≈ 0.0016792.
		double f = 1 / 298.257222101, e = Math.sqrt(f * (2 - f)), m = f / (2 - f);
		// The rectifying radius comes to about 6367449.15 m; 0.9996 times it scales the series
		// result into metres.
		double a = 6378137 / (1 + m) * (1 + m * m / 4 + m * m * m * m / 64);
		double[] alpha = { m / 2 - 2 * m * m / 3 + 5 * m * m * m / 16, 13 * m * m / 48 - 3 * m * m * m / 5, 61 * m * m * m / 240 };
		// Longitude and latitude arrive in radians, as the Math.toDegrees calls in the geoid test
		// show, so zone 32's central meridian of 9° is converted as well.
		double dl = p.getLongitude() - Math.toRadians(9), s = Math.sin(p.getLatitude());
		// t is the tangent of the conformal latitude; atanh(e * s) stays finite because e * s < 1.
		double t = Math.sinh(atanh(s) - e * atanh(e * s));
		double xi = Math.atan2(t, Math.cos(dl)), eta = atanh(Math.sin(dl) / Math.sqrt(1 + t * t));
		double x = eta, y = xi;
		// The three series terms are added to the spherical transverse Mercator coordinates (xi,
		// eta).
		for (int j = 1; j <= 3; j++) {
			x += alpha[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
			y += alpha[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
		}
		// The false easting is 500000 m and there is no false northing, as in the northern
		// hemisphere. GGA altitude plus the geoid separation gives the ellipsoidal height, and
		// subtracting n gives the height over the grid, so n = 0 leaves it ellipsoidal.
		return new double[] { 500000 + 0.9996 * a * x, 0.9996 * a * y, p.getAltitude() + gga.getGeoidHeight() - n };
	}

	private static double atanh(double x) {
		// java.lang.Math has no atanh. The log form needs |x| < 1 and returns infinity or NaN
		// otherwise.
		return 0.5 * Math.log((1 + x) / (1 - x));
	}

	/**
	 * Waits until the Position page shows easting, northing and height within 3 mm of the expected
	 * ones (the demo input has a fix after about 15 s).
	 */
	private void awaitShownLocal(StatusActivity act, ToDoubleFunction<GGAString> geoid) {
		// The deadline is 30 s, roughly twice the time the demo input needs for a fix.
		final long end = System.currentTimeMillis() + 30000;
		while (!shown(act, geoid)) {
			assertTrue("not shown", System.currentTimeMillis() < end);
			// Runs the tasks queued on the paused main looper, so the page applies the updates
			// posted to it.
			ShadowLooper.idleMainLooper();
			try {
				// Real time has to pass for the replay threads to produce further sentences.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private boolean shown(StatusActivity act, ToDoubleFunction<GGAString> geoid) {
		// Expected values come from the GGA inside the latest PTL sentence of the shared model.
		// Before a fix there is nothing to compare.
		PTLString ptl = AppModels.getAppModel().settingsStore.getNmeaData().getPtl();
		if (ptl == null || ptl.getGga() == null || ptl.getGga().getPosition() == null)
			return false;
		double[] expected = utm32(ptl.getGga(), geoid.applyAsDouble(ptl.getGga()));
		int found = 0;
		// Each expected value counts once if any visible text of the form "digits.ddd m" lies
		// within 3 mm of it. For example, 5820000.1234 matches "5820000.125 m" (difference
		// 0.0016). Removing the last two characters strips " m" before parsing.
		for (double value : expected)
			for (String text : StatusActivityTest.texts(act))
				if (text.matches("-?\\d+\\.\\d{3} m") && Math.abs(Double.parseDouble(text.substring(0, text.length() - 2)) - value) < 0.003) {
					found++;
					break;
				}
		// Only all three of easting, northing and height together count as shown. Otherwise the
		// caller keeps polling with newer input.
		return found == 3;
	}

	@Test
	public void positionPageShowsTheLocalCoordinatesOfTheInput() {
		useLocalSystem(false);
		StatusActivity act = host.launch();
		StatusActivityTest.open(act, R.id.mnuPosition, 1);
		// With the geoid off, n is 0, so the expected height is the ellipsoidal one.
		awaitShownLocal(act, gga -> 0);
	}

	@Test
	public void anImportedGeoidFileChangesTheHeightsAsTheGridSays() throws Exception {
		useLocalSystem(true);
		Intent intent = new Intent(host.app, PrefsActivity.class).putExtra("de.eltarix.ppmcommander.SETTINGS_SHOW_PAGE", 3);
		PrefsActivity prefsAct = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
		BasePrefsFragment page = (BasePrefsFragment) prefsAct.getSupportFragmentManager().findFragmentById(R.id.fragContainer);
		// The click opens a dialog, and its negative button leads on to the document chooser that
		// is waited for below.
		page.findPreference("pref_obj_trans_geoid_file").performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent chooser;
		// Other activities started for a result are skipped until the chooser intent comes up.
		do {
			chooser = shadowOf(prefsAct).getNextStartedActivityForResult().intent;
		} while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
		// The copy lives in a fresh temporary directory, so the file name the app sees through the
		// file Uri is exactly test.pbgeoid.
		File picked = new File(Files.createTempDirectory("pick").toFile(), "test.pbgeoid");
		Files.copy(Paths.get("src/test/resources/geoid/test.pbgeoid"), picked.toPath());
		shadowOf(prefsAct).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The file counts as imported once the preference holds its name and a copy sits in the
		// app's files directory.
		AppHost.waitFor(() -> "test.pbgeoid".equals(prefs().getString("pref_obj_trans_geoid_file", "")));
		assertTrue(new File(host.app.getFilesDir(), "test.pbgeoid").isFile());

		// the test grid: N = 40 + 0.5 * (lat - 45) + 0.25 * (lon - 5)
		StatusActivity act = host.launch();
		StatusActivityTest.open(act, R.id.mnuPosition, 1);
		// The expected separation follows the grid formula in degrees. For example, at 52.5° N,
		// 13.4° E it is 40 + 0.5 * 7.5 + 0.25 * 8.4 = 45.85 m.
		awaitShownLocal(act, gga -> 40 + 0.5 * (Math.toDegrees(gga.getPosition().getLatitude()) - 45)
				+ 0.25 * (Math.toDegrees(gga.getPosition().getLongitude()) - 5));
	}

	@Test
	public void aMissingOrBrokenRefSysFileShowsItsError() throws Exception {
		File refSys = new File(AppModels.getAppModel().refSysPath);
		// The file must exist at the start; after deletion, the first round of the loop sees it
		// missing.
		assertTrue(refSys.delete());
		Intent intent = new Intent(host.app, PrefsActivity.class).putExtra("de.eltarix.ppmcommander.SETTINGS_SHOW_PAGE", 3);
		PrefsActivity prefsAct = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
		BasePrefsFragment page = (BasePrefsFragment) prefsAct.getSupportFragmentManager().findFragmentById(R.id.fragContainer);
		for (String shown : new String[] { refSys.getPath() + ": ", refSys.getPath() + ", line 2: " }) {
			page.findPreference("pref_obj_trans_ref_system").performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			TextView error = dialog.findViewById(R.id.txvErrorInfo);
			// The error view is filled asynchronously, so the test waits until it is visible and
			// not empty.
			AppHost.waitFor(() -> error.getVisibility() == View.VISIBLE && error.getText().length() > 0);
			assertTrue(error.getText().toString(), error.getText().toString().startsWith(shown));
			dialog.dismiss();
			Files.write(refSys.toPath(), "ELLIPSOID;Bessel;6377397.155;299.1528128\nREFSYS;Deutschland;X;NoShift;NoProj\n"
					.getBytes(StandardCharsets.UTF_8));
		}

		// the service, given the system, tells it can't be used
		useLocalSystem(false);
		host.launch();
		// Once the service starts with the named system that the rewritten file cannot supply, the
		// toast shows the error string formatted with that name.
		assertEquals(host.app.getString(R.string.pref_trans_err_refsys, SYSTEM), ShadowToast.getTextOfLatestToast());
	}
}
