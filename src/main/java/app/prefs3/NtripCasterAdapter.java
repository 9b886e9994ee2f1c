/*
 * List adapter that shows NTRIP casters grouped under country headers, using two row layouts. Rows
 * built from the country layout show a country name string. Every other row shows one caster's TLS
 * flag, port, name and info. The yes/no TLS labels are resolved once in the constructor and reused
 * for every row.
 */
package app.prefs3;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.eltarix.lib.base.adapter.MultiLayoutListViewAdapter;
import de.eltarix.lib.core.ntrip.NtripCaster;
import de.eltarix.ppmcommander.R;

import kotlin.jvm.internal.Intrinsics;

public final class NtripCasterAdapter extends MultiLayoutListViewAdapter {
  public final String tlsNoText;
  public final String tlsYesText;
  @Override
  public final int getLayoutCount() {
    // Must equal the number of distinct values getItemViewType returns, which is 0 and 1.
    return layoutCount;
  }

  public final int layoutCount = 2;
  @Override
  public final int getItemViewType(MultiLayoutListViewAdapter.ViewItem viewItem) {
    Intrinsics.checkNotNullParameter(viewItem, "viewItem");
    // Country headers are type 0 and everything else is type 1, which is why layoutCount is 2.
    return R.layout.ntrip_caster_country == viewItem.getLayoutId() ? 0 : 1;
  }

  @Override
  public final void refreshView(View view, MultiLayoutListViewAdapter.ViewItem viewItem) {
    Intrinsics.checkNotNullParameter(view, "rootView");
    Intrinsics.checkNotNullParameter(viewItem, "value");
    if (R.layout.ntrip_caster_country == viewItem.getLayoutId()) {
      // Data that is not a String leaves the header row unchanged.
      final String countryName = viewItem.getItemData() instanceof String ? (String) viewItem.getItemData() : null;
      if (null != countryName) {
        TextView countryView = (TextView)view.findViewById(R.id.txvCountry);
        if(null != countryView) {
          countryView.setText(countryName);
        }
      }
    }
    else {
      // 'R.layout.ntrip_caster_item' expected
      final NtripCaster aCaster = viewItem.getItemData() instanceof NtripCaster ? (NtripCaster) viewItem.getItemData() : null;
      // Data that is not an NtripCaster leaves the row unchanged. Each view below is looked up and
      // skipped on its own if missing, so a layout lacking a field still binds the rest.
      if (null != aCaster) {
        TextView tlsView = (TextView)view.findViewById(R.id.txvIsTLS);
        if(null != tlsView) {
          // Picks one of the two labels read in the constructor, so no resource lookup happens per
          // row.
          tlsView.setText(aCaster.isTLS() ? this.tlsYesText : this.tlsNoText);
        }
        TextView portNrView = (TextView)view.findViewById(R.id.txvPort);
        if(null != portNrView) {
          // The port is shown as a decimal string, e.g. 2101 becomes "2101".
          portNrView.setText(String.valueOf(aCaster.getPortNr()));
        }
        TextView nameView = (TextView)view.findViewById(R.id.txvName);
        if(null != nameView) {
          nameView.setText(aCaster.getName());
        }
        TextView infoView = (TextView)view.findViewById(R.id.txvInfo);
        if(null != infoView) {
          infoView.setText(aCaster.getInfo());
        }
      }
    }
  }

  public NtripCasterAdapter(Context context) {
    // The caster item layout is handed to the base class. The labels are read right after, so
    // every row bound later can use them.
    super(context, R.layout.ntrip_caster_item);
    String string = context.getString(R.string.ntrip_tls_no);
    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
    this.tlsNoText = string;
    String string1 = context.getString(R.string.ntrip_tls_yes);
    Intrinsics.checkNotNullExpressionValue(string1, "getString(...)");
    this.tlsYesText = string1;
  }
}
