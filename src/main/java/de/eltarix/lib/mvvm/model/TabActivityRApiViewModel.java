package de.eltarix.lib.mvvm.model;

import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;
import de.eltarix.lib.utils.rapi.RApiError;

import kotlin.text.StringsKt;

/**
 * Base View-Model for Tab-Activities that run Remote API calls.
 */
public class TabActivityRApiViewModel extends TabActivityViewModel implements IfcRApiViewModel {
    /**
     * Last response error info.
     */
    private final LiveDataField<RApiError> rapiErrorInfo = new LiveDataField<>();
    private final LiveDataField<Boolean> rapiIsOngoing = new LiveDataField<>();

    @Override
    public LiveDataField<RApiError> getRapiErrorInfo() { return rapiErrorInfo; }

    @Override
    public LiveDataField<Boolean> getRapiIsOngoing() { return rapiIsOngoing; }

    /**
     * Process Remote API finished with error code and error-message; error code 0 is ignored.
     */
    @Override
    public void onRApiFinished(int error, String errorMessage) {
        RApiError errInfo;

        // Code 0 is treated as success: neither the progress flag nor the error info changes here.
        if (error != 0) {
            // A null message becomes an empty string.
            if (errorMessage == null || StringsKt.isBlank(errorMessage)) { errorMessage = ""; }
            else { errorMessage = StringsKt.trim(errorMessage).toString(); }
            errInfo = new RApiError(error, errorMessage);
            onRApiFinished(errInfo);
        }
    }

    /**
     * If there is already a error => clear the flag to initiate a new transaction.
     */
    @Override
    public void startRApiCall() {
        // Only an existing error is reset; error-free info is left as it is and observers are not
        // notified again.
        RApiError errInfo = getRapiErrorInfo().getValue();

        if (errInfo != null && errInfo.getHasError()) {
            getRapiErrorInfo().setValue(new RApiError());
        }
        // Show running indicator
        getRapiIsOngoing().setValue(true);
    }

    /**
     * Handle the RApi result => stop progress and show/clear error message.
     */
    @Override
    public void onRApiFinished(RApiError errInfo) {
        // Hide progress - no matter if there was an error
        getRapiIsOngoing().postValue(false);
        // A null errInfo only stops the progress indicator; the previous error info stays.
        if (errInfo != null) {
            errInfo.getHasError();
            // postValue is used here, unlike startRApiCall, so results may arrive from any thread.
            getRapiErrorInfo().postValueForce(errInfo);
        }
    }
}
