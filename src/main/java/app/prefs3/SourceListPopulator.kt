/*
 * Shows the progress bar and loads NTRIP sources on the IO dispatcher. It then hides the bar and
 * hands the sources, wrapped as ViewItems, to the list adapter.
 */
package app.prefs3

import android.view.View
import de.eltarix.lib.base.adapter.MultiLayoutListViewAdapter
import de.eltarix.lib.core.ntrip.NtripSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun populateSourceList(owner: NtripDialogState, mountPoint: String, port: Short) {
    owner.m_Binding.progressBar.visibility = View.VISIBLE
    val sources = withContext(Dispatchers.IO) {
        NtripStreamLoader(owner, mountPoint, port).loadNtripStream()
    }
    owner.m_Binding.progressBar.visibility = View.GONE
    // A null result, or an adapter that isn't an NtripSourceAdapter, leaves the list unchanged.
    if (sources != null) {
        (owner.m_Binding.listView.adapter as? NtripSourceAdapter)?.let { adapter ->
            val items = sources.mapTo(ArrayList()) { MultiLayoutListViewAdapter.ViewItem(it) }
            adapter.setItemList(items)
        }
    }
}
