/*
 * Wraps a native licensing object whose handle is created in the constructor from the machine id
 * and operating system, then attached through JniBase. Most request and check methods first test
 * isAttached, call the matching native function with nativeAddress, and store the returned LicInfo
 * in currentLicence before returning it; if the object is not attached, they store and return
 * null. When an online lookup is still pending, CheckCompletedThread polls getOnlineLicence until
 * a result arrives or time runs out, then notifies a weakly held listener. LicInfo carries licence
 * data across the JNI boundary and converts its enums to and from short string codes.
 */
package de.eltarix.lib.core.lic

import android.content.ContentResolver
import android.os.SystemClock
import de.eltarix.lib.core.http.HttpErrorInfo
import de.eltarix.lib.shared.jni.JniBase
import de.eltarix.lib.tracelog.Idents
import de.eltarix.lib.tracelog.Logger
import de.eltarix.lib.utils.time.SimpleDate
import java.lang.ref.WeakReference

public class Licence(crv: ContentResolver) : JniBase() {

    enum class Status {
        Invalid, Locked, SignUp, Demo, PRO, SKU
    }

    init {
        val machineId = Idents.getMachineId(crv)
        // attachJNI keeps the handle returned by jniCreate; the wrappers below read it back as
        // nativeAddress for every call that takes a ref.
        attachJNI(jniCreate(machineId, Idents.getOpSystem(), machineId))
    }

    /**
     * Called by JniBase with the stored handle, so the native object is released through
     * jniDestroy.
     */
    override fun implDestroyJNI(handleJNI: Long) {
        jniDestroy(handleJNI)
    }

    enum class LicApp {
        Unknown,
        PPMCommander,
        LocTransformer,
        GPSConnector
    }

    enum class Action {

        Idle,
        Validate,
        Confirm,
        Expired
    }

    enum class LicDemo {

        Invalid,
        IsDemoNoCheck,
        IsDemoChecking,
        NoDemoChecking
    }

    enum class IabSystem {

        Unknown,
        TAN,
        Google,
        Apple
    }

    enum class SkuFeature {

        None,
        BLEBinary,
        NMEABinary,
        TcpIpReader,
        RTKFloat,
        RTKFixed,
        Anything
    }

    interface ILicOnlineCheck{
        fun onLicCheckIsCompleted(forced: Boolean)
    }

    /**
     * Short-circuits to false when not attached, so the native check is never called without a
     * handle.
     */
    fun checkAllInAppPurchases(rootPath: String, iabFeatures: Array<LicInfo>): Boolean {
        return (isAttached() && jniCheckAllInAppPurchases(nativeAddress, rootPath, iabFeatures))
    }

    /**
     * currentLicence is overwritten even when the result is null. isProMode is asked after the
     * native check, so the decision to start the polling thread uses the state that check left
     * behind, and no thread starts without a listener.
     */
    fun checkLicence(appId: LicApp, internVer: Int, path: String, check: ILicOnlineCheck?): LicInfo? {
        currentLicence = if(isAttached()) jniCheckLicence(nativeAddress, appId.toString(), internVer, path) else null
        if (!isProMode() && check != null) {
            // Check if the internet lookup has completed in background ...
            CheckCompletedThread(check).start()
        }
        return currentLicence
    }

    /**
     * A null result means no online answer yet and leaves currentLicence untouched; only a
     * non-null answer replaces it, which lets the polling thread call this repeatedly without
     * losing the last known licence.
     */
    fun getOnlineLicence(): LicInfo? {
        var onlineLicence = if(isAttached()) jniGetOnlineLicence(nativeAddress) else null
        if (null != onlineLicence) {
            currentLicence = onlineLicence
        }
        return onlineLicence
    }

    /**
     * Maps native codes as 11 to IsDemoChecking, 10 to IsDemoNoCheck and 1 to NoDemoChecking;
     * anything else, or no attachment, gives Invalid. The polling thread starts only for 1 or 11
     * with a listener, so a result of 10 returns at once with no background wait.
     */
    fun hasDemoLicence(appId: LicApp, internVer: Int, rootPath: String, check: ILicOnlineCheck?): LicDemo {

        if (isAttached()) {
            val demoState: Int = jniHasDemoLicence(nativeAddress, appId.toString(), internVer, rootPath)
            if ((1 == demoState || 11 == demoState) && check != null) {
                CheckCompletedThread(check).start()
            }
            return when(demoState) {
                11   -> LicDemo.IsDemoChecking
                10   -> LicDemo.IsDemoNoCheck
                1    -> LicDemo.NoDemoChecking
                else -> LicDemo.Invalid
            }
        }
        return LicDemo.Invalid
    }

    /**
     * The request carries only appId, the receipt as tan and the feature; internVer and all other
     * fields keep their defaults.
     */
    fun invalidateInAppPurchase(appId: LicApp, receipt: String, feature: SkuFeature, rootPath: String): LicInfo? {

        val request = LicInfo()
        request.appId      = appId
        request.tan        = receipt
        request.iabFeature = feature
        currentLicence     = if(isAttached()) jniInvalidateInAppPurchase(nativeAddress, request, rootPath) else null
        return currentLicence
    }

    /**
     * Returns false instead of calling native code when no handle is attached.
     */
    fun isDemoExpired(): Boolean {
        return if(isAttached()) jniIsDemoExpired(nativeAddress) else false
    }

    fun isDemoMode(): Boolean {
        return jniIsDemoMode()
    }

    fun isFullMode(): Boolean {
        return jniIsFullMode()
    }

    /**
     * The feature is passed as its enum name, so SkuFeature.RTKFixed goes to native code as
     * "RTKFixed".
     */
    fun isFullOrSku(sku: SkuFeature): Boolean {
        return jniIsFullOrSku(sku.toString())
    }

    fun isInvalid(): Boolean {
        return jniIsInvalid()
    }

    fun isLocked(): Boolean {
        return jniIsLocked()
    }

    fun isProMode(): Boolean {
        return jniIsProMode()
    }

    fun isSignUpRequested(): Boolean {
        return if(isAttached()) jniIsSignUpRequested(nativeAddress) else false
    }

    fun isSignedUp(): Boolean {
        return jniIsSignedUp()
    }

    fun isSkuMode(sku: SkuFeature): Boolean {
        return jniIsSkuMode(sku.toString())
    }

    fun isValidLic(): Boolean {
        return jniIsValidLic()
    }

    fun loadAllInAppPurchases(appId: LicApp, internVer: Int, rootPath: String): Boolean {
        return (isAttached() && jniLoadAllInAppPurchases(nativeAddress, appId.toString(), internVer, rootPath))
    }

    /**
     * Only appId and internVer are set on the request; both branches assign currentLicence, so a
     * missing handle clears any earlier licence.
     */
    fun requestDemoLicence(appId: LicApp, internVer: Int, rootPath: String): LicInfo? {

        if(isAttached()) {
            val request = LicInfo()
            request.appId = appId
            request.internVer = internVer
            currentLicence = jniRequestLicenceDemo(nativeAddress, request, rootPath)
        }
        else {
            currentLicence = null
        }
        return currentLicence
    }

    fun requestInAppPurchase(licData: LicInfo, rootPath: String): LicInfo? {
        currentLicence = if(isAttached()) jniRequestInAppPurchase(nativeAddress, licData, rootPath) else null
        return  currentLicence
    }

    fun requestProLicence(licData: LicInfo, savePath: String): LicInfo? {
        currentLicence = if(isAttached()) jniRequestProLicence(nativeAddress, licData, savePath) else null
        return  currentLicence
    }

    fun requestProWithTAN(licData: LicInfo, savePath: String): LicInfo? {
        currentLicence = if(isAttached()) jniRequestProWithTAN(nativeAddress, licData, savePath) else null
        return  currentLicence
    }

    fun requestUserSignUp(licData: LicInfo, savePath: String): LicInfo? {
        currentLicence = if(isAttached()) jniRequestUserSignUp(nativeAddress, licData, savePath) else null
        return  currentLicence
    }

    /**
     * Use this function to set the IP address of local-area network host.
     */
    fun setHostLocalIP(ipAddress: String) {
        jniSetHostLocalIP(nativeAddress, ipAddress);
    }

    /**
     * Builds the same request shape as invalidateInAppPurchase but sends it to the verification
     * entry point; the result replaces currentLicence.
     */
    fun verifyInAppPurchase(appId: LicApp, receipt: String, feature: SkuFeature, rootPath: String): LicInfo? {

        val request = LicInfo()
        request.appId      = appId
        request.tan        = receipt
        request.iabFeature = feature
        currentLicence     = if(isAttached()) jniVerifyInAppPurchase(nativeAddress, request, rootPath) else null
        return currentLicence
    }

    /**
     * Background thread is primarly used to wait until the licence status
     * is confirmed after internet lookup was completed.
     */
    inner class CheckCompletedThread(completedEvent: ILicOnlineCheck) : Thread() {

        /**
         * Holding the listener weakly lets it be collected while the thread waits; if it is gone,
         * the safe-call at the end skips the callback.
         */
        private val m_CompletedEvent: WeakReference<ILicOnlineCheck> = WeakReference(completedEvent)

        /**
         * ticks counts milliseconds slept, not iterations: each failed poll sleeps 100 ms and adds
         * 100, so there are at most 150 polls, about 15 seconds plus call time. The log line fires
         * when ticks is a multiple of 500, that is on the first failed poll and then every fifth.
         */
        override fun run() {
            var success = false
            try {
                var ticks  = 0
                while (!success && ticks < 15000) {
                    val licInfo = getOnlineLicence()
                    if (licInfo != null) {
                        success = true
                    }
                    else {
                        if (0 == (ticks % 500)) {
                            Logger.d("Wait for async licence check completed")
                        }
                        SystemClock.sleep(100)
                        ticks += 100
                    }
                }
                // forced is true only when the loop ended on the time limit; a licence found on
                // the third poll gives success true and forced false.
                m_CompletedEvent.get()?.onLicCheckIsCompleted(!success)
            } catch (ex: Exception) {
                Logger.e(ex, "[Lic-Completed-Check]")
            }
        }
    }

    data class LicInfo @JvmOverloads constructor(
        var appId: LicApp = LicApp.Unknown,
        var status: Status = Status.Invalid,
        var action: Action = Action.Idle,
        var iabSystem: IabSystem = IabSystem.Unknown,
        var internVer: Int = 0,
        var userPerm: Int = 0,
        var requestedOn: SimpleDate = SimpleDate(),
        var expiresOn: SimpleDate = SimpleDate(),
        var expiresIn: Int = 0,
        var version: String = "",
        var firstName: String = "",
        var lastName: String = "",
        var eMail: String = "",
        var phoneNr: String = "",
        var company: String = "",
        var userDevId: String = "",
        var key1: String? = null,
        var key2: String? = null,
        var key3: String? = null,
        var tan: String? = null,
        var skuIdent: String? = null,
        var iabFeature: SkuFeature? = null,
        var httpError: HttpErrorInfo? = null) {

        /**
         * A null iabFeature is sent as "None", so this getter never yields null.
         */
        val jniIabFeature: String
            get() {
                var featureCode = SkuFeature.None.toString()
                iabFeature?.let {
                    featureCode = it.toString()
                }
                return featureCode
            }

        /**
         * Three-letter wire codes; Unknown becomes "INV", which jniSetIabSystem maps back to
         * Unknown, so every value survives the round trip.
         */
        val jniIabSystem: String
            get() = when (iabSystem) {
                 IabSystem.TAN    -> "TAN"
                 IabSystem.Google -> "GOG"
                 IabSystem.Apple  -> "APL"
                 else             -> "INV"
            }

        val jniAction: String
            get() = when (action) {
                 Action.Validate -> "VAL"
                 Action.Confirm  -> "CFM"
                 Action.Expired  -> "EXP"
                 else            -> "IDL"
            }

        /**
         * Null or unrecognised codes fall back to Idle, the same value jniAction sends as "IDL".
         */
        fun jniSetAction(action: String?) {
            this.action = when(action) {
                "VAL" -> Action.Validate
                "CFM" -> Action.Confirm
                "EXP" -> Action.Expired
                else  -> Action.Idle
            }
        }

        /**
         * Mutates the existing SimpleDate instead of replacing it, so anything holding that
         * instance sees the new date.
         */
        fun jniSetExpiresOn(yyyyMMdd: Int) {
            expiresOn.setDateInt(yyyyMMdd)
        }

        /**
         * valueOf needs the exact enum name, so "rtkfixed" throws and is caught, giving None, as
         * do null and blank strings.
         */
        fun jniSetIabFeature(featureString: String?) {
            iabFeature = if(null == featureString || featureString.isBlank()) {
                SkuFeature.None
            } else {
                try {
                    SkuFeature.valueOf(featureString)
                } catch (ex: Exception) {
                    SkuFeature.None
                }
            }
        }

        fun jniSetIabSystem(iabSystem: String?) {
            this.iabSystem = when(iabSystem) {
                "TAN" -> IabSystem.TAN
                "GOG" -> IabSystem.Google
                "APL" -> IabSystem.Apple
                else  -> IabSystem.Unknown
            }
        }

        fun jniSetRequestedOn(yyyyMMdd: Int) {
            requestedOn.setDateInt(yyyyMMdd)
        }

        /**
         * Reverse of getJniStatus; "INV" and any unknown code give Invalid.
         */
        fun jniSetStatus(licInfo: String?) {
            status = when (licInfo) {
                "DMO" -> Status.Demo
                "LOK" -> Status.Locked
                "PRO" -> Status.PRO
                "SIG" -> Status.SignUp
                "SKU" -> Status.SKU
                else  -> Status.Invalid
            }
        }

        /**
         * Methods that take appId as a parameter send appId.toString(), the enum name such as
         * "PPMCommander", while this getter yields the short code "PPMCmdr"; jniSetLicApp accepts
         * only the short codes.
         */
        fun getJniLicApp() : String {
            return when (appId) {
                LicApp.PPMCommander   -> "PPMCmdr"
                LicApp.GPSConnector   -> "GPSConn"
                LicApp.LocTransformer -> "LocTran"
                else                  -> "Unknown"
            }
        }

        fun jniSetLicApp(licApp: String?) {
            appId = when(licApp) {
                "PPMCmdr"  -> LicApp.PPMCommander
                "GPSConn"  -> LicApp.GPSConnector
                "LocTran"  -> LicApp.LocTransformer
                else       -> LicApp.Unknown
            }
        }

        /**
         * Invalid is sent as "INV", which jniSetStatus maps back to Invalid, so every status
         * survives the round trip.
         */
        fun getJniStatus() : String {
            return when (status) {
                Status.Locked   -> "LOK"
                Status.SignUp   -> "SIG"
                Status.Demo     -> "DMO"
                Status.PRO      -> "PRO"
                Status.SKU      -> "SKU"
                else            -> "INV"
            }
        }

    }

    /**
     * Native entry points; the ones with a ref parameter receive nativeAddress from the wrappers
     * above, and those returning LicInfo? feed currentLicence.
     */
    private external fun jniCheckAllInAppPurchases(ref: Long, sSaveDir: String, infoArray: Array<LicInfo>): Boolean

    private external fun jniCheckLicence(ref: Long, licApp: String, internVer: Int, sSaveDir: String): LicInfo?

    private external fun jniCreate(licApp: String, opSystem: String, deviceId: String): Long

    private external fun jniDestroy(ref: Long)

    private external fun jniGetOnlineLicence(ref: Long): LicInfo?

    private external fun jniHasDemoLicence(ref: Long, licApp: String, internVer: Int, sSaveDir: String): Int

    private external fun jniInvalidateInAppPurchase(ref: Long, request: LicInfo, sSaveDir: String): LicInfo?

    private external fun jniIsDemoExpired(ref: Long): Boolean

    private external fun jniIsDemoMode(): Boolean

    private external fun jniIsFullMode(): Boolean

    private external fun jniIsFullOrSku(skuFeatureString: String): Boolean

    private external fun jniIsInvalid(): Boolean

    private external fun jniIsLocked(): Boolean

    private external fun jniIsProMode(): Boolean

    private external fun jniIsSignUpRequested(ref: Long): Boolean

    private external fun jniIsSignedUp(): Boolean

    private external fun jniIsSkuMode(skuFeatureString: String): Boolean

    private external fun jniIsValidLic(): Boolean

    private external fun jniLoadAllInAppPurchases(ref: Long, licApp: String, internVer: Int, sSaveDir: String): Boolean

    private external fun jniRequestInAppPurchase(ref: Long, request: LicInfo, sSaveDir: String): LicInfo?

    private external fun jniRequestLicenceDemo(ref: Long, request: LicInfo, sSaveDir: String): LicInfo?

    private external fun jniRequestProWithTAN(ref: Long, request: LicInfo, sSaveDir: String): LicInfo?

    private external fun jniRequestProLicence(ref: Long, request: LicInfo, sSaveDir: String): LicInfo?

    private external fun jniRequestUserSignUp(ref: Long, request: LicInfo, sSaveDir: String): LicInfo?

    private external fun jniSetHostLocalIP(ref: Long, ipAdrLocalHost: String)

    private external fun jniVerifyInAppPurchase(ref: Long, request: LicInfo, sSaveDir: String): LicInfo?

    var currentLicence: LicInfo? = null
}
