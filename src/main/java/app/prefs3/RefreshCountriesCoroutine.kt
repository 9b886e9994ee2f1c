/*
 * Loads the country list for a RefSystemDialog on the IO dispatcher and updates the dialog's views
 * on the calling context. The progress bar stays visible while RefSystemLoader runs. If the loader
 * returns an ErrorInfo, its text replaces the country field. Otherwise the country field gets an
 * adapter over m_Countries, the preselected country and a click listener.
 */
package app.prefs3

import android.view.View
import de.eltarix.lib.base.adapter.SimpleListInt2AnyViewAdapter
import de.eltarix.lib.core.errors.ErrorInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RefreshCountriesCoroutine(private val owner: RefSystemDialog) {

    suspend operator fun invoke() {
        // filled in by the loader with the country to preselect
        val selected = Ref.ObjectRef<String>()
        selected.element = ""
        owner.m_Binding.progress.visibility = View.VISIBLE
        owner.m_Binding.tvError.visibility = View.GONE
        // The view changes before and after this call need the main thread, which
        // InitCountriesCoroutine provides by calling this on Dispatchers.Main.
        val error: ErrorInfo? = withContext(Dispatchers.IO) { RefSystemLoader(owner, selected)() }
        owner.m_Binding.progress.visibility = View.GONE
        if (error != null) {
            owner.m_Binding.tvError.text = error.errorText
            owner.m_Binding.tvError.visibility = View.VISIBLE
            owner.m_Binding.countryLayout.visibility = View.GONE
        } else {
            owner.m_Binding.etCountry.setAdapter(
                SimpleListInt2AnyViewAdapter(owner.m_Dialog.context, owner.m_Countries)
            )
            // With a null keyListener the field cannot be typed into, so its value comes only from
            // the dropdown.
            owner.m_Binding.etCountry.keyListener = null
            owner.m_Binding.etCountry.setText(selected.element)
            owner.m_Binding.tvError.visibility = View.GONE
            owner.m_Binding.countryLayout.visibility = View.VISIBLE
            // The systems are shown only when the loader supplied a non-empty selection.
            if (selected.element != "") {
                RefSystemDialog.showCountry(owner, selected.element)
            }
            owner.m_Binding.etCountry.onItemClickListener = RefSystemClickListener(owner, 1)
        }
    }
}
