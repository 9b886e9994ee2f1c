package de.eltarix.lib.mvvm.binding.livedata

import androidx.lifecycle.MutableLiveData

/**
 * MutableLiveData that drops writes equal to the current value and reports each accepted change to
 * a single listener, tagged with a field id.
 */
open class LiveDataField<T> : MutableLiveData<T>() {

    interface IFieldChanged {
        fun onFieldChanged(pFieldId: Int)
    }

    private var m_OnChanged: IFieldChanged? = null
    /**
     * Stays -1 when the listener was registered without an id.
     */
    private var m_FieldId = -1

    open fun isUnset(): Boolean {
        return (value == null)
    }

    /**
     * Posts a task to a main thread to set the given value. So if you have a following code
     * executed in the main thread:
     * ```
     * val liveData = MutableLiveData<String>()
     * liveData.value = "a"
     * liveData.postValue("b")
     * liveData.value = "c"
     * ```
     * After the code is executed, the value will be 'c'. After the main thread is executed, its
     * observers will receive only one update with value 'c'.
     * <p>
     * Only the original active observers of the records that exist during the
     * `postValue`/`setValue` call will be notified. If you called `observe` method after the
     * `postValue/setValue` but before the execution of the posted task, observers do not get
     * notified.
     *
     * @param value The new value
     */
    override fun postValue(value: T) {
        // Compared against the value at call time, not a value still waiting to be posted. The
        // listener runs at once on the calling thread, before the posted value is applied.
        if (value != this.value) {
            super.postValue(value)
            if (m_OnChanged != null) m_OnChanged!!.onFieldChanged(m_FieldId)
        }
    }

    /**
     * Always posts and notifies, even when the value is unchanged.
     */
    fun postValueForce(value: T) {
        super.postValue(value)
        if (m_OnChanged != null) m_OnChanged!!.onFieldChanged(m_FieldId)
    }

    /**
     * Registers the given change observer and the value change callback to this LiveField.
     * @param pOnChanged The change observer
     */
    fun registerOnChanged(pOnChanged: IFieldChanged?, pFieldId: Int = -1) {
        // Holds one listener only: a new call replaces the old one, and null stops notifications.
        m_OnChanged = pOnChanged
        m_FieldId = pFieldId
    }

    /**
     * Sets the value. If there are active observers, the value will be dispatched to them.
     * <p>
     * This method must be called from the main thread. If you need to set a value from a
     * background thread, you can use [postValue]
     *
     * @param value The new value
     */
    override fun setValue(value: T) {
        // An equal value is neither stored nor reported, so observers see no repeat updates.
        if (value != this.value) {
            super.setValue(value)
            if (m_OnChanged != null) m_OnChanged!!.onFieldChanged(m_FieldId)
        }
    }

}
