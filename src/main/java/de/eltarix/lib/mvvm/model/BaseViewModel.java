/*
 * ViewModel base that subscribes itself to the registered master model on the first init and
 * unsubscribes on close, which also runs when the ViewModel is cleared. init returns true when
 * already initialized, letting subclasses skip repeated setup. A master model must be registered
 * before either call.
 */
package de.eltarix.lib.mvvm.model;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import de.eltarix.lib.tracelog.Logger;

public class BaseViewModel extends ViewModel implements MasterModel.IfcMasterUpdate {
    private boolean m_IsInitialized;

    public void close() {
        Logger logger = Logger.INSTANCE;
        logger.fe();
        MasterModel.SingletonMM.getMasterModel().unregisterUpdateListener$baseapp_lib_jniRelease(this);
        this.m_IsInitialized = false;
    }

    public boolean init(Context actCtx) {
        if (this.m_IsInitialized) {
            return true;
        }
        this.m_IsInitialized = true;
        MasterModel.SingletonMM.getMasterModel().registerUpdateListener$baseapp_lib_jniRelease(this);
        return false;
    }

    @Override
    public void onCleared() {
        Logger.INSTANCE.fe();
        close();
    }

    @Override
    public void onMasterDataChanged(int dataType) {
        Logger.INSTANCE.v("" + getClass().getName() + " DataType=" + dataType);
    }
}
