/*
 * Switches to the main dispatcher and runs a GeoidDownloader for the region, suspending until the
 * download and the preference updates that follow it have finished.
 */
package app.prefs3

import de.eltarix.ppmcommander.prefs.model.PrefsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GeoidDownloadStarter(
    private val fragment: TransformPrefsFragment,
    private val activity: PrefsActivity,
    private val region: String
) {
    suspend fun start() {

        withContext(Dispatchers.Main) {
            GeoidDownloader(
                context = activity,
                fragment = fragment,
                region = region
            ).download()
        }
        return
    }
}
