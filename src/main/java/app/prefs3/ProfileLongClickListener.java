package app.prefs3;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import app.color.ColorDialogHelper;
import app.dialog.DialogButtonClickListener;
import de.eltarix.lib.core.ntrip.NtripProfile;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

import e.k_2;
import i3.b_2;

import p4.m0_2;

/** Long click on a profile item: asks whether to update, delete or keep the profile */
public final class ProfileLongClickListener implements AdapterView.OnItemLongClickListener {
	public final NtripProfileAdapter adapter;
	public final NtripProfileStore owner;
	public final PrefsActivity activity;

	public ProfileLongClickListener(NtripProfileAdapter ntripProfileAdapter, NtripProfileStore ntripProfileStore, PrefsActivity prefsActivity) {
		this.adapter = ntripProfileAdapter;
		this.owner = ntripProfileStore;
		this.activity = prefsActivity;
	}

	@Override // android.widget.AdapterView.OnItemLongClickListener
	public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
		NtripProfileAdapter ntripProfileAdapter = this.adapter;
		m0_2.g("$myAdapter", ntripProfileAdapter);
		NtripProfileStore ntripProfileStore = this.owner;
		m0_2.g("this$0", ntripProfileStore);
		PrefsActivity prefsActivity = this.activity;
		m0_2.g("$act", prefsActivity);
		boolean handled = false;
		NtripProfile profile = ntripProfileAdapter.getProfile(position);
		if (profile != null) {
			// The profile name is filled into the prompt text.
			String string = prefsActivity.getString(R.string.ntrip_prof_save_or_delete, profile.getName());
			m0_2.f("getString(...)", string);
			String string2 = prefsActivity.getString(R.string.ntrip_prof_update);
			m0_2.f("getString(...)", string2);
			String string3 = prefsActivity.getString(R.string.ntrip_prof_delete);
			m0_2.f("getString(...)", string3);
			String string4 = prefsActivity.getString(R.string.ntrip_prof_cancel);
			m0_2.f("getString(...)", string4);
			ColorDialogHelper colorDialogHelper = new ColorDialogHelper(prefsActivity);
			// One action serves all three buttons; the id given to each DialogButtonClickListener
			// tells them apart.
			ProfileDialogAction profileDialogAction = new ProfileDialogAction(ntripProfileStore, profile, position, prefsActivity);
			b_2 buildAlertDialog = colorDialogHelper.buildAlertDialog((Activity) colorDialogHelper.context, string);
			buildAlertDialog.m(string2, new DialogButtonClickListener(profileDialogAction, 2));
			buildAlertDialog.l(string3, new DialogButtonClickListener(profileDialogAction, 3));
			DialogButtonClickListener dialogButtonClickListener = new DialogButtonClickListener(profileDialogAction, 4);
			// The cancel label and listener go straight into the builder's params, not through a
			// call like the other two buttons.
			k_2 params = (k_2) buildAlertDialog.m;
			params.k = string4;
			params.l = dialogButtonClickListener;
			buildAlertDialog.g();
			handled = true;
		}
		// Equals handled: true with a profile, false without.
		return profile != null ? handled : false;
	}
}
