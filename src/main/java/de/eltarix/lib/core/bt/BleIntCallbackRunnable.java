/*
 * Runnable that carries a connection and one int argument and forwards the int to one of two
 * BtBleConnection discover-services calls, chosen by the action code given at construction.
 */
package de.eltarix.lib.core.bt;

public final /* synthetic */ class BleIntCallbackRunnable implements Runnable {
    public final /* synthetic */ int action;
    public final /* synthetic */ BtBleConnection connection;
    public final /* synthetic */ int value;

    public /* synthetic */ BleIntCallbackRunnable(BtBleConnection btBleConnection, int value, int action) {
        this.action = action;
        this.connection = btBleConnection;
        this.value = value;
    }

    @Override
    public final void run() {
        int action = this.action;
        int value = this.value;
        BtBleConnection btBleConnection = this.connection;
        // Only code 0 selects the retry call; any other code, not just 1, runs the delayed call.
        switch (action) {
            case 0:
                BtBleConnection.runDiscoverServicesRetry(btBleConnection, value);
                return;
            default:
                BtBleConnection.runDiscoverServicesDelayed(btBleConnection, value);
                return;
        }
    }
}
