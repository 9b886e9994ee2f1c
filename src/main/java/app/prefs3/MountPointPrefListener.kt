/*
 * Applies a newly chosen connection type to the view model's settings, the source summary and the
 * view model. A click re-sends the currently stored type.
 */
package app.prefs3

import androidx.preference.Preference
import app.prefs.PrefValueParser

class MountPointPrefListener(private val owner: InputSettingsFragment)
    : Preference.OnPreferenceChangeListener,
    Preference.OnPreferenceClickListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // newValue must be a String, or the cast throws.
        val connectionType = PrefValueParser.parseConnectionType((newValue as String))
        owner.viewModel?.let { viewModel ->
            viewModel.settings.connectionType = connectionType
            owner.updateSourceSummary(connectionType)
            viewModel.updateConnectionType(connectionType)
        }
        // Returning true accepts the change even when viewModel is null and nothing was updated.
        return true
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        owner.viewModel?.settings?.connectionType?.let { connectionType ->
            owner.viewModel?.updateConnectionType(connectionType)
        }
        return true
    }
}
