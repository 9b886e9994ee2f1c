/*
 * Serves as a base activity that wires together back handling, optional tab navigation, an
 * optional bound app service and runtime permission checks. onCreate registers the back callback,
 * lets the subclass set its root view, and then attaches the tab ViewModel if the activity
 * implements IfcFragmentActivity. onStart starts and binds the service for IfcServiceActivity
 * implementations, and onStop drops the binding. The check* helpers return true when granted or
 * not needed, null when a request is pending, and false when the request threw. Grants come back
 * through onRequestPermissionsResult to the overridable onPermissionGranted.
 */
package de.eltarix.lib.base.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import de.eltarix.lib.base.app.BaseApplication
import de.eltarix.lib.base.svc.SvcBinder
import de.eltarix.lib.mvvm.model.IfcRApiViewModel
import de.eltarix.lib.mvvm.model.TabActivityViewModel
import de.eltarix.lib.tracelog.FbCrashLogger
import de.eltarix.lib.tracelog.Logger
import de.eltarix.lib.utils.rapi.RApiError
import de.eltarix.lib.utils.view.AlertBox

@Suppress("unused")
abstract class BaseActivity
    (val backAction: BackAction): AppCompatActivity() {

    // Chosen per subclass; finishOrHide either finishes with RESULT_CANCELED or moves the task to
    // the back, which keeps the activity alive.
    @Suppress("SpellCheckingInspection")
    enum class BackAction { CloseActivity, HideActivity }

    // Called from onCreate after super.onCreate and before initFragmentActivity, so the view
    // exists before the start page is shown.
    abstract fun registerRootView()
    // The default returns null, so remote API errors show no alert unless a subclass builds one.
    open fun createRApiAlert(errInfo: RApiError) : AlertBox?
    {
        Logger.v( "Override AlertBox creation")
        return null
    }

    // Updated only when switchToPage reports success; it is compared with the ViewModel value to
    // skip switching to the page already shown.
    var currentTabPage = 0
    // Created on demand in startAppService and cleared in onStop, in stopAppService, and when the
    // Android 14+ foreground check does not return true.
    private var m_SvcBinder: SvcBinder? = null
    // Service starts are posted through this main-looper handler, so they run on a later pass of
    // the main loop instead of inline.
    val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        Logger.fe()
        FbCrashLogger.logMsg("[BaseAct:onCreate] ${this::class.simpleName}")

        super.onCreate(savedInstanceState)
        handleOnBackPressed()
        registerRootView()
        initFragmentActivity(savedInstanceState)
    }

    public override fun onStart() {
        Logger.fe()
        FbCrashLogger.logMsg("[BaseAct:onStart] ${this::class.simpleName}")

        super.onStart()
        // Null means the activity is not an IfcServiceActivity; otherwise the value is the bind
        // result.
        val startedActivity: Boolean? = startAppService()

        startedActivity?.let {
            Logger.d("Service started: $it")
            FbCrashLogger.logMsg("[BaseAct:onStart] Service started: $it")
        }
    }

    public override fun onStop() {
        Logger.fe()
        FbCrashLogger.logMsg("[BaseAct:onStop] ${this::class.simpleName}")

        super.onStop()
        // Only the binding is released here; stopService is issued solely by stopAppService.
        m_SvcBinder?.let {
            it.unbind()
            m_SvcBinder = null
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        var wasHandled = false

        // Only the first result is checked, so for the fine/coarse pair that checkAppPermission
        // requests, granting only coarse leaves grantResults[0] denied and skips
        // onPermissionGranted.
        if ((grantResults.isNotEmpty()) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
            val permName = if (permissions.isEmpty()) { null } else { permissions[0] }
            // "INVALID" is passed when the system returns an empty permissions array.
            wasHandled = onPermissionGranted(requestCode, permName ?: "INVALID")
        }

        // Denials and grants that onPermissionGranted does not claim go to the superclass.
        if (!wasHandled)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Called from [onRequestPermissionsResult] when the first requested permission was granted.
     *
     * The associated request code can be used to handle different cases.
     *
     * Override this method to handle each request code accordingly; return `true` if the result was handled.
     */
    open fun onPermissionGranted(requestCode: Int, permission: String) : Boolean {
        Logger.d("Granted: $requestCode")
        return false
    }

    fun startAppService(): Boolean? {
        var result: Boolean? = null

        if(this is IfcServiceActivity) {
            val msg = "start app service on $this"
            Logger.d(msg)
            FbCrashLogger.logMsg("[BaseAct:startAppSvc] Permission granted - startFgndSvc")

            // Reuses an existing binder across repeated onStart calls.
            if (m_SvcBinder == null) {
                m_SvcBinder = createSvcBinder()
            }

            val intent: Intent = createSvcIntent()
            // A background binder uses plain startService on any API level; otherwise Oreo and
            // newer need startForegroundService.
            if(m_SvcBinder?.isBackground() == true)
            {
                startService(intent)
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) // new for Android-v14:
                {
                    // Has three outcomes: true starts the service, while false (denied) and null
                    // (request pending) only log and drop the binder.
                    val isPermitted = this.hasForegroundPermissions()
                    if (isPermitted == true)
                    {
                        Logger.d("Foreground service permissions granted")
                        FbCrashLogger.logMsg("[BaseAct:startAppSvc] Permission granted - startFgndSvc")
                    }
                    else if (isPermitted == false) {
                        Logger.e("Foreground service permissions *not* granted - stop service")
                        FbCrashLogger.logMsg("[BaseAct:startAppSvc] Permission not granted - stopFgndSvc")
                    }
                    else if (isPermitted == null) {
                        Logger.d("Foreground service permissions requested")
                        FbCrashLogger.logMsg("[BaseAct:startAppSvc] Permission requested - waitFgndSvc")
                    }

                    if(isPermitted == true) {
                        mainHandler.post { ContextCompat.startForegroundService(this, intent) }
                    }
                    else {
                        // With the binder gone, the bind step below evaluates to false without
                        // binding.
                        m_SvcBinder = null
                    }
                }
                else
                {
                    Logger.d("Start foreground service (Oreo+)")
                    FbCrashLogger.logMsg("[BaseAct:startAppSvc] Start foreground service (Oreo+)")

                    mainHandler.post { ContextCompat.startForegroundService(this, intent) }
                }
            }
            else
            {
                Logger.d("Start service (Nougat-)")
                FbCrashLogger.logMsg("[BaseAct:startAppSvc] Start service (Nougat-)")

                mainHandler.post { startService(intent) }
            }

            // Binding runs immediately, while the start call is still queued on the main handler.
            result = m_SvcBinder?.bind(this, intent) == true
        }

        return result
    }

    fun stopAppService() {
        if(this is IfcServiceActivity) {
            val msg = "stop app service on $this"
            Logger.d(msg)
            FbCrashLogger.logMsg("[BaseAct:stopAppSvc] $msg")

            m_SvcBinder?.let {
                it.unbind()
                m_SvcBinder = null
            }

            // Builds a fresh intent from the same factory that startAppService uses, so the stop
            // targets the same service.
            val intent:Intent? = createSvcIntent()

            stopService(intent)
        }
    }

    private fun handleOnBackPressed() {
        // The callback is always enabled and tied to this lifecycle, so it replaces the default
        // back behaviour for every subclass.
        onBackPressedDispatcher.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Fragment activities step back a page instead of closing.
                    if(this@BaseActivity is IfcFragmentActivity) {
                        switchToPreviousPage()
                    } else {
                        finishOrHide()
                    }
                }
            })
    }

    @Suppress("CascadeIf")
    fun finishOrHide() {
        Logger.fe()
        if(backAction == BackAction.CloseActivity)
        {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        else if(backAction == BackAction.HideActivity)
        {
            moveTaskToBack(false)
        }
    }

    // Does nothing for activities that do not implement IfcFragmentActivity.
    private fun initFragmentActivity(savedInstanceState: Bundle?)
    {
        if(this is IfcFragmentActivity) {
            val ifcFragAct = this as IfcFragmentActivity

            // attach the tab navigation ViewModel to *this* activity
            val navViewModel: TabActivityViewModel = ifcFragAct.tabActivityViewModel
            if(this.application !is BaseApplication) {
                TODO("Application is not derived from BaseApplication")
            }
            navViewModel.init(this)

            // show the start page
            currentTabPage = ifcFragAct.showStartPage(savedInstanceState)
            // Seeds the LiveData with the page already shown, so the observer's first callback
            // sees an equal value and does not switch again.
            navViewModel.currentPage.value = currentTabPage

            // switch to the page set in the ViewModel
            navViewModel.currentPage.observe(this) { newTabPage ->
                if ((currentTabPage != newTabPage) && ((this as IfcFragmentActivity).switchToPage(newTabPage!!))) {
                    currentTabPage = newTabPage
                    Logger.d("CurrentTabPage: $currentTabPage")
                }
            }

            // show an alert on remote API errors
            if (navViewModel is IfcRApiViewModel) {
                // Only error infos whose hasError flag is set produce an alert, and only if
                // createRApiAlert returns one.
                navViewModel.rapiErrorInfo.observe(this) { errInfo: RApiError ->
                    if(errInfo.hasError)
                    {
                        createRApiAlert(errInfo)?.showDlg()
                    }
                }
            }
        }
    }

    // Consulted by checkAppPermission only when the caller asked for UI and the system reports
    // that a rationale should be shown; returning true makes the check return null without
    // requesting.
    open fun showPermissionUI(requestCode: Int, permission: String): Boolean {
        // override to show an own permission UI; return true if it handles the request
        return false
    }

    // Read only on Android 14+ by startAppService: true starts the foreground service, while false
    // or null drop the binder.
    open fun hasForegroundPermissions(): Boolean? {
        return true
    }

    // Below Android 10 background location is not a separate permission, so true is returned
    // without a request.
    fun checkPermissionBkgndLocation(forRequestCode: Int, showPermissionUI: Boolean = false): Boolean? {
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val accessBkgndPermission = android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
            this.checkAppPermission(accessBkgndPermission, forRequestCode, showPermissionUI)
        } else {
            // older Android don't need it explicitly
            true
        }
    }

    fun checkPermissionAccessCoarse(forRequestCode: Int, showPermissionUI: Boolean = false): Boolean? {
        val accessCoarsePermission = android.Manifest.permission.ACCESS_COARSE_LOCATION
        return this.checkAppPermission(accessCoarsePermission, forRequestCode, showPermissionUI)
    }

    fun checkPermissionAccessFine(forRequestCode: Int, showPermissionUI: Boolean = false): Boolean? {
        val accessFinePermission = android.Manifest.permission.ACCESS_FINE_LOCATION
        return this.checkAppPermission(accessFinePermission, forRequestCode, showPermissionUI)
    }

    // The Bluetooth connect and scan permissions exist only from Android 12; below that both
    // checks return true.
    fun checkPermissionBluetoothConnect(forRequestCode: Int, showPermissionUI: Boolean = false): Boolean? {
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val bluetoothConnectPermission = android.Manifest.permission.BLUETOOTH_CONNECT
            this.checkAppPermission(bluetoothConnectPermission, forRequestCode, showPermissionUI)
        } else {
            // if we are running on any older Android, the permission is already granted
            true
        }
    }

    fun checkPermissionBluetoothScan(forRequestCode: Int, showPermissionUI: Boolean = false): Boolean? {
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val bluetoothScanPermission = android.Manifest.permission.BLUETOOTH_SCAN
            this.checkAppPermission(bluetoothScanPermission, forRequestCode, showPermissionUI)
        } else {
            true
        }
    }

    // The notification permission is runtime-requested only from Android 13.
    fun checkPermissionPostNotifications(forRequestCode: Int, showPermissionUI: Boolean = false): Boolean? {
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val postNotificationPermission = android.Manifest.permission.POST_NOTIFICATIONS
            this.checkAppPermission(postNotificationPermission, forRequestCode, showPermissionUI)
        } else {
            // Notification permission is to be allowed by default / no UI interaction needed (even if implicitly granted at install)
            true
        }
    }

    // These storage checks never pass showPermissionUI, so a custom permission UI is never used
    // for them.
    fun checkPermissionReadExternal(forRequestCode: Int): Boolean? {
        return this.checkAppPermission(Manifest.permission.READ_EXTERNAL_STORAGE, forRequestCode)
    }
    fun checkPermissionWriteExternal(forRequestCode: Int): Boolean? {
        return this.checkAppPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, forRequestCode)
    }

    // The has* helpers only query the current state; unlike the check* helpers they never start a
    // request.
    fun hasPermissionAccessCoarse(): Boolean {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) // before Marshmallow, permission had always been granted
                || (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }

    fun hasPermissionAccessFine(): Boolean {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) // before Marshmallow, permission had always been granted
                || (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }

    fun hasPermissionBkgndLocation(): Boolean {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) // below Android 10 - always allowed
                || (ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) ==
                PackageManager.PERMISSION_GRANTED)
    }

    fun hasPermissionBluetoothConnect(): Boolean {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) // below Android 12, allowed by default
                || (ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.BLUETOOTH_CONNECT
        ) ==
                PackageManager.PERMISSION_GRANTED)
    }

    fun hasPermissionBluetoothScan(): Boolean {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) // below Android 12, allowed by default
                || (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED)
    }

    fun hasPermissionPostNotifications(): Boolean {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) // below Android 13, allowed by default
                || (ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.POST_NOTIFICATIONS
        ) ==
                PackageManager.PERMISSION_GRANTED)
    }

    fun hasPermissionReadExternal(): Boolean {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) // before Marshmallow, read access was always ok
                || (ContextCompat.checkSelfPermission(this,
            Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED)
    }

    fun hasPermissionWriteExternal(): Boolean {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) // before Marshmallow, write access was always ok
                || (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED)
    }

    // Returns true if already granted or below Marshmallow; null once a request is issued or a
    // custom UI takes over; false only if requestPermissions throws.
    private fun checkAppPermission(permission: String, requestCode: Int, showDialogInfo: Boolean = false): Boolean? {
        var result: Boolean? = null // null: a permission request is pending

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                val msg = "Granted: $permission"
                Logger.d(msg)
                FbCrashLogger.logMsg("[BaseAct:checkAppPermission] $msg")

                result = true
            } else {
                // True when the user denied earlier without choosing not to be asked again;
                // combined with showDialogInfo, it gates the custom UI.
                val shouldShow = shouldShowRequestPermissionRationale(permission)

                val msg1 = "Not granted: $permission shouldShow=$shouldShow showInfoDlg=$showDialogInfo"
                Logger.d(msg1)
                FbCrashLogger.logMsg("[BaseAct:checkAppPermission] $msg1")

                if (showDialogInfo && shouldShow) {
                    val msg2 = "Show Permission UI: $permission rq=$requestCode"
                    Logger.d(msg2)
                    FbCrashLogger.logMsg("[BaseAct:checkAppPermission] $msg2")

                    val usePermissionUI: Boolean = this.showPermissionUI(requestCode, permission)
                    // The custom UI owns the flow, so no system request is made and the result
                    // stays pending.
                    if(usePermissionUI) {
                        // permission UI handles the permission result by itself
                        return null
                    }
                }

                val msg3 = "Not granted - request: $permission"
                Logger.d(msg3)
                FbCrashLogger.logMsg("[BaseAct:checkAppPermission] $msg3")

                // fine location is requested together with coarse location
                try {
                    var bUseFine = false
                    // For example, a fine-location check requests [ACCESS_FINE_LOCATION,
                    // ACCESS_COARSE_LOCATION] under one request code.
                    if (permission == Manifest.permission.ACCESS_FINE_LOCATION) {
                        bUseFine = true
                    }

                    if (bUseFine)
                        this.requestPermissions(
                            arrayOf(
                                permission,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ), requestCode
                        )
                    else
                        this.requestPermissions(arrayOf(permission), requestCode)
                } catch (exc: Exception) {
                    Logger.e(exc, "[AppPerm]")
                    FbCrashLogger.logExc(exc, "[BaseAct:checkAppPermission]")
                    // On success the result stays null; the user's answer arrives later in
                    // onRequestPermissionsResult.
                    result = false // failed
                }
            }

        }
        else
        { // allowed to proceed on old Android
            // Before Marshmallow, permissions are granted at install time, so no runtime request
            // exists.
            result = true
        }

        return result
    }
}
