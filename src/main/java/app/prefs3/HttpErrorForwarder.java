/*
 * One-argument Kotlin lambda that passes each HTTP error it receives to
 * LicenceTermsDialog.showError for its owning dialog and returns Unit.
 */
package app.prefs3;

import de.eltarix.lib.core.http.HttpErrorInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HttpErrorForwarder extends Lambda implements Function1 {
    public final LicenceTermsDialog owner;

    public HttpErrorForwarder(LicenceTermsDialog owner) {
        super(1);
        this.owner = owner;
    }

    @Override 
    public final Object invoke(Object obj) {
        // The cast expects an HttpErrorInfo; any other argument throws ClassCastException before
        // the dialog is reached.
        HttpErrorInfo error = (HttpErrorInfo) obj;        
        LicenceTermsDialog.showError(this.owner, error);

        return Unit.INSTANCE;
    }
}
