package de.eltarix.ppmcommander.status.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of the raw lines on the NMEA terminal page; NmeaLogFragment fills it through a
 * StringQueueAdapter and scrolls to the newest line.
 */
public class NmeaListView extends ListView {

    public NmeaListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
