/*
 * Runs a flow into a given collector, suspending through the passed continuation.
 */
package app.flow;

public interface FlowTransform {
    Object transform(FlowCollector collector, kotlin.coroutines.Continuation continuation);
}
