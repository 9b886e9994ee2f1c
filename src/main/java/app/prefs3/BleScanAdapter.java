package app.prefs3;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.eltarix.lib.base.adapter.MultiLayoutListViewAdapter;
import de.eltarix.ppmcommander.R;

/**
 * List adapter to host the list of found BLE devices<p>
 * - Only one view layout.<p>
 * - The data stored in the ListView is of type ScanResult.
 */
public final class BleScanAdapter extends MultiLayoutListViewAdapter {

    /** Count of view layouts which are supported by this adapter. */
    public final int layoutCount = 1;


    /**
     * Creates a ListView adapter which shows the found BLE devices.
     *
     * @param context - The parent context
     */
    public BleScanAdapter(Context context) {
        super(context, R.layout.scanble_item);
    }

    @Override
    public int getLayoutCount() {
        // getItemViewType must return a value below this count, so with one layout it can only
        // return 0.
        return layoutCount;
    }


    @Override
    public int getItemViewType(ViewItem viewItem) {
        return 0;
    }

    @Override
    public void refreshView(View rootView,
                            ViewItem value) {
        ScanResult scanData = null;

        // Items that are not ScanResult leave the row's views untouched.
        Object itemData = value.getItemData();
        if (itemData instanceof ScanResult) {
            scanData = (ScanResult) itemData;
        }
        do {
            if (null == scanData) {
                break;
            }

            // getName() is null for unnamed devices. TextView.setText(null) then shows an empty
            // name.
            String sMac = scanData.getDevice().getAddress();

            String sName = scanData.getDevice().getName();

            TextView oDest_rssi = rootView.findViewById(R.id.txvRssi);
            if (null != oDest_rssi) {
                // The RSSI is shown as the raw dBm integer, e.g. "-67".
                oDest_rssi.setText(String.valueOf(scanData.getRssi()));
            }

            TextView oDest_name = rootView.findViewById(R.id.txvName);
            if (null != oDest_name) {
                oDest_name.setText(sName);
            }

            TextView oDest_mac = rootView.findViewById(R.id.txvMacAddr);
            if (null != oDest_mac) {
                oDest_mac.setText(sMac);
            }
        } while (false);
    }
}
