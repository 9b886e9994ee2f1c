package app.flow;

import kotlinx.coroutines.flow.internal.AbortFlowException;

public final class AbortingCollector implements FlowCollector {
    public final m6.p_2 state;
	
    public AbortingCollector(m6.p_2 state) {
        this.state = state;
    }    
	
    /**
     * Stores the value, then throws, so collection stops after this single emission.
     */
    @Override public final Object emit(Object value, d6.d_2 continuation) {		        
        state.l = value;
        throw new AbortFlowException(this);
    }
}
