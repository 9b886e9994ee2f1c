package app.prefs3

import app.prefs.BleViewModel
import de.eltarix.ppmcommander.prefs.model.PrefsActivity

/**
 * Reads repository on each call, then hands activity and block to its demo licence request.
 */
class ActivityActionCoroutine(private val viewModel: BleViewModel, private val activity: PrefsActivity, private val block: (Any?) -> Unit) {
    suspend operator fun invoke() {
        val repository = viewModel.repository
        repository.requestDemoLic(activity, block)
    }
}
