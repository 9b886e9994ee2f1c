package app.prefs3

import app.prefs.BleViewModel
import de.eltarix.lib.core.lic.Licence

/**
 * Reads repository on each call, then hands info and block to its PRO licence request.
 */
class LicenceActionCoroutine(private val viewModel: BleViewModel, private val info: Licence.LicInfo, private val block: (Any?) -> Unit) {
    suspend operator fun invoke() {
        val repository = viewModel.repository
        repository.requestProLic(info, block)
    }
}
