/*
 * Holds one application-wide model in a static field and sends change notifications to registered
 * view models. Registration keeps weak references, skips duplicates and locks the list; firing an
 * update posts one callback per still-reachable listener to the main looper, so listeners run
 * later on the main thread rather than on the caller's thread. init and close only toggle an
 * initialized flag.
 */
package de.eltarix.lib.mvvm.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.eltarix.lib.tracelog.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * - Central model that holds all application-wide data.
 * - Similar to Singleton-Pattern, registered through SingletonMM.
 *
 * View models register to the master model to be notified about master data changes.
 */
public abstract class MasterModel {
    public static final class SingletonMM {
        public static void registerModel(MasterModel model)
        {
            // Replaces any model registered before; getMasterModel returns null until this is
            // called.
            MasterModel.m_MasterModel = model;
        }
        public static MasterModel getMasterModel() { return m_MasterModel; }
        private SingletonMM() {
        }
    }

    public static final SingletonMM SingletonMM = new SingletonMM();

    private boolean m_IsInitialized;
    private static MasterModel m_MasterModel;

    private Handler getM_MainHandler() {
        return m_MainHandler$delegate.getValue();
    }

    // Handler of the main looper, created lazily
    private final Lazy<Handler> m_MainHandler$delegate = LazyKt.lazy(() -> {
        // Bound to the main looper, so posted callbacks run on the main thread whichever thread
        // fires the update.
        return new Handler(Looper.getMainLooper());
    });
    // A listener might be released => do not use strong references but weak-references.
    private final ArrayList<WeakReference<BaseViewModel>> m_UpdateListeners = new ArrayList<>();

    // =================================================================================================================
    // Interface to be notified about of master data changes
    // =================================================================================================================
    public interface IfcMasterUpdate
    {
        void onMasterDataChanged(int dataType);
    }

    public void close() {
        Logger.INSTANCE.d("MM: close");
        m_IsInitialized = false;
    }

    public final void fireMasterDataUpdate(int dataType) {
        synchronized (m_UpdateListeners) {
            for (WeakReference<BaseViewModel> weakRef : m_UpdateListeners) {
                BaseViewModel it = weakRef.get();
                if (it != null) {
                    // The lambda holds a strong reference, keeping the listener alive until its
                    // callback runs; cleared entries are skipped but stay in the list.
                    getM_MainHandler().post(() -> notifyModel(it, dataType));
                }
            }
        }
    }

    public boolean init(Context appCtx) {
        // A repeated init returns true and changes nothing; after close, init takes its first-time
        // path again.
        if (m_IsInitialized) {
            Logger.INSTANCE.d("MM: already initialized");
            return true;
        }
        Logger.INSTANCE.d("MM: initialize");
        m_IsInitialized = true;
        return false;
    }

    // =================================================================================================================
    // Listener Management, ensure each listener is registered only once
    // =================================================================================================================

    public final boolean registerUpdateListener$baseapp_lib_jniRelease(BaseViewModel listener) {
        synchronized (m_UpdateListeners) {
            // Returns true only when a new entry was added; registering the same model twice
            // returns false the second time.
            for (int idx = 0, appendIdx = m_UpdateListeners.size(); idx < appendIdx; idx++) {
                // Comparison is by identity; a cleared entry returns null and never matches a live
                // listener.
                if (m_UpdateListeners.get(idx).get() == listener) {
                    Logger.INSTANCE.v("Listener " + listener + " already registered");
                    return false;
                }
            }
            m_UpdateListeners.add(new WeakReference<>(listener));
            Logger.INSTANCE.v("ADDNEW listener: " + m_UpdateListeners.size() + " > " + listener);
        }
        return true;
    }

    /**
     * Unlike fireMasterDataUpdate, this calls the listener directly on the current thread, without
     * a handler post.
     */
    public static void deliverMasterDataChanged(BaseViewModel it, int dataType) { notifyModel(it, dataType); }
    private static final void notifyModel(BaseViewModel it, int dataType) {
        it.onMasterDataChanged(dataType);
    }

    public final boolean unregisterUpdateListener$baseapp_lib_jniRelease(BaseViewModel listener) {
        synchronized (m_UpdateListeners) {
            for (int idx = 0, appendIdx = m_UpdateListeners.size(); idx < appendIdx; idx++) {
                if (m_UpdateListeners.get(idx).get() == listener) {
                    // Removing the entry and returning at once keeps the loop from running past
                    // the shortened list; false means the listener was not found.
                    m_UpdateListeners.remove(idx).clear();
                    Logger.INSTANCE.v("REMOVE listener: " + m_UpdateListeners.size() + " > " + listener);
                    return true;
                }
            }
        }
        return false;
    }
}
