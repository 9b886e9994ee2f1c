/*
 * Continuation for StoreFlow.transform: resuming stores the result, sets the sign bit of label and
 * re-enters transform on the kept flow with a null collector and this continuation.
 */
package app.flow;

import app.store.StoreFlow;

public final class TransformContinuation extends f6.c_2 {
    public y6.e_2 savedState;
    public Object result;
    public int label;
    public final StoreFlow flow;
    
    public TransformContinuation(StoreFlow flow, d6.d_2 complete) {
        super(complete);
        this.flow = flow;
    }
    
    @Override public final Object i(Object args) {
    	this.result = args;
        this.label = this.label | Integer.MIN_VALUE;
        return flow.transform(null, (TransformContinuation)this);
    }    
}
