/*
 * Handles a tap on a row of four different pick lists, chosen by kindId: a scanned Bluetooth LE
 * device, an NTRIP caster, an NTRIP source, or a stored NTRIP profile. Each branch pulls the row's
 * data object out of the adapter, checks its type, copies the chosen values into the owning
 * settings fragment or the app model, and cancels the dialog. The meaning of m_Hint and m_Peer
 * depends on kindId, so the constructor arguments must match the kind or the casts in onItemClick
 * throw ClassCastException. The do-while(false) blocks act as early exits that skip the takeover
 * and leave the dialog open when a row holds no usable data.
 */
package app.prefs3;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.prefs.BleViewModel;
import de.eltarix.lib.base.adapter.Int2AnyViewAdapter;
import de.eltarix.lib.base.adapter.MultiLayoutListViewAdapter;
import de.eltarix.lib.core.bt.BtBleConnection;
import de.eltarix.lib.core.ntrip.NtripCaster;
import de.eltarix.lib.core.ntrip.NtripProfile;
import de.eltarix.lib.core.ntrip.NtripSource;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.lib.utils.data.Int2Any;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

/**
 * ListView item click of the BLE scan dialog and of the NTRIP caster,
 * source and profile dialogs.<br>
 * A click takes over the selected item and closes the dialog.
 */
public final class ListItemClickListener implements AdapterView.OnItemClickListener {

    /** List kind: 0 BLE scan, 1 caster, 2 source, else profile. */
    public final int kindId;

    /** The dialog hosting the list, for profiles the adapter. */
    public final Object m_Hint;

    /** The adapter of the list, for profiles the dialog. */
    public final Object m_Peer;

    /**
     * The argument order is hint, kind, peer; for the profile kind the adapter goes in hint and
     * the dialog in peer.
     */
    public ListItemClickListener(Object hint, int kindId, Object peer) {
        this.kindId = kindId;
        m_Hint = hint;
        m_Peer = peer;
    }


    /**
     * position indexes the adapter's rows; id is not used by any branch.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each case returns on its own; none falls through.
        switch (kindId) {

            /*------------------------------------------------------------------------------------------------
             *
             * Bluetooth-scan: a device was selected from the list.
             *
             -----------------------------------------------------------------------------------------------*/
            case 0: {
                ScanStopper scanDialog = (ScanStopper) m_Hint;
                Int2AnyViewAdapter bleAdapter = (BleScanAdapter) m_Peer;
                Int2Any item = bleAdapter.getItem(position);
                // The adapter row wraps a ViewItem whose item data is the ScanResult; each unwrap
                // step yields null instead of throwing when the value or type does not match.
                Object adValue = (null != item) ? item.getValue() : null;
                MultiLayoutListViewAdapter.ViewItem viewItem =
                        (adValue instanceof MultiLayoutListViewAdapter.ViewItem) ? (MultiLayoutListViewAdapter.ViewItem) adValue
                                                                                 : null;

                do {
                    if (null == viewItem) {
                        break;
                    }
                    Object itemData = viewItem.getItemData();
                    // Only a ScanResult with a non-null device is taken; anything else leaves the
                    // dialog open and only hides the progress bar.
                    ScanResult scanData = (itemData instanceof ScanResult) ? (ScanResult) itemData : null;
                    if (null == scanData) {
                        break;
                    }
                    BluetoothDevice device = scanData.getDevice();
                    if (device == null) {
                        break;
                    }

                    // Scanning is stopped through the dialog first; the view model's own
                    // connection is stopped and dropped further below.
                    scanDialog.stopScan();
                    // m_Parent.get() may return null, in which case nothing is stored but the
                    // dialog is still cancelled.
                    BleSettingsFragment parent2 = (BleSettingsFragment) scanDialog.m_Parent.get();
                    if (null != parent2) {
                        String sName = device.getName();
                        String sAddress = device.getAddress();
                        // Logs the chosen name and address; the name may be null for a device that
                        // reports none.
                        Logger.INSTANCE.d("Selected: " + sName + " " + sAddress);

                        PrefsActivity activity = parent2.getPrefsActivity();
                        if (null != activity) {
                            // The tab activity's view model is cast to BleViewModel; its
                            // connection field is the one stopped and cleared here.
                            BleViewModel vModel = (BleViewModel) activity.getTabActivityViewModel();
                            BtBleConnection bleConn = vModel.connection;
                            if (null != bleConn) {
                                bleConn.stopScan();
                            }
                            vModel.connection = null;
                            //store the selected device
                            parent2.model.inputSources.saveBtlePaired(activity, sName, sAddress);
                        }
                        // Runs even when no activity is found, so the summary then shows whatever
                        // was stored before.
                        parent2.updateSelectedSummary();
                    }

                    // The dialog is cancelled only after a valid device was found; the progress
                    // bar is hidden after the loop in every case, even when the row was skipped.
                    Dialog dlgParent = scanDialog.m_Dialog;
                    dlgParent.cancel();
                } while (false);

                ((ProgressBar) scanDialog.m_Binding.pgbProgress).setVisibility(View.GONE);
                return;
            }


            /*------------------------------------------------------------------------------------------------
             *
             * NTRIP: a caster was selected from the list "Caster".
             *
             -----------------------------------------------------------------------------------------------*/
            case 1: {
                ComponentRefs casterDialog = (ComponentRefs) m_Hint;
                Int2AnyViewAdapter ntripAdapter = (NtripCasterAdapter) m_Peer;
                // Rows are unwrapped the same way as for the scan list: Int2Any value, then
                // ViewItem, then its item data.
                Int2Any item = ntripAdapter.getItem(position);
                Object adValue = (null != item) ? item.getValue() : null;
                MultiLayoutListViewAdapter.ViewItem viewItem =
                        (adValue instanceof MultiLayoutListViewAdapter.ViewItem) ? (MultiLayoutListViewAdapter.ViewItem) adValue
                                                                                 : null;

                do {
                    //country rows are no caster
                    if ((null == viewItem) || (R.layout.ntrip_caster_country == viewItem.getLayoutId())) {
                        break;
                    }
                    Object itemData = viewItem.getItemData();
                    // A row whose data is not an NtripCaster ends the branch without closing the
                    // dialog.
                    NtripCaster ntripCaster = (itemData instanceof NtripCaster) ? (NtripCaster) itemData : null;
                    if (ntripCaster == null) {
                        break;
                    }

                    // Only host and port are copied from a caster; mount point, user and password
                    // stay as they were.
                    PreferenceFragmentCompat prefsView = (NtripSettingsFragment) casterDialog.m_Parent.get();
                    if (null != prefsView) {
                        //take over values from the selected Caster
                        EditTextPreference prefHost = prefsView.findPreference("pref_ntrip_host");
                        if (null != prefHost) {
                            prefHost.setText(ntripCaster.getHostOrIP());
                        }
                        EditTextPreference prefPort = prefsView.findPreference("pref_ntrip_port");
                        if (null != prefPort) {
                            // The port number is written as unsigned decimal text because
                            // EditTextPreference holds strings, e.g. 2101 becomes "2101".
                            prefPort.setText(String.valueOf(ntripCaster.getPortNr() & 0xFFFF));
                        }
                    }

                    // Cancelled even when the settings fragment is gone, so a valid pick closes
                    // the dialog either way.
                    Dialog dlgParent = casterDialog.m_Dialog;
                    dlgParent.cancel();
                } while (false);
                return;
            }


            /*------------------------------------------------------------------------------------------------
             *
             * NTRIP: a source was selected from the list "Sources".
             *
             -----------------------------------------------------------------------------------------------*/
            case 2: {
                NtripDialogState sourceDialog = (NtripDialogState) m_Hint;
                Int2AnyViewAdapter ntripAdapter = (NtripSourceAdapter) m_Peer;
                Int2Any item = ntripAdapter.getItem(position);
                Object adValue = (null != item) ? item.getValue() : null;
                MultiLayoutListViewAdapter.ViewItem viewItem =
                        (adValue instanceof MultiLayoutListViewAdapter.ViewItem) ? (MultiLayoutListViewAdapter.ViewItem) adValue
                                                                                 : null;

                do {
                    if (null == viewItem) {
                        break;
                    }
                    Object itemData = viewItem.getItemData();
                    NtripSource ntripSource = (itemData instanceof NtripSource) ? (NtripSource) itemData : null;
                    if (ntripSource == null) {
                        break;
                    }

                    // A source only changes the mount point; host and port keep their current
                    // values.
                    PreferenceFragmentCompat prefsView = (NtripSettingsFragment) sourceDialog.m_Parent.get();
                    if (null != prefsView) {
                        //take over the mountpoint of the selected Source
                        EditTextPreference prefMount = prefsView.findPreference("pref_ntrip_mountpoint");
                        if (null != prefMount) {
                            prefMount.setText(ntripSource.getMountPoint());
                        }
                    }

                    // Same rule as for casters: a non-null source closes the dialog even if no
                    // fragment remains to receive it.
                    Dialog dlgParent = sourceDialog.m_Dialog;
                    dlgParent.cancel();
                } while (false);
                return;
            }


            /*------------------------------------------------------------------------------------------------
             *
             * NTRIP: a profile was selected from the list "Profile".
             *
             -----------------------------------------------------------------------------------------------*/
            default: {
                // For profiles the adapter looks up the profile by position itself, so no ViewItem
                // unwrapping is needed and a null return is the only skip case.
                NtripProfileAdapter profileAdapter = (NtripProfileAdapter) m_Hint;
                NtripProfileStore profileDialog = (NtripProfileStore) m_Peer;
                NtripProfile ntripProfile = profileAdapter.getProfile(position);

                do {
                    if (ntripProfile == null) {
                        break;
                    }

                    // A profile overwrites all five connection fields at once; each field is set
                    // only if its preference exists on the page.
                    PreferenceFragmentCompat prefsView = (NtripSettingsFragment) profileDialog.m_Parent.get();
                    if (null != prefsView) {
                        //take over values from the selected Profile
                        EditTextPreference prefHost = prefsView.findPreference("pref_ntrip_host");
                        if (null != prefHost) {
                            prefHost.setText(ntripProfile.getHostOrIP());
                        }
                        EditTextPreference prefPort = prefsView.findPreference("pref_ntrip_port");
                        if (null != prefPort) {
                            // Same unsigned text conversion as for casters, e.g. a port of 2101
                            // becomes "2101".
                            prefPort.setText(String.valueOf(ntripProfile.getPortNr() & 0xFFFF));
                        }
                        EditTextPreference prefMount = prefsView.findPreference("pref_ntrip_mountpoint");
                        if (null != prefMount) {
                            prefMount.setText(ntripProfile.getMountPoint());
                        }
                        EditTextPreference prefUser = prefsView.findPreference("pref_ntrip_user");
                        if (null != prefUser) {
                            prefUser.setText(ntripProfile.getUserName());
                        }
                        EditTextPreference prefPwd = prefsView.findPreference("pref_ntrip_password");
                        if (null != prefPwd) {
                            prefPwd.setText(ntripProfile.getPassword());
                        }
                    }

                    Dialog dlgParent = profileDialog.m_Dialog;
                    dlgParent.cancel();
                } while (false);
                return;
            }
        }
    }
}
