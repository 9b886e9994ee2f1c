/*
 * Joins both roles, so one object can run a flow and receive values.
 */
package app.flow;

public interface FlowTransformCollector extends FlowTransform, FlowCollector {
}
