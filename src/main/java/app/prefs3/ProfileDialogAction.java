/*
 * Callback that receives the answer from the profile update/delete dialog. It finds the profile in
 * the store by name. Yes overwrites it with a profile built from the NTRIP settings fragment's
 * current fields. No removes it both from the list and from the adapter row at the stored
 * position. After either answer the list is saved, and after Yes the profiles dialog is also
 * cancelled. Any other answer does nothing.
 */
package app.prefs3;

import android.widget.ListAdapter;
import android.widget.ListView;

import app.dialog.DialogAnswer;
import de.eltarix.lib.core.ntrip.NtripProfile;
import de.eltarix.lib.utils.data.Int2Any;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

import java.lang.ref.Reference;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

//--- Profile Dialog Action
public final class ProfileDialogAction extends Lambda implements Function1 {
	public final NtripProfileStore owner;
	public final NtripProfile profile;
	/**
	 * The row index of the long-clicked item, used to remove the adapter item. It must still point
	 * at that row when the answer arrives.
	 */
	public final int position;
	public final PrefsActivity activity;

	public ProfileDialogAction(NtripProfileStore ntripProfileStore, NtripProfile ntripProfile, int position, PrefsActivity prefsActivity) {
		super(1);
		this.owner = ntripProfileStore;
		this.profile = ntripProfile;
		this.position = position;
		this.activity = prefsActivity;
	}

	@Override // Function1
	public final Object invoke(Object obj) {
		DialogAnswer buttonId = (DialogAnswer) obj;
		Intrinsics.checkNotNullParameter(buttonId, "buttonId");
		boolean isUpdate = buttonId == DialogAnswer.Yes;
		if (isUpdate || DialogAnswer.No == buttonId) {
			NtripProfileStore ntripProfileStore = this.owner;
			Iterator it = ntripProfileStore.m_Profiles.iterator();
			// Linear search for the first profile with an equal name. areEqual tolerates null
			// names. obj ends as null when nothing matches, which skips both the change and the
			// save.
			while (true) {
				if (! it.hasNext()) { obj = null; break; }
				obj = it.next();
				if (! Intrinsics.areEqual(((NtripProfile) obj).getName(), this.profile.getName())) continue;
				break;
			} // while
			NtripProfile ntripProfile = (NtripProfile) obj;
			if (ntripProfile != null) {
				// Either update current entry or simply delete it from collection:
				if (isUpdate) {
					NtripSettingsFragment ntripSettingsFragment = null;
					Reference reference = ntripProfileStore.m_Parent;
					if (reference == null) {
						Intrinsics.throwUninitializedPropertyAccessException("m_Parent");
						throw null;
					}
					// The parent is held weakly. If it has been cleared, the update is skipped,
					// but the list is still saved.
					ntripSettingsFragment = (NtripSettingsFragment) reference.get();
					if (ntripSettingsFragment != null) {
						NtripProfile adr = NtripSettingsFragment.buildProfile(
								ntripSettingsFragment, ntripProfile.getName());
						if (adr != null) {
							// buildProfile may return null, and then the stored entry keeps its
							// old values.
							ntripProfile.assign(adr); }
					}
				} else {
					// The profile is removed from the data list here and from the adapter below;
					// both removals keep the dialog and the saved file in step.
					ntripProfileStore.m_Profiles.remove(ntripProfile);
					app.databinding.DlgNtripProfilesBinding binding = ntripProfileStore.m_Binding;
					if (binding == null) {
						Intrinsics.throwUninitializedPropertyAccessException("m_Binding");
						throw null;
					}
					ListAdapter adapter = ((ListView) binding.lvwProfiles).getAdapter();
					NtripProfileAdapter myAdapter = (NtripProfileAdapter) (adapter instanceof
																app.prefs3.NtripProfileAdapter ?
																adapter : null);
					if (myAdapter != null) {
						Int2Any item = myAdapter.getItem(this.position);
						if (item != null) {
							myAdapter.remove(item); }
					}
				}
				ntripProfileStore.saveProfiles(this.activity);
			}
			// The dialog is cancelled after Yes even when no profile matched. After No it stays
			// open and shows the shortened list.
			if (isUpdate) {
				androidx.appcompat.app.AlertDialog dialog = ntripProfileStore.m_Dialog;
				if (dialog == null) {
					Intrinsics.throwUninitializedPropertyAccessException("m_Dialog");
					throw null;
				}
				dialog.cancel();
			}
		}
		return Unit.INSTANCE;
	}
}
