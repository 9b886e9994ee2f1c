package app.prefs3

import de.eltarix.lib.core.lic.Licence

/**
 * Reads repository on each call, then hands info and block to handleLicInfo.
 */
class LicenceActionCoroutine(private val viewModel: PrefsViewModel, private val info: Licence.LicInfo, private val block: (Any?) -> Unit) {
    suspend operator fun invoke() {
        val repository = viewModel.repository
        repository.handleLicInfo(info, block)
    }
}
