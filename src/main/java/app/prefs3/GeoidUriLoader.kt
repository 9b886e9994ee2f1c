/*
 * Runs a GeoidUriImporter for the URI on the main dispatcher, with the activity as its context,
 * and suspends until the import has finished.
 */
package app.prefs3

import android.net.Uri
import de.eltarix.ppmcommander.prefs.model.PrefsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GeoidUriLoader(
    private val fragment: TransformPrefsFragment,
    private val activity: PrefsActivity,
    private val uri: Uri
) {
    suspend fun load() {
        withContext(Dispatchers.Main) {
            GeoidUriImporter(
                context = activity,
                uri = uri,
                fragment = fragment
            ).importGeoid()
        }
    }
}
