package de.eltarix.lib.core.maps

import de.eltarix.lib.core.LibInit
import de.eltarix.lib.core.coord.CoordWGS84
import de.eltarix.lib.shared.jni.JniBase

/**
 * appKey is used only once, in the init block, and is not kept as a property.
 */
class MapsAPI(appKey: LibInit.Packages) : JniBase() {
    /**
     * From google API found address entry.
     * @property isValid True if the address is found and filled.
     * @property address The address from the requested coordinates or the coordinates from the requested address.
     * @property location The coordinates from the found address or the address from the requested coordinates.
     */
    data class Result (
        var isValid: Boolean = false,
        var address: String? = null,
        var location: CoordWGS84? = null)
    {
        /**
         * Set all described properties.
         * @param lat The latitude value.
         * @param lon the longitude value.
         * @param address The address data.
         */
        fun jniSetAllData(lat: Double, lon: Double, address: String)
        {
            // isValid is set last, after location and address have both been filled.
            location = CoordWGS84(lat, lon)
            this.address = address
            isValid = true
        }
    }

    /**
     * Destroy the JNI object.
     * @param address THe native address.
     */
    override fun implDestroyJNI(address: Long) =
        jniDestroy(address)

    /**
     * attachJNI must run before useGoogleAPI. Otherwise isAttached() is false and the key is
     * silently skipped.
     */
    init {
        /** Initialize and connect to the native instance. */
        attachJNI(jniCreate())
        useGoogleAPI(appKey)
    }

    /**
     * Get the address from given coordinates.
     * @param wgs84 The coordinates with latitude/longitude/altitude where the address shall bef found.
     * @return The found address from the provided coordinates.
     */
    fun getAddress(wgs84: CoordWGS84): Result?
    {
        if (isAttached())
        {
            // Only latitude and longitude are sent. The altitude does not affect the lookup.
            val str: String? = jniGetAddress(getNativeAddress(), wgs84.latitude, wgs84.longitude)
            if (str != null)
                // The result shares the caller's wgs84 instance, so later changes to it also show
                // in the result.
                return Result(true, str, wgs84)
        }
        // A detached object and a failed lookup both return null and cannot be told apart.
        return null
    }

    /**
     * Get the location from given address.
     * @param searchAddress The address (street,housenumber, town) to find a valid coordinate.
     * @return The coordinates from the given address.
     */
    fun getLocation(searchAddress: String): Result?
    {
        if (isAttached())
            // The native call may return null. A non-null Result comes from the native side as it
            // is.
            return jniGetLocation(getNativeAddress(), searchAddress)
        return null
    }

    /**
     * Request the ellipsoid height from given coordinates.
     * @param wgs84 The coordinates lat/lon. The entry will be filled with the altitude if the request was successful.
     * @return True if the function was successful.
     */
    fun getHeight(wgs84: CoordWGS84): Boolean
    {
        if (isAttached())
        {
            /** Get the height - the altitude stays unchanged in case of errors. (return must be greater then the default value) */
            val altitude = jniGetHeight(getNativeAddress(), wgs84.latitude, wgs84.longitude,-99999.99)
            // -99999.99 is the "no height" default. The threshold sits slightly above it so that
            // an unchanged default fails the test despite rounding. For example, -99999.99 returns
            // false, while 312.5 is stored.
            if (altitude > -99999.989) {
                wgs84.altitude = altitude
                return true
            }
        }
        return false;
    }

    /**
     * Activates the usage of Google APIs.
     * @param appKey The library packages subscription tier to use in the native code.
     */
    fun useGoogleAPI(appKey: LibInit.Packages)
    {
        if (isAttached())
            // The native side receives the string form of appKey.
            jniUseGoogleAPI(getNativeAddress(), appKey.toString())
    }

    // region [JNI Support Functions]

    /** [BEGIN: Native external functions] */
    private external fun jniCreate() : Long
    private external fun jniDestroy (nativeAddress: Long)
    private external fun jniUseGoogleAPI(nativeAddress: Long, key: String)

    private external fun jniGetLocation(nativeAddress: Long, address: String) : Result?
    private external fun jniGetAddress(nativeAddress: Long, lat: Double, lon: Double) : String?
    private external fun jniGetHeight(nativeAddress: Long, lat: Double, lon: Double, defVal: Double) : Double
    /** [END: Native external functions] */

    // endregion [JNI Support Functions]
}
