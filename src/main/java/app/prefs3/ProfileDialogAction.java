package app.prefs3;

import android.widget.ListAdapter;
import android.widget.ListView;

import app.dialog.DialogButtonId;
import de.eltarix.lib.core.ntrip.NtripProfile;
import de.eltarix.lib.utils.data.Int2Any;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

import p4.m0_2;

import java.lang.ref.Reference;
import java.util.Iterator;

//--- Profile Dialog Action
public final class ProfileDialogAction extends m6.i_2 implements l6.l_2 {
	public final NtripProfileStore owner;
	public final NtripProfile profile;
	public final int position;
	public final PrefsActivity activity;

	public ProfileDialogAction(NtripProfileStore ntripProfileStore, NtripProfile ntripProfile, int position, PrefsActivity prefsActivity) {
		super(1);
		this.owner = ntripProfileStore;
		this.profile = ntripProfile;
		this.position = position;
		this.activity = prefsActivity;
	}

	@Override // l6.l_2
	public final Object invoke(Object obj) {
		// Yes updates the profile and No deletes it; any other button does nothing.
		DialogButtonId buttonId = (DialogButtonId) obj;
		m0_2.g("buttonId", buttonId);
		boolean isUpdate = buttonId == DialogButtonId.Yes;
		if (isUpdate || DialogButtonId.No == buttonId) {
			NtripProfileStore ntripProfileStore = this.owner;
			// The entry is found by name (first match), not by the captured position. With no
			// match, nothing is changed or saved.
			Iterator it = ntripProfileStore.profiles.iterator();
			while (true) {
				if (! it.hasNext()) { obj = null; break; }
				obj = it.next();
				if (! m0_2.b(((NtripProfile) obj).getName(), this.profile.getName())) continue;
				break;
			} // while
			NtripProfile ntripProfile = (NtripProfile) obj;
			if (ntripProfile != null) {
				// Either update current entry or simply delete it from collection:
				if (isUpdate) {
					NtripSettingsFragment ntripSettingsFragment = null;
					// The profile is rebuilt from the parent fragment's current values under the
					// same name and copied into the stored entry. If the fragment is gone, the
					// entry stays as is but is still saved.
					Reference reference = ntripProfileStore.parentRef;
					// An unset field ends here in an exception.
					if (reference == null) {
						m0_2.w("m_Parent");
						throw null;
					}
					ntripSettingsFragment = (NtripSettingsFragment) reference.get();
					if (ntripSettingsFragment != null) {
						NtripProfile adr = NtripSettingsFragment.buildProfile(
								ntripSettingsFragment, ntripProfile.getName());
						if (adr != null) {
							ntripProfile.assign(adr); }
					}
				} else {
					ntripProfileStore.profiles.remove(ntripProfile);
					com.google.android.material.datepicker.d_2 binding = ntripProfileStore.binding;
					if (binding == null) {
						m0_2.w("m_Binding");
						throw null;
					}
					ListAdapter adapter = ((ListView) binding.c).getAdapter();
					NtripProfileAdapter myAdapter = (NtripProfileAdapter) (adapter instanceof
																app.prefs3.NtripProfileAdapter ?
																adapter : null);
					if (myAdapter != null) {
						// The list row is removed by the position captured at long click; the
						// stored entry was removed by name above.
						Int2Any item = myAdapter.getItem(this.position);
						if (item != null) {
							myAdapter.remove(item); }
					}
				}
				ntripProfileStore.saveProfiles(this.activity);
			}
			// Only an update cancels the dialog; after a delete it stays open.
			if (isUpdate) {
				e.p_2 dialog = ntripProfileStore.dialog;
				if (dialog == null) {
					m0_2.w("m_Dialog");
					throw null;
				}
				dialog.cancel();
			}
		}
		return b6.i_2.a;
	}
}
