/*
 * Serves the latest GNSS sentence data (GGA, GSA, GST, RMC, PTL, PPMS4) and a connection status as
 * read-only, single-row cursors through an Android ContentProvider. Setter methods replace the
 * stored parsed sentence or status flags, then notify the app's ContentResolver on the matching
 * content URI so observers re-query. A query goes through the UriMatcher to a builder for that
 * sentence, which maps each requested column name, ignoring case, to a current value and falls
 * back to zeros or empty text when a field is missing. onCreate registers the URI paths, takes the
 * status object from the subclass and publishes the instance that the setters use to reach a
 * resolver. While pauseLocation is set, coordinates read as 0.0 and high-precision GGA qualities
 * are reported as DGPS_FIX.
 */
package de.eltarix.lib.core.provider

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle

import de.eltarix.lib.core.enums.DeviceEnums.Source
import de.eltarix.lib.core.enums.RtcmEnums.FixMode
import de.eltarix.lib.core.nmea.GGAString
import de.eltarix.lib.core.nmea.GSAString
import de.eltarix.lib.core.nmea.GSTString
import de.eltarix.lib.core.nmea.PPMString
import de.eltarix.lib.core.nmea.PTLString
import de.eltarix.lib.core.nmea.RMCString
import de.eltarix.lib.core.provider.DataContract.DataGGA
import de.eltarix.lib.core.provider.DataContract.DataGSA
import de.eltarix.lib.core.provider.DataContract.DataGST
import de.eltarix.lib.core.provider.DataContract.DataPPMS4
import de.eltarix.lib.core.provider.DataContract.DataPTL
import de.eltarix.lib.core.provider.DataContract.DataRMC
import de.eltarix.lib.core.provider.DataContract.DataStatus
import de.eltarix.lib.tracelog.Logger


import java.util.Locale

/**
 * Subclasses supply the application context, which is used to obtain the ContentResolver, and the
 * initial GNSS status object; everything else, including URI routing and change notification, is
 * handled here.
 */
@Suppress("unused")
abstract class DataProvider : ContentProvider()
{
    //#################################################################################
    // ===============================> Embedded types <===============================

    data class GnssStatus(var inputSource: Source,
                          var isConnected: Boolean,
                          var ntripConnected: Boolean,
                          var processingRTCM: Boolean)

    //#################################################################################
    // ================================> Class inherited <===============================

    // The application context
    abstract fun getAppContext() : Context?

    // Get the GNSS status.
    abstract fun getGnssStatus(): GnssStatus

    //#################################################################################

    private var m_GGA = GGAString()
    /**
     * Latest parsed sentences. The setNmeaString overloads replace each one whole. They start as
     * freshly constructed objects, so a query made before any data arrives returns the default
     * values.
     */
    private var m_GSA = GSAString()
    private var m_GST = GSTString()
    private var m_RMC = RMCString()
    private var m_PTL = PTLString()
    /**
     * Null means no PPMS4 sentence has been received since the last disconnect. The "available"
     * column reports exactly this, and every other PPMS4 column falls back to its default while it
     * is null.
     */
    private var m_PPMS4: PPMString? = null
    /**
     * Placeholder until onCreate replaces it with getGnssStatus(). setActiveSource and
     * setNtripStatus change the fields of this object in place rather than replacing it.
     */
    private var m_GnssStatus = GnssStatus(Source.Offline, false, false, false)
    /**
     * Starts with no routes; onCreate adds the seven paths, and any URI matching none of them
     * yields NO_MATCH and falls into the else branches of query and getType.
     */
    private val m_UriMatcher = UriMatcher(UriMatcher.NO_MATCH)

    /**
     * A null projection means every column in DataGGA.PROJECTION. Values are appended in column
     * order, and unknown names are collected in skipped and removed from the header so that header
     * and row stay aligned. For example, ["latitude","foo","hdop"] gives header [latitude, hdop]
     * and a row of two values. If no column is supported, or the projection is empty, null is
     * returned.
     */
    private fun getCursorGGA(projection: Array<String>?): MatrixCursor? {

        val resultData = arrayListOf<Any>()
        val columnNames = projection?: DataGGA.PROJECTION
        val skipped = arrayListOf<String>()

        columnNames.forEach{
            when {
                // compareTo with ignoreCase true returning 0 is a case-insensitive equality test,
                // so "GPS_Quality" also matches this column.
                it.compareTo("gps_quality", true) == 0 -> {
                    when (m_GGA.gpsQuality) {
                        null ->
                            resultData.add("UNDEFINED")
                        GGAString.Quality.NoFix ->
                            resultData.add("NO_FIX")
                        GGAString.Quality.GpsFix ->
                            resultData.add("GPS_FIX")
                        GGAString.Quality.DGpsFix ->
                            resultData.add("DGPS_FIX")
                        // While pauseLocation is set, PPS, RTK fixed and RTK float are all
                        // reported as DGPS_FIX, so a paused consumer cannot see that a
                        // high-precision fix exists.
                        GGAString.Quality.PpsFix ->
                            if (pauseLocation) resultData.add("DGPS_FIX") else resultData.add("PPS_FIX")
                        GGAString.Quality.RtkFixed ->
                            if (pauseLocation) resultData.add("DGPS_FIX") else resultData.add("RTK_FIXED")
                        GGAString.Quality.RtkFloat ->
                            if (pauseLocation) resultData.add("DGPS_FIX") else resultData.add("RTK_FLOAT")
                        GGAString.Quality.Estimated ->
                            resultData.add("ESTIMATED")
                        GGAString.Quality.Manualmode ->
                            resultData.add("MANUALMODE")
                        GGAString.Quality.Simulation ->
                            resultData.add("SIMULATION")
                        // Waas quality is reported under the text ALMANAC.
                        GGAString.Quality.Waas ->
                            resultData.add("ALMANAC")
                    }
                }
                it.compareTo("longitude", true) == 0 -> {
                    // Paused location and a missing position both produce 0.0, so a reader cannot
                    // tell the two cases apart from this value alone.
                    resultData.add(if (pauseLocation) 0.0 else (m_GGA.position?.longitude ?: 0.0))
                }
                it.compareTo("latitude", true) == 0 -> {
                    resultData.add(if (pauseLocation) 0.0 else (m_GGA.position?.latitude ?: 0.0))
                }
                it.compareTo("height", true) == 0 -> {
                    resultData.add(if (pauseLocation) 0.0 else (m_GGA.position?.altitude ?: 0.0))
                }
                it.compareTo("tracked_sats", true) == 0 -> {
                    resultData.add(m_GGA.usedSatCount ?: 0)
                }
                it.compareTo("dgps_age", true) == 0-> {
                    // Missing numeric fields default to 0f or 0 so that each column keeps a
                    // consistent numeric type instead of holding null.
                    resultData.add(m_GGA.dgpsAge ?: 0f)
                }
                it.compareTo("dgps_station", true) == 0-> {
                    resultData.add(m_GGA.dgpsStation ?: 0)
                }
                it.compareTo("hdop", true) == 0-> {
                    resultData.add(m_GGA.hdop ?: 0f)
                }
                it.compareTo("geoid_height", true) == 0 -> {
                    resultData.add(m_GGA.geoidHeight ?: 0f)
                }
                it.compareTo("utc_time", true) == 0-> {
                    // With no time available the column holds an empty string.
                    resultData.add(m_GGA.utcTime?.toString() ?: "")
                }
                else -> {
                    // Unsupported names are logged and skipped instead of failing the whole query.
                    Logger.e("Unsupported GGA-column: $it")
                    skipped.add(it)
                }
            }
        }

        // Return a cursor containing the resulting row (if from any)
        return if (resultData.isEmpty()) {
            null
        } else {
            // The header excludes every skipped name, so its length equals resultData's size.
            // MatrixCursor.addRow rejects a row whose size differs from the column count.
            MatrixCursor(columnNames.filterNot { it in skipped }.toTypedArray(), 1).apply {
                addRow(resultData)
            }
        }
    }

    /**
     * Same pattern as the GGA builder, with pdop, hdop and vdop from the last GSA sentence. A
     * missing value reads as 0f, and unknown columns are dropped from the header.
     */
    private fun getCursorGSA(projection: Array<String>?): MatrixCursor? {

        val resultData = arrayListOf<Any>()
        val columnNames = projection?: DataGSA.PROJECTION
        val skipped = arrayListOf<String>()

        columnNames.forEach {
            when {
                it.compareTo("pdop", true) == 0 -> {
                    resultData.add(m_GSA.pdop ?: 0f)
                }
                it.compareTo("hdop", true) == 0 -> {
                    resultData.add(m_GSA.hdop ?: 0f)
                }
                it.compareTo("vdop", true) == 0 -> {
                    resultData.add(m_GSA.vdop ?: 0f)
                }
                else -> {
                    Logger.e("Unsupported GSA-column: $it")
                    skipped.add(it)
                }
            }
        }

        // Return a cursor containing the resulting row (if from any)
        return if (resultData.isEmpty()) {
            null
        } else {
            MatrixCursor(columnNames.filterNot { it in skipped }.toTypedArray(), 1).apply {
                addRow(resultData)
            }
        }
    }

    /**
     * Same pattern as the GGA builder for the two GST deviations, altitude and position,
     * defaulting to 0f.
     */
    private fun getCursorGST(projection: Array<String>?): MatrixCursor? {

        val resultData = arrayListOf<Any>()
        val columnNames = projection?: DataGST.PROJECTION
        val skipped = arrayListOf<String>()

        columnNames.forEach {
            when {
                it.compareTo("dev_alt", true) == 0 -> {
                    resultData.add(m_GST.deviationAlt ?: 0f)
                }
                it.compareTo("dev_pos", true) == 0 -> {
                    resultData.add(m_GST.deviationPos ?: 0f)
                }
                else -> {
                    Logger.e("Unsupported GST-column: $it")
                    skipped.add(it)
                }
            }
        }

        // Return a cursor containing the resulting row (if from any)
        return if (resultData.isEmpty()) {
            null
        } else {
            MatrixCursor(columnNames.filterNot { it in skipped }.toTypedArray(), 1).apply {
                addRow(resultData)
            }
        }
    }

    /**
     * Every field is read through the nullable m_PPMS4, so before any PPMS4 sentence, or after a
     * disconnect, all columns hold defaults and "available" is false.
     */
    private fun getCursorPPMS4(projection: Array<String>?): MatrixCursor? {

        val resultData = arrayListOf<Any>()
        val columnNames = projection?: DataPPMS4.PROJECTION
        val skipped = arrayListOf<String>()

        columnNames.forEach {
            when {
                it.compareTo("available", true) == 0 -> {
                    resultData.add((m_PPMS4 != null))
                }
                it.compareTo("version", true) == 0 -> {
                    // A character column, so its default is a blank char rather than a string.
                    resultData.add(m_PPMS4?.version ?: ' ')
                }
                it.compareTo("input", true) == 0 -> {
                    resultData.add(m_PPMS4?.input ?: 0)
                }
                it.compareTo("cpu_load", true) == 0 -> {
                    resultData.add(m_PPMS4?.cpuLoad ?: 0)
                }
                it.compareTo("temperature", true) == 0 -> {
                    resultData.add(m_PPMS4?.temperature ?: 0f)
                }
                it.compareTo("battery_capa", true) == 0 -> {
                    resultData.add(m_PPMS4?.batteryCapa ?: 0)
                }
                it.compareTo("power_supply", true) == 0 -> {
                    // Enum names are upper-cased with Locale.ROOT so the text does not depend on
                    // the device locale. With no sentence or no value the column holds an empty
                    // string.
                    resultData.add(m_PPMS4?.powerSupply?.toString()?.uppercase(Locale.ROOT) ?: "")
                }
                it.compareTo("tilt_status", true) == 0 -> {
                    resultData.add(m_PPMS4?.tiltStatus?.toString()?.uppercase(Locale.ROOT) ?: "")
                }
                it.compareTo("hw_version", true) == 0 -> {
                    resultData.add(m_PPMS4?.hardware10xx ?: ' ')
                }
                it.compareTo("fw_version", true) == 0-> {
                    resultData.add(m_PPMS4?.firmware10xx ?: "")
                }
                else -> {
                    Logger.e("Unsupported PPMS4-column: $it")
                    skipped.add(it)
                }
            }
        }

        // Return a cursor containing the resulting row (if from any)
        return if (resultData.isEmpty()) {
            null
        } else {
            MatrixCursor(columnNames.filterNot { it in skipped }.toTypedArray(), 1).apply {
                addRow(resultData)
            }
        }
    }

    /**
     * Same pattern as the GGA builder for the PTL coordinate, RTCM fix mode and transformation
     * error code. easting, northing and height are zeroed while pauseLocation is set.
     */
    private fun getCursorPTL(projection: Array<String>?): MatrixCursor? {

        val resultData = arrayListOf<Any>()
        val columnNames = projection?: DataPTL.PROJECTION
        val skipped = arrayListOf<String>()

        columnNames.forEach {
            when {
                it.compareTo("easting", true) == 0 -> {
                    resultData.add(if (pauseLocation) 0.0 else (m_PTL.coord?.easting ?: 0.0))
                }
                it.compareTo("northing", true) == 0 -> {
                    resultData.add(if (pauseLocation) 0.0 else (m_PTL.coord?.northing ?: 0.0))
                }
                it.compareTo("height", true) == 0 -> {
                    resultData.add(if (pauseLocation) 0.0 else (m_PTL.coord?.altitude ?: 0.0))
                }
                it.compareTo("rtcm_fix", true) == 0 -> {
                    // A missing fix mode yields an empty string; each known mode maps to a FIX_
                    // text.
                    when (m_PTL.fixMode) {
                        null -> {
                            resultData.add("")
                        }
                        FixMode.Off -> {
                            resultData.add("FIX_OFF")
                        }
                        FixMode.System -> {
                            resultData.add("FIX_SYS")
                        }
                        FixMode.XYZ -> {
                            resultData.add("FIX_XYZ")
                        }
                        FixMode.XY -> {
                            resultData.add("FIX_XY")
                        }
                        FixMode.Z -> {
                            resultData.add("FIX_Z")
                        }
                    }
                }
                it.compareTo("trans_error", true) == 0 -> {
                    resultData.add(m_PTL.errorCode)
                }
                else -> {
                    Logger.e("Unsupported PTL-column: $it")
                    skipped.add(it)
                }
            }
        }

        // Return a cursor containing the resulting row (if from any)
        return if (resultData.isEmpty()) {
            null
        } else {
            MatrixCursor(columnNames.filterNot { it in skipped }.toTypedArray(), 1).apply {
                addRow(resultData)
            }
        }
    }

    /**
     * Same pattern as the GGA builder for the last RMC sentence; latitude and longitude are zeroed
     * while pauseLocation is set.
     */
    private fun getCursorRMC(projection: Array<String>?): MatrixCursor? {

        val resultData = arrayListOf<Any>()
        val columnNames = projection?: DataRMC.PROJECTION
        val skipped = arrayListOf<String>()

        columnNames.forEach {
            when {
                it.compareTo("utc_time", true) == 0 -> {
                    resultData.add(m_RMC.utcTime?.toString() ?: "")
                }
                it.compareTo("nav_status", true) == 0 -> {
                    // 1 only for FixStatus.Valid; any other status, including null, gives 0. The
                    // value is stored as a Byte.
                    resultData.add((if (m_RMC.fixStatus==RMCString.FixStatus.Valid) 1 else 0).toByte())
                }
                it.compareTo("latitude", true) == 0 -> {
                    resultData.add(if (pauseLocation) 0.0 else (m_RMC.position?.latitude ?: 0.0))
                }
                it.compareTo("longitude", true) == 0 -> {
                    resultData.add(if (pauseLocation) 0.0 else (m_RMC.position?.longitude ?: 0.0))
                }
                it.compareTo("speed", true) == 0 -> {
                    resultData.add(m_RMC.speed ?: 0f)
                }
                it.compareTo("course", true) == 0 -> {
                    resultData.add(m_RMC.course ?: 0f)
                }
                it.compareTo("variation", true) == 0 -> {
                    resultData.add(m_RMC.variation ?: 0f)
                }
                else -> {
                    Logger.e("Unsupported RMC-column: $it")
                    skipped.add(it)
                }
            }
        }

        // Return a cursor containing the resulting row (if from any)
        return if (resultData.isEmpty()) {
            null
        } else {
            MatrixCursor(columnNames.filterNot { it in skipped }.toTypedArray(), 1).apply {
                addRow(resultData)
            }
        }
    }

    /**
     * Unlike the other builders, an unknown column throws IllegalArgumentException instead of
     * being skipped. That is why the header here uses columnNames unfiltered.
     */
    private fun getCursorStatus(projection: Array<String>?): MatrixCursor? {

        val resultData = arrayListOf<Any>()
        val columnNames = projection?: DataStatus.PROJECTION

        columnNames.forEach {
            when {
                it.compareTo("input_type", true) == 0 -> {
                    // Text comes from getInputSourceAsText, which collapses several source kinds
                    // into one label.
                    resultData.add(getInputSourceAsText())
                }
                it.compareTo("dev_connected", true) == 0 -> {
                    // Booleans are exposed as Byte 1 or 0, matching the RMC nav_status encoding.
                    resultData.add((if (m_GnssStatus.isConnected) 1 else 0).toByte())
                }
                it.compareTo("ntrip_connected", true) == 0 -> {
                    resultData.add((if (m_GnssStatus.ntripConnected) 1 else 0).toByte())
                }
                it.compareTo("processing_rtcm", true) == 0 -> {
                    resultData.add((if (m_GnssStatus.processingRTCM) 1 else 0).toByte())
                }
                else -> {
                    throw IllegalArgumentException("Unsupported status column: $it")
                }
            }
        }

        // Return a cursor containing the resulting row (if from any)
        return if (resultData.isEmpty()) {
            null
        } else {
            MatrixCursor(columnNames, 1).apply {
                addRow(resultData)
            }
        }
    }

    //#################################################################################
    // =================================> Overide dummies <=============================
    //#################################################################################

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // The provider defines no custom calls; every call is logged and answered with null.
        Logger.e("Calling unsupported DataProvider call method")
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        Logger.e("Calling unsupported DataProvider delete method")
        // Reports zero deleted rows; nothing is ever removed.
        return 0 // Write access no allowed
    }

    /**
     * Each path returns at most one row, so all types use the single-item cursor MIME prefix; an
     * unmatched URI has no type.
     */
    override fun getType(uri: Uri): String? {
        return when (m_UriMatcher.match(uri)) {
            URI_GGA -> "vnd.android.cursor.item/de.eltarix.gga"
            URI_GSA -> "vnd.android.cursor.item/de.eltarix.gsa"
            URI_GST -> "vnd.android.cursor.item/de.eltarix.gst"
            URI_PTL -> "vnd.android.cursor.item/de.eltarix.ptl"
            URI_RMC -> "vnd.android.cursor.item/de.eltarix.rmc"
            URI_STAT -> "vnd.android.cursor.item/de.eltarix.status"
            URI_PMS4 -> "vnd.android.cursor.item/de.eltarix.ppms4"
            else -> null // = invalid type
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        Logger.e("Calling unsupported DataProvider insert method")
        return null // no rows should be inserted
    }

    /**
     * Must run before query or getType can match anything, and before the setters can send
     * notifications, because it fills m_UriMatcher and sets dataProvider.
     */
    override fun onCreate(): Boolean {
        Logger.d("Create GNSS Data-Provider")

        // Each path under the gnssdata authority maps to one code from the companion; any other
        // path or authority does not match.
        m_UriMatcher.addURI("de.eltarix.provider.gnssdata", "gga", URI_GGA)
        m_UriMatcher.addURI("de.eltarix.provider.gnssdata", "gsa", URI_GSA)
        m_UriMatcher.addURI("de.eltarix.provider.gnssdata", "gst", URI_GST)
        m_UriMatcher.addURI("de.eltarix.provider.gnssdata", "rmc", URI_RMC)
        m_UriMatcher.addURI("de.eltarix.provider.gnssdata", "ptl", URI_PTL)
        m_UriMatcher.addURI("de.eltarix.provider.gnssdata", "status", URI_STAT)
        m_UriMatcher.addURI("de.eltarix.provider.gnssdata", "ppms4", URI_PMS4)

        // Get the GNSS status instance
        m_GnssStatus = getGnssStatus()

        // Set static member
        dataProvider = this

        // Finish creating a successful ContentProvider
        return true
    }

    /**
     * selection, selectionArgs and sortOrder are ignored; the URI alone selects the builder, and
     * the projection selects and orders the columns.
     */
    override fun query(uri: Uri, projection: Array<String>?,
                       selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor? {

        val cursor = when (m_UriMatcher.match(uri)) {
            URI_GGA  -> getCursorGGA(projection)
            URI_GSA  -> getCursorGSA(projection)
            URI_GST  -> getCursorGST(projection)
            URI_RMC  -> getCursorRMC(projection)
            URI_PTL  -> getCursorPTL(projection)
            URI_STAT -> getCursorStatus(projection)
            URI_PMS4 -> getCursorPPMS4(projection)
            else     -> { Logger.e("Unsupported URI: $uri"); null }
        }

        // Registering the notification URI lets the notifyChange calls in the setters invalidate
        // cursors handed out here.
        if (cursor != null) {
            // If no resolver can be obtained, the cursor is still returned but is not tied to
            // change notifications.
            m_ContentResolver?.also { cursor.setNotificationUri(it, uri) }
        }
        return cursor
    }

    /**
     * Reports zero updated rows; data only changes through the setter methods.
     */
    override fun update(uri: Uri, values: ContentValues?,
                        selection: String?, selectionArgs: Array<String>?): Int {
        Logger.e("Calling unsupported GNSSDataProvider update method")
        return 0
    }

    //#################################################################################
    // ===================================> Setter <=====================================

    var pauseLocation: Boolean = false

    /**
     * The value is stored on this instance, while the change notice goes through the companion's
     * dataProvider. If onCreate has not run yet, the data is still stored but no observer is told.
     */
    fun setNmeaString(gga: GGAString) {
        m_GGA = gga
        dataProvider?.also { writeProvider ->
            writeProvider.m_ContentResolver?.also {
                it.notifyChange(DataGGA.CONTENT_URI, null)
            }
        }
    }

    fun setNmeaString(gsa: GSAString) {
        m_GSA = gsa
        dataProvider?.also { writeProvider ->
            writeProvider.m_ContentResolver?.also {
                it.notifyChange(DataGSA.CONTENT_URI, null)
            }
        }
    }

    fun setNmeaString(gst: GSTString) {
        m_GST = gst
        dataProvider?.also { writeProvider ->
            writeProvider.m_ContentResolver?.also {
                it.notifyChange(DataGST.CONTENT_URI, null)
            }
        }
    }

    fun setNmeaString(rmc: RMCString) {
        m_RMC = rmc
        dataProvider?.also { writeProvider ->
            writeProvider.m_ContentResolver?.also {
                it.notifyChange(DataRMC.CONTENT_URI, null)
            }
        }
    }

    fun setNmeaString(ptl: PTLString) {
        m_PTL = ptl
        dataProvider?.also { writeProvider ->
            writeProvider.m_ContentResolver?.also {
                it.notifyChange(DataPTL.CONTENT_URI, null)
            }
        }
    }

    /**
     * Stays set until setActiveSource reports a disconnected source, which clears it back to null.
     */
    fun setNmeaString(ppms4: PPMString) {
        m_PPMS4 = ppms4
        dataProvider?.also { writeProvider ->
            writeProvider.m_ContentResolver?.also {
                it.notifyChange(DataPPMS4.CONTENT_URI, null)
            }
        }
    }

    /**
     * SendEcho and Offline both collapse to Offline and mark the device disconnected; any other
     * source is stored as given and marks it connected. For example, USB gives dev_connected 1 and
     * input_type "GPS_USB".
     */
    fun setActiveSource(inputSource: Source) {
        m_GnssStatus.inputSource = when (inputSource) {
            Source.SendEcho,
            Source.Offline -> {
                m_GnssStatus.isConnected = false
                Source.Offline
            }
            else -> {
                m_GnssStatus.isConnected = true
                inputSource
            }
        }
        // Observers of the status URI are notified after both inputSource and isConnected have
        // been updated.
        dataProvider?.also { writeProvider ->
            writeProvider.m_ContentResolver?.also {
                it.notifyChange(DataStatus.CONTENT_URI, null)
            }
        }
        // On disconnect the PPMS4 data is discarded, so the next PPMS4 query reports available as
        // false with default values.
        if (!m_GnssStatus.isConnected)
            m_PPMS4 = null
    }

    /**
     * Both flags change together before a single status notification is sent.
     */
    fun setNtripStatus(ntripConnected: Boolean, processingRTCM: Boolean) {
        m_GnssStatus.ntripConnected = ntripConnected
        m_GnssStatus.processingRTCM = processingRTCM
        dataProvider?.also { writeProvider ->
            writeProvider.m_ContentResolver?.also {
                it.notifyChange(DataStatus.CONTENT_URI, null)
            }
        }
    }

    //#################################################################################
    // ==============================> Private methods <=================================

    private fun getInputSourceAsText() : String {
        // Both Bluetooth kinds share one label, File is reported as simulation, and Offline or any
        // unlisted source reads as GPS_OFFLINE.
        return when (m_GnssStatus.inputSource) {
            Source.OnBoardGPS -> "GPS_ONBOARD"
            Source.USB -> "GPS_USB"
            Source.BtClassic,
            Source.BtLowEnergy -> "GPS_BLUETOOTH"
            Source.TcpIp -> "GPS_TCPIP"
            Source.ComPort -> "GPS_SERIAL"
            Source.File -> "GPS_SIMULATION"
            else -> "GPS_OFFLINE"
        }
    }

    /**
     * Evaluated again on every access and never cached. An exception from getAppContext is logged
     * and turned into null, so notifications and notification URIs are silently skipped instead of
     * failing.
     */
    private val m_ContentResolver: ContentResolver?
        get() {
            return try {
                getAppContext()?.contentResolver
            } catch (e: Exception) {
                Logger.e(e, "Get resolver:")
                null
            }
        }

    //#################################################################################
    // ===================================> Companion <==================================

    companion object {
        /**
         * Match codes handed to UriMatcher; they must stay distinct and differ from NO_MATCH for
         * routing in query and getType to work.
         */
        private const val URI_GGA = 1
        private const val URI_GSA = 2
        private const val URI_GST = 3
        private const val URI_PTL = 4
        private const val URI_RMC = 5
        private const val URI_STAT = 6
        private const val URI_PMS4 = 7

        /**
         * Set in onCreate to the most recently created instance and readable from anywhere. The
         * setters send their change notices through it.
         */
        var dataProvider: DataProvider? = null
            private set
    }
}
