package app.gnss

import android.content.Context
import androidx.preference.PreferenceManager
import app.prefs.AppSettings
import app.store.FileResolver
import de.eltarix.lib.core.http.HttpErrorInfo
import de.eltarix.lib.core.lic.Licence
import de.eltarix.lib.mvvm.model.MasterModel
import de.eltarix.lib.tracelog.FbCrashLogger
import de.eltarix.lib.tracelog.Logger
import de.eltarix.lib.tracelog.TraceLog
import de.eltarix.ppmcommander.R
import de.eltarix.ppmcommander.main.MainSvc
import de.eltarix.ppmcommander.prefs.model.PrefsActivity
import java.io.File
import java.lang.ref.WeakReference
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manages objects, functions, states and communication channels of this application.
 *
 * **This class represents the top level [MasterModel] of this application!**
 */
class AppModel: MasterModel(), Licence.ILicOnlineCheck {
    //==============================================================================================
    // Public parameters and data
    //==============================================================================================
    @JvmField var licence: Licence? = null

    /** Current demo licence available? */
    val isDemoLicence get() = licence?.isDemoMode() ?: false
    /** Current PRO licence available? */
    val isProLicence get() = licence?.isProMode() ?: false

    /**
     * Set in init. Reading it earlier, as openLogFile and getAppFolderPath do, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appFolderPath : File
    @JvmField var mainServiceRef: WeakReference<MainSvc>? = null

    //==============================================================================================
    // Receivers and transmitters.
    //==============================================================================================
    @JvmField val inputSources = AppSettings()
    @JvmField val settingsStore = NmeaDataRelay()

    //==============================================================================================
    // Public methods for inspecting properties.
    //==============================================================================================

    @JvmName("getAppFolderPathString")
    fun getAppFolderPath(): String = appFolderPath.absolutePath

    /**
     * Null when no service is set or the service has already been collected.
     */
    fun getMainService(): MainSvc? = mainServiceRef?.get()

    /**
     * Returns -1 when there is no licence object or no current licence.
     */
    fun getLicenceExpiresIn() = licence?.currentLicence?.expiresIn ?: -1

    //==============================================================================================
    // Subscriber and activator methods for controlled accesses.
    //==============================================================================================
    /** Directory of the NMEA log files */
    @JvmField var logDir = ""
    /** Directory of the licence file */
    @JvmField var licDir = ""
    /** Path of the reference system file RefSys.csl */
    @JvmField var refSysPath = ""

    /**
     * Requests a DEMO licence in a background coroutine.
     *
     * **The callback method MUST be on the UI-Thread.**
     *
     * @param callback: Callback to call after finishing the request with the HTTP error of the request, if any.
     */
    suspend fun requestDemoLic(activity: PrefsActivity, callback: (HttpErrorInfo?) -> Unit){
        Logger.d("request demo licence")
        val licInfo: Licence.LicInfo? = withContext(Dispatchers.IO) {
            // Before init creates the licence, nothing is requested and the callback receives
            // null, as for a request without an HTTP error.
            val info = licence?.requestDemoLicence(Licence.LicApp.PPMCommander, 300, licDir)
            // The demo flag is stored if the licence is in demo mode or the request returned
            // status Demo, under the key AppSettings reads.
            if (licence?.isDemoMode() == true || info?.status == Licence.Status.Demo) {
                inputSources.licDemoRequested = true
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putBoolean("pref_lic_demo_requested", true).apply()
            }
            info
        }
        // withContext returns to the caller's context, so the callback runs on the UI thread only
        // when this function is called from there.
        callback(licInfo?.httpError)
        fireMasterDataUpdate(1)
    }

    /**
     * Requests a PRO licence in a background coroutine.
     *
     * **The callback method MUST be on the UI-Thread.**
     *
     * @param ProLicReq: Request object of the PRO licence.
     * @param callback: Callback to call after finishing the request with the HTTP error of the request, if any.
     */
    suspend fun requestProLic(ProLicReq: Licence.LicInfo, callback: (HttpErrorInfo?) -> Unit){
        Logger.d("request PRO licence")
        // Read before the request, since the request may change the licence state.
        val demoLic: Boolean = isDemoLicence
        val licInfo: Licence.LicInfo? = withContext(Dispatchers.IO) {
            ProLicReq.appId = Licence.LicApp.PPMCommander
            ProLicReq.internVer = 300
            ProLicReq.version = "3.0.6.0"
            licence?.requestProWithTAN(ProLicReq, File(licDir, "ppm-commander.lic").absolutePath)
        }
        callback(licInfo?.httpError)

        // Only a demo licence that stayed without PRO leads on to the recheck. Every other case
        // updates the observers at once.
        if(!demoLic || isProLicence) {
            fireMasterDataUpdate(1)
            return
        }
        // A demo licence is still active without a PRO licence: check the demo licence again
        withContext(Dispatchers.IO) {
            Logger.i("PRO licence request error - check demo again")
            // Observers are updated later by onLicCheckIsCompleted, which this object receives as
            // the listener.
            licence?.hasDemoLicence(Licence.LicApp.PPMCommander, 300, licDir, this@AppModel)
        }
    }

    //==============================================================================================
    // Additional initialisation and destruction
    //==============================================================================================

    fun openLogFile(){
        val logFile = File(appFolderPath, "ppm-commander.log")
        val buildStr = "de.eltarix.ppmcommander: V3.0.6.0"
        // logFileMax is 0x800000, that is 8,388,608 bytes.
        Logger.openLogFile(logFile.absolutePath, logFileMax, buildStr)
    }

    override fun init(appCtx: Context): Boolean {
        val result = super.init(appCtx)
        // The setup runs only when super.init returns false. That value is returned unchanged.
        if(!result) {
            // Activate the FireBase tracelog reporter
            FbCrashLogger.activateLogger(FirebaseCrashLog())

            // Determine the app directory
            appFolderPath = appCtx.filesDir

            /* Load application settings. */
            inputSources.devicePath = appCtx.getString(R.string.mdash)
            // Labels fill indices 1 to 6 before load reads the stored settings. Index 0 is not set
            // here.
            inputSources.fieldValues[1] = appCtx.getString(R.string.pref_input_simu)
            inputSources.fieldValues[2] = appCtx.getString(R.string.pref_input_igps)
            inputSources.fieldValues[3] = appCtx.getString(R.string.input_src_usb)
            inputSources.fieldValues[4] = appCtx.getString(R.string.pref_input_blue)
            inputSources.fieldValues[5] = appCtx.getString(R.string.input_src_ble)
            inputSources.fieldValues[6] = appCtx.getString(R.string.pref_input_tcpip)
            inputSources.load(appCtx)

            // If "Object tracing" is active the log-file is opened and kept open.
            // Otherwise the log-file is only created if it is missing and closed again.
            Logger.setLogLevel(TraceLog.LogLevel.Debug)
            if(inputSources.objTraceLog){
                openLogFile()
            }
            else {
                val logFile = File(appFolderPath, "ppm-commander.log")
                if(!logFile.isFile){
                    openLogFile()
                }
                Logger.closeLogFile()
            }

            // Create a new Licence object
            licence = Licence(appCtx.contentResolver)

            // Creates the logs and licence folders and starts the licence check
            thread { FileResolver(this, 3).invoke() }
        }

        return result
    }

    //==============================================================================================
    // Online-Check of the Licence
    //==============================================================================================
    override fun onLicCheckIsCompleted(okObtained: Boolean) {
        // Each completed check that still finds no file starts another one. Observers are updated
        // only once the file exists or the PRO licence is gone.
        if(isProLicence && !File(licDir, "ppm-commander.lic").exists()){
            // The local license file should be present, but somehow it is not!
            Logger.i("Has PRO licence - but local file is missing")
            licence?.checkLicence(Licence.LicApp.PPMCommander, 300,
                File(licDir, "ppm-commander.lic").absolutePath, this)
        }
        else {
            // The check was completed or not required: inform the observers
            fireMasterDataUpdate(1)
        }
    }

    companion object {
        @JvmField
        val DEFAULT_ID = 0

        /* max. 8 MByte */
        private const val logFileMax = 0x800000
    }
}
