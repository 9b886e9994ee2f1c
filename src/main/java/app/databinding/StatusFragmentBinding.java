package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import app.status.StatusMainViewModel;

/**
 * Holds the three cards of the status page (frag_status_main), each the binding of its included
 * layout, and the page's StatusMainViewModel; FragStatusMainBinding does the binding. The optional
 * views are null in a layout variant without them.
 */
public abstract class StatusFragmentBinding extends ViewDataBinding {
    /** The GNSS card. */
    public final BindingBase details;
    /** The NTRIP card. */
    public final StatusBinding status;
    /** The receiver (PPM) card. */
    public final TiltBaseBinding tilt;
    public final View detailsContainer;
    public final View mock;
    public final View ntripContent;
    public StatusMainViewModel viewModel;

    public StatusFragmentBinding(Object bindingComponent, View root, BindingBase details, StatusBinding status,
            TiltBaseBinding tilt, View detailsContainer, View mock, View ntripContent) {
        super(bindingComponent, root, 0);
        this.details = details;
        this.status = status;
        this.tilt = tilt;
        this.detailsContainer = detailsContainer;
        this.mock = mock;
        this.ntripContent = ntripContent;
    }

    public abstract void setViewModel(StatusMainViewModel viewModel);
}
