/*
 * Integer counter that changes on every fire, so observers see a new value each time; usePost
 * selects postValue instead of setValue.
 */
package de.eltarix.lib.mvvm.binding.livedata;

public final class LiveDataTrigger extends LiveDataField<Integer> {
    public final void fireTrigger(boolean usePost) {
        Integer nextValue;
        Integer current = (Integer) getValue();
        if (current == null) {
            nextValue = 1;
        } else {
            // A null value starts the counter at 1; otherwise 5 becomes 6, and Integer.MAX_VALUE
            // wraps to a negative number.
            nextValue = Integer.valueOf(current.intValue() + 1);
        }
        int intValue = nextValue.intValue();
        if (usePost) {
            postValue(Integer.valueOf(intValue));
        } else {
            setValue(Integer.valueOf(intValue));
        }
    }
}
