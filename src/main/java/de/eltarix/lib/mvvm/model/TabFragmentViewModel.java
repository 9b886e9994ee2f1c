/*
 * Fragment view model holding a weak link to its tab activity's view model, dropped on close.
 * getActivityModel returns null when nothing is set or the model was collected.
 */
package de.eltarix.lib.mvvm.model;

import de.eltarix.lib.tracelog.Logger;

import java.lang.ref.WeakReference;

/**
 * Base ViewModel for Tab-Fragments.
 * - The activity model is WeakReference Referenced to prevent leaking.
 */
public class TabFragmentViewModel extends BaseViewModel {
    private WeakReference<TabActivityViewModel> m_ActivityModelRef;

    @Override
    public void close() {
        Logger.INSTANCE.fe();
        super.close();

        WeakReference<TabActivityViewModel> actModelRef = m_ActivityModelRef;
        if (actModelRef != null) {
            actModelRef.clear();
        }
        m_ActivityModelRef = null;
    }

    public final TabActivityViewModel getActivityModel() {
        WeakReference<TabActivityViewModel> actModelRef = m_ActivityModelRef;
        return actModelRef == null ? null : actModelRef.get();
    }

    public final void setActivityVM$baseapp_lib_jniRelease(TabActivityViewModel actModel) {
        WeakReference<TabActivityViewModel> actModelRef = m_ActivityModelRef;
        // While a set model is still reachable, new calls are ignored; after collection or close,
        // the next call takes effect.
        TabActivityViewModel refModel = actModelRef == null ? null : actModelRef.get();
        // Only set the model while none is referenced
        if (refModel == null) { m_ActivityModelRef = new WeakReference<>(actModel); }
    }
}
