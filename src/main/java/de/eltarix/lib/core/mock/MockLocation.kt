/*
 * Collects parsed NMEA sentences (GGA, GSA, GST, GSV, PTL, RMC) into one mutable buffer and turns
 * that buffer into an Android Location for mock reporting. Callers pass each parsed sentence to
 * setMockData, which picks a private setter by sentence type; the setter stores the values
 * together with that sentence's receive time. getMockLocation first runs checkReceiveTimeouts to
 * drop values from sentences that have gone stale, then builds the Location with its position,
 * accuracies and extras. reset clears every buffer and can switch the altitude mode, which only
 * affects GGA altitudes stored after the switch.
 */
package de.eltarix.lib.core.mock

import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import de.eltarix.lib.core.coord.Angle
import de.eltarix.lib.core.coord.CoordWGS84
import de.eltarix.lib.core.nmea.GGAString
import de.eltarix.lib.core.nmea.NMEAString
import de.eltarix.lib.core.nmea.NMEAUnion
import de.eltarix.lib.core.units.Units
import de.eltarix.lib.tracelog.Logger

/**
 * Being a data class, equals, hashCode and copy use only these five constructor properties, so the
 * private DOP, quality and timing fields are ignored by them.
 */
data class MockLocation ( var location     : CoordWGS84? = null,
                          var speedMpS     : Float?   = null,     //< Speed or velocity in m/s
                          var course       : Float?   = null,
                          var devPosition  : Float?   = null,
                          var devAltitude  : Float?   = null) {
    //#region Properties
    private var m_MockingAlt  : MockProvider.MockAltitude = MockProvider.MockAltitude.Ellipsoidal
    /**
     * Only used when m_MockingAlt is LocalHeight; it stays 0.0 until a PTL coordinate arrives and
     * has no receive time, so only reset clears it.
     */
    private var m_LocalHeight : Double              = 0.0      //< Local height taken from PTL coordinates
    /**
     * Receive times are compared with System.currentTimeMillis() in checkReceiveTimeouts; 0 means
     * nothing pending, so that sentence's timeout check is skipped.
     */
    private var m_RecvTimeRMC : Long                = 0
    private var m_RecvTimeGST : Long                = 0
    private var m_RecvTimeGGA : Long                = 0
    private var m_RecvTimeGSA : Long                = 0
    private var m_RecvTimeGSV : Long                = 0
    /**
     * Written by both GGA and GSA, so whichever of the two sentences arrived last supplies the
     * value.
     */
    private var m_HDop        : Float?              = null
    private var m_VDop        : Float?              = null
    private var m_PDop        : Float?              = null
    private var m_GpsQuality  : GGAString.Quality?   = null
    private var m_DGpsAge     : Float?              = null
    private var m_SatInView   : Short?              = null
    private var m_SatInUse    : Short?              = null
    //#endregion

    //#region Methods
    private fun checkReceiveTimeouts() : Long {
        // The returned time becomes the Location time. GGA values expire after 2.5 s, GSV after 60
        // s and the rest after 10 s; for example, GGA stamped 1000 and now 3600 gives 2600 > 2500,
        // so it is cleared. The position itself never expires here.
        val now = System.currentTimeMillis()

        if( m_RecvTimeGST>0 && now-m_RecvTimeGST > 10000 )
        {
            Logger.d( "clear GST: $m_RecvTimeGST | $now")
            m_RecvTimeGST = 0
            devPosition = null
            devAltitude = null
        }

        if( m_RecvTimeRMC>0 && now-m_RecvTimeRMC > 10000 )
        {
            Logger.d( "clear RMC: $m_RecvTimeRMC | $now")
            m_RecvTimeRMC = 0
            speedMpS = null
            course = null
        }

        // This also clears m_HDop when a fresher GSA had supplied it, so the accuracy estimate
        // falls back to the default until new data arrives.
        if( m_RecvTimeGGA>0 && now-m_RecvTimeGGA > 2500 )
        {
            Logger.d( "clear GGA: $m_RecvTimeGGA | $now")
            m_RecvTimeGGA = 0
            m_HDop = null
            m_DGpsAge = null
            m_GpsQuality = null
        }

        if( m_RecvTimeGSA>0 && now-m_RecvTimeGSA > 10000 )
        {
            Logger.d( "clear GSA: $m_RecvTimeGSA | $now")
            m_RecvTimeGSA = 0
            m_HDop = null
            m_PDop = null
            m_VDop = null
        }

        if( m_RecvTimeGSV>0 && now-m_RecvTimeGSV > 60000 )
        {
            Logger.d( "clear GSV: $m_RecvTimeGSV | $now")
            m_RecvTimeGSV = 0
            m_SatInUse = null
            m_SatInView = null
        }
        return now
    }

    /**
     * Maps the GGA fix quality to the numeric differential status placed in the extras; any other
     * non-null quality gives 0, and null leaves the extra out.
     */
    private val m_TrimbleDiffStatus: Int?
        get() {
           return when (m_GpsQuality) {
               null                               -> null    // undefined
               GGAString.Quality.GpsFix            -> 1       // GPS
               GGAString.Quality.DGpsFix           -> 2       // DGPS
               GGAString.Quality.RtkFixed          -> 4       // RTK
               GGAString.Quality.RtkFloat          -> 5       // RTK
               else                                -> 0       // Quality is invalid
           }
       }

    /**
     * HDOP, differential age and quality are overwritten even when data.gga is null, which clears
     * them.
     */
    private fun setGGAData( data: NMEAUnion ) {
        m_RecvTimeGGA  = data.gotGGA

        data.gga?.position?.let {
            // Creates the coordinate lazily on the first fix; later fixes are copied into the
            // existing object with assign.
            if( location==null )
                 location = CoordWGS84()
            location?.assign( it )

            // Set Altitude (optional)
            it.altitude?.let{ alt ->
                val newAlt = alt.toDouble()
                location?.let{ loc ->   loc.altitude =
                    when( m_MockingAlt ) {
                        // Adds the geoid separation to the GGA altitude, e.g. 100.0 + 47.5 =
                        // 147.5; if no geoid height is given, 0 is added.
                        MockProvider.MockAltitude.Ellipsoidal -> newAlt + (data.gga?.geoidHeight ?: 0f)
                        MockProvider.MockAltitude.Orthometric -> newAlt
                        // Replaces the altitude with the PTL height, but only when the GGA
                        // position carries an altitude.
                        MockProvider.MockAltitude.LocalHeight -> m_LocalHeight
                    }
                }
            }
        }

        m_HDop       = data.gga?.hdop
        m_DGpsAge    = data.gga?.dgpsAge
        m_GpsQuality = data.gga?.gpsQuality
    }

    /**
     * Each GSA replaces all three DOPs, including with nulls.
     */
    private fun setGSAData( data: NMEAUnion ){
        m_RecvTimeGSA = data.gotGSA

        m_HDop = data.gsa?.hdop
        m_VDop = data.gsa?.vdop
        m_PDop = data.gsa?.pdop
    }

    private fun setGSTData( data: NMEAUnion ) {
        m_RecvTimeGST = data.gotGST

        devPosition  = data.gst?.deviationPos
        devAltitude  = data.gst?.deviationAlt
    }

    private fun setGSVData( data: NMEAUnion ) {
        m_RecvTimeGSV = data.gotGSV
        m_SatInView   = data.gsv?.viewSatCount
        // The in-use count comes from the whole union, not from the GSV sentence alone.
        m_SatInUse    = data.getSatCountInUse()
    }

    private fun setPTLData( data: NMEAUnion ) {
        data.ptl?.let{
            // No receive time is stored, so this height is not subject to the timeouts.
            it.coord?.let{ coord -> m_LocalHeight = coord.altitude }
        }
    }

    /**
     * Only latitude and longitude are updated, so an altitude set earlier by GGA is kept.
     */
    private fun setRMCData( data: NMEAUnion) {
        m_RecvTimeRMC = data.gotRMC

        data.rmc?.position?.let{
            if( location == null )
                 location = CoordWGS84( it.latitude, it.longitude )
            else {
                location?.latitude = it.latitude
                location?.longitude = it.longitude
            }
        }

        speedMpS = data.getRMCSpeed( Units.Velocity.MeterPerSec )
        course   = data.rmc?.course
    }
    //#endregion

    //#region Public Methods
    fun getInvalidLocation() : Location {
        // reset() clears every field, so the result has no fix data; the times are set afterwards
        // so the Location is still current.
        val loc = Location( LocationManager.GPS_PROVIDER )
        loc.reset()                  // mark this location as invalid
        loc.time = System.currentTimeMillis()
        loc.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()

        return loc
    }

    /** Gets the Android Location object holding the internal recorded mock data values.
     *
     *  If there is no valid GPS data (LAT lon) available within the internal buffers, null
     *  will be returned.
     */
    fun getMockLocation() : Location? {
        if( location==null )
            return null

        location?.let {
        val loc = Location(LocationManager.GPS_PROVIDER)
        // Timeouts run before any buffer is read, so expired values never reach the Location.
        var lastTime = checkReceiveTimeouts()

        loc.time      = lastTime
        loc.latitude  = Angle( it.latitude ).deg
        loc.longitude = Angle( it.longitude ).deg

        // Set Altitude (optional)
        it.altitude?.let{ alt -> loc.altitude = alt.toDouble() }

        // Add Speed (optional)
        speedMpS?.let{ v -> loc.speed = v }

        // Add course (optional)
        course?.let{ crs -> loc.bearing = crs}

        // Add accuracy (optional)
        devPosition?.let{ devPos -> loc.accuracy = devPos }

        // Without a GST deviation, the accuracy is estimated as HDOP × 4.7 with HDOP at least 1:
        // HDOP 0.8 gives 4.7 m, and a missing HDOP gives 47 m.
        if( !loc.hasAccuracy() )
        {
            var accuracy = m_HDop ?: 10f
            if( accuracy<1.0f ) accuracy = 1.0f
            loc.accuracy = (accuracy * 4.7f)            // Estimate the accuracy from the HDOP
        }

        // Add Vertical Accuracy (optional)
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            // verticalAccuracyMeters only exists from API 26. The GST altitude deviation takes
            // precedence, and otherwise VDOP is clamped and scaled the same way as HDOP.
            var isSet = false

            // First try to set the vertical accuracy with the altitude standard deviation
            devAltitude?.let {
                loc.verticalAccuracyMeters = it
                isSet = true }

            if( !isSet ) {
                var vDop = m_VDop ?: 10f
                if (vDop < 1.0f) vDop = 1.0f
                loc.verticalAccuracyMeters = (vDop * 4.7f)
                // Estimate the vertical accuracy from the VDOP
            }
        }

        // Mock providers reject a Location without both time and elapsedRealtimeNanos, so both are
        // always set.
        loc.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()

        // Add some extra data into the location (optional)
        val bundle = Bundle()
        // Each extra is added only when its value is present, so a consumer must handle missing
        // keys.
        m_HDop?.let { v -> bundle.putFloat("hdop", v) }
        m_VDop?.let { v -> bundle.putFloat("vdop", v) }
        m_PDop?.let { v -> bundle.putFloat("pdop", v) }
        devAltitude?.let { v -> bundle.putFloat("vrms", v) }
        devPosition?.let { v -> bundle.putFloat("hrms", v) }
        m_DGpsAge?.let{ v -> bundle.putFloat("diffAge", v) }
        m_SatInUse?.let { v -> bundle.putInt("satellites", v.toInt()) }
        // The same satellites-in-view count is stored under two keys.
        m_SatInView?.let { v -> bundle.putInt( "totalSatInView",   v.toInt() )
                               bundle.putInt( "satellitesView",   v.toInt() ) }
        m_TrimbleDiffStatus?.let{ v -> bundle.putInt( "diffStatus", v) }

        loc.extras = bundle
        return loc
        }  ?: return null // let
    }

    /** Removes all internal buffer data.
     */
    fun reset( mockAltMode: MockProvider.MockAltitude? ) {
        // Clears every buffer including the position, so getMockLocation returns null until new
        // position data is stored.
        m_RecvTimeRMC = 0
        m_RecvTimeGST = 0
        m_RecvTimeGSV = 0
        m_RecvTimeGSA = 0
        m_RecvTimeGGA = 0
        m_LocalHeight = 0.0

        m_GpsQuality = null
        m_DGpsAge = null
        m_SatInView = null
        m_SatInUse = null
        m_HDop = null
        m_PDop = null
        m_VDop = null

        location   = null
        speedMpS = null
        course   = null
        devPosition = null
        devAltitude = null

        // A null mode keeps the current altitude mode.
        if( mockAltMode!=null )
            m_MockingAlt = mockAltMode
    }

    /** Stores the given parsed NMEA-Data to the location-Buffer.
     *
     * @param nmeaData Reference to the contents NMEA-Data.
     * @param recent Specifies which NMEA-Type this result contains.
     * @param allowRMC If "true", RMC data will be stored, else it will be ignored.
     * @return Returns "true" for GGA data, or for RMC data if allowRMC is "true".
     */
    fun setMockData( nmeaData: NMEAUnion, recent: NMEAString.NmeaType, allowRMC: Boolean ) : Boolean {
        // Each call updates only the buffers for its own sentence type; any other type is ignored.
        when( recent )  {
            NMEAString.NmeaType.Gga -> setGGAData( nmeaData )
            NMEAString.NmeaType.Gsa -> setGSAData( nmeaData )
            NMEAString.NmeaType.Gst -> setGSTData( nmeaData )
            NMEAString.NmeaType.Gsv -> setGSVData( nmeaData )
            NMEAString.NmeaType.Ptl -> setPTLData( nmeaData )
            NMEAString.NmeaType.Rmc -> {	if( allowRMC )
                                                 setRMCData( nmeaData ) }
            else -> {}
        }

        // Reports whether a fix-bearing sentence was stored: GSA, GST, GSV and PTL return false
        // even though their data was stored, and RMC with allowRMC false is neither stored nor
        // reported.
        return (allowRMC && recent == NMEAString.NmeaType.Rmc) || (recent == NMEAString.NmeaType.Gga )
    }
    //#endregion
}
