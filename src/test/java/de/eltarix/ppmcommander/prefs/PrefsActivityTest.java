/*
 * Opens PrefsActivity as the app does, with the page number in an intent extra, and drives its
 * preferences. It covers moving between pages and back, values stored where AppSettings loads
 * them, and a picked simulation file copied to the cache. It also covers the NTRIP source table
 * from the caster stub, NTRIP profiles, the reference system list, the licence page with its
 * refused requests, and sharing the trace log. The helpers click a preference or set its value and
 * then run the main looper, so fragment changes and dialogs exist before the assertions; await
 * keeps running the looper until work done on other threads shows up. startCaster, casterPort,
 * open and click are shared with NtripCasterListTest.
 */
package de.eltarix.ppmcommander.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.prefs.AppSettings;
import app.prefs.InputSource;
import app.prefs3.BasePrefsFragment;
import app.prefs3.BleSettingsFragment;
import app.prefs3.BluetoothPrefsFragment;
import app.prefs3.DisplayThemedDialog;
import app.prefs3.GnssPrefsFragment;
import app.prefs3.InputSettingsFragment;
import app.prefs3.LicenceFragment;
import app.prefs3.MainPrefsFragment;
import app.prefs3.MockingSettingsFragment;
import app.prefs3.NtripSettingsFragment;
import app.prefs3.SimuPrefsFragment;
import app.prefs3.TcpIpPrefsFragment;
import app.prefs3.TransformPrefsFragment;
import app.prefs3.UsbSettingsFragment;
import de.eltarix.lib.core.ntrip.NtripSource;
import de.eltarix.lib.core.trs.RefSystemMgr;
import de.eltarix.lib.base.adapter.MultiLayoutListViewAdapter;
import de.eltarix.lib.utils.data.Int2Any;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;
import app.gnss.AppModels;

/** The settings screen as the app opens it: its pages, what they store, their dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

	/**
	 * Page numbers as the tests use them: 0 main, 1 input, 2 NTRIP, 3 transform, 4 display.
	 * setup() takes the activity through create, start and resume, and the idle afterwards runs
	 * posted work such as the fragment transaction that shows the page.
	 */
	static PrefsActivity open(int showPage) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrefsActivity.class);
		intent.putExtra("de.eltarix.ppmcommander.SETTINGS_SHOW_PAGE", showPage);
		PrefsActivity act = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
		idle();
		return act;
	}

	/**
	 * Runs the tasks the main looper has queued and that are due.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds; the coroutines' IO parts run on their own threads. */
	private static void await(BooleanSupplier cond) {
		// Fails after 20 seconds; between checks it runs the looper and sleeps 20 ms, so results
		// posted back from other threads get processed.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * The fragment currently in the container; one that is not a BasePrefsFragment throws
	 * ClassCastException.
	 */
	private static BasePrefsFragment page(PrefsActivity act) {
		return (BasePrefsFragment) act.getSupportFragmentManager().findFragmentById(R.id.fragContainer);
	}

	/**
	 * The caller's variable fixes T unchecked, so a wrong type only fails where the result is
	 * used; the key is looked up on the current page only, giving null for a key of another page.
	 */
	private static <T extends Preference> T pref(PrefsActivity act, String key) {
		return page(act).findPreference(key);
	}

	/**
	 * The idle lets the click's navigation or dialog happen before the caller looks.
	 */
	static void click(PrefsActivity act, String key) {
		pref(act, key).performClick();
		idle();
	}

	/** Sets a value the way the preference's own dialog or switch does: only when the listener takes it. */
	private static void choose(PrefsActivity act, String key, Object value) {
		Preference p = pref(act, key);
		// If the listener refuses the value, nothing is stored, as with the real widget. Values
		// must be a String for list and text preferences and a Boolean for the rest, which are
		// taken as two-state.
		if (p.callChangeListener(value)) {
			if (p instanceof ListPreference) {
				((ListPreference) p).setValue((String) value);
			} else if (p instanceof EditTextPreference) {
				((EditTextPreference) p).setText((String) value);
			} else {
				((TwoStatePreference) p).setChecked((Boolean) value);
			}
		}
		idle();
	}

	/**
	 * The app's default preferences, the store the pages write to.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void eachPageOpensFromTheMainPageAndFromTheIntent() {
		// Intent page i+1 must show shown[i], so pages 1 to 4 are checked here and page 0 below.
		Class<?>[] shown = {InputSettingsFragment.class, NtripSettingsFragment.class, TransformPrefsFragment.class, DisplayThemedDialog.class};
		for (int i = 0; i < shown.length; i++) {
			assertEquals(shown[i], page(open(i + 1)).getClass());
		}
		PrefsActivity act = open(0);
		// keys and pages are paired by index.
		String[] keys = {"pref_obj_licence", "pref_obj_input", "pref_obj_transform", "pref_obj_ntrip", "pref_obj_mock", "pref_obj_display", "pref_obj_system"};
		Class<?>[] pages = {LicenceFragment.class, InputSettingsFragment.class, TransformPrefsFragment.class, NtripSettingsFragment.class,
			MockingSettingsFragment.class, DisplayThemedDialog.class, GnssPrefsFragment.class};
		// Back from each of them shows the main page.
		for (int i = 0; i < keys.length; i++) {
			click(act, keys[i]);
			assertEquals(pages[i], page(act).getClass());
			// Back goes through the dispatcher, and idle lets the fragment back stack pop.
			act.getOnBackPressedDispatcher().onBackPressed();
			idle();
			assertEquals(MainPrefsFragment.class, page(act).getClass());
		}
		// The input sources open their own pages from the Input page; back shows the Input page.
		String[] sources = {"simu", "usbd", "blue", "btle", "tcpip"};
		Class<?>[] sub = {SimuPrefsFragment.class, UsbSettingsFragment.class, BluetoothPrefsFragment.class, BleSettingsFragment.class, TcpIpPrefsFragment.class};
		// After the loop above the main page shows, so this opens the Input page.
		click(act, "pref_obj_input");
		for (int i = 0; i < sources.length; i++) {
			choose(act, "pref_lvw_input", sources[i]);
			assertEquals(sub[i], page(act).getClass());
			act.getOnBackPressedDispatcher().onBackPressed();
			idle();
			assertEquals(InputSettingsFragment.class, page(act).getClass());
		}
	}

	@Test
	public void aChangedSettingIsSavedWhereAppSettingsReadsIt() {
		PrefsActivity act = open(1);
		// Each choose runs the page's listener before storing; AppSettings is then loaded fresh
		// from the same preferences, and the port text becomes the int 2947.
		choose(act, "pref_lvw_input", "tcpip");
		choose(act, "pref_obj_tcpip_hostname", "127.0.0.1");
		choose(act, "pref_obj_tcpip_portnr", "2947");
		AppSettings read = new AppSettings();
		read.load(act);
		assertEquals(InputSource.TcpIp, read.connectionType);
		assertEquals("127.0.0.1", read.tcpipHost);
		assertEquals(2947, read.tcpipPort);
	}

	@Test
	public void aPickedSimulationFileIsCopiedAndUsed() throws Exception {
		PrefsActivity act = open(1);
		choose(act, "pref_lvw_input", "simu");
		// With this off, which the test reads back as simuDefault false, the picked file is the
		// one used.
		choose(act, "pref_obj_simu_default", false);
		click(act, "pref_obj_simu_load");
		// Skips started-for-result intents until the chooser that the load click started.
		Intent chooser;
		do {
			chooser = shadowOf(act).getNextStartedActivityForResult().intent;
		} while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
		// The chooser wraps a GET_CONTENT intent.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		File picked = new File(Files.createTempDirectory("pick").toFile(), "track.nmea");
		// One ASCII NMEA line is enough content for the copy to be checked.
		Files.write(picked.toPath(), "$GPZDA,120000.00,17,12,2026,00,00*6A\r\n".getBytes(StandardCharsets.US_ASCII));
		// Delivers the file's Uri as the picker's result, as the system would.
		shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The copy runs off the main thread; the stored file name is the signal that it finished.
		await(() -> "track.nmea".equals(prefs().getString("pref_obj_simu_myfile_name", "")));
		assertTrue(new File(act.getCacheDir(), "track.nmea").isFile());
		AppSettings read = new AppSettings();
		read.load(act);
		assertFalse(read.simuDefault);
		assertEquals("track.nmea", read.simuFileName);
	}

	/**
	 * The caster replacement of stubs/caster on a free loopback port below 32768: the settings keep
	 * the port as a short.
	 */
	public static Process startCaster() throws Exception {
		// The probe only yields a number from the OS. For example, a probe port of 50000 gives
		// 50000 % 12000 = 2000 and port 34768, so the result lies between 32768 and 44767; the
		// probe socket is closed before the caster starts.
		int port;
		try (java.net.ServerSocket probe = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			// above 32767: the app holds a port in a Short, as its bits
			port = 32768 + probe.getLocalPort() % 12000;
		}
		// Runs the caster source with the JVM running the tests, through the single-file source
		// launcher, relative to the working directory; stderr is merged so casterPort reads one
		// stream.
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		return new ProcessBuilder(java, "stubs/caster/Caster.java", String.valueOf(port)).redirectErrorStream(true).start();
	}

	public static int casterPort(Process caster) throws Exception {
		// Blocks until the caster prints its first line and takes the number after the last colon,
		// so a line ending in :34768 gives 34768.
		String line = new BufferedReader(new InputStreamReader(caster.getInputStream(), StandardCharsets.UTF_8)).readLine();
		return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
	}

	@Test
	public void theNtripPageLoadsTheSourceTableAndSavesTheChosenMountpoint() throws Exception {
		Process caster = startCaster();
		try {
			int port = casterPort(caster);
			PrefsActivity act = open(2);
			// Host and port go in first, since the source-table click uses them.
			choose(act, "pref_ntrip_host", "127.0.0.1");
			choose(act, "pref_ntrip_port", String.valueOf(port));
			click(act, "pref_ntrip_select_svc");
			Dialog dialog = ShadowDialog.getLatestDialog();
			ListView list = dialog.findViewById(R.id.lvwList);
			// The source table loads in the background.
			await(() -> list.getAdapter().getCount() > 0);
			// Index of the item whose mount point is DEMO; the last match wins.
			int demo = -1;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = ((MultiLayoutListViewAdapter.ViewItem) ((Int2Any) list.getAdapter().getItem(i)).getValue()).getItemData();
				if ("DEMO".equals(((NtripSource) item).getMountPoint())) {
					demo = i;
				}
			}
			// Clicking the DEMO row must store its mount point and close the dialog.
			list.performItemClick(null, demo, 0);
			idle();
			assertEquals("DEMO", prefs().getString("pref_ntrip_mountpoint", ""));
			assertFalse(dialog.isShowing());
		} finally {
			caster.destroy();
		}
	}

	@Test
	public void profilesAreAddedAppliedAndDeleted() throws Exception {
		PrefsActivity act = open(2);
		// A profile is saved from the current host and mount point under the name typed into the
		// dialog.
		choose(act, "pref_ntrip_host", "caster.test");
		choose(act, "pref_ntrip_mountpoint", "DEMO");
		click(act, "pref_ntrip_profile");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.txvProfileName)).setText("home");
		dialog.findViewById(R.id.btnAddNew).performClick();
		idle();
		// Profiles are kept in this file under the app's files directory.
		File store = new File(act.getFilesDir(), "ntrip_profiles.dat");
		assertTrue(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8).contains("caster.test"));

		// Changing the host and then clicking the saved profile must bring its host back.
		choose(act, "pref_ntrip_host", "other.test");
		click(act, "pref_ntrip_profile");
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lvwProfiles);
		list.performItemClick(null, 0, 0);
		idle();
		assertEquals("caster.test", ((EditTextPreference) pref(act, "pref_ntrip_host")).getText());

		click(act, "pref_ntrip_profile");
		list = ShadowDialog.getLatestDialog().findViewById(R.id.lvwProfiles);
		// The long click goes through the listener directly, with a null view; it opens a dialog
		// whose negative button the test presses.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// After that button the store file must be gone.
		assertFalse(store.exists());
	}

	@Test
	public void anEmptyHostOrPortIsRefused() throws Exception {
		PrefsActivity act = open(2);
		choose(act, "pref_ntrip_host", "127.0.0.1");
		choose(act, "pref_ntrip_port", "");
		// Clears the dialog records so the null check sees only what the next click opens.
		ShadowDialog.reset();
		click(act, "pref_ntrip_select_svc");
		assertNull(ShadowDialog.getLatestDialog());

		// A host of only a space must keep the profile from being saved.
		choose(act, "pref_ntrip_host", " ");
		click(act, "pref_ntrip_profile");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.txvProfileName)).setText("blank");
		dialog.findViewById(R.id.btnAddNew).performClick();
		idle();
		assertFalse(new File(act.getFilesDir(), "ntrip_profiles.dat").exists());
	}

	@Test
	public void theReferenceSystemDialogListsTheShippedSystems() {
		// Page 3 is the transform page.
		PrefsActivity act = open(3);
		click(act, "pref_obj_trans_ref_system");
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.lvwList);
		// The list loads in the background.
		await(() -> list.getAdapter().getCount() > 0);
		// The dialog's country text picks the systems to compare with.
		String country = ((TextView) dialog.findViewById(R.id.txvCountries)).getText().toString();
		// A separate RefSystemMgr loads the same files; loadSystems returns null here, and
		// destroyJNI releases its native side once the list is taken.
		RefSystemMgr mgr = new RefSystemMgr();
		assertNull(mgr.loadSystems(AppModels.getAppModel().refSysPath));
		String[] systems = mgr.getSystemsOfCountry(country);
		mgr.destroyJNI();
		assertEquals(systems.length, list.getAdapter().getCount());
		// Clicking the first row must store that system's name.
		list.performItemClick(null, 0, 0);
		idle();
		assertEquals(systems[0], prefs().getString("pref_obj_trans_ref_system", ""));
	}

	@Test
	public void theLicencePageShowsBasicWithTheMachineId() {
		PrefsActivity act = open(0);
		click(act, "pref_obj_licence");
		// With no licence installed, the status title is the basic licence string, and the machine
		// id summary must not be empty.
		assertEquals(act.getString(R.string.licence_basic), pref(act, "pref_lic_status").getTitle().toString());
		assertFalse(pref(act, "pref_lic_machineid").getSummary().toString().isEmpty());
	}

	/**
	 * The terms dialog is the latest one; after agreeing, the error view becomes visible once the
	 * request is refused, and its text must match exactly.
	 */
	private static void agreeAndAwaitRefusal(PrefsActivity act) {
		Dialog terms = ShadowDialog.getLatestDialog();
		terms.findViewById(R.id.btnAgree).performClick();
		TextView error = terms.findViewById(R.id.txvError);
		await(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("The licence service is not available", error.getText().toString());
	}

	@Test
	public void demoAndProRequestsGoOutAndComeBackRefused() {
		PrefsActivity act = open(0);
		click(act, "pref_obj_licence");
		// The status preference sends the demo request; the second request, with the name, email
		// and TAN fields filled, is the PRO one.
		click(act, "pref_lic_status");
		agreeAndAwaitRefusal(act);
		choose(act, "pref_lic_firstname", "Erika");
		choose(act, "pref_lic_lastname", "Muster");
		choose(act, "pref_lic_email", "erika@example.org");
		choose(act, "pref_lic_tan", "1234-5678");
		click(act, "pref_lic_request_pro");
		agreeAndAwaitRefusal(act);
	}

	@Test
	public void aProRequestWithAnEmptyFieldIsRefusedByTheForm() {
		PrefsActivity act = open(0);
		click(act, "pref_obj_licence");
		choose(act, "pref_lic_firstname", "Erika");
		choose(act, "pref_lic_lastname", "Muster");
		choose(act, "pref_lic_email", "erika@example.org");
		// With the TAN left empty the form refuses: a toast names the required fields and no
		// dialog opens.
		ShadowDialog.reset();
		click(act, "pref_lic_request_pro");
		assertEquals(act.getString(R.string.lic_required_fields), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void theSystemPageSharesTheTraceLog() {
		PrefsActivity act = open(0);
		click(act, "pref_obj_system");
		click(act, "pref_obj_trace_log_share");
		// Skips started activities until the chooser; the SEND intent inside it carries the log as
		// its stream Uri.
		Intent chooser = shadowOf(act).getNextStartedActivity();
		while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
			chooser = shadowOf(act).getNextStartedActivity();
		}
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(log.getPath().endsWith("ppm-commander.log"));
	}
}
