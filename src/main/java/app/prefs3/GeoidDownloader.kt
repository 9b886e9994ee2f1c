/*
 * Makes sure a geoid file for the region exists in the device cache directory. If it is missing,
 * the progress preference is shown, the download runs on the IO dispatcher, and the preference is
 * hidden again. If a file exists afterwards, its name is saved to the settings and shown as the
 * geoid preference summary. Preferences are touched outside any withContext, so the caller must
 * already be on the main thread.
 */
package app.prefs3

import android.content.Context
import androidx.preference.Preference
import de.eltarix.lib.tracelog.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class GeoidDownloader(
    private val context: Context,
    private val fragment: TransformPrefsFragment,
    private val region: String
) {
    /**
     * The region picks the file name, and any value other than "at" or "ch" falls back to the DE
     * file.
     */
    suspend fun download() {
        //-- check if file already downloaded
        var existingGeoid = when(region) {
            "at" -> File( fragment.selectedDeviceHolder.cacheDir(), "GeoidV3_AT.pbgeoid")
            "ch" -> File( fragment.selectedDeviceHolder.cacheDir(), "Geoid2004_CH.pbgeoid")
            else -> File( fragment.selectedDeviceHolder.cacheDir(), "GCG2016_DE.pbgeoid")
        }
        if(!existingGeoid.isFile) {
            //-- show the progress preference
            fragment.findPreference<Preference>("pref_obj_geoid_progress")?.isVisible = true

            // If the task returns null, existingGeoid keeps the expected cache path, so the check
            // below succeeds only if that file exists.
            withContext(Dispatchers.IO) {
                GeoidDownloadTask(fragment, region).download()
            }?.also { fileName ->
                existingGeoid = File(fileName)
                Logger.d("Downloaded Geoid-File: $fileName")
            }

            //-- hide the progress preference again
            fragment.findPreference<Preference>("pref_obj_geoid_progress")?.isVisible = false
        }

        // Only the file name is stored and shown, not its full path.
        if(existingGeoid.isFile) {
            val settings = fragment.selectedDeviceHolder.settings
            settings.saveGeoidFile(context, existingGeoid.name)
            fragment.geoidFilePreference?.summary = existingGeoid.name
        }
    }
}
