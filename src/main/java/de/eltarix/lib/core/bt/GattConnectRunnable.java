/*
 * Runnable that stores a BtBleConnection, a device, a Context and a callback object. On run it
 * passes them to BtBleConnection.runConnectGatt together with a fixed log tag, so the call can be
 * posted and run later on a Handler's thread.
 */
package de.eltarix.lib.core.bt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import m6.p_2;

public final /* synthetic */ class GattConnectRunnable implements Runnable {
    public final /* synthetic */ BtBleConnection connection;
    public final /* synthetic */ BluetoothDevice device;
    public final /* synthetic */ Context context;
    public final /* synthetic */ p_2 callback;

    public /* synthetic */ GattConnectRunnable(BtBleConnection btBleConnection, BluetoothDevice bluetoothDevice, Context context, p_2 callback) {
        this.connection = btBleConnection;
        this.device = bluetoothDevice;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void run() {
        BluetoothDevice bluetoothDevice = this.device;
        Context context = this.context;
        // The tag string is fixed here and is the same for every instance.
        BtBleConnection.runConnectGatt(this.connection, bluetoothDevice, context, this.callback, "[BtBleConn:connectGatt]");
    }
}
