/*
 * Receives flow values one at a time; emit may suspend through the continuation.
 */
package app.flow;

public interface FlowCollector {
    Object emit(Object value, kotlin.coroutines.Continuation continuation);
}
