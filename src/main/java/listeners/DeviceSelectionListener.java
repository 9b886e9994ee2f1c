package listeners;

import android.bluetooth.BluetoothDevice;

import androidx.preference.PreferenceManager;

import app.prefs.AppSettings;
import app.prefs3.BluetoothPrefsFragment;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Takes the device chosen in the list of paired Bluetooth devices as the SPP receiver: its name
 * and address go into the settings and the preferences, and the page shows them.
 */
public final class DeviceSelectionListener implements Function1<Integer, Unit>, java.io.Serializable {
    public final BluetoothPrefsFragment fragment;
    public final int kind;
    public final BluetoothDevice[] devices;

    public DeviceSelectionListener(BluetoothPrefsFragment fragment, int kind, BluetoothDevice[] devices) {
        this.fragment = fragment;
        this.kind = kind;
        this.devices = devices;
    }

    @Override
    public Unit invoke(Integer index) {
        BluetoothDevice device = devices[index];
        AppSettings settings = fragment.selectedDeviceHolder.settings;
        settings.bluePairedName = device.getName() != null ? device.getName() : device.getAddress();
        settings.bluePairedAddr = device.getAddress();
        PreferenceManager.getDefaultSharedPreferences(fragment.requireContext()).edit()
            .putString("pref_obj_blue_paired_name", settings.bluePairedName)
            .putString("pref_obj_blue_paired_addr", settings.bluePairedAddr)
            .apply();
        fragment.updatePairedDeviceSummary();
        return Unit.INSTANCE;
    }
}
