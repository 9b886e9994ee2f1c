/*
 * Runs the upstream transform into the collector; if EqualityUtil.collectCatching returns a
 * throwable, passes that collector and cause to catchAction.
 */
package app.flow

import h3.EqualityUtil

class CatchingFlowOperator<T>(
    private val upstream: FlowTransform<T>,
    private val catchAction: suspend (collector: FlowCollector<T>, cause: Throwable) -> Unit
) : FlowTransform<T> {

    override suspend fun transform(collector: FlowCollector<T>) {
        val e = EqualityUtil.collectCatching(upstream, collector)
        if (e != null) {
            catchAction(collector, e)
        }
    }
}
