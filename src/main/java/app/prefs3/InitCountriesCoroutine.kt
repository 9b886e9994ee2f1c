package app.prefs3

import androidx.appcompat.widget.l4_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InitCountriesCoroutine(private val owner: l4_2) {

    suspend operator fun invoke() {
        // Main is required because RefreshCountriesCoroutine updates views around its IO step.
        withContext(Dispatchers.Main) { RefreshCountriesCoroutine(owner)() }
    }
}
