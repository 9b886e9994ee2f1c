/*
 * Holds the views and the view model slot for a layout with start, stop, reset and save buttons, a
 * list, a text input with its layout and a status text. A subclass finds the views and passes them
 * to the constructor, which stores them in final fields.
 */
package app.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import app.status.BandwidthViewModel;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import de.eltarix.ppmcommander.status.views.NmeaListView;

public abstract class NmeaBindingBase extends androidx.databinding.ViewDataBinding {

    public static final int DEFAULT_LAYOUT_ID;

    /**
     * Not final and not set here, so it stays null until something assigns it after construction.
     */
    public BandwidthViewModel viewModel;

    public final AppCompatButton startButton;
    public final AppCompatButton stopButton;
    public final AppCompatButton resetButton;
    public final AppCompatButton saveButton;
    public final NmeaListView nmeaList;
    public final TextInputEditText inputText;
    public final TextInputLayout inputLayout;
    public final AppCompatTextView statusText;

    static {
        DEFAULT_LAYOUT_ID = 0;
    }

    public NmeaBindingBase(final Object bindingComponent, final View root, final AppCompatButton startButton, final AppCompatButton stopButton, final AppCompatButton resetButton, final AppCompatButton saveButton, final NmeaListView nmeaList, final TextInputEditText inputText,
            final TextInputLayout inputLayout, final AppCompatTextView statusText) {
        // ViewDataBinding sizes its observer table from this count, so bound observable fields
        // must use local indexes 0 to 2.
        super(bindingComponent, root, 3);

        this.startButton = startButton;
        this.stopButton = stopButton;
        this.resetButton = resetButton;
        this.saveButton = saveButton;
        this.nmeaList = nmeaList;
        this.inputText = inputText;
        this.inputLayout = inputLayout;
        this.statusText = statusText;
    }
}
