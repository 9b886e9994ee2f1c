/*
 * Implements a one-argument callback whose kind, fixed at construction, decides how the captured
 * owner and the incoming value are used. invoke is the entry point. It sends kinds 1 and 2 to
 * onResult, and kind 0 and kinds above 8 to handleError. It handles the rest inline: it refreshes
 * the BLE scan list, refreshes the licence subtitle, and moves queued NMEA lines into their list.
 * It also formats collection elements, prefixes a line with a fixed string, and rebuilds an
 * exception through a factory. onResult either requests a permission or deletes .log files, and
 * handleError disposes a handle.
 */
package app.store;

import android.bluetooth.le.ScanResult;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.eltarix.lib.base.activity.BaseActivity;
import de.eltarix.lib.base.adapter.MultiLayoutListViewAdapter;
import de.eltarix.lib.base.adapter.StringQueueAdapter;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;
import de.eltarix.ppmcommander.status.model.StatusActivity;
import de.eltarix.ppmcommander.status.views.NmeaListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Result.Failure;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlinx.coroutines.DisposableHandle;
import kotlin.collections.AbstractCollection;
import kotlin.io.FilesKt;
import kotlin.io.FileWalkDirection;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import app.dialog.GnssActivity;
import app.databinding.NmeaBindingBase;
import app.ble.BleScanBinding;
import app.prefs3.BleScanAdapter;
import app.prefs3.ScanStopper;
import status.ui.NmeaLogFragment;

public final class ListenerLambda extends Lambda implements Function1 {
    /**
     * Read by invoke, handleError and onResult to pick a branch.
     */
    public final int kind;
    /**
     * Cast to a different type in each branch, so an owner of the wrong type fails with
     * ClassCastException when it is used.
     */
    public final Object owner;

    public ListenerLambda(Object state, int dispatch) {
        super(1);
        this.kind = dispatch;
        this.owner = state;
    }

    /**
     * Only kind 9 has a branch, which disposes the owner and does not read t.
     */
    public final void handleError(Throwable t) {
        int dispatch = this.kind;
        Object state = this.owner;
        switch (dispatch) {
            /* Kind 0 is androidx.datastore's own code (SingleProcessDataStore's actor completion:
             publish the Final state, release the file) merged into this class. It needs that class's
             private downstreamFlow, activeFiles and activeFilesLock and its package-private Final
             (datastore-core 1.0.0, javap; no dependency here), and no job reaches it.
            case 0:
                ClosedState messageAck = t != null ? new ClosedState(t) : null;
                if (messageAck != null) {
                    ((DataStoreImpl) state).messages.send(messageAck);
                }
                Object lock = DataStoreImpl.LOCK;
                DataStoreImpl dataStoreImpl = (DataStoreImpl) state;
                // The removal is made under the same lock FileResolver uses for its check and add.
                synchronized (lock) {
                    DataStoreImpl.activeFiles.remove(dataStoreImpl.getFile().getAbsolutePath());
                }
                return;
            */

            case 9:
                ((DisposableHandle) state).dispose();
                return;

            default:
                // Every other kind, including 0, throws here with the owner's String.valueOf text
                // as the message.
                throw new IllegalStateException(String.valueOf(state));
        }
    }

    /**
     * A false result does nothing for any kind.
     */
    public final void onResult(boolean b) {
        int dispatch = this.kind;
        Object state = this.owner;
        switch (dispatch) {
            case 1:
                if (b) {
                    // Kind 1 passes 8 and false through unchanged to the permission check.
                    BaseActivity activity = (GnssActivity) state;
                    activity.checkPermissionPostNotifications(8, false);
                }
                return;

            // Kind 2, and any other kind that reaches onResult, clears the log folder after a
            // positive answer.
            default:
                if (b) {
                    try {
                        // Walks logDir top-down and deletes only regular files whose name ends
                        // with .log. Directories stay, and a false return from delete is not
                        // checked. An exception stops the walk and is logged.
                        Iterator<File> it = FilesKt.walk(new File(((PrefsActivity) state).getController().logDir), FileWalkDirection.TOP_DOWN).iterator();
                        while (it.hasNext()) {
                            File f = it.next();
                            if (f.isFile()) {
                                String name = f.getName();
                                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                                if (name.endsWith(".log")) {
                                    f.delete();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure is logged and not rethrown, so the callback still returns
                        // normally.
                        Logger.INSTANCE.ex(e);
                    }
                }
                return;
        }
    }

    @Override
    public final Object invoke(Object val) {
        Unit u = Unit.INSTANCE;
        int dispatch = this.kind;
        Object state = this.owner;
        Object list2 = null;
        switch (dispatch) {
            case 0:
                handleError((Throwable) val);
                return u;
            case 1:
                // Unboxes val, so a null value throws NullPointerException.
                onResult(((Boolean) val));
                return u;
            case 2:
                onResult(((Boolean) val));
                return u;
            case 3:
                List<ScanResult> scanResults = (List<ScanResult>) val;
                ScanStopper scanStopper = (ScanStopper) state;
                Intrinsics.checkNotNull(scanResults);
                BleScanBinding binding = scanStopper.m_Binding;
                // The binding must be set before scan results arrive. Otherwise an
                // uninitialized-property exception is thrown.
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("m_Binding");
                    throw null;
                }
                ListAdapter adapter = ((ListView) binding.lvwScanList).getAdapter();
                // Only a BleScanAdapter is updated. With any other adapter, or none, the list
                // stays as it is.
                MultiLayoutListViewAdapter adapterRef2 = adapter instanceof BleScanAdapter ? (BleScanAdapter) adapter : null;
                if (adapterRef2 != null) {
                    ArrayList<MultiLayoutListViewAdapter.ViewItem> itemList = new ArrayList<>();
                    for (ScanResult scanResult : scanResults) {
                        // Keeps the scan order and wraps each result with -1. setItemList then
                        // replaces the whole list.
                        itemList.add(new MultiLayoutListViewAdapter.ViewItem(scanResult, -1));
                    }
                    adapterRef2.setItemList(itemList);
                }
                return u;
            case 4:
                // The page id is not read, so every call refreshes the subtitle.
                Integer pageId = (Integer) val;
                ((StatusActivity) state).updateLicenceSubtitle();
                return u;
            case 5:
                String line = (String) val;
                NmeaBindingBase binding2 = ((NmeaLogFragment) state).getBinding();
                // If the view is gone, or the binding, view or adapter is missing, the update is
                // skipped without error.
                if (binding2 != null) {
                    NmeaListView nmeaListView = binding2.nmeaList;
                    if (nmeaListView != null) {
                        ListAdapter adapter3 = nmeaListView.getAdapter();
                        StringQueueAdapter adapter2 = adapter3 instanceof StringQueueAdapter ? (StringQueueAdapter) adapter3 : null;
                        if (adapter2 != null) {
                            ArrayList<String> list22 = new ArrayList<>();
                            // Lines are appended, and the view scrolls to the last row, only when
                            // popRawDataList reports that it filled list22.
                            if (((NmeaLogFragment) state).model.settingsStore.popRawDataList(list22)) {
                                adapter2.addList(list22);
                                nmeaListView.smoothScrollToPosition(adapter2.getCount() - 1);
                            }
                        }
                    }
                }
                return u;
            case 6:
                // An element that is the collection itself prints as "(this Collection)" instead
                // of being formatted again.
                return val == ((AbstractCollection) state) ? "(this Collection)" : String.valueOf(val);
            case 7:
                Intrinsics.checkNotNullParameter((String) val, "line");
                // Prefixes each line with the owner string. For example, "> " and "abc" give ">
                // abc".
                return (String) state + (String) val;
            case 8:
                Throwable exception = (Throwable) val;
                Function1 singleArgCallback = (Function1) state;
                try {
                    Throwable copy = (Throwable) singleArgCallback.invoke(exception);
                    list2 = copy;
                    // The copy is kept only if its message equals the original's message or the
                    // original's toString(). For an IllegalStateException with message "x", either
                    // "x" or "java.lang.IllegalStateException: x" is accepted, and anything else
                    // gives null.
                    if (!Intrinsics.areEqual(exception.getMessage(), copy.getMessage()) && !Intrinsics.areEqual(copy.getMessage(), exception.toString())) {
                        list2 = null;
                    }
                } catch (Throwable th) {
                    // An exception from the factory is stored as a Failure, and the return maps it
                    // to null.
                    list2 = ResultKt.createFailure(th);
                }
                return (Throwable) (list2 instanceof Failure ? null : list2);
            default:
                // Kind 9 disposes the handle here, and kind 10 and above throw from handleError.
                handleError((Throwable) val);
                return u;
        }
    }
}
