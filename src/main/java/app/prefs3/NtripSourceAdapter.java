/*
 * Single-layout list adapter that fills each mount-point row with an NtripSource's mount point,
 * navigation system, format and format details. Rows whose data is not an NtripSource are left as
 * they are.
 */
package app.prefs3;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.eltarix.lib.base.adapter.MultiLayoutListViewAdapter;
import de.eltarix.lib.core.ntrip.NtripSource;
import de.eltarix.ppmcommander.R;

import kotlin.jvm.internal.Intrinsics;

public final class NtripSourceAdapter extends MultiLayoutListViewAdapter {
  @Override
  public final int getLayoutCount() {
    return layoutCount;
  }

  public final int layoutCount = 1;
  @Override
  public final int getItemViewType(MultiLayoutListViewAdapter.ViewItem viewItem) {
    Intrinsics.checkNotNullParameter(viewItem, "viewItem");
    // Every item uses view type 0, which matches the single layout declared by layoutCount.
    return 0;
  }

  @Override
  public final void refreshView(View view, MultiLayoutListViewAdapter.ViewItem viewItem) {
    Intrinsics.checkNotNullParameter(view, "rootView");
    Intrinsics.checkNotNullParameter(viewItem, "value");
    final NtripSource aSource = viewItem.getItemData() instanceof NtripSource ? (NtripSource) viewItem.getItemData() : null;
    if (null != aSource) {
      // Each view is looked up and skipped on its own if missing, so a layout without one field
      // still shows the others.
      TextView mntPntView = (TextView)view.findViewById(R.id.txvMountpoint);
      if(null != mntPntView) {
        mntPntView.setText(aSource.getMountPoint());
      }
      TextView navView = (TextView)view.findViewById(R.id.txvNavSystem);
      if(null != navView) {
        navView.setText(aSource.getNavSystem());
      }
      TextView formatView = (TextView)view.findViewById(R.id.txvFormat);
      if(null != formatView) {
        formatView.setText(aSource.getFormat());
      }
      TextView fmtDetilsView = (TextView)view.findViewById(R.id.txvFmtDetails);
      if(null != fmtDetilsView) {
        fmtDetilsView.setText(aSource.getFmtDetails());
      }
    }
  }

  public NtripSourceAdapter(Context context) {
    super(context, R.layout.ntrip_mountpoint_item);
  }
}
