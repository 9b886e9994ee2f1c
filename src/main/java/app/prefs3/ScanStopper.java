/*
 * Ends a BT-LE scan started from the settings page. It hides the progress bar in the scan binding,
 * then, if the settings fragment and its activity still exist, stops the scan on the connection
 * kept in the activity's BLE view model and clears that reference.
 */
package app.prefs3;

import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import app.ble.BleScanBinding;
import app.prefs.BleViewModel;
import de.eltarix.lib.core.bt.BtBleConnection;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

import java.lang.ref.WeakReference;

/**
 * Hides the scan progress of the BT-LE settings page and stops a running scan.
 */
public final class ScanStopper {
    public BleScanBinding m_Binding;
    public AlertDialog m_Dialog;
    /**
     * Held weakly, so a stopper kept after the page closes does not keep the fragment alive;
     * stopScan then only hides the progress bar.
     */
    public WeakReference m_Parent;

    public final void stopScan() {
        BleScanBinding binding = this.m_Binding;
        ((ProgressBar) binding.pgbProgress).setVisibility(View.GONE);
        BasePrefsFragment parentFragment = (BleSettingsFragment) this.m_Parent.get();
        if (parentFragment != null) {
            PrefsActivity activity = parentFragment.getPrefsActivity();
            if (activity != null) {
                BleViewModel viewModel = (BleViewModel) activity.getTabActivityViewModel();
                BtBleConnection connection = viewModel.connection;
                if (connection != null) {
                    connection.stopScan();
                }
                viewModel.connection = null;
            }
        }
    }
}
