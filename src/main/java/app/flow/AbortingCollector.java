/*
 * Collector that ends a flow at its first emission: emit writes the value into the shared
 * ObjectRef, then throws AbortFlowException naming this collector as its owner.
 */
package app.flow;

import kotlinx.coroutines.flow.internal.AbortFlowException;

public final class AbortingCollector implements FlowCollector {
    public final kotlin.jvm.internal.Ref.ObjectRef state;
	
    public AbortingCollector(kotlin.jvm.internal.Ref.ObjectRef state) {
        this.state = state;
    }    
	
    @Override public final Object emit(Object value, kotlin.coroutines.Continuation continuation) {		        
        state.element = value;
        throw new AbortFlowException(this);
    }
}
