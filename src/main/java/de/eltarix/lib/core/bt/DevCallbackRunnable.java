/*
 * Runnable posted to the main Handler by BtDevConnection. It calls one of that class's three
 * static send-step bridges with the stored connection, according to the action code.
 */
package de.eltarix.lib.core.bt;

public final /* synthetic */ class DevCallbackRunnable implements Runnable {
    public final /* synthetic */ int action;
    public final /* synthetic */ BtDevConnection connection;

    public /* synthetic */ DevCallbackRunnable(BtDevConnection btDevConnection, int action) {
        this.action = action;
        this.connection = btDevConnection;
    }

    @Override
    public final void run() {
        int action = this.action;
        BtDevConnection btDevConnection = this.connection;
        // Code 0 comes from writeRawData, 1 from a successful send, and any other value from the
        // delayed retry after a failed send.
        switch (action) {
            case 0:
                BtDevConnection.writeRawDataPosted(btDevConnection);
                return;
            case 1:
                BtDevConnection.writeNextDataBlockPosted(btDevConnection);
                return;
            default:
                BtDevConnection.retryWriteNextDataBlock(btDevConnection);
                return;
        }
    }
}
