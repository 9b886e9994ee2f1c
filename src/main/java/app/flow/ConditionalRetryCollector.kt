package app.flow

import m6.BooleanHolder

class ConditionalRetryCollector<T>(
    private val stopped: BooleanHolder, private val action: FlowCollector<T?>, private val condition: suspend (T) -> Boolean
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Values are dropped while condition holds; from the first failure on, every value passes
        // through.
        if (stopped.value) {
            action.emit(value)
        } else if (!condition(value)) {
            stopped.value = true
            action.emit(value)
        }
    }
}
