/*
 * Runs NtripCasterListLoader on the main dispatcher so its view changes happen on the UI thread,
 * suspending until loading ends.
 */
package app.prefs3

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NtripCasterLoadStarter(
    private val fragment: ComponentRefs
) {
    suspend fun start() {

        withContext(Dispatchers.Main) {
            NtripCasterListLoader(fragment).loadCasters()
        }
        return
    }
}
