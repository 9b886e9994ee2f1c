/*
 * Runs the caster stub as a separate process and points the corelib.casters.url property at its
 * loopback port. The test opens the NTRIP page and its broadcaster dialog and checks that the
 * listed caster, once clicked, fills the host and port preferences and closes the dialog. The
 * process and the property are both cleared after the test.
 */
package de.eltarix.ppmcommander.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.eltarix.lib.base.adapter.MultiLayoutListViewAdapter;
import de.eltarix.lib.core.ntrip.NtripCaster;
import de.eltarix.lib.utils.data.Int2Any;
import de.eltarix.ppmcommander.AppHost;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

/** The NTRIP page's caster list, read from the caster replacement of stubs/caster that corelib.casters.url names. */
@RunWith(RobolectricTestRunner.class)
public class NtripCasterListTest {
	/**
	 * Set by the test and destroyed in stop().
	 */
	private Process caster;

	@After
	public void stop() {
		// The property is global to the JVM, so it is cleared before other tests run.
		System.clearProperty("corelib.casters.url");
		caster.destroy();
	}

	@Test
	public void theCasterListShowsTheCasterAndAClickFillsHostAndPort() throws Exception {
		caster = PrefsActivityTest.startCaster();
		int port = PrefsActivityTest.casterPort(caster);
		System.setProperty("corelib.casters.url", "127.0.0.1:" + port);
		PrefsActivity act = PrefsActivityTest.open(2);
		PrefsActivityTest.click(act, "pref_ntrip_broadcaster");
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.lvwList);
		// The list fills in the background; the caster is the item at position 1.
		AppHost.waitFor(() -> list.getAdapter().getCount() == 2);
		// Each adapter item is an Int2Any whose value is a ViewItem holding the NtripCaster.
		Object row = ((MultiLayoutListViewAdapter.ViewItem) ((Int2Any) list.getAdapter().getItem(1)).getValue()).getItemData();
		assertEquals("Caster replacement", ((NtripCaster) row).getName());
		list.performItemClick(null, 1, 0);
		assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(act).getString("pref_ntrip_host", ""));
		assertEquals(String.valueOf(port), PreferenceManager.getDefaultSharedPreferences(act).getString("pref_ntrip_port", ""));
		assertFalse(dialog.isShowing());
	}
}
