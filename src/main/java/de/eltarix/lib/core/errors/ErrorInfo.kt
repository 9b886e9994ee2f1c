package de.eltarix.lib.core.errors

import java.util.Locale

/** Error information from library operations. */
data class ErrorInfo @JvmOverloads constructor(var errorCode: Int = EC_Ok, var errorText: String = "") {
    /** The used language. */
    enum class Language {
        /** German language. */
        German,
        /** English language. */
        English
    }

    /** Creates the error information from an internal error. */
    constructor(internalError: InternalError): this(EC_Error) {
        // The primary constructor presets EC_Error with an empty text. The `when` covers every
        // InternalError value, so both fields are always overwritten here.
        when (internalError) {
            // A detached native object is reported as a parameter error, not as a general error.
            InternalError.IsNullJNI -> {
                errorCode = EC_Parameter
                errorText = "[JNI] Object is not attached!"
            }
            InternalError.ErrorJNI -> {
                errorCode = EC_Error
                errorText = "[JNI] Internal error occurred!"
            }
        }
    }

    /** Internal errors of the JNI layer. */
    enum class InternalError { IsNullJNI, ErrorJNI }

    /** True if an error code is set. */
    val hasError: Boolean
        get() = EC_Ok != errorCode

    /** German for the countries DE, AT, CH and LI of the default locale, otherwise English. */
    val activeLanguage: Language
        get() = when (Locale.getDefault().country.uppercase(Locale.ROOT)) {
            "DE", "AT", "CH", "LI" -> Language.German
            else -> Language.English
        }

    /**
     * Fill the error text from the native library for the current error code.
     * @param language The language of the text, the active language if null.
     */
    fun getLibErrorText(language: Language? = null) {
        // With no language given, the default locale is read at call time. The native side only
        // ever receives "de" or "en".
        val lang = if (Language.German == (language ?: activeLanguage)) "de" else "en"
        // The current errorCode selects the text, and errorCode itself stays unchanged. A null
        // reply clears errorText to "" and drops any earlier text.
        errorText = jniGetCoreErrorText(lang, errorCode, null) ?: ""
    }

    /**
     * Fill the error text from the native library for the current error code.
     * @param param An additional parameter for the text.
     * @param language The language of the text, the active language if null.
     */
    fun getLibErrorText(param: String, language: Language? = null) {
        // This picks the language the same way as the overload without a parameter.
        val lang = if (Language.German == (language ?: activeLanguage)) "de" else "en"
        // A null reply from the native side also clears any earlier text here.
        errorText = jniGetCoreErrorText(lang, errorCode, param) ?: ""
    }

    /**
     * This is a member function, so it must be implemented natively under this class and needs its
     * library loaded. Otherwise the JVM throws UnsatisfiedLinkError on the first call.
     */
    private external fun jniGetCoreErrorText(language: String, errorCode: Int, param: String?): String?

    /**
     * Constant definitions to namespace global constants.
     */
    companion object Constants {
        /** General return codes  */
        /** Everything ok?  */
        const val EC_Ok = 0x00000000
        /** Error message  */
        const val EC_Error = -1073741823
        /** The license is invalid  */
        const val EC_LicInvalid = -1073741819
        /** Invalid parameters  */
        const val EC_Parameter = -1073741822
        /** An application specific return code  */
        const val EC_AppSpecific = -1073741814
        /** Error opening a file - the path is wrong.  */
        const val EC_PathNotFound = -1056960511
        /** Error opening a file - the file is missing.  */
        const val EC_FileNotFound = -1056960512
        /** Error opening a file - the file is corrupt (unknown format, no read access, ...).  */
        const val EC_FileCorrupt = -1056960507
        /** Opening a file failed.  */
        const val EC_OpenFailed = -1056960509

        /** [NmeaParser] return codes  */
        /**  invalid length or pattern in NMEA string  */
        const val EC_NMEA_Invalid = -1056829440
        /** Checksum verification failed.  */
        const val EC_NMEA_Checksum = -1056829437

        /** [TransMaster] return codes  */
        /** Entry does not match the "coordscope" pattern  */
        const val EC_TRS_CoordScope = -1056763902
        /** Empty refsys entry  */
        const val EC_TRS_RefsysEmpty = -1056763899
        /** Empty ellipsoid entry  */
        const val EC_TRS_EllipsEmpty = -1056763900
        /** Empty parameter entry  */
        const val EC_TRS_ParamEmpty = -1056763898
        /** Duplicate refsys entry  */
        const val EC_TRS_RefsysDupl = -1056763897
        /** Duplicate ellipsoid entry  */
        const val EC_TRS_EllipsDupl = -1056763896
        /** Duplicate shift entry  */
        const val EC_TRS_ShiftDupl = -1056763895
        /** Duplicate parameter entry  */
        const val EC_TRS_ParamDupl = -1056763894
        /** Referenced an unknown refsys object  */
        const val EC_TRS_InvRefsys = -1056763893
        /** Referenced an unknown ellipsoid object  */
        const val EC_TRS_InvEllips = -1056763892
        /** This projection type is only valid as target type!  */
        const val EC_TRS_InvProjType = -1056763904
        /** Length of the parameters does not match to the projection method  */
        const val EC_TRS_InvProj = -1056763890
        /** A valid shift tag is needed for this projection.  */
        const val EC_TRS_InvShift = -1056763891
        /** At least one given parameter is invalid. Invalid character or less/greater then allowed value.  */
        const val EC_TRS_InvParam = -1056763889
        /** Invalid gps quality value was given  */
        const val EC_TRS_BadGpsQual = -1056763888
        /** Requested projection (type) is not implemented  */
        const val EC_TRS_UnknownProj = -1056763901
        /** Invalid refsys parameters  */
        const val EC_TRS_RefsysParam = -1056763903
        /** RTCM fix out of range  */
        const val EC_TRS_RtcmFixRange = -1056763885
        /** Waiting for the RTCM reference system  */
        const val EC_TRS_RtcmWaitSys = -1056763886
        /** RTCM station coordinate has invalid value!  */
        const val EC_TRS_RtcmFixInv = -1056763887
        /** No RTCM message 1023 found!  */
        const val EC_TRS_RtcmNo1023 = -1056763884
    }
}
