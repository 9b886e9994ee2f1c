package de.eltarix.lib.mvvm.model;

import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;
import de.eltarix.lib.utils.rapi.RApiError;

public interface IfcRApiViewModel {
    LiveDataField<RApiError> getRapiErrorInfo();
    LiveDataField<Boolean> getRapiIsOngoing();

    /**
     * Variant taking a raw error code and message instead of an RApiError.
     */
    void onRApiFinished(int error, String errorMessage);

    /**
     * Handle the RApi result => stop progress and show/clear error message.
     */
    void onRApiFinished(RApiError errInfo);
    void startRApiCall();
}
