/*
 * Holds final references to the views of the reference-system dialog: the system list, a progress
 * bar, the country input with its layout, and an error text. Each constructor argument goes
 * unchanged into the field of the same name.
 */
package app.databinding;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Views of the reference-system dialog (dlg_refsystem): the system list, the country choice and
 * the progress and error of loading them.
 */
public final class DlgRefSystemBinding {
    public final LinearLayout root;
    public final ListView list;
    public final ProgressBar progress;
    public final TextInputLayout countryLayout;
    /**
     * Being an auto-complete field, it lets the country be typed or picked from suggestions.
     */
    public final AppCompatAutoCompleteTextView etCountry;
    public final AppCompatTextView tvError;

    public DlgRefSystemBinding(LinearLayout root, ListView list, ProgressBar progress, TextInputLayout countryLayout,
            AppCompatAutoCompleteTextView etCountry, AppCompatTextView tvError) {
        this.root = root;
        this.list = list;
        this.progress = progress;
        this.countryLayout = countryLayout;
        this.etCountry = etCountry;
        this.tvError = tvError;
    }
}
