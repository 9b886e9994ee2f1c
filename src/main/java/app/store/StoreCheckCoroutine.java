/*
 * Suspend lambda that checks whether a newly observed DataStoreState is the same instance as the
 * captured one. invoke builds a fresh copy through create, stores the argument in newState, and
 * runs invokeSuspend at once. The result is true only for the identical instance when the captured
 * state is neither ActiveState nor ClosedState.
 */
package app.store;

import suspension.CoroutineSingletons;
import continuations.SuspendLambda;
import coroutine.context.Continuation;
import basics.UnitValue;
import functions.Function2Callback;
import checks.Intrinsics;

public final class StoreCheckCoroutine extends SuspendLambda implements Function2Callback {
    public Object newState;
    public final DataStoreState state;

    public StoreCheckCoroutine(DataStoreState dataStoreState, Continuation continuation) {
        super(2, continuation);
        this.state = dataStoreState;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        StoreCheckCoroutine dataStoreTest = new StoreCheckCoroutine(this.state, continuation);
        // newState must be set here, because invokeSuspend reads it and not its own argument.
        dataStoreTest.newState = obj;
        return dataStoreTest;
    }

    @Override
    public final Object invoke(Object d, Object continuation) {
        return ((StoreCheckCoroutine) create((DataStoreState) d, (Continuation) continuation)).invokeSuspend(UnitValue.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        Intrinsics.throwOnFailure(obj);
        DataStoreState dataStoreState = (DataStoreState) this.newState;
        DataStoreState dataStoreState2 = this.state;
        boolean z = true;
        if (dataStoreState2 instanceof ActiveState) {
            z = false;
        }
        if (dataStoreState2 instanceof ClosedState) {
            z = false;
        }
        // The non-short-circuit & combines the type check with identity. For example, a captured
        // ActiveState gives false even when the same instance is passed.
        return Boolean.valueOf(z & (dataStoreState == dataStoreState2));
    }
}
