/*
 * Copies the PrefsState's preference map into a new unfrozen PrefsState, passes that copy to the
 * delegate, then returns it.
 */
package app.prefs2

import java.util.Collections
import java.util.LinkedHashMap

class SnapshotEditCoroutine(private val delegate: suspend (PrefsState) -> Unit) {
    operator suspend fun invoke(ps: Prefs): PrefsState {
        val snap = LinkedHashMap(Collections.unmodifiableMap((ps as PrefsState).preferencesMap))
        val next = PrefsState(snap, false)
        delegate(next)
        return next
    }
}
