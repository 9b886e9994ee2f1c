/*
 * Copies a geoid file chosen by URI on the IO dispatcher while the progress preference is visible.
 * It then saves the returned file name to the view model's settings and shows it as the geoid
 * preference summary.
 */
package app.prefs3

import android.content.Context
import android.net.Uri
import androidx.preference.Preference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GeoidUriImporter(
    private val context: Context,
    private val uri: Uri,
    private val fragment: TransformPrefsFragment
) {
    suspend fun importGeoid() {  // suspend damit withContext funktioniert
        //-- show the progress preference
        fragment.findPreference<Preference>("pref_obj_geoid_progress")?.isVisible = true

        withContext(Dispatchers.IO) {
            try {
                GeoidFileCopier(context, uri, fragment).copyFile()
            } catch (e: Exception) {
                // A failed copy gives null, which skips the settings and summary updates, but the
                // progress preference is still hidden afterwards.
                null
            }
        }?.also { fileName ->
            val settings = fragment.viewModel?.settings
            // Without a view model the name is not saved, though the summary below still changes.
            settings?.saveGeoidFile(context, fileName)
            fragment.geoidFilePreference?.summary = fileName
        }

        //-- hide the progress preference again
        fragment.findPreference<Preference>("pref_obj_geoid_progress")?.isVisible = false
    }
}
