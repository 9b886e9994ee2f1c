/*
 * Continuation for ErrorRecordingFlowCollector.emit: resuming stores the result, sets the sign bit
 * of label and calls emit on the owning collector with a null value and this continuation.
 */
package app.flow;

public final class ZipContinuation extends f6.c_2 {	
    public ErrorRecordingFlowCollector upstream;
    public Object result;
    public int label;
    public final ErrorRecordingFlowCollector owner;
	
    public ZipContinuation(ErrorRecordingFlowCollector owner, d6.d_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override public final Object i(Object result) {
        this.result = result;
        label = label | Integer.MIN_VALUE;        
        return owner.emit(null, (ZipContinuation)this);
    }
}
