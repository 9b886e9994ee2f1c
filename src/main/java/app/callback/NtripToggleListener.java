package app.callback;

import android.view.View;

/**
 * Receives the clicks that a data-bound layout routes to its binding through OnClickListener; the
 * sourceId tells which bound view was clicked.
 */
public interface NtripToggleListener {
    void _internalCallbackOnClick(int sourceId, View callbackArg_0);
}
