package app.callback;

import android.view.View;

/**
 * Click listener of a data-bound view: hands the click to the binding with the id of its source.
 */
public final class OnClickListener implements View.OnClickListener {
    private final NtripToggleListener mListener;
    private final int mSourceId;

    public OnClickListener(NtripToggleListener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    @Override
    public void onClick(View callbackArg_0) {
        mListener._internalCallbackOnClick(mSourceId, callbackArg_0);
    }
}
