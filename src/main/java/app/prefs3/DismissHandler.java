/*
 * Refreshes the licence status on the licence fragment whenever the licence terms dialog is
 * dismissed, and does nothing if m_Parent.get() no longer returns that fragment.
 */
package app.prefs3;

import android.content.DialogInterface;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final LicenceTermsDialog owner;

    public DismissHandler(LicenceTermsDialog licenceTermsDialog) {
        this.owner = licenceTermsDialog;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        LicenceTermsDialog licenceTermsDialog = this.owner;
        LicenceFragment licenceFragment = (LicenceFragment) licenceTermsDialog.m_Parent.get();
        if (licenceFragment != null) {
            licenceFragment.updateLicenceStatus();
        }
    }
}
