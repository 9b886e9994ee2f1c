package app.prefs3;

import app.scan.LinkedEntry;
import app.scan.ScanController;

import java.lang.ref.WeakReference;

public final class ComponentRefs {
  /**
   * Held weakly so this holder does not keep the activity alive.
   */
  public WeakReference activityRef;
  public LinkedEntry callbackHandle;
  public ScanController listenerHandle;
}
