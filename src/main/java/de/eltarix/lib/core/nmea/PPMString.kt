package de.eltarix.lib.core.nmea

import android.os.Bundle

import de.eltarix.lib.utils.time.SimpleDate
import de.eltarix.lib.utils.time.SimpleTime

/**
 * Data class holding the device status and firmware information of a PPM NMEA sentence.
 */
data class PPMString(
    var utcDate: SimpleDate? = null,    // UTC date
    var utcTime: SimpleTime? = null,    // UTC time
    var version: Char = ' ',            // Sentence version
    var hashValue: String = "",        // Hash value for identification
    var input: Short = 0,               // Active inputs
    var cpuLoad: Byte = 0,              // CPU load
    var temperature: Float = 0f,        // Temperature
    var batteryCapa: Byte = 0,          // Battery capacity
    var tiltStatus: TiltStatus = TiltStatus.Invalid, // Tilt sensor status
    var firmwareIMU: String = "",       // IMU firmware
    var firmwareBT: String = "",        // Bluetooth firmware
    var hardwareUBlox: String = "",     // Hardware name of the UBlox GPS receiver
    var firmwareUBlox: String = "",     // Firmware version of the UBlox GPS receiver
    var hardware10xx: Char = ' ',       // 10xx hardware
    var firmware10xx: String = "",      // 10xx firmware
    var powerSupply: PowerSupply = PowerSupply.Invalid  // Type of active power source
) : NMEAString() {

    /**
     * Stored in the bundle by ordinal, so reordering or inserting entries changes what older saved
     * bundles restore to.
     */
    enum class TiltStatus { Invalid, Off, PowerOn, Initialize, Active }

    /**
     * Stored in the bundle by ordinal, so the order of entries must stay fixed.
     */
    enum class PowerSupply { Invalid, Battery, USB, Ethernet, Extern }

    /**
     * Mixes every constructor property in declaration order with the usual 31 multiplier;
     * reordering the lines changes hash values but not equality.
     */
    override fun hashCode(): Int {
        var result = utcDate?.hashCode() ?: 0
        result = (31 * result) + (utcTime?.hashCode() ?: 0)
        result = (31 * result) + version.code
        result = (31 * result) + hashValue.hashCode()
        result = (31 * result) + input.toInt()
        result = (31 * result) + cpuLoad.toInt()
        result = (31 * result) + temperature.hashCode()
        result = (31 * result) + batteryCapa.toInt()
        result = (31 * result) + tiltStatus.hashCode()
        result = (31 * result) + firmwareIMU.hashCode()
        result = (31 * result) + firmwareBT.hashCode()
        result = (31 * result) + hardwareUBlox.hashCode()
        result = (31 * result) + firmwareUBlox.hashCode()
        result = (31 * result) + hardware10xx.code
        result = (31 * result) + firmware10xx.hashCode()
        result = (31 * result) + powerSupply.hashCode()
        return result
    }


    /// Setter function for access from JNI
    fun jniSetPowerSupply(supply: Char) {
        // Letter codes are accepted in either case; any other character yields Invalid.
        powerSupply = when (supply) {
            'A', 'a' -> PowerSupply.Battery
            'U', 'u' -> PowerSupply.USB
            'P', 'p' -> PowerSupply.Ethernet
            'E', 'e' -> PowerSupply.Extern
            else -> PowerSupply.Invalid
        }
    }


    /// Setter function for access from JNI
    fun jniSetTiltStatus(status: Int) {
        // The native value is shifted by one against the ordinal because Invalid takes ordinal 0;
        // for example, 0 gives Off, which has ordinal 1.
        tiltStatus = when (status) {
            0 -> TiltStatus.Off
            1 -> TiltStatus.PowerOn
            2 -> TiltStatus.Initialize
            3 -> TiltStatus.Active
            else -> TiltStatus.Invalid
        }
    }


    /// Setter function for access from JNI
    fun jniSetUtcDate(dateValue: Int, valid: Boolean) {
        // When valid is false, dateValue is ignored and the date is cleared.
        utcDate = if (valid) { SimpleDate(dateValue) } else { null }
    }


    /// Setter function for access from JNI
    fun jniSetUtcTime(timeValue: Int, valid: Boolean) {
        utcTime = if (valid) { SimpleTime(timeValue) } else { null }
    }


    /**
     * Restore this class from a bundle.
     *
     * @param bundle
     *    Bundle from where the data shall be restored
     * @param attr
     *    Attribute for discrimination from other instances during restore
     * @return
     *    Result of restoring the base class from the bundle
     */
    override fun load(bundle: Bundle, attr: String): Boolean {
        // The return value reflects only the base class; the fields restored below never change
        // it.
        var dataChanged = super.load(bundle, attr)

        // The date is kept only when SimpleDate.load returns true, otherwise it becomes null; save
        // writes nothing for a null date.
        run {
            val dateVers = SimpleDate()
            this@PPMString.utcDate =
                if (dateVers.load(bundle, getBundleKey("udt_", attr))) dateVers else null
        }
        run {
            val timeVers = SimpleTime()
            this@PPMString.utcTime =
                if (timeVers.load(bundle, getBundleKey("utm_", attr))) timeVers else null
        }

        // Key prefixes here must match those used in save, or the value falls back to its default.
        this@PPMString.version = bundle.getChar(getBundleKey("ver_", attr), ' ')
        this@PPMString.hashValue = bundle.getString(getBundleKey("hsh_", attr), "")
        this@PPMString.input = bundle.getShort(getBundleKey("inp_", attr), 0)
        this@PPMString.cpuLoad = bundle.getByte(getBundleKey("cpu_", attr), 0)
        // A missing key gives Float.MIN_VALUE, the smallest positive float, not the 0f constructor
        // default.
        this@PPMString.temperature =
            bundle.getFloat(getBundleKey("tmp_", attr), Float.MIN_VALUE)
        this@PPMString.batteryCapa = bundle.getByte(getBundleKey("bat_", attr), 0)
        // A missing key gives ordinal 0, which is Invalid; an out-of-range ordinal throws and is
        // caught below.
        try {
            this@PPMString.tiltStatus = TiltStatus
                .entries[bundle.getInt(getBundleKey("tlt_", attr), 0)]
        } catch (_: Exception) {
            this@PPMString.tiltStatus = TiltStatus.Invalid
        }
        this@PPMString.firmwareIMU = bundle.getString(getBundleKey("fwi_", attr), "")
        this@PPMString.firmwareBT = bundle.getString(getBundleKey("fwb_", attr), "")
        this@PPMString.firmwareUBlox = bundle.getString(getBundleKey("fwu_", attr), "")
        this@PPMString.firmware10xx = bundle.getString(getBundleKey("fwx_", attr), "")
        this@PPMString.hardwareUBlox = bundle.getString(getBundleKey("hwu_", attr), "")
        this@PPMString.hardware10xx = bundle.getChar(getBundleKey("hwx_", attr), ' ')
        try {
            this@PPMString.powerSupply = PowerSupply
                .entries[bundle.getInt(getBundleKey("pws_", attr), 0)]
        } catch (_: Exception) {
            this@PPMString.powerSupply = PowerSupply.Invalid
        }

        return dataChanged
    }

    /**
     * Save this class into a bundle.
     *
     * @param bundle
     *    Bundle into where the data shall be stored
     * @param attr
     *    Attribute for discrimination from other instances during save
     * @return
     *    Bundle into where the data had been stored
     */
    override fun save(bundle: Bundle, attr: String): Bundle {
        super.save(bundle, attr)

        // Null date and time are skipped rather than stored, so load can restore them as null.
        this@PPMString.utcDate?.save(bundle, getBundleKey("udt_", attr))
        this@PPMString.utcTime?.save(bundle, getBundleKey("utm_", attr))

        bundle.putChar(getBundleKey("ver_", attr), this@PPMString.version)
        bundle.putString(getBundleKey("hsh_", attr), this@PPMString.hashValue)
        bundle.putShort(getBundleKey("inp_", attr), this@PPMString.input)
        bundle.putByte(getBundleKey("cpu_", attr), this@PPMString.cpuLoad)
        bundle.putFloat(getBundleKey("tmp_", attr), this@PPMString.temperature)
        bundle.putByte(getBundleKey("bat_", attr), this@PPMString.batteryCapa)
        // The ordinal is stored, not the native code that jniSetTiltStatus accepts.
        bundle.putInt(getBundleKey("tlt_", attr), this@PPMString.tiltStatus.ordinal)
        bundle.putString(getBundleKey("fwi_", attr), this@PPMString.firmwareIMU)
        bundle.putString(getBundleKey("fwb_", attr), this@PPMString.firmwareBT)
        bundle.putString(getBundleKey("fwu_", attr), this@PPMString.firmwareUBlox)
        bundle.putString(getBundleKey("fwx_", attr), this@PPMString.firmware10xx)
        bundle.putString(getBundleKey("hwu_", attr), this@PPMString.hardwareUBlox)
        bundle.putChar(getBundleKey("hwx_", attr), this@PPMString.hardware10xx)
        bundle.putInt(getBundleKey("pws_", attr), this@PPMString.powerSupply.ordinal)

        return bundle
    }


}
