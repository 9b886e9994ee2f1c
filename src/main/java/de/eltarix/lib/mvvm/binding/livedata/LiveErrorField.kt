/*
 * Keeps a value that can be marked as required and holds the resulting error text in the
 * observable errorInfo. Each setValue first runs preCheckErrors, which calls checkRequired with
 * the new value. If a required text is set and the value matches the empty value, the error is
 * shown and the value is not stored. clear and checkErrors work on the current value instead.
 */
package de.eltarix.lib.mvvm.binding.livedata

import androidx.databinding.ObservableField

open class LiveErrorField<T>(private val m_EmptyValue: T) : LiveDataField<T>() {
    private var m_ErrorRequired: String? = null

    val errorInfo: ErrorInfo = ErrorInfo()

    class ErrorInfo : ObservableField<String?>() {
        fun clearError() = set(null)
        fun hasError() = (get()?.isNotBlank() == true)
        override fun set(value: String?) {
            // Blank text becomes null and other text is trimmed, so hasError only needs to test
            // for non-blank text.
            val v = if (value.isNullOrBlank()) null else value.trim()
            super.set(v)
        }
    }

    private fun checkRequired(checkVal: T? = null): Boolean {
        var result = true
        if (m_ErrorRequired != null) {
            errorInfo.clearError()
            val v: T? = checkVal ?: value
            var checkRequired = (m_EmptyValue == v)
            if (!checkRequired) {
                // Example: with empty value "" and input "  ", the trimmed text equals "", so the
                // required error is set and false is returned.
                if (v is String) {
                    checkRequired = (m_EmptyValue == (v.trim()))
                }
            }
            if (checkRequired) {
                result = false
                errorInfo.set(m_ErrorRequired)
            }
        }
        return result
    }

    fun checkErrors(): Boolean {
        return checkRequired(null)
    }

    /**
     * Sets the EmptyValue set in the constructor as value
     */
    fun clear() {
        if (!isUnset()) {
            // Writes through the parent setValue, so the required check does not stop a clear.
            super.setValue(m_EmptyValue)
        }
    }

    open fun isValid(): Boolean {
        return ((!isUnset()) && (!errorInfo.hasError()))
    }

    open fun preCheckErrors(value: T): Boolean {
        errorInfo.clearError()
        return checkRequired(value)
    }

    /**
     * Sets the given errorText if Value is equal EmptyValue. Set blank to disable.
     * @param errorText: The required error text
     */
    fun setRequired(errorText: String) {
        m_ErrorRequired = if (errorText.isBlank()) null else errorText.trim()
    }

    override fun setValue(value: T) {
        if (preCheckErrors(value)) {
            super.setValue(value)
        }
    }
}
