/*
 * Continuation for ConditionalRetryCollector.emit: resuming stores the result, sets the sign bit
 * of label and calls emit on the kept upstream with a null value and itself.
 */
package app.flow;

public final class CombineContinuation extends f6.c_2 {
    public Object value;
    public int label;
    public ConditionalRetryCollector flow;
    public Object item;
	public final ConditionalRetryCollector upstream;	
	
    public CombineContinuation(ConditionalRetryCollector up, d6.d_2 compl) {
        super(compl);
        this.upstream = up;
    }

    @Override public final Object i(Object value) {
    	this.value = value;
    	label = label | Integer.MIN_VALUE;
    	return upstream.emit(null, (CombineContinuation)this);
    }
}
