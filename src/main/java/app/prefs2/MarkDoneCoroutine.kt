/*
 * Runs the delegate, sets the resulting PrefsState frozen, and returns it.
 */
package app.prefs2

class MarkDoneCoroutine(private val delegate: suspend (prev: Prefs) -> Prefs) {
    suspend operator fun invoke(it: Prefs): Prefs {
        val nextState = delegate(it)
        (nextState as PrefsState).frozen.set(true)
        return nextState
    }
}
