/*
 * List adapter for NTRIP profiles that uses one row layout. The constructor loads the yes/no texts
 * and the field labels from resources once. refreshView fills a row from the NtripProfile inside
 * the view item, putting labels in place of an empty host or mount point. getProfile maps a list
 * position back to its profile by unwrapping the stored Int2Any to its ViewItem.
 */
package app.prefs3;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.eltarix.lib.base.adapter.MultiLayoutListViewAdapter;
import de.eltarix.lib.core.ntrip.NtripProfile;
import de.eltarix.lib.utils.data.Int2Any;
import de.eltarix.ppmcommander.R;

import kotlin.jvm.internal.Intrinsics;

public final class NtripProfileAdapter extends MultiLayoutListViewAdapter {

	/**
	 * Always 1. getLayoutCount returns it, and it matches the single view type 0 that
	 * getItemViewType returns.
	 */
	public final int layoutCount;

	public final String hostLabel;
	public final String mountPointLabel;
	public final String userLabel;
	public final String noText;
	public final String yesText;

	public NtripProfileAdapter(Context context) {
		super(context, R.layout.ntrip_profile_item);
		this.layoutCount = 1;

		String string = context.getString(R.string.ntrip_tls_no);
		Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
		this.noText = string;
		String string2 = context.getString(R.string.ntrip_tls_yes);
		Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
		this.yesText = string2;
		String string3 = context.getString(R.string.pref_ntrip_host);
		Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
		this.hostLabel = string3;
		String string4 = context.getString(R.string.pref_ntrip_mountpoint);
		Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
		this.mountPointLabel = string4;
		String string5 = context.getString(R.string.pref_ntrip_user);
		Intrinsics.checkNotNullExpressionValue(string5, "getString(...)");
		this.userLabel = string5;
	}
	//
	// Methods overriding the parent class

	@Override
	public int getItemViewType(MultiLayoutListViewAdapter.ViewItem value) {
		Intrinsics.checkNotNullParameter(value, "viewItem");
		// Every row uses type 0, which must stay below getLayoutCount.
		return 0;
	}
	@Override
	public int getLayoutCount() {
		return this.layoutCount;
	}
	/** Fill the item view (one row of the ListView) with data */
	@Override
	public void refreshView(View rootView, MultiLayoutListViewAdapter.ViewItem value) {
		Object itemData;

		Intrinsics.checkNotNullParameter(rootView, "rootView");
		Intrinsics.checkNotNullParameter(value, "value");
		itemData = value.getItemData();
		// If the item data is not an NtripProfile, the row is left as it was.
		NtripProfile ntripProfile = (NtripProfile) (itemData instanceof NtripProfile ?
																		itemData : null);
		if (ntripProfile != null) {
			CharSequence hostOrIP = ntripProfile.getHostOrIP();
			// An empty host shows the host label as a placeholder. With an empty host and mount
			// point "MP1", the line reads "<host label> | MP1".
			if (hostOrIP.length() == 0) { hostOrIP = this.hostLabel; }
			CharSequence mountPoint = ntripProfile.getMountPoint();
			if (mountPoint.length() == 0) { mountPoint = this.mountPointLabel; }
			String conCat = hostOrIP + " | " + mountPoint;
			TextView textView = rootView.findViewById(R.id.txvIsTLS);
			// Each text view is looked up by id and skipped when the layout lacks it.
			if (textView != null) {
				textView.setText(ntripProfile.isTLS() ? this.yesText : this.noText);
			}
			TextView textView2 = rootView.findViewById(R.id.txvPort);
			if (textView2 != null) {
				// The port number is shown as decimal text.
				textView2.setText(String.valueOf(ntripProfile.getPortNr()));
			}
			TextView textView3 = rootView.findViewById(R.id.txvName);
			if (textView3 != null) {
				textView3.setText(ntripProfile.getName());
			}
			TextView textView4 = rootView.findViewById(R.id.txvHostMount);
			if (textView4 != null) {
				textView4.setText(conCat);
			}
			TextView textView5 = rootView.findViewById(R.id.txvUserName);
			if (textView5 != null) {
				String conCat2 = ntripProfile.getUserName();
				// Shown as "label: name". A user name of "" still shows the label and colon.
				textView5.setText(this.userLabel + ": " + conCat2);
			}
		}
	}

	/** Returns the profile shown at the given position, or null */
	public final NtripProfile getProfile(int positionIndex) {
		Object itemData;

		ViewItem viewItem = null;
		Object item = getItem(positionIndex);
		Object obj = null;
		// The item is an Int2Any whose value is a ViewItem. A mismatch at either step yields null
		// instead of a ClassCastException.
		Int2Any value = (Int2Any) (item instanceof Int2Any ? item : null);
		Object itemValue = value != null ? value.getValue() : null;
		viewItem = (ViewItem) (itemValue instanceof ViewItem ? itemValue : null);
		if (viewItem != null && (itemData = viewItem.getItemData()) instanceof NtripProfile) {
			obj = itemData;
		}
		return (NtripProfile) obj;
	}
}
