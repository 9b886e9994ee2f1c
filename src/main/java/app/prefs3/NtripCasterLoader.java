package app.prefs3;

import app.function.Function2Callback;
import app.runtime.Intrinsics;
import app.unit.UnitValue;
import coroutine.context.Continuation;
import coroutine.job.Job;
import coroutine.lambda.SuspendLambda;
import coroutine.state.CoroutineState;
import de.eltarix.lib.core.ntrip.NtripCaster;
import de.eltarix.lib.core.ntrip.NtripTable;

/**
 * Coroutine body that reads the caster list from a new NtripTable and returns that array as its
 * result.
 */
public final class NtripCasterLoader extends SuspendLambda implements Function2Callback {
  public NtripCasterLoader(Continuation continuation) {
    super(2, continuation);
  }

  @Override
  public final Continuation create(Object value, Continuation continuation) {
    return new NtripCasterLoader(continuation);
  }

  @Override
  public final Object invoke(Object scope, Object continuation) {
    // The scope value is ignored. Each run gets a fresh instance bound only to the continuation.
    return ((NtripCasterLoader)this.create((Job)scope, (Continuation)continuation)).invokeSuspend(UnitValue.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object result) {
    Object suspended = CoroutineState.COROUTINE_SUSPENDED;
    Intrinsics.throwOnFailure(result);
    NtripTable table = new NtripTable();
    NtripCaster[] casters = table.loadCasters();
    // The table is local and never escapes, so it is released as soon as the list has been read.
    table.destroyJNI();
    return casters;
  }
}
