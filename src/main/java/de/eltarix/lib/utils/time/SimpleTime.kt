package de.eltarix.lib.utils.time

import android.os.Bundle
import de.eltarix.lib.tracelog.Logger
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

/**
 * Data class to hold local time
 */
data class SimpleTime(

    // Time
    var hour: Byte = 0,
    var minute: Byte = 0,
    var second: Byte = 0,
    var tenthSec: Byte = 0,          // 10th second

) {


    // <editor-fold desc="CONSTRUCTORS">

    /**
     * Constructor from time integer representation
     */
    constructor(inputTime:Int):this(){
        setTimeInt(inputTime)
    }
    // </editor-fold>


    // <editor-fold desc="PUBLIC METHODS">

    override fun equals(other: Any?): Boolean {
        return (this === other)  ||  ((other is SimpleTime)  &&  other.getAsTimeInt() == this.getAsTimeInt())
    }

    /**
     * Get time as integer representation: HH MM SS hh (hundredths of a second, max. 99)
     */
    fun getAsTimeInt(): Int {
        return hour.toInt() shl 24 or (minute.toInt() shl 16) or (second.toInt() shl 8) or (min(
            10 * abs(
                tenthSec.toInt()), 99))
    }

    override fun hashCode(): Int {
        return (hour.toString() + ":" + minute.toString() + ":" + second.toString() + "." + tenthSec.toString()).hashCode()
    }

    /**
     * Load from bundle with optional key prefix
     */
    fun load(bundle: Bundle, keyPrefix: String? = null): Boolean {

        // Hour key serves as indicator
        val keyHours = keyPrefix.orEmpty() + "hour"
        if (bundle.containsKey(keyHours)) {

            // Load
            hour = bundle.getByte(keyHours, 0)
            minute = bundle.getByte(keyPrefix.orEmpty() + "minute", 0)
            second = bundle.getByte(keyPrefix.orEmpty() + "second", 0)
            tenthSec = bundle.getByte(keyPrefix.orEmpty() + "tenth", 0)
            return true
        } else {
            return false // Signal data not available
        }
    }

    /**
     * Parse time from hours, minutes and seconds
     *
     * tenthSeconds = 0 if seconds have no fractional part
     *
     * @param timeVal  String with time; seconds may include a fractional part
     * @return Parse success, or not
     */
    fun parse(timeVal: String): Boolean {

        val fields = timeVal.splitToSequence(':').toList()
        try {
            if (fields.size == 3) {
                hour = fields[0].toByte().coerceAtMost(23)
                minute = fields[1].toByte().coerceAtMost(59)

                //Seconds with or without fractional part
                if(fields[2].indexOf('.')>=0){
                    val dSec = fields[2].toDouble()
                    second = dSec.toInt().coerceAtMost(59).toByte()
                    val tSec = dSec * 10.0 - second * 10
                    tenthSec = tSec.toInt().coerceAtMost(9).toByte()
                } else {
                    second = fields[2].toByte().coerceAtMost(59)
                    tenthSec = 0
                }

                return true
            }
        } catch (ex: Exception) {
            Logger.ex(ex)
        }
        reset()
        return false
    }

    /**
     * Reset members
     */
    fun reset() {
        hour = 0
        minute = 0
        second = 0
        tenthSec = 0
    }

    /**
     * Save to bundle with optional key prefix
     */
    fun save(bundle: Bundle, keyPrefix: String? = null) {
        bundle.putByte(keyPrefix.orEmpty() + "hour", hour)
        bundle.putByte(keyPrefix.orEmpty() + "minute", minute)
        bundle.putByte(keyPrefix.orEmpty() + "second", second)
        bundle.putByte(keyPrefix.orEmpty() + "tenth", tenthSec)
    }

    /**
     * Set time from another one
     */
    fun setTime(time: SimpleTime) {
        hour = time.hour
        minute = time.minute
        second = time.second
        tenthSec = time.tenthSec
    }

    /**
     * Set time from single values
     */
    fun setTime(hour: Int, minute: Int, second: Int, tenthSec: Int = 0) {
        this.hour = hour.toByte()
        this.minute = minute.toByte()
        this.second = second.toByte()
        this.tenthSec = tenthSec.toByte()
    }

    /**
     * Set time from integer representation : HH MM SS hh (hundredths of a second)
     */
    fun setTimeInt(timeInt: Int) {
        hour = (timeInt shr 24).toByte()
        minute = (timeInt shr 16).toByte()
        second = (timeInt shr 8).toByte()
        tenthSec = (min(timeInt and 255, 99) / 10).toByte()
    }

    /**
     * To string
     */
    override fun toString(): String {

        // Tenths of a second only if set
        return if (tenthSec > 0){

            String.format(Locale.US,
                "%02d:%02d:%02d.%02d",
                hour,
                minute,
                second,
                tenthSec*10
            )

        } else {

            String.format(Locale.US,
                "%02d:%02d:%02d",
                hour,
                minute,
                second,
            )
        }

    }
    // </editor-fold>

}
