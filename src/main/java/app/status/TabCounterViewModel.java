/*
 * Counts master-data changes of type 1 and publishes the running total. Other types are ignored.
 * The increment runs under a lock and starts from the last number posted, since a posted value may
 * not yet be visible through getValue.
 */
package app.status;

import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;
import de.eltarix.lib.mvvm.model.TabActivityViewModel;
import de.eltarix.lib.tracelog.Logger;

public final class TabCounterViewModel extends TabActivityViewModel {
    public final LiveDataField<Integer> counter = new LiveDataField<>();
    private final Object counterLock = new Object();
    /**
     * After the first post this is the source of the count. It is null until then.
     */
    private Integer lastPostedValue;

    // ------------------ INIT -------------------------------------------------------------

    public TabCounterViewModel() {
        Logger.INSTANCE.d("ctor");
    }

    // ------------------ METHODS -------------------------------------------------------------

    @Override
    public void onMasterDataChanged(int masterType) {

        if(1 == masterType) {

            synchronized (counterLock) {
                // increment counter
                Integer value = lastPostedValue != null ? lastPostedValue : counter.getValue();
                // With nothing posted or stored, counting starts at 0, so the first change posts
                // 1.
                if(value == null) value = 0;

                lastPostedValue = value.intValue() + 1;
                counter.postValue(lastPostedValue);
            }
        }
    }

}
