/*
 * Continuation for StoreOwner.update. On resume it stores the value, sets the highest bit of
 * result, and calls update again with itself.
 */
package app.store;

import continuations.ContinuationImpl;
import coroutine.context.Continuation;

public final class StoreContinuation extends ContinuationImpl {
    public int result;
    public final StoreOwner storeOwner;
    public Object value;

    public StoreContinuation(StoreOwner storeOwner, Continuation continuation) {
        super(continuation);
        this.storeOwner = storeOwner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        // Keeps the lower bits, so 1 becomes Integer.MIN_VALUE | 1.
        this.result |= Integer.MIN_VALUE;
        return this.storeOwner.update(null, this);
    }
}
