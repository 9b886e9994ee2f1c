/*
 * A long press on a profile row opens a dialog with three buttons, titled with the profile's name.
 * The update, delete and cancel buttons each wrap the same ProfileDialogAction in a
 * DialogButtonClickListener, each with its own code. The press is consumed only when the row holds
 * a profile.
 */
package app.prefs3;

import android.view.View;
import android.widget.AdapterView;

import app.color.ColorDialogHelper;
import app.dialog.DialogButtonClickListener;
import de.eltarix.lib.core.ntrip.NtripProfile;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kotlin.jvm.internal.Intrinsics;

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
		Intrinsics.checkNotNullParameter(ntripProfileAdapter, "$myAdapter");
		NtripProfileStore ntripProfileStore = this.owner;
		Intrinsics.checkNotNullParameter(ntripProfileStore, "this$0");
		PrefsActivity prefsActivity = this.activity;
		Intrinsics.checkNotNullParameter(prefsActivity, "$act");
		boolean handled = false;
		// Null for rows whose item is not a profile, and then no dialog opens.
		NtripProfile profile = ntripProfileAdapter.getProfile(position);
		if (profile != null) {
			// The title string is formatted with the profile's name.
			String string = prefsActivity.getString(R.string.ntrip_prof_save_or_delete, profile.getName());
			Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
			String string2 = prefsActivity.getString(R.string.ntrip_prof_update);
			Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
			String string3 = prefsActivity.getString(R.string.ntrip_prof_delete);
			Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
			String string4 = prefsActivity.getString(R.string.ntrip_prof_cancel);
			Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
			ColorDialogHelper colorDialogHelper = new ColorDialogHelper(prefsActivity);
			// One action instance is shared by all three buttons. It receives a DialogAnswer and
			// acts only on Yes or No.
			ProfileDialogAction profileDialogAction = new ProfileDialogAction(ntripProfileStore, profile, position, prefsActivity);
			MaterialAlertDialogBuilder buildAlertDialog = colorDialogHelper.buildAlertDialog(prefsActivity, string);
			buildAlertDialog.setPositiveButton(string2, new DialogButtonClickListener(profileDialogAction, 2));
			buildAlertDialog.setNegativeButton(string3, new DialogButtonClickListener(profileDialogAction, 3));
			DialogButtonClickListener dialogButtonClickListener = new DialogButtonClickListener(profileDialogAction, 4);
			buildAlertDialog.setNeutralButton(string4, dialogButtonClickListener);
			buildAlertDialog.show();
			handled = true;
		}
		// Same as profile != null, so long presses on rows without a profile fall through to other
		// handlers.
		return profile != null ? handled : false;
	}
}
