/*
 * Continuation for MutableStateFlowImpl.transform that keeps the flow to resume plus fields for
 * values kept between suspensions; resuming re-enters transform with itself.
 */
package app.flow;

import kotlinx.coroutines.job.t0_2;

public final class ChainContinuation extends f6.c_2 {
	public MutableStateFlowImpl source;
	public FlowCollector collector;
    public AtomicStateHolder state;
    public t0_2 upstream;
	public Object value;
    public Object result;
	public int label;
    public final MutableStateFlowImpl flow;
	
    public ChainContinuation(MutableStateFlowImpl flow, d6.d_2 compl) {
        super(compl);
		this.flow = flow;
    }

	@Override public final Object i(Object result) {
        this.result = result;
        // Setting the sign bit of label before re-entry marks this call as a resume rather than a
        // fresh start.
        label = label | Integer.MIN_VALUE;
        return flow.transform(null, (ChainContinuation) this);
    }
}
