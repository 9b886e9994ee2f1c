package app.prefs3

import android.app.Dialog
import android.view.View
import androidx.appcompat.widget.l4_2
import app.databinding.DlgRefSystemBinding
import de.eltarix.lib.base.adapter.SimpleListInt2AnyViewAdapter
import de.eltarix.lib.core.errors.ErrorInfo
import de.eltarix.lib.utils.data.Int2AnyList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RefreshCountriesCoroutine(private val owner: l4_2) {

    /**
     * Touches views before and after loading, so it must run on the main thread.
     */
    suspend operator fun invoke() {
        // filled in by the loader with the country to preselect
        val selected = Ref.ObjectRef<String>()
        // Empty means nothing to preselect; checked after loading.
        selected.element = ""
        (owner.b as DlgRefSystemBinding).progress.visibility = View.VISIBLE
        (owner.b as DlgRefSystemBinding).tvError.visibility = View.GONE
        // Only the load runs on IO; the view updates around it stay on the caller's dispatcher.
        val error: ErrorInfo? = withContext(Dispatchers.IO) { LoadCountriesCoroutine(owner, selected)() }
        (owner.b as DlgRefSystemBinding).progress.visibility = View.GONE
        // On error the country field is hidden and only the error text stays visible.
        if (error != null) {
            (owner.b as DlgRefSystemBinding).tvError.text = error.errorText
            (owner.b as DlgRefSystemBinding).tvError.visibility = View.VISIBLE
            (owner.b as DlgRefSystemBinding).countryLayout.visibility = View.GONE
        } else {
            (owner.b as DlgRefSystemBinding).etCountry.setAdapter(
                SimpleListInt2AnyViewAdapter((owner.c as Dialog).context, owner.e as Int2AnyList?)
            )
            (owner.b as DlgRefSystemBinding).etCountry.keyListener = null
            (owner.b as DlgRefSystemBinding).etCountry.setText(selected.element)
            (owner.b as DlgRefSystemBinding).tvError.visibility = View.GONE
            (owner.b as DlgRefSystemBinding).countryLayout.visibility = View.VISIBLE
            // g runs only when the loader supplied a non-empty selection.
            if (selected.element != "") {
                l4_2.g(owner, selected.element)
            }
            (owner.b as DlgRefSystemBinding).etCountry.onItemClickListener = RefSystemItemClickListener(owner, 1)
        }
    }
}
