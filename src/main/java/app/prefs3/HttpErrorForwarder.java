package app.prefs3;

import de.eltarix.lib.core.http.HttpErrorInfo;

/**
 * Takes one HttpErrorInfo and passes it to LicenceTermsDialog.showError for the owner; any other
 * argument type fails the cast.
 */
public final class HttpErrorForwarder extends m6.i_2 implements l6.l_2 {
    public final LicenceTermsDialog owner;

    public HttpErrorForwarder(LicenceTermsDialog owner) {
        super(1);
        this.owner = owner;
    }

    @Override 
    public final Object invoke(Object obj) {
        HttpErrorInfo error = (HttpErrorInfo) obj;        
        LicenceTermsDialog.showError(this.owner, error);

        return b6.i_2.a;
    }
}
