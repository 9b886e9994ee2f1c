package de.eltarix.lib.utils.time

import android.os.Bundle

/**
 * Data class to hold local date/time
 */
data class SimpleDtTm(

    // Date
    var date: SimpleDate = SimpleDate(),

    // Time with tenths of a second
    var time: SimpleTime = SimpleTime()


) {


    // <editor-fold desc="PUBLIC METHODS">

    override fun equals(other: Any?): Boolean {
        return (this === other)  ||  ((other is SimpleDtTm)  &&  other.date == this.date  &&  other.time == this.time)
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    /**
     * Load from bundle with optional key prefix
     */
    fun load(bundle: Bundle, keyPrefix: String? = null): Boolean {

        return date.load(bundle, keyPrefix)  &&  time.load(bundle, keyPrefix)
    }

    /**
     * Parse date and time from string
     *
     * @param dateTime    String with date and time
     * @param inputFormat Date format: YMD or DMY
     * @return Parse success, or not
     */
    fun parse(dateTime: String, inputFormat: SimpleDate.Format): Boolean {

        return when (inputFormat) {
            SimpleDate.Format.YMD -> parseYMD(dateTime)
            SimpleDate.Format.DMY -> parseDMY(dateTime)
        }
    }

    /**
     * Reset members
     */
    fun reset() {
        date.reset()
        time.reset()
    }

    /**
     * Save to bundle with optional key prefix
     */
    fun save(bundle: Bundle, keyPrefix: String? = null) {
        date.save(bundle, keyPrefix)
        time.save(bundle, keyPrefix)
    }

    /**
     * Set all values from another one
     */
    fun set(dateTime: SimpleDtTm): SimpleDtTm {
        date.setDate(dateTime.date)
        time.setTime(dateTime.time)
        return this
    }

    /**
     * To string
     */
    override fun toString(): String {

        return date.asText(SimpleDate.Format.YMD) + " " + time

    }
    // </editor-fold>


    // <editor-fold desc="PRIVATE METHODS">

    /**
     * Parse date (day, month, year) followed by time
     */
    private fun parseDMY(dateTimeText: String): Boolean {

        val entries = dateTimeText.splitToSequence(' ').toList()
        if (entries.size == 2) {
            if (date.parse(entries[0].trim(),
                        SimpleDate.Format.DMY) && time.parse(entries[1].trim())) {
                return true
            }
        }
        reset()
        return false
    }

    /**
     * Parse date (year, month, day) followed by time
     */
    private fun parseYMD(dateTimeText: String): Boolean {

        val entries = dateTimeText.splitToSequence(' ').toList()
        if (entries.size == 2) {
            if (date.parse(entries[0].trim(),
                        SimpleDate.Format.YMD) && time.parse(entries[1].trim())) {
                return true
            }
        }
        reset()
        return false
    }
    // </editor-fold>

}
