package app.prefs3;

import app.function.Function2Callback;
import app.runtime.Intrinsics;
import app.unit.UnitValue;
import coroutine.context.Continuation;
import coroutine.job.Job;
import coroutine.lambda.SuspendLambda;
import coroutine.state.CoroutineState;
import de.eltarix.lib.core.ntrip.NtripSource;
import de.eltarix.lib.core.ntrip.NtripTable;
import de.eltarix.lib.shared.jni.JniBase;

/**
 * Coroutine body that lists the streams for one mount point at casterIndex using the owner's
 * table, then releases that table.
 */
public final class NtripStreamLoader extends SuspendLambda implements Function2Callback {
  public final NtripDialogState owner;
  public final String mountPoint;
  public final short casterIndex;

  public NtripStreamLoader(NtripDialogState owner, String mountPoint, short casterIndex, Continuation continuation) {
    super(2, continuation);
    this.owner = owner;
    this.mountPoint = mountPoint;
    this.casterIndex = casterIndex;
  }

  @Override
  public final Continuation create(Object value, Continuation continuation) {
    String mountPoint = this.mountPoint;
    short casterIndex = this.casterIndex;
    return new NtripStreamLoader(this.owner, mountPoint, casterIndex, continuation);
  }

  @Override
  public final Object invoke(Object scope, Object continuation) {
    return ((NtripStreamLoader)this.create((Job)scope, (Continuation)continuation)).invokeSuspend(UnitValue.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object result) {
    CoroutineState suspended = CoroutineState.COROUTINE_SUSPENDED;
    Intrinsics.throwOnFailure(result);
    NtripDialogState owner = this.owner;
    // The owner's ntripTable must be set before launch. Otherwise this throws an
    // uninitialized-property error naming m_NtripTable.
    NtripTable table = owner.ntripTable;
    if (null == table) {
      Intrinsics.throwUninitializedPropertyAccessException("m_NtripTable");
      throw null;
    }
    NtripSource[] sources = table.loadStreams(this.mountPoint, this.casterIndex);
    JniBase jniTable = owner.ntripTable;
    if (null == jniTable) {
      Intrinsics.throwUninitializedPropertyAccessException("m_NtripTable");
      throw null;
    }
    // The table released here is the owner's field, not a copy local to this body.
    jniTable.destroyJNI();
    return sources;
  }

}
