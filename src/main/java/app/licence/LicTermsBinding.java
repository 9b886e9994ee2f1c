/*
 * Keeps final references to the views of the licence-terms dialog: agree and cancel buttons, a
 * progress bar, running and error texts, and six views of the terms text. The constructor copies
 * each argument into the field of the same name and validates none of them.
 */
package app.licence;

import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Views of the licence terms dialog (dlg_lic_terms), looked up by the dialog that shows it.
 */
public final class LicTermsBinding {
    public final ConstraintLayout root;
    public final AppCompatButton btnAgree;
    public final AppCompatButton btnCancel;
    public final ProgressBar pgbProgress;
    /**
     * txvError and txvRunning are plain TextViews, unlike the AppCompat text views that hold the
     * terms.
     */
    public final TextView txvError;
    public final TextView txvRunning;
    /**
     * The terms fields are numbered 1, 2, 4 and 6; there are no fields with the numbers 3 and 5.
     */
    public final AppCompatTextView txvTermsLine1;
    public final AppCompatTextView txvTermsLine2;
    public final AppCompatTextView txvTermsLine4;
    public final AppCompatTextView txvTermsLine6;
    public final AppCompatTextView txvTermsOfUse;
    public final AppCompatTextView txvTermsPolicy;

    public LicTermsBinding(ConstraintLayout root, AppCompatButton btnAgree, AppCompatButton btnCancel,
            ProgressBar pgbProgress, TextView txvError, TextView txvRunning, AppCompatTextView txvTermsLine1,
            AppCompatTextView txvTermsLine2, AppCompatTextView txvTermsLine4, AppCompatTextView txvTermsLine6,
            AppCompatTextView txvTermsOfUse, AppCompatTextView txvTermsPolicy) {
        this.root = root;
        this.btnAgree = btnAgree;
        this.btnCancel = btnCancel;
        this.pgbProgress = pgbProgress;
        this.txvError = txvError;
        this.txvRunning = txvRunning;
        this.txvTermsLine1 = txvTermsLine1;
        this.txvTermsLine2 = txvTermsLine2;
        this.txvTermsLine4 = txvTermsLine4;
        this.txvTermsLine6 = txvTermsLine6;
        this.txvTermsOfUse = txvTermsOfUse;
        this.txvTermsPolicy = txvTermsPolicy;
    }
}
