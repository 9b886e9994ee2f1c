/*
 * Forwards each value to the delegate; any throwable the delegate raises is stored in the shared
 * holder and then rethrown unchanged.
 */
package app.flow

import kotlin.jvm.internal.Ref.ObjectRef as ErrorHolder
import kotlinx.coroutines.flow.FlowCollector

class ErrorRecordingFlowCollector<T>(
    private val delegate: FlowCollector<T>, private val errorHolder: ErrorHolder<Throwable?>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        try {
            delegate.emit(value)
        } catch (e: Throwable) {
            errorHolder.element = e
            throw e
        }
    }
}
