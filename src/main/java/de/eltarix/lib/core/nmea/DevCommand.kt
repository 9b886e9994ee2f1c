/*
 * Holds a mutable device command record: a validity flag, a numeric identifier and optional text
 * fields for title, firmware, serial number and debug output.
 */
package de.eltarix.lib.core.nmea

data class DevCommand(var isValid: Boolean = false,
                      var cmdIdent: Int = 0,
                      var cmdTitle: String? = null,
    var firmware: String? = null,
                      var serialNo: String? = null,
                      var dbgText: String? = null)
{
     /**
      * Restores every field to its constructor default so one instance can be refilled.
      */
     fun reset() {
         isValid = false
         cmdIdent = 0
         cmdTitle = null
         firmware = null
         serialNo = null
         dbgText = null
     }
}
