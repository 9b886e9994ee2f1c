/*
 * Binds one satellite entry per list row. When a row's data is a GSVString.SatInfo, refreshView
 * writes its PRN, signal strength, elevation, azimuth and upper-cased system name into the row's
 * views, along with a flag image chosen per system and a used or in-view icon. SatListUpdateAction
 * fills the rows through setItemList. The constructor gives the base adapter only the satlist_item
 * layout, so getItemViewType returns 0 for every item and getLayoutCount returns 1.
 */
package status.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import de.eltarix.lib.base.adapter.MultiLayoutListViewAdapter;
import de.eltarix.lib.core.nmea.GSVString;
import de.eltarix.ppmcommander.R;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

public final class SatListAdapter extends MultiLayoutListViewAdapter {

    /**
     * Number of row layouts reported to the base adapter, fixed at 1 because only satlist_item is
     * passed to the base constructor.
     */
    public final int layoutCount;

    public SatListAdapter(FragmentActivity context) {
        super(context, R.layout.satlist_item);
        this.layoutCount = 1;
    }

    /**
     * Always type 0, the only valid index while layoutCount is 1; the item's data plays no part.
     */
    @Override
    public final int getItemViewType(@NonNull MultiLayoutListViewAdapter.ViewItem viewItem) {
        Intrinsics.checkNotNullParameter(viewItem, "viewItem");
        return 0;
    }

    @Override
    public final int getLayoutCount() {
        return this.layoutCount;
    }

    /**
     * Fills one recycled row. If the item's data is not a SatInfo (null included), the row is left
     * untouched and keeps whatever an earlier item wrote into it. Each view is looked up and
     * null-checked on its own, so a layout lacking one of these ids only skips that field.
     */
    @Override
    public final void refreshView(@NonNull View rootView, @NonNull MultiLayoutListViewAdapter.ViewItem value) {
        Intrinsics.checkNotNullParameter(rootView, "rootView");
        Intrinsics.checkNotNullParameter(value, "value");
        var sat = (value.getItemData() instanceof GSVString.SatInfo) ? (GSVString.SatInfo)value.getItemData() : null;
        if (sat != null) {
            TextView txvId = rootView.findViewById(R.id.txvSatId);
            if (txvId != null)
                txvId.setText(String.valueOf(sat.getPrn()));

            TextView txvSnr = rootView.findViewById(R.id.txvSatSnr);
            if (txvSnr != null)
                txvSnr.setText(String.valueOf(sat.getStrength()));

            TextView txvEle = rootView.findViewById(R.id.txvElevation);
            if (txvEle != null) {
                Context ctx = rootView.getContext();
                // fmt_degree is formatted with the raw elevation value; the azimuth below goes
                // through the same string resource.
                String elevTxt = ctx.getString(R.string.fmt_degree, sat.getElevation());
                txvEle.setText(elevTxt);
            }
            TextView txvAzi = rootView.findViewById(R.id.txvAzimut);
            if (txvAzi != null) {
                Context ctx = rootView.getContext();
                String aziTxt = ctx.getString(R.string.fmt_degree, sat.getAzimuth());
                txvAzi.setText(aziTxt);
            }

            TextView txvSys = rootView.findViewById(R.id.txvSatSystem);
            if (txvSys != null) {
                String sysId = sat.getSystem().toString();
                // Locale.ROOT makes the upper-casing independent of the device language, so a
                // system name keeps the same letters under locales with special case rules such as
                // Turkish.
                Locale locale = Locale.ROOT;
                Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
                String sysIdUp = sysId.toUpperCase(locale);
                Intrinsics.checkNotNullExpressionValue(sysIdUp, "this as java.lang.String).toUpperCase(locale)");
                txvSys.setText(sysIdUp);
            }

            ImageView imgSys = rootView.findViewById(R.id.imvSatSystem);
            if (imgSys != null) {
                // Any system value without a case in the switch below keeps this USA flag.
                int resId = R.drawable.ic_flag_usa; // Default
                switch (sat.getSystem()) {
                    case Galileo:
                        resId = R.drawable.ic_flag_europe;
                        break;
                    case Sbas:
                        resId = R.drawable.ic_flag_sbas;
                        break;
                    case Glonass:
                        resId = R.drawable.ic_flag_russia;
                        break;
                    case Beidou:
                        resId = R.drawable.ic_flag_china;
                        break;
                    case Qzss:
                        resId = R.drawable.ic_flag_japan;
                        break;
                    case Irnss:
                        resId = R.drawable.ic_flag_india;
                        break;
                }
                imgSys.setImageResource(resId);
            }

            ImageView imgUsed = rootView.findViewById(R.id.imvSatInUse);
            if (imgUsed != null) {
                // Both branches set tint and image together. Rows are recycled, so a row switching
                // between used and in-view must lose the previous tint as well as the previous
                // icon.
                if (sat.getInUse()) {
                    var tintList = ColorStateList.valueOf(ContextCompat.getColor(rootView.getContext(), R.color.colorSatInUse));
                    ImageViewCompat.setImageTintList(imgUsed, tintList);
                    imgUsed.setImageResource(R.drawable.ic_sat_used);
                } else {
                    var tintList = ColorStateList.valueOf(ContextCompat.getColor(rootView.getContext(), R.color.colorText));
                    ImageViewCompat.setImageTintList(imgUsed, tintList);
                    imgUsed.setImageResource(R.drawable.ic_sat_view);
                }
            }
        }
    }
}
