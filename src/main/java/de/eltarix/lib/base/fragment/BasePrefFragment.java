package de.eltarix.lib.base.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import de.eltarix.lib.base.activity.IfcFragmentActivity;
import de.eltarix.lib.mvvm.model.TabActivityViewModel;
import de.eltarix.lib.tracelog.FbCrashLogger;
import de.eltarix.lib.tracelog.Logger;

import java.lang.ref.WeakReference;

import kotlin.NotImplementedError;

/**
 * Base class for preference fragments.
 */
public abstract class BasePrefFragment
        extends PreferenceFragmentCompat
{
    /** Constructor */
    public BasePrefFragment(int pageId)
    {
        super();
        this.m_PageId = pageId;
    }

    /**
     * Get the TabActivityModel instance
     * @return TabActivityModel instance reference
     */
    @SuppressWarnings("unused")
    public final TabActivityViewModel getActivityModel() {
        return m_ActivityModelRef != null ? m_ActivityModelRef.get() : null;
    }

    /**
     * Get the tab id
     * @return Tab id
     */
    public final int getPrefPageId() {
        return m_PageId;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        String msg = "pageId: " + m_PageId;
        Logger.INSTANCE.d(msg);
        FbCrashLogger.INSTANCE.logMsg("[BasePrefFrag::onAttach] " + msg);

        super.onAttach(context);

        // Keep a weak reference to the activity's view model
        FragmentActivity actCaller = requireActivity();
        // A host that does not implement IfcFragmentActivity is rejected with an error, so
        // subclasses can rely on the model reference being set after attach.
        if (!(actCaller instanceof IfcFragmentActivity)) {
            throw new NotImplementedError("An operation is not implemented: Activity does not implement IfcFragmentActivity");
        }

        IfcFragmentActivity flacta = (IfcFragmentActivity)actCaller;
        TabActivityViewModel vm = flacta.getTabActivityViewModel();
        // The reference is weak, so this fragment does not keep the activity model alive, and
        // getActivityModel may return null once it is collected.
        m_ActivityModelRef = new WeakReference<>(vm);

        // Activity model set, do some more (additional) initializations
        onActivityModelAttached();
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view may be created again from the back stack without a new attach
        if (m_ActivityModelRef == null) {
            m_ActivityModelRef = new WeakReference<>(
                    ((IfcFragmentActivity)requireActivity()).getTabActivityViewModel());
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        String msg = "pageId: " + m_PageId;
        Logger.INSTANCE.d(msg);
        FbCrashLogger.INSTANCE.logMsg("[BasePrefFrag:onDestroyView] " + msg);

        super.onDestroyView();

        if (m_ActivityModelRef != null)  m_ActivityModelRef.clear();
        // After this, getActivityModel returns null until the view is created again or the next
        // onAttach.
        m_ActivityModelRef = null;
    }

    /**
     * Called after activityModel get attached to the fragment.
     */
    @SuppressWarnings("unused")
    public void onActivityModelAttached()
    {
        // To be overridden by derived class.
    }

    // *** PRIVATE ***

    /** Preference page id */
    private final int m_PageId;

    /** Weak reference to the activity's view model, set in onAttach */
    private WeakReference<TabActivityViewModel> m_ActivityModelRef;
};
