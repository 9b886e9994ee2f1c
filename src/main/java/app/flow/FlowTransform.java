package app.flow;

public interface FlowTransform {
    /**
     * The continuation receives the outcome when the work does not finish immediately.
     */
    Object transform(FlowCollector collector, d6.d_2 continuation);
}
