/*
 * Drops values while the condition holds; the first failing value sets the shared flag, and from
 * then on every value is forwarded unchecked.
 */
package app.flow

import kotlin.jvm.internal.Ref.BooleanRef as BooleanHolder
import kotlinx.coroutines.flow.FlowCollector

class ConditionalRetryCollector<T>(
    private val stopped: BooleanHolder, private val action: FlowCollector<T?>, private val condition: suspend (T) -> Boolean
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        if (stopped.element) {
            action.emit(value)
        } else if (!condition(value)) {
            // The failing value itself is forwarded too, and condition is never called again.
            stopped.element = true
            action.emit(value)
        }
    }
}
