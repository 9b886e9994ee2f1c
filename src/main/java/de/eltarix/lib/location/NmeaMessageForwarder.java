/*
 * Adapter for the N+ OnNmeaMessageListener that hands each message to a GnssListener's
 * onNmeaString, swapping the arguments to (timestamp, message).
 */
package de.eltarix.lib.location;

import android.location.OnNmeaMessageListener;

public final class NmeaMessageForwarder implements OnNmeaMessageListener {

    public final GnssListener listener;

    // constructor
    public NmeaMessageForwarder(GnssListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onNmeaMessage(String message, long timestamp) {
        // Forward callback to host class
        listener.onNmeaString(timestamp, message);
    }
}
