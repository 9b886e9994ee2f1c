package app.prefs3;

import android.widget.Toast;

import com.google.android.gms.internal.measurement.y5_2;

import app.gnss.AppCore;
import app.gnss.AppModels;
import de.eltarix.lib.core.ntrip.NtripProfile;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;

import p4.m0_2;
import s6.a_2;

public final class NtripProfileStore {

    /** The dialog object */
	public e.p_2 dialog;

	public WeakReference parentRef; // reference to the parent class instance

	/** The binding object */
	public com.google.android.material.datepicker.d_2 binding;

	public final ArrayList profiles = new ArrayList<NtripProfile>();

	// Write the current profile states to disk
	public final void saveProfiles(PrefsActivity activity) {
		int defaultMode = AppCore.DEFAULT_MODE;
		// A null files dir throws before the try, so no toast is shown for it.
		File filesDir = AppModels.getAppModel().filesDir;
		if (filesDir == null) {
			m0_2.w("m_FilesDir");
			throw null;
		}
        File file = new File(filesDir, "ntrip_profiles.dat");
		try {
			// The old file is deleted first. An empty list leaves no file, and a failed write
			// leaves none or a partial one.
			if (file.exists()) {
				file.delete(); }
			if (profiles.isEmpty() ^ true) {
				Charset charset = a_2.a;
				FileOutputStream out = new FileOutputStream(file);
				OutputStreamWriter ow = new OutputStreamWriter(out, charset);
				// An OutputStreamWriter is never a BufferedWriter, so this always wraps it in an 8
				// * 1024 = 8192 char buffer.
				BufferedWriter w = (Object) ow instanceof BufferedWriter ? (BufferedWriter) (Object) ow :
													new BufferedWriter(ow, 8 * 1024);
				try {
					for (Object po : profiles) {
						// No separator is written between entries; any line break must come from
						// asSingleLine.
						w.write(((NtripProfile) po).asSingleLine());
					}
				} catch (Throwable th) {
					try {
						throw th;
					} catch (Throwable th2) {
						y5_2.f(w, th);
						throw th2;
					}
				}
				y5_2.f(w, null);
			}
		} catch (Exception e) {
			Logger.INSTANCE.ex(e);
			Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
}
