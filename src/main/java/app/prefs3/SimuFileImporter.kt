/*
 * Copies a simulation file from a URI on the IO dispatcher while a progress preference is visible.
 * If the copy exists, its name goes into the view model settings and the default shared
 * preferences, and it becomes the summary of the file switch. The spinner is hidden at the end in
 * every case.
 */
package app.prefs3

import android.content.Context
import android.net.Uri
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.TwoStatePreference
import de.eltarix.lib.tracelog.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SimuFileImporter(
    private val fragment: SimuPrefsFragment,
    private val context: Context,
    private val uri: Uri
) {
    suspend fun importFile() {
        //Start Progress Spinner
        fragment.findPreference<Preference>("pref_obj_simu_progress")?.isVisible = true

        val simuFile = withContext(Dispatchers.IO) {
            UriCopyCoroutine(context, uri).copyToFile()
        }
        Logger.d("path: ${simuFile?.path}")

        // A null result or a missing file skips all updates below.
        simuFile?.takeIf { it.exists() }?.also { simuGpxFile ->
            fragment.viewModel?.settings?.let { settings ->
                settings.simuFileName = simuGpxFile.name
                // The name is written both to the settings object and to the default shared
                // preferences; without a view model or settings, neither write happens.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("pref_obj_simu_myfile_name", simuGpxFile.name)
                    .apply()
            }

            // The summary is set even when the settings could not be updated.
            fragment.findPreference<TwoStatePreference>("pref_obj_simu_my_file")?.apply {
                summary = simuGpxFile.name
            }
        }
        //Stop Progress Spinner
        fragment.findPreference<Preference>("pref_obj_simu_progress")?.isVisible = false
    }
}
