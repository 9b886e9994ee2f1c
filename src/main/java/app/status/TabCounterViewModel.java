package app.status;

import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;
import de.eltarix.lib.mvvm.model.TabActivityViewModel;
import de.eltarix.lib.tracelog.Logger;

public final class TabCounterViewModel extends TabActivityViewModel {
    public final LiveDataField<Integer> counter = new LiveDataField<>();

    // ------------------ INIT -------------------------------------------------------------

    public TabCounterViewModel() {
        Logger.INSTANCE.d("ctor");
    }

    // ------------------ METHODS -------------------------------------------------------------

    @Override
    public void onMasterDataChanged(int masterType) {

        // Only master type 1 counts; every other type leaves the counter unchanged.
        if(1 == masterType) {

            // increment counter
            Integer value = counter.getValue();
            // An unset counter counts as 0, so the first change posts 1.
            if(value == null) value = 0;

            counter.postValue(value.intValue() + 1);
        }
    }

}
