package app.prefs3

import androidx.preference.Preference
import androidx.preference.p_2
import androidx.preference.q_2
import app.prefs.PrefValueParser
import java.io.Serializable

class MountPointPrefListener(private val owner: InputSettingsFragment)
    : p_2,
    q_2 {

    override fun b(preference: Preference, newValue: Serializable) {
        // newValue must be a String; anything else throws ClassCastException.
        val connectionType = PrefValueParser.parseConnectionType((newValue as String))
        // Without a view model the change is dropped and nothing is updated.
        owner.viewModel()?.let { viewModel ->
            viewModel.settings.connectionType = connectionType
            owner.updateSourceSummary(connectionType)
            viewModel.updateConnectionType(connectionType)
        }
    }

    /**
     * Re-applies the stored connection type, if there is one.
     */
    override fun d(preference: Preference) {
        owner.viewModel()?.settings?.connectionType?.let { connectionType ->
            owner.viewModel()?.updateConnectionType(connectionType)
        }
    }
}
