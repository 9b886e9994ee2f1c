package de.eltarix.lib.core.http

/** Error information from HTTP operations. */
data class HttpErrorInfo(var statusCode: Int, var errorCode: Int, var errorText: String = "") {

    /**
     * SC_ values are compared against statusCode, and EC_ values against errorCode. 999 and 900
     * are not standard HTTP statuses. EC_Ok shares its name with ErrorInfo.EC_Ok but belongs to a
     * different code set.
     */
    companion object Constants {
        /** Invalid status code */
        const val SC_Invalid = 999
        /** HTTP status code "200": For a successful operation  */
        const val SC_HttpOK = 200
        /** HTTP status code "300": For any redirection  */
        const val SC_Redirect = 300
        /** HTTP status code "400": For any failure when the problem is client-side, such as invalid request syntax, deceptive request routing, etc.  */
        const val SC_BadRequest = 400
        /** HTTP status code "403": When access to the requested resource is forbidden.  */
        const val SC_Forbidden = 403
        /** HTTP status code "405": When the requested HTTP method is unsupported.  */
        const val SC_MethodNotAllowed = 405
        /** HTTP status code "404": When the requested resource cannot be found.  */
        const val SC_NotFound = 404
        /** HTTP status code "401": For an unauthorized request  */
        const val SC_Unauthorized = 401
        /** HTTP status code "500": For any server-side failure  */
        const val SC_ServerError = 500
        /** Status code "900": For internal error (e.g. no response from host)  */
        const val SC_ProprietaryError = 900
        /** Everything ok?  */
        const val EC_Ok = 0
        /** Internal error  */
        const val EC_Internal = 100
        /** An application specific return code  */
        const val EC_AppSpecific = 1000
        /** Database error occurred  */
        const val EC_Database = 101
        /** Item not found  */
        const val EC_ItemNotFound = 102
        /** Item already exists (unique constraint)  */
        const val EC_ItemExists = 103
        /** AuthToken expired  */
        const val EC_BearerExpired = 106
        /** AuthToken invalid  */
        const val EC_BearerInvalid = 107
        /** Device not found  */
        const val EC_DeviceInvalid = 108
        /** A required field is missing  */
        const val EC_FieldRequired = 111
        /** A unique field was already used  */
        const val EC_FieldUnique = 112
        /** The requested upload range is invalid (data how to place them, offset)  */
        const val EC_UploadRange = 113
        /** The requested upload temp file does not exist  */
        const val EC_UploadFStat = 115
        /** Upload target error  */
        const val EC_UploadTarget = 116
        /** Insufficient rights  */
        const val EC_InvalidRights = 117
        /** Provided data is invalid (duplicates,...)  */
        const val EC_InvalidData = 118
        /** Foreign key does not exist  */
        const val EC_ForeignKey = 119
        /** E-mail validation failed  */
        const val EC_EMailValidate = 120
        /** Upload temp file error  */
        const val EC_UploadFTemp = 114
    }

    /** True if in case of errors. */
    val hasError: Boolean
        get() {
            // Only status 200 with errorCode 0 counts as success. For example, 201 or 204 with
            // errorCode 0 reports an error, and 200 with EC_ItemNotFound (102) also reports an
            // error.
            return SC_HttpOK != statusCode || EC_Ok != errorCode
        }
}
