/*
 * Owns the NTRIP profile list used by the profiles dialog, together with the dialog, binding and
 * parent references that ProfileDialogAction reaches through it. saveProfiles rewrites
 * "ntrip_profiles.dat" in the app folder from m_Profiles. Write errors are logged and shown as a
 * toast.
 */
package app.prefs3;

import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

public final class NtripProfileStore {

    /** The dialog object */
	public AlertDialog m_Dialog;

	public WeakReference m_Parent; // reference to the parent class instance

	/** The binding object */
	public app.databinding.DlgNtripProfilesBinding m_Binding;

	public final ArrayList<NtripProfile> m_Profiles = new ArrayList<NtripProfile>();

	// Write the current profile states to disk
	public final void saveProfiles(PrefsActivity activity) {
		// This null check sits outside the try, so the exception it raises reaches the caller
		// instead of the toast handler.
		File filesDir = AppModels.getAppModel().appFolderPath;
		if (filesDir == null) {
			Intrinsics.throwUninitializedPropertyAccessException("m_FilesDir");
			throw null;
		}
        File file = new File(filesDir, "ntrip_profiles.dat");
		try {
			if (file.exists()) {
				// The old file is deleted before writing, so an empty profile list leaves no file
				// at all.
				file.delete(); }
			if (m_Profiles.isEmpty() ^ true) {
				Charset charset = StandardCharsets.UTF_8;
				FileOutputStream out = new FileOutputStream(file);
				OutputStreamWriter ow = new OutputStreamWriter(out, charset);
				BufferedWriter w = (Object) ow instanceof BufferedWriter ? (BufferedWriter) (Object) ow :
													new BufferedWriter(ow, 8 * 1024);
				try {
					for (Object po : m_Profiles) {
						// Each profile is written with asSingleLine, and nothing is inserted
						// between entries, so the file layout is whatever that method produces.
						w.write(((NtripProfile) po).asSingleLine());
					}
				} catch (Throwable th) {
					try {
						throw th;
					} catch (Throwable th2) {
						// Closing with the original exception attaches any close failure to it
						// instead of replacing it. The rethrow then lands in the outer catch.
						CloseableKt.closeFinally(w, th);
						throw th2;
					}
				}
				// The normal path closes the writer here, which flushes the 8 KB buffer to disk.
				CloseableKt.closeFinally(w, null);
			}
		} catch (Exception e) {
			Logger.INSTANCE.ex(e);
			Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
}
