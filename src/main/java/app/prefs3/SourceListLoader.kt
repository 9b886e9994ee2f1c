/*
 * Runs populateSourceList on the main dispatcher, so its view changes happen on the main thread.
 */
package app.prefs3

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadSourceList(owner: NtripDialogState, mountPoint: String, port: Short) {
    withContext(Dispatchers.Main) {
        populateSourceList(owner, mountPoint, port)
    }
}
