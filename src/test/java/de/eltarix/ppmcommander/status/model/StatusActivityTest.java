/*
 * Drives the launcher's status screen under Robolectric while the service replays demo or test
 * NMEA input. It checks each bottom-navigation page, the PPM card's tilt switch, the terminal log,
 * back navigation, the drawer, the settings round trip and the exit extra. The helpers texts and
 * open are package-visible for the other status tests. texts gathers the visible text of the whole
 * view tree, and open selects a bottom item and waits for its tab index. Expected values are read
 * from the same shared NMEA data the screen uses, so assertions poll with AppHost.waitFor until
 * the UI has caught up.
 */
package de.eltarix.ppmcommander.status.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.gnss.AppModels;
import app.prefs.InputSource;
import app.prefs.PrefsTarget;
import de.eltarix.lib.core.coord.Angle;
import de.eltarix.lib.core.nmea.GGAString;
import de.eltarix.lib.core.nmea.GSVString;
import de.eltarix.lib.core.nmea.NMEAUnion;
import de.eltarix.ppmcommander.AppHost;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.main.MainSvc;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

/**
 * The status screen as the launcher shows it with the service replaying the bundled demo input.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {
	/**
	 * JUnit creates a new instance for each test, so every test gets its own host, and stop()
	 * tears it down afterwards.
	 */
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	/** The texts of the visible text views of the activity. */
	static List<String> texts(StatusActivity act) {
		List<String> out = new ArrayList<>();
		// Starts at the decor view, so toolbar, dialogs-in-window content and every page view are
		// included in one depth-first walk.
		collect(act.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// An invisible or gone view is skipped together with its whole subtree, even where a child
		// is set visible.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Buttons and switches are TextView subclasses, so their labels are collected too, and
		// empty texts are added as "".
		if (view instanceof TextView)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** Opens a page from the bottom navigation as a tap does. */
	static void open(StatusActivity act, int menuId, int page) {
		((BottomNavigationView) act.findViewById(R.id.bnvBottomNav)).setSelectedItemId(menuId);
		// The tab index, not the menu id, is awaited. The pages used here run from 0 (status) to 3
		// (terminal).
		AppHost.waitFor(() -> act.getCurrentTabPage() == page);
	}

	private static NMEAUnion input() {
		// The same shared NMEA model the screen reads, so expected values match what the pages
		// show once they have updated.
		return AppModels.getAppModel().settingsStore.getNmeaData();
	}

	/** Waits until the demo input has a GPS fix (after about 15 s of it). */
	private static GGAString fix() {
		final long end = System.currentTimeMillis() + 30000;
		// Both a GGA and its position are required; a GGA without a fix has no position.
		while (input().getGga() == null || input().getGga().getPosition() == null) {
			assertTrue("no fix", System.currentTimeMillis() < end);
			AppHost.waitFor(() -> true);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Returns the latest GGA, which can be newer than the one the loop condition saw.
		return input().getGga();
	}

	@Test
	public void coldStartAsksForLocationAndBluetoothThenOpensTheDemoInputOnTheStatusPage() {
		List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName()), 0);
		// The first launcher activity resolved for the package must be the status screen.
		assertEquals(StatusActivity.class.getName(), launchers.get(0).activityInfo.name);

		// A cold start: the user answers the location request, then the Bluetooth one, and the
		// service starts only then; its connection comes before its start task has registered it.
		StatusActivity act = host.open();
		// Each pass reads the most recent permission request, so the loop also checks that
		// location is asked for before Bluetooth.
		for (String permission : new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT }) {
			PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
			assertEquals(permission, request.requestedPermissions[0]);
			shadowOf(host.app).grantPermissions(request.requestedPermissions);
			// An int array is zero-filled, and 0 is PERMISSION_GRANTED, so every requested
			// permission is reported granted.
			act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
			host.serveService();
		}
		// The service has to exist and have chosen the simulation source; either alone is not
		// enough.
		AppHost.waitFor(() -> AppModels.getAppModel().getMainService() != null
				&& AppModels.getAppModel().getMainService().getActiveSource() == InputSource.Simulation);
		assertEquals(act.getString(R.string.licence_basic), ((Toolbar) act.findViewById(R.id.appBar)).getSubtitle());
		// Right after start, the container holds the status page's main fragment.
		assertTrue(act.getSupportFragmentManager().findFragmentById(R.id.fragContainer) instanceof status.ui.StatusMainFragment);
	}

	@Test
	public void statusPageShowsTheFixQualityAndSatellitesOfTheInput() {
		StatusActivity act = host.launch();
		fix();
		// Both the quality text of the GGA and the used-satellite count of the GSV must appear at
		// the same time.
		AppHost.waitFor(() -> texts(act).contains(GGAString.Companion.getQualityText(input().getGga().getGpsQuality(), true))
				&& texts(act).contains(String.valueOf(input().getGsv().getUsedSatCount())));
	}

	@Test
	public void ppmCardShowsTheTiltStateAndTheMockInformationOnce() throws Exception {
		host.useSimulationFile("/nmea/track.nmea", false);
		StatusActivity act = host.launch();
		AppHost.waitFor(() -> texts(act).contains(act.getString(R.string.tilt_is_on1)));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		// The mock-tilt dialog is remembered in preferences and has been shown exactly once.
		assertTrue(prefs.getBoolean("mock_tilt_dlg_shown", false));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// The switch follows the tilt state without changing the mock setting.
		assertTrue(((CompoundButton) act.findViewById(R.id.swcTiltOnOff)).isChecked());
		// The switch follows the input's tilt state here, so no mock preference may have been
		// written.
		assertFalse(prefs.contains("pref_obj_mock_zero_tilt"));
	}

	@Test
	public void tiltSwitchTurnedByTheUserChangesTheMockSetting() {
		StatusActivity act = host.launch();
		CompoundButton tilt = act.findViewById(R.id.swcTiltOnOff);
		// The test waits for PPM data, so the switch shows the input's state before the tap and
		// the tap is the only change.
		AppHost.waitFor(() -> tilt != null && tilt.isShown() && AppModels.getAppModel().settingsStore.getNmeaData().getPpm() != null);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		assertFalse(prefs.contains("pref_obj_mock_zero_tilt"));

		tilt.performClick();
		// The preference and the model flag are both checked right after the click, so the change
		// must be applied synchronously.
		assertTrue(prefs.getBoolean("pref_obj_mock_zero_tilt", false));
		assertTrue(AppModels.getAppModel().inputSources.tiltDoMock);
	}

	@Test
	public void positionPageShowsThePositionOfTheInput() {
		StatusActivity act = host.launch();
		open(act, R.id.mnuPosition, 1);
		fix();
		// The latitude appears in degrees, minutes and seconds with three decimals, formatted the
		// way Angle formats it.
		AppHost.waitFor(() -> texts(act).contains(new Angle(input().getGga().getPosition().getLatitude(), Angle.System.Rad)
				.getFormatted(Angle.FmtUnit.DegMinSec, 3, Angle.FmtSign.Latitude)));
		// GGA's altitude is above the geoid; the ellipsoidal height adds the geoid separation.
		AppHost.waitFor(() -> {
			GGAString gga = input().getGga();
			double altitude = gga.getPosition().getAltitude();
			// Locale.US keeps the decimal point whatever the default locale. For example, altitude
			// 40.123 with separation 45.000 must show "40.123 m" and "85.123 m".
			return rowValue(act, R.id.txlAltOrtho).equals(String.format(Locale.US, "%.3f m", altitude))
					&& rowValue(act, R.id.txlAltEllips).equals(String.format(Locale.US, "%.3f m", altitude + gga.getGeoidHeight()));
		});
	}

	/** The value beside a row's label on the position page. */
	private static String rowValue(StatusActivity act, int labelId) {
		ViewGroup row = (ViewGroup) act.findViewById(labelId).getParent();
		// The value is the first child of the row's second child, the label being the first.
		return ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0)).getText().toString();
	}

	@Test
	public void satellitePageListsTheSatellitesInView() {
		StatusActivity act = host.launch();
		open(act, R.id.mnuSatList, 2);
		AppHost.waitFor(() -> {
			GSVString gsv = input().getGsv();
			ListView list = act.findViewById(R.id.lvwSatList);
			// The list must hold one row per satellite of the GSV, and the in-view count must be
			// visible as text.
			return gsv != null && gsv.getSatellites() != null && list != null && list.getCount() == gsv.getSatellites().size()
					&& texts(act).contains(String.valueOf(gsv.getViewSatCount()));
		});
	}

	@Test
	public void terminalPageShowsTheRawLinesAndLogsThem() {
		StatusActivity act = host.launch();
		open(act, R.id.mnuTerminal, 3);
		// The test waits for more than ten raw lines and the data-rate text, so the list has
		// filled and the rate has been measured.
		AppHost.waitFor(() -> act.findViewById(R.id.lvwRawData) != null && ((ListView) act.findViewById(R.id.lvwRawData)).getCount() > 10 && texts(act).stream().anyMatch(t -> t.startsWith(act.getString(R.string.nmea_kbps) + " in ")));
		ListView lines = act.findViewById(R.id.lvwRawData);
		// The first row must be a raw NMEA sentence, which starts with "$".
		assertTrue(String.valueOf(lines.getItemAtPosition(0)), lines.getItemAtPosition(0).toString().startsWith("$"));

		act.findViewById(R.id.btnLogSave).performClick();
		File log = new File(AppModels.getAppModel().logDir, "nmea.log");
		AppHost.waitFor(() -> log.length() > 0);
		// While logging, Save stays disabled.
		assertFalse(act.findViewById(R.id.btnLogSave).isEnabled());

		// Stop and share: the log is stopped and offered by name.
		act.findViewById(R.id.btnLogShare).performClick();
		assertTrue(act.findViewById(R.id.btnLogSave).isEnabled());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The share dialog lists the log by its name without the extension.
		assertEquals("nmea", dialog.getListView().getItemAtPosition(0));
	}

	@Test
	public void terminalListGrowsAtASteadyDataRate() throws Exception {
		// every epoch of this input has the same length, so the data rate shown stays the same
		host.useSimulationFile("/nmea/steady.nmea", false);
		StatusActivity act = host.launch();
		open(act, R.id.mnuTerminal, 3);
		AppHost.waitFor(() -> act.findViewById(R.id.lvwRawData) != null && ((ListView) act.findViewById(R.id.lvwRawData)).getCount() > 0);
		ListView lines = act.findViewById(R.id.lvwRawData);
		final int shown = lines.getCount();
		// At a steady rate the list must keep growing, by at least six lines beyond the count
		// first seen.
		AppHost.waitFor(() -> lines.getCount() >= shown + 6);
	}

	@Test
	public void backKeyWalksBackThroughThePages() {
		StatusActivity act = host.launch();
		open(act, R.id.mnuTerminal, 3);
		// From page 3 each back press steps one page down to 0, and one more press finishes the
		// activity.
		for (int page = 2; page >= 0; page--) {
			act.getOnBackPressedDispatcher().onBackPressed();
			final int expected = page;
			AppHost.waitFor(() -> act.getCurrentTabPage() == expected);
		}
		act.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(act.isFinishing());
	}

	@Test
	public void drawerOpensTheChosenSettingsPage() {
		StatusActivity act = host.launch();
		// The drawer layout is the navigation view's parent.
		DrawerLayout drawer = (DrawerLayout) act.findViewById(R.id.navDrawer).getParent();
		drawer.openDrawer(GravityCompat.START);
		((NavigationView) act.findViewById(R.id.navDrawer)).getMenu().performIdentifierAction(R.id.mnuPrefsNtrip, 0);
		Intent started = shadowOf(act).getNextStartedActivity();
		assertEquals(PrefsActivity.class.getName(), started.getComponent().getClassName());
		// The NTRIP entry opens settings page 2, and the drawer closes afterwards.
		assertEquals(2, started.getIntExtra("de.eltarix.ppmcommander.SETTINGS_SHOW_PAGE", -1));
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
	}

	@Test
	public void settingsChangedInThePrefsPageAreAppliedOnReturn() {
		StatusActivity act = host.launch();
		act.openPrefsPage(PrefsTarget.Display);
		Intent prefs = shadowOf(act).getNextStartedActivity();
		// The Display target maps to settings page 4.
		assertEquals(4, prefs.getIntExtra("de.eltarix.ppmcommander.SETTINGS_SHOW_PAGE", -1));
		PreferenceManager.getDefaultSharedPreferences(act).edit().putString("pref_lvw_time_format", "hm24").commit();
		// Returning with RESULT_OK lets the activity reapply settings, and the 24-hour "hh:mm"
		// format then appears in the texts.
		shadowOf(act).receiveResult(prefs, Activity.RESULT_OK, null);
		AppHost.waitFor(() -> texts(act).stream().anyMatch(t -> t.matches("\\d\\d:\\d\\d")));
	}

	@Test
	public void exitExtraStopsTheService() {
		StatusActivity act = host.launch();
		// A new intent carrying the exit extra must stop MainSvc and finish the activity.
		host.launcher.newIntent(new Intent(act, StatusActivity.class).putExtra("de.eltarix.ppmcommander.EXIT_APP", true));
		assertEquals(MainSvc.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		assertTrue(act.isFinishing());
	}
}
