package de.eltarix.lib.utils.time

import android.annotation.SuppressLint
import android.os.Bundle
import de.eltarix.lib.tracelog.Logger
import java.util.Calendar
import java.util.Locale

/**
 * Data class to hold local date (without time)
 */
data class SimpleDate @JvmOverloads constructor(

    // Date
    var year: Short = 1900,
    var month: Byte = 1,
    var day: Byte = 1,

    ) {


    // <editor-fold desc="CONSTRUCTORS">

    /**
     * Constructor from date integer representation : YYYY MM DD
     */
    constructor(inputDate:Int):this(){
        setDateInt(inputDate)
    }
    // </editor-fold>


    // <editor-fold desc="PUBLIC METHODS">

    /**
     * Format flag
     */
    enum class Format {
        DMY,
        YMD
    }

    override fun equals(other: Any?): Boolean {
        return (this === other)  ||  ((other is SimpleDate)  &&  other.asDateInt == this.asDateInt)
    }

    override fun hashCode(): Int {
        return (year.toString() + "-" + month.toString() + "-" + day.toString()).hashCode()
    }

    /**
     * Get date as integer representation: YYYY MM DD
     */
    val asDateInt: Int
        get() {
            return year.toInt() shl 16 or (month.toInt() shl 8) or day.toInt()
        }

    /**
     * Get as system date
     */
    @get:SuppressLint("SuspiciousIndentation")
    val asSystemDate: Calendar?
        get() {
            try{
                return Calendar.getInstance()
                    .apply { this.set(year.toInt(), month - 1, day.toInt()) }.apply {
                        set(Calendar.HOUR, 0)
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE,0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }
            } catch (ex: ArrayIndexOutOfBoundsException){
                Logger.ex(ex)
                return null
            }
        }


    /**
     * Get date as text
     */
    fun asText(format: Format): String {
        return when (format) {
            Format.YMD -> String.format(Locale.US, "%04d-%02d-%02d", year, month, day)
            Format.DMY -> String.format(Locale.US, "%02d.%02d.%04d", day, month, year)
        }
    }

    /**
     * Check if date is unset (1900-01-01 or 0-0-0)
     */
    val isUnset: Boolean
        get() {
            return ((year == 1900.toShort() && month == 1.toByte() && day == 1.toByte())
                    || (year == 0.toShort() && month == 0.toByte() && day == 0.toByte()))
        }

    /**
     * Load from bundle with optional key prefix
     */
    fun load(bundle: Bundle, keyPrefix: String? = null): Boolean {
        //Year key serves as indicator
        val keyYear = keyPrefix.orEmpty() + "year"

        //Check if data is in bundle
        if (bundle.containsKey(keyYear)) {

            // Load
            year = bundle.getShort(keyYear, 1900)
            month = bundle.getByte(keyPrefix.orEmpty() + "month", 0)
            day = bundle.getByte(keyPrefix.orEmpty() + "day", 0)
            return true

        } else {
            // Signal data not available
            return false
        }
    }

    /**
     * Parse date from string
     *
     * @param dateVal     String with date
     * @param inputFormat Date format: YMD or DMY
     * @return Parse success, or not
     */
    fun parse(dateVal: String, inputFormat: Format): Boolean {
        return when (inputFormat) {
            Format.YMD -> parseYMD(dateVal)
            Format.DMY -> parseDMY(dateVal)
        }
    }

    /**
     * Clear
     */
    fun reset() {
        year = 1900
        month = 1
        day = 1
    }

    /**
     * Save to bundle with optional key prefix
     */
    fun save(bundle: Bundle, keyPrefix: String? = null) {
        bundle.putShort(keyPrefix.orEmpty() + "year", year)
        bundle.putByte(keyPrefix.orEmpty() + "month", month)
        bundle.putByte(keyPrefix.orEmpty() + "day", day)
    }

    /**
     * Set date from another one
     */
    fun setDate(date: SimpleDate) {
        year = date.year
        month = date.month
        day = date.day
    }

    /**
     * Set date from single values
     */
    fun setDate(year: Int, month: Int, day: Int) {
        this.year = year.toShort()
        this.month = month.toByte()
        this.day = day.toByte()
    }

    /**
     * Set date from c-style integer representation : YYYY MM DD
     */
    fun setDateInt(dateInt: Int) {
        year = (dateInt shr 16).toShort()
        month = (dateInt shr 8).toByte()
        day = dateInt.toByte()
    }

    /**
     * To string
     */
    override fun toString(): String {
        return asText(Format.YMD)
    }

    /**
     * Set date to today
     */
    fun today(): SimpleDate {
        val c = Calendar.getInstance()
        year = c[Calendar.YEAR].toShort()
        month = (c[Calendar.MONTH] + 1).toByte()
        day = c[Calendar.DAY_OF_MONTH].toByte()
        return this
    }
    // </editor-fold>


    // <editor-fold desc="PRIVATE METHODS">

    /**
     * Parse date given as day, month, year
     */
    private fun parseDMY(dateText: String): Boolean {
        val fields = dateText.splitToSequence('.').toList()
        try {
            if (fields.size == 3) {
                val cal = Calendar.getInstance()
                cal.set(fields[2].toInt(), fields[1].toInt() - 1, fields[0].toInt())
                year = cal[Calendar.YEAR].toShort()
                month = (cal[Calendar.MONTH] + 1).toByte()
                day = cal[Calendar.DAY_OF_MONTH].toByte()
                return true
            }
        } catch (ex: Exception) {
            Logger.ex(ex)
        }
        reset()
        return false
    }

    /**
     * Parse date given as year, month, day
     */
    private fun parseYMD(dateText: String): Boolean {
        val fields = dateText.splitToSequence('-').toList()
        try {
            if (fields.size == 3) {
                val cal = Calendar.getInstance()
                cal.set(fields[0].toInt(), fields[1].toInt() - 1, fields[2].toInt())
                year = cal[Calendar.YEAR].toShort()
                month = (cal[Calendar.MONTH] + 1).toByte()
                day = cal[Calendar.DAY_OF_MONTH].toByte()
                return true
            }
        } catch (ex: Exception) {
            Logger.ex(ex)
        }
        reset()
        return false
    }
    // </editor-fold>

}
