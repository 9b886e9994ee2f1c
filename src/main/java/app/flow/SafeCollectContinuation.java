/*
 * Continuation whose resume stores the result, flags label's sign bit and passes itself with two
 * null arguments to h3.a_2.e.
 */
package app.flow;

public final class SafeCollectContinuation extends f6.c_2 {
    public m6.p_2 state;
	public Object result;
	public int label;

	@Override public final Object i(Object result) {
		this.result = result;
        		
		label = label | Integer.MIN_VALUE;
        return h3.a_2.e(this, null, null);
	}

	protected SafeCollectContinuation() {
		super(null);
	}
}
