/*
 * Loads the NTRIP caster list on the IO dispatcher while the progress bar is visible. It sorts the
 * result and fills the list adapter with a country header before each run of casters from the same
 * country.
 */
package app.prefs3

import android.view.View
import de.eltarix.lib.base.adapter.MultiLayoutListViewAdapter
import de.eltarix.lib.core.ntrip.NtripCaster
import de.eltarix.ppmcommander.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Arrays

class NtripCasterListLoader(
    private val fragment: ComponentRefs
) {
    suspend fun loadCasters() {
        fragment.m_Binding.progressBar!!.visibility = View.VISIBLE
        val casters = withContext(Dispatchers.IO ) {
            NtripCasterLoader().load()
        }
        fragment.m_Binding.progressBar!!.visibility = View.GONE

        // A null result leaves the list as it was.
        casters?.let {
            // The static flag is set before sorting, so the casters' own comparison sees it;
            // sorting is skipped for zero or one caster.
            NtripCaster.sortGermanyFirst = true
            if(casters.size > 1) Arrays.sort(casters)
            (fragment.m_Binding.listView!!.adapter as? NtripCasterAdapter)?.run {
                val items: MutableList<MultiLayoutListViewAdapter.ViewItem> = mutableListOf()

                var lastCountry = ""
                for (caster in casters) {
                    // A header is added only when the country changes, so a country that reappears
                    // later gets a second header; for example, DE, DE, AT gives a DE header, two
                    // casters, an AT header and one caster.
                    if (lastCountry != caster.country) {
                        lastCountry = caster.country
                        items.add(MultiLayoutListViewAdapter.ViewItem(lastCountry, R.layout.ntrip_caster_country))
                    }
                    items.add(MultiLayoutListViewAdapter.ViewItem(caster))
                }

                setItemList(items)
            }
        }
    }
}
