/*
 * Runs a SimuFileImporter for the URI on the main dispatcher, with the activity as its context,
 * and suspends until the copy and the preference updates have finished.
 */
package app.prefs3

import android.net.Uri
import de.eltarix.ppmcommander.prefs.model.PrefsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SimuFileImportStarter(
    private val fragment: SimuPrefsFragment,
    private val activity: PrefsActivity,
    private val uri: Uri
) {
    suspend fun start() {

        withContext(Dispatchers.Main) {
            SimuFileImporter(
                fragment = fragment,
                context = activity,
                uri = uri
            ).importFile()
        }
        return
    }
}
