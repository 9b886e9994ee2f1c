package de.eltarix.ppmcommander.status.model;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.gnss.AppModels;
import app.prefs.PrefsTarget;
import de.eltarix.ppmcommander.AppHost;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.prefs.PrefsActivityTest;

/** The Status page's NTRIP card with the demo input, against the caster replacement of stubs/caster. */
@RunWith(RobolectricTestRunner.class)
public class NtripCardTest {
	private final AppHost host = new AppHost();
	private Process caster;

	@After
	public void stop() {
		host.stop();
		if (caster != null)
			caster.destroy();
	}

	/** The card's start/stop icon: the last view of the row that holds its progress bar. */
	private static View toggle(StatusActivity act) {
		ViewGroup row = (ViewGroup) act.findViewById(R.id.pgbProgress).getParent();
		return row.getChildAt(row.getChildCount() - 1);
	}

	@Test
	public void theToggleWithoutALicenceShowsThatOneIsNeededAndConnectsNothing() {
		StatusActivity act = host.launch();
		AppHost.waitFor(() -> toggle(act).isShown());
		toggle(act).performClick();
		AppHost.waitFor(() -> StatusActivityTest.texts(act).contains(act.getString(R.string.licence_needed)));
		assertTrue(AppModels.getAppModel().getMainService().nmeaServer.isNtripClosed());
	}

	@Test
	public void autoConnectBringsTheCardOnlineWithTheCastersMessageNumbers() throws Exception {
		online();
	}

	@Test
	public void aMountpointChangedWhileOnlineShowsTheNewStreamsMessageNumbers() throws Exception {
		StatusActivity act = online();
		act.openPrefsPage(PrefsTarget.Ntrip);
		Intent prefs = shadowOf(act).getNextStartedActivity();
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("pref_ntrip_mountpoint", "OPEN").commit();
		shadowOf(act).receiveResult(prefs, Activity.RESULT_OK, null);
		// the stream is closed and reopened at once; its list has to come again with later blocks
		long later = System.currentTimeMillis() + 3000;
		AppHost.waitFor(() -> System.currentTimeMillis() > later);
		unfold(act);
		AppHost.waitFor(() -> StatusActivityTest.texts(act).contains("1005,1021,1023,1074,1084,1230"));
	}

	/**
	 * The message numbers are in the card's folded part; the input's first PPM data folds it (again
	 * after a restart of the input), so that is waited for before the tap.
	 */
	private static void unfold(StatusActivity act) {
		AppHost.waitFor(() -> !StatusActivityTest.texts(act).contains("RTCM"));
		act.findViewById(R.id.imvUnfoldNtrip).performClick();
	}

	/** Auto-connect to the caster's DEMO: the card online, unfolded, with the message numbers. */
	private StatusActivity online() throws Exception {
		caster = PrefsActivityTest.startCaster();
		int port = PrefsActivityTest.casterPort(caster);
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("pref_ntrip_auto_connect", true)
				.putString("pref_ntrip_host", "127.0.0.1").putString("pref_ntrip_port", String.valueOf(port))
				.putString("pref_ntrip_mountpoint", "DEMO").putString("pref_ntrip_user", "demo")
				.putString("pref_ntrip_password", "demo").commit();
		AppModels.getAppModel().inputSources.load(host.app);
		StatusActivity act = host.launch();
		AppHost.waitFor(() -> StatusActivityTest.texts(act).contains(act.getString(R.string.ntrip_getrtk)));
		unfold(act);
		AppHost.waitFor(() -> StatusActivityTest.texts(act).contains("1005,1021,1023,1074,1084,1230"));
		return act;
	}
}
