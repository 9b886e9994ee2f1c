/*
 * Handles clicks on Bluetooth preferences. With kind 0 it gets the Bluetooth adapter and checks
 * the connect permission, then either asks the system to turn Bluetooth on or reads the bonded
 * devices. It shows those devices in a single-choice dialog, with the last saved address
 * preselected. Any other kind opens the system Bluetooth settings screen. The dialog listener gets
 * the same filtered device array as the name list, so a chosen position maps straight to a device.
 * Errors are logged, and nothing happens while the fragment has no activity.
 */
package app.prefs3

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.preference.Preference
import de.eltarix.lib.tracelog.Logger
import de.eltarix.ppmcommander.R
import app.color.ColorDialogHelper
import listeners.DeviceSelectionListener

class BluetoothDevicePrefListener(
    private val fragment: BluetoothPrefsFragment,
    val kind: Int //-- 0 = select a paired device, otherwise open the system bluetooth settings
) : Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(preference: Preference): Boolean {
        when (kind) {
            0 -> {
                fragment.prefsActivity?.let { activity ->
                    // Get a list of bluetooth devices already paired locally to the device that runs this app.
                    @Suppress("DEPRECATION")
                    var pairedDevices : Array<BluetoothDevice>? = null
                    try {
                        // On API 31 and above the adapter comes from BluetoothManager, and older
                        // releases use the deprecated static default adapter; either path gives
                        // null when the device has no Bluetooth.
                        val bluetoothAdapter: BluetoothAdapter? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //-- Android 12/API 31
                            (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
                        } else {
                            BluetoothAdapter.getDefaultAdapter()
                        }

                        if (bluetoothAdapter == null) {
                            Logger.e("device doesn't support bluetooth")
                            Toast.makeText(activity, activity.getString(R.string.no_bluetooth_support), Toast.LENGTH_LONG).show()
                        } else if (activity.checkPermissionBluetoothConnect(0) == true) {
                            // When Bluetooth is off, only the enable request is started and
                            // pairedDevices stays null, so the list appears on a later click once
                            // Bluetooth is on.
                            if (!bluetoothAdapter.isEnabled) {
                                val enableAdapter = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                                activity.startActivity(enableAdapter)
                            } else {
                                pairedDevices = bluetoothAdapter.bondedDevices.toTypedArray()
                            }
                        }
                    } catch (ex: Exception) {
                        // Any exception while reading the adapter is only logged, and it leaves
                        // pairedDevices null.
                        Logger.ex(ex)
                    }

                    //-- Get the last selected bluetooth address from settings
                    val bluePairedAddr: String = fragment.selectedDeviceHolder.settings.bluePairedAddr

                    //-- Display a selection dialog of the paired devices
                    if(pairedDevices != null) {
                        // An empty bonded list shows no dialog and no message.
                        if (pairedDevices.isNotEmpty()) {
                            var selectedPosition = 0
                            val pairedNames: MutableList<CharSequence> = mutableListOf()
                            val listedDevices: MutableList<BluetoothDevice> = mutableListOf()
                            for (device in pairedDevices) {
                                // A device without a name is listed by its address, and blank
                                // labels are skipped.
                                val blueName = device.name ?: device.address
                                if ( !blueName.isBlank() ) {
                                    // Preselect the last selected device in the name list
                                    if (device.address == bluePairedAddr) {
                                        // The index is taken before adding, so it matches the
                                        // filtered list: if the first device is skipped and the
                                        // saved one comes second, the position is 0. When no
                                        // address matches, the first entry stays preselected.
                                        selectedPosition = pairedNames.size
                                    }
                                    pairedNames.add(blueName)
                                    listedDevices.add(device)
                                }
                            }
                            // listedDevices is kept in the same order as pairedNames, so the
                            // listener can turn a list position back into its device.
                            ColorDialogHelper( activity, fragment.getString(R.string.pref_input_blue), R.drawable.ic_pref_bt_config )
                                .showItemsDialog(pairedNames.toTypedArray(), selectedPosition, DeviceSelectionListener(fragment, 1, listedDevices.toTypedArray()))
                        }
                    }
                }
            }
            else -> {
                fragment.prefsActivity?.let { activity ->
                    try {
                        // Opens the system Bluetooth settings, and if no activity can handle the
                        // intent, the user sees the no-support toast instead.
                        val btIntent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                        activity.startActivity(btIntent)
                    }
                    catch (ex: Exception) {
                        Logger.ex(ex)
                        Toast.makeText(activity, activity.getString(R.string.no_bluetooth_support), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        // Always reports the click as handled, whichever branch ran.
        return true
    }
}
