/*
 * Continuation for CatchingFlowOperator.transform: resuming stores the result, sets the sign bit
 * of label and re-enters transform on the kept flow with a null collector and itself.
 */
package app.flow;

public final class MergeContinuation extends f6.c_2 {
    public Object result;
	public int label;
	public CatchingFlowOperator upstream;
    public FlowCollector collector;
	
	public final CatchingFlowOperator flow;
	
    public MergeContinuation(CatchingFlowOperator flow, d6.d_2 compl) {
        super(compl);
		this.flow = flow;
    }

	@Override public final Object i(Object props0) {
        this.result = props0;
        this.label = this.label | Integer.MIN_VALUE;
        return flow.transform(null, (MergeContinuation)this);
    }
}
