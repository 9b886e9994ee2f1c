/*
 * Holds the shared state for a Bluetooth link to an external device whose data goes to an NMEA
 * server: the adapter, the selected device, an outgoing byte queue and a lazily built main-thread
 * Handler. Subclasses such as BtDevConnection set the device, lock on the queue while posting send
 * steps through the Handler, and call checkDeviceInit after connecting. isBtEnabled must run
 * before getBtAdapter returns anything, because it looks the adapter up on first use.
 */
package de.eltarix.lib.core.bt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import kotlin.Lazy;
import kotlin.LazyKt;

import de.eltarix.lib.core.nmea.IpcNMEAServer;
import de.eltarix.lib.tracelog.FbCrashLogger;
import de.eltarix.lib.tracelog.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public class BtConnection {
    private final Lazy<Handler> mainHandlerDelegate; // Handler des Haupt-Threads, wird bei Bedarf angelegt
    /**
     * Held weakly so this connection does not keep the server alive; get() can return null once
     * the server is gone, and readers must check for that.
     */
    private final WeakReference<IpcNMEAServer> nmeaServer;
    /**
     * The list object also serves as the lock for queue access in subclasses, so it must stay
     * non-null.
     */
    private ArrayList<byte[]> sendDataQueue;
    private long sendDataBlockDelay;

    private BluetoothDevice btDevice;
    private BluetoothAdapter btAdapter;
    /**
     * Text to send to the device after connecting, used only when the name filter matches; see
     * checkDeviceInit.
     */
    private String m_DeviceInitCmd;
    private String m_DevNameFilter;

    public enum State {
        Ok,             // no problems
        Failed,         // other errors
        Connecting,     // connecting/pairing in progress
        NotPaired,      // BT device not paired
        NotAvailable,   // device has no BT hardware
        NotEnabled,     // BT not turned on
        NotGranted;     // App needs BT permission

        public static EnumEntries getEntries() {
            return entries;
        }

        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    }

    public BtConnection(IpcNMEAServer nmeaSvr) {
        nmeaServer = new WeakReference<>(nmeaSvr);
        mainHandlerDelegate = LazyKt.lazy(MainHandlerProvider.INSTANCE);
        sendDataQueue = new ArrayList<>();
    }

    ////////////////////////////////////////////////////////////////////////////////////
    public final String checkDeviceInit() {
        // Nicht initialisieren
        if (m_DevNameFilter == null || StringsKt.isBlank(m_DevNameFilter)) return null;
        // Filter "*" accepts any device, even one whose name is null. The null or blank check
        // above runs first, so an empty filter never sends the command.
        if (Intrinsics.areEqual(m_DevNameFilter, "*")) return m_DeviceInitCmd;
        // Device-Name muss den Filter enthalten (ohne Gross-/Kleinschreibung)
        String deviceName = getDeviceName();
        // Case-insensitive substring test: filter "gps" and name "Marine GPS 2" match at index 7,
        // which returns the init command. A null device name never matches.
        if (deviceName != null && StringsKt.indexOf(deviceName, m_DevNameFilter, 0, true) >= 0) return m_DeviceInitCmd;
        return null;
    }

    /**
     * Get BT adapter on demand and check whether BT is enabled
     *
     * @return  State enum
     */
    public final State isBtEnabled(Context appCtx) {
        // The adapter is looked up once and cached, but the enabled state is re-read on every
        // call.
        if (btAdapter == null) {
            BluetoothManager btManager;
            // From API 31 the adapter comes from the BluetoothManager system service; older
            // versions use the static default adapter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Object ser = appCtx.getSystemService(Context.BLUETOOTH_SERVICE);
                btManager = (((ser instanceof BluetoothManager)) ? ((BluetoothManager) ser) : null);
                btAdapter = btManager != null ? btManager.getAdapter() : null;
            } else {
                btAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            // Returning here leaves the field null, so the next call repeats the lookup.
            if (btAdapter == null) {
                Logger.INSTANCE.e("device doesn't support bluetooth");
                FbCrashLogger.INSTANCE.logMsg("[BtConn:isBtEnabled] device doesn't support bluetooth");
                return State.NotAvailable;
            }
        }
        if ((btAdapter == null) || (!btAdapter.isEnabled())) {
            Logger.INSTANCE.e("bluetooth is disabled");
            FbCrashLogger.INSTANCE.logMsg("[BtConn:isBtEnabled] bluetooth is disabled");
            return State.NotEnabled;
        }
        // Alles gut, BT ist einsatzbereit
        return State.Ok;
    }

    public final void setDeviceInitCmd(String initCmd, String nameFilter) {
        m_DeviceInitCmd = initCmd;
        m_DevNameFilter = nameFilter;
    }

    /**
     * The Handler is created on first access, and the same instance is returned afterwards.
     */
    public final Handler getMainHandler() {
        return mainHandlerDelegate.getValue();
    }

    /**
     * @return  current BT adapter instance
     */
    public final BluetoothAdapter getBtAdapter() {
        return btAdapter;
    }

    /**
     * @return  current BT device instance
     */
    public final BluetoothDevice getBtDevice() {
        return btDevice;
    }

    /**
     * @return  Device name if get permission was granted
     */
    @SuppressLint("MissingPermission")
    public final String getDeviceName() {
        // Returns null when no device is set.
        return (btDevice != null) ? btDevice.getName() : null;
    }

    /**
     * @return  MAC address of opened device
     */
    public final String getMacAddress() {
        return (btDevice != null) ? btDevice.getAddress() : null;
    }

    public final void setBtAdapter(BluetoothAdapter btAdapter) {
        this.btAdapter = btAdapter;
    }

    public final void setBtDevice(BluetoothDevice btDevice) {
        this.btDevice = btDevice;
    }

    public final WeakReference<IpcNMEAServer> getNmeaServer() {
        return nmeaServer;
    }

    public final ArrayList<byte[]> getSendDataQueue() {
        return sendDataQueue;
    }

    public final void setSendDataQueue(ArrayList<byte[]> arrayList) {
        // Rejects null, so the queue field is never null.
        Intrinsics.checkNotNullParameter(arrayList, "<set-?>");
        this.sendDataQueue = arrayList;
    }

    public final long getSendDataBlockDelay() {
        return sendDataBlockDelay;
    }

    public final void setSendDataBlockDelay(long sendDataBlockDelay) {
        this.sendDataBlockDelay = sendDataBlockDelay;
    }
}
