package app.prefs3

import de.eltarix.ppmcommander.prefs.model.PrefsActivity

/**
 * Reads repository on each call, then hands activity and block to handleActivity.
 */
class ActivityActionCoroutine(private val viewModel: PrefsViewModel, private val activity: PrefsActivity, private val block: (Any?) -> Unit) {
    suspend operator fun invoke() {
        val repository = viewModel.repository
        repository.handleActivity(activity, block)
    }
}
