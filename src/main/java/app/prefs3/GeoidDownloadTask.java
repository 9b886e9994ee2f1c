package app.prefs3;

import de.eltarix.lib.core.nmea.GeoidFile;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine block that downloads a geoid file.
 */
public final class GeoidDownloadTask extends SuspendLambda implements Function2 {
  /**
   * Captured at construction and copied unchanged into every instance that create() makes.
   */
  public final TransformPrefsFragment owner;
  public final String geoidName;

  public GeoidDownloadTask(TransformPrefsFragment owner, String geoidName, Continuation completion) {
    // Arity 2 matches the (scope, continuation) arguments that invoke receives.
    super(2, completion);
    this.owner = owner;
    this.geoidName = geoidName;
  }

  @Override
  public final Continuation create(Object value, Continuation completion) {
      return new GeoidDownloadTask(this.owner, this.geoidName, completion);
  }

  @Override
  public final Object invoke(Object v, Object v1) {
      return ((GeoidDownloadTask)this.create((CoroutineScope)v, (Continuation)v1)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object value) {
      // The resumed value is ignored. The result of downloadGeoid is returned as the block's
      // result, and the file goes into the data directory of the owner's model.
      return new GeoidFile().downloadGeoid(this.owner.model.getDataDir(), this.geoidName);
  }
}
