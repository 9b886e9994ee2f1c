/*
 * Keeps final references to the views of the profile dialog: the add button, the profile list with
 * its hint, the name input and its layout, and two connection text views. The constructor assigns
 * each argument to the field of the same name and checks none of them.
 */
package app.databinding;

import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Views of the NTRIP profiles dialog (dlg_ntrip_profiles).
 */
public final class DlgNtripProfilesBinding {
    public final LinearLayout root;
    public final AppCompatButton btnAddNew;
    public final ListView lvwProfiles;
    public final TextInputLayout tilProfileName;
    public final AppCompatTextView txvConnection;
    public final AppCompatTextView txvHostMount;
    public final AppCompatTextView txvListHint;
    /**
     * Despite the txv prefix, this field holds an editable TextInputEditText, not a plain text
     * view.
     */
    public final TextInputEditText txvProfileName;

    public DlgNtripProfilesBinding(LinearLayout root, AppCompatButton btnAddNew, ListView lvwProfiles,
            TextInputLayout tilProfileName, AppCompatTextView txvConnection, AppCompatTextView txvHostMount,
            AppCompatTextView txvListHint, TextInputEditText txvProfileName) {
        this.root = root;
        this.btnAddNew = btnAddNew;
        this.lvwProfiles = lvwProfiles;
        this.tilProfileName = tilProfileName;
        this.txvConnection = txvConnection;
        this.txvHostMount = txvHostMount;
        this.txvListHint = txvListHint;
        this.txvProfileName = txvProfileName;
    }
}
