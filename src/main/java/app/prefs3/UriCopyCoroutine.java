package app.prefs3;

import android.content.Context;
import android.net.Uri;

import app.function.Function2Callback;
import app.runtime.Intrinsics;
import app.unit.UnitValue;
import coroutine.context.Continuation;
import coroutine.job.Job;
import coroutine.lambda.SuspendLambda;
import coroutine.state.CoroutineState;
import de.eltarix.lib.utils.uri.UriFileCopy;

/**
 * Coroutine body that copies the content at uri into app storage and returns whatever copyUriToApp
 * returns.
 */
public final class UriCopyCoroutine extends SuspendLambda implements Function2Callback {
  public final Context context;
  public final Uri uri;

  public UriCopyCoroutine(Context context, Uri uri, Continuation continuation) {
    super(2, continuation);
    this.context = context;
    this.uri = uri;
  }

  @Override
  public final Continuation create(Object value, Continuation continuation) {
    // Context and uri are carried over, so every instance made here copies the same source.
    return new UriCopyCoroutine(this.context, this.uri, continuation);
  }

  @Override
  public final Object invoke(Object scope, Object continuation) {
    return ((UriCopyCoroutine)this.create((Job)scope, (Continuation)continuation)).invokeSuspend(UnitValue.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object result) {
    Object suspended = CoroutineState.COROUTINE_SUSPENDED;
    Intrinsics.throwOnFailure(result);
    // There is no suspension point, so the copy runs to completion on whatever thread executes
    // this body.
    return UriFileCopy.INSTANCE.copyUriToApp(this.context, this.uri);
  }

}
