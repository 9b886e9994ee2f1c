/*
 * Wraps one of eight static BtBleConnection or BtBleConnection$m_GattCallback$1 entry points in a
 * Runnable, so one class can be posted to a Handler for several actions. The action code fixed at
 * construction picks which call run makes with the stored connection.
 */
package de.eltarix.lib.core.bt;

public final /* synthetic */ class BleCallbackRunnable implements Runnable {
    public final /* synthetic */ int action;
    public final /* synthetic */ BtBleConnection connection;

    public /* synthetic */ BleCallbackRunnable(BtBleConnection btBleConnection, int action) {
        this.action = action;
        this.connection = btBleConnection;
    }

    @Override
    public final void run() {
        int action = this.action;
        BtBleConnection btBleConnection = this.connection;
        // Codes 0 to 4 call BtBleConnection and 5 and 6 call its GATT callback helpers. Every
        // other value, not only 7, falls to the default retry call, so an out-of-range code still
        // runs something.
        switch (action) {
            case 0:
                BtBleConnection.runWriteNextDataBlock(btBleConnection);
                return;
            case 1:
                BtBleConnection.runRequestPhy(btBleConnection);
                return;
            case 2:
                BtBleConnection.runWriteRawData(btBleConnection);
                return;
            case 3:
                BtBleConnection.runMissConnectCheck(btBleConnection);
                return;
            case 4:
                BtBleConnection.runRequestMtu(btBleConnection);
                return;
            case 5:
                BtBleConnection$m_GattCallback$1.runWriteNextBlockOnWrite(btBleConnection);
                return;
            case 6:
                BtBleConnection$m_GattCallback$1.runWriteNextBlockOnAck(btBleConnection);
                return;
            default:
                BtBleConnection$m_GattCallback$1.runWriteNextBlockOnRetry(btBleConnection);
                return;
        }
    }
}
