package de.eltarix.lib.base.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import de.eltarix.lib.base.activity.IfcFragmentActivity;
import de.eltarix.lib.mvvm.model.TabFragmentViewModel;
import de.eltarix.lib.tracelog.FbCrashLogger;
import de.eltarix.lib.tracelog.Logger;

import kotlin.NotImplementedError;

/**
 * Base class of tab fragments.
 * @param <VM> ViewModel class of the fragment
 */
public abstract class BaseTabFragment<VM extends TabFragmentViewModel>
        extends Fragment
{
    /**
     * Constructor
     * @param pageId Main page/page tab id
     */
    public BaseTabFragment(int pageId)
    {
        super();

        this.m_PageIdent = pageId;
    }

    /**
     * Get the application assigned data binding object
     * @return Data binding object
     */
    @SuppressWarnings("unused")
    public final ViewDataBinding getDataBinding() {
        return dataBinding;
    }

    /**
     * Get the view model attached to this fragment
     * @return ViewModel instance, null if no view exists
     */
    public final VM getViewModel() {
        return m_ViewModel;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        String sLogMsg = "pageId=" + (m_PageIdent);
        Logger.INSTANCE.d(sLogMsg);
        FbCrashLogger.INSTANCE.logMsg("[BaseTabFrag:onCreateView] " + sLogMsg);

        FragmentActivity act = getActivity();
        if (!(act instanceof IfcFragmentActivity)) {
            // Also thrown when the fragment is not attached, since getActivity then returns null.
            throw new NotImplementedError("An operation is not implemented: Activity does not implement IfcFragmentActivity");
        }
        var acti = (IfcFragmentActivity)act;
        var actv = acti.getTabActivityViewModel();

        // ViewModel scope: fragment or activity
        var vcOwner = getVmScopeIsFragment() ? this : act;

        // ViewModel class of the derived fragment
        Class<VM> viewModelCls = getViewModelClass();

        // ViewModelProvider -> link to the specific context 'vcOwner'
        var vp = new ViewModelProvider(vcOwner);
        // Returns the instance already held by the owner's store if there is one, otherwise
        // creates it.
        VM vm = vp.get(viewModelCls);     // Exc if fail

        // Set the activity model instance and initialize the view model
        vm.setActivityVM$baseapp_lib_jniRelease(actv);
        // Runs on each onCreateView, so init may be called repeatedly on the same instance.
        vm.init(act);

        dataBinding = createViewAndBinding(vm, m_PageIdent, inflater, container);

        // Set data binding object && VM itself
        if (dataBinding != null) {
            // Bound to the view lifecycle rather than the fragment, so LiveData updates to the
            // binding stop when the view is destroyed.
            dataBinding.setLifecycleOwner(getViewLifecycleOwner());
            // The view model is published only together with a binding. If createViewAndBinding
            // returns null, getViewModel stays null and no view is returned.
            m_ViewModel = vm;
        }

        return dataBinding != null ? dataBinding.getRoot() : null;
    }

    @Override
    public void onDestroyView() {

        String sLogMsg = "pageId=" + (m_PageIdent);
        Logger.INSTANCE.d(sLogMsg);
        FbCrashLogger.INSTANCE.logMsg("[BaseTabFrag:onDestroyView] " + sLogMsg);

        super.onDestroyView();
        // Only the view-side references are dropped. The VM itself stays in the store of its scope
        // owner.
        m_ViewModel = null;
        dataBinding = null;
    }

    /**
     * Create the common main view + binding object for the fragment.
     * @param vm MainModel for the current fragment
     * @param pageId ID of the current page
     * @param inflater Layout inflater
     * @param container Parent view group
     * @return Binding object
     */
    public abstract ViewDataBinding createViewAndBinding(VM vm, int pageId, LayoutInflater inflater, ViewGroup container);

    /**
     * Get the viewModel class for this fragment.
     * @return Class object
     */
    public abstract Class<VM> getViewModelClass();

    /**
     * Set the dataBinding object.
     * @param binding DataBinder instance
     */
    public final void setDataBinding(ViewDataBinding binding) {
        this.dataBinding = binding;
    }

    /**
     * Flag, if used VM scope is the fragment itself.
     * @return Scope fragment (flag)
     */
    public abstract boolean getVmScopeIsFragment();

    // **** PRIVATE ****

    /** Cross ref to the view model attached to this fragment */
    private VM m_ViewModel;

    /** Page id of the fragment */
    private final int m_PageIdent;

    /**
     * Data binding instance (holds also the view for MVVM).
     */
    private ViewDataBinding dataBinding;
}
