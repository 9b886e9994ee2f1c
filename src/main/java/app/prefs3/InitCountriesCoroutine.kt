/*
 * Switches to the main dispatcher and runs the country refresh for the owning reference-system
 * dialog.
 */
package app.prefs3

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InitCountriesCoroutine(private val owner: RefSystemDialog) {

    suspend operator fun invoke() {
        withContext(Dispatchers.Main) { RefreshCountriesCoroutine(owner)() }
    }
}
