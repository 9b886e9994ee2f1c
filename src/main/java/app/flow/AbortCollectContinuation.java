/*
 * Continuation whose resume stores the incoming result, sets the sign bit of label and passes
 * itself to h3.a_2.l with a null first argument.
 */
package app.flow;

public final class AbortCollectContinuation extends f6.c_2 {
	public AbortingCollector collector;
	public m6.p_2 state;
	public Object value;
	public int label;

	@Override public final Object i(Object value) {
    	this.value = value;
    	label = label | Integer.MIN_VALUE;
        return h3.a_2.l(null, this);
	}

	protected AbortCollectContinuation() {
		super(null);
	}
}
