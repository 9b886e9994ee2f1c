package de.eltarix.lib.utils.rapi

/**
 * errorCode uses the server codes below, and pibError holds a separate PIB code. In both, 0 means
 * no error.
 */
data class RApiError @JvmOverloads constructor(var errorCode: Int = RApiError.EC_Ok,
                     var errorText: String = "",
                     var pibError: Int = 0) {

    /**
     * Error codes of the server interface
     */
    companion object DbErrorCodes {
        const val EC_Ok = 0

        /**
         * Internal server error
         */
        const val EC_Internal = 100       // Unexpected errors at the appserver

        /**
         * Database layer error
         */
        const val EC_Database = 101       // Unexpected error in the database layer

        /**
         * Item not found
         */
        const val EC_ItemNotFound = 102   // Used when a record should be updated, but can not found

        /**
         * Item exists on Add operation
         */
        const val EC_ItemExists = 103     // Item allready exists while inserting

        /**
         * Bearer expired, reauthenticate
         */
        const val EC_BearerExpired = 106

        /**
         * Bearer is invalid
         */
        const val EC_BearerInvalid = 107  // Unexpected error

        /**
         * Device invalid, reauthenticate
         */
        const val EC_DeviceInvalid = 108  // Unexpected error

        /**
         * Field required and not filled
         */
        const val EC_FieldRequired = 111

        /**
         * Field is not unique
         */
        const val EC_FieldUnique = 112     // Non unique Items are requested from db layer

        /**
         * Only one item at a time possible
         */
        const val EC_UploadRange = 113    // Unexpected error

        /**
         * Upload temp file error
         */
        const val EC_UploadFTemp = 114    // File system error

        /**
         * Upload temp file stats error
         */
        const val EC_UploadFStat = 115    // Unexpected file system errors

        /**
         * Upload target file error
         */
        const val EC_UploadTarget = 116   // File system error

        /**
         * Rights error
         */
        const val EC_InvalidRights = 117

        /**
         * Data is invalid
         */
        const val EC_InvalidData = 118

        /**
         * A key relation exists that denies the operation
         */
        const val EC_ForeignKey = 119

        /**
         * Data can not be validated against PIB (for example: EMail address unknown)
         */
        const val EC_EMailValidate = 120

        // 1000-Range = App-specific errors
        const val EC_AppSpecific = 1000
        /**
         * Same value as EC_AppSpecific, so both names match the same code.
         */
        const val EC_AppInvParam = EC_AppSpecific

        // Not from server, internal error
        const val EC_HttpConnect = 1001
        /**
         * Codes from 1001 on are set by the client, not sent by the server.
         */
        const val EC_UnknownDbUser = 1002

        // PIB errors
        const val PEC_Socket = -1056960495
        const val PEC_ConnectFailed = -1056960490
        const val PEC_Https = -1056960488
        const val PEC_HttpsHandshake = -1056960487
        const val PEC_CheckFailed = -1073741817
        /**
         * Gives -1073741819.
         */
        const val PEC_LicInvalid = PEC_CheckFailed - 2;
    }

    /**
     * Looks at errorCode only, so a nonzero pibError alone does not count as an error.
     */
    val hasError: Boolean
        get() = (errorCode != 0)

    /**
     * Looks at pibError only. PEC_LicInvalid is not included, and errorCode EC_HttpConnect alone
     * does not make this true.
     */
    val hasHttpConnectError: Boolean
        get() = when(pibError) {
            PEC_CheckFailed -> true
            PEC_ConnectFailed -> true
            PEC_Socket -> true
            PEC_Https -> true
            PEC_HttpsHandshake -> true
            else -> false
        }
}
