package app.flow

import m6.ErrorHolder

class ErrorRecordingFlowCollector<T>(
    private val delegate: FlowCollector<T>, private val errorHolder: ErrorHolder
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        try {
            delegate.emit(value)
        } catch (e: Throwable) {
            // Records the failure, then rethrows so the caller still sees it.
            errorHolder.error = e
            throw e
        }
    }
}
