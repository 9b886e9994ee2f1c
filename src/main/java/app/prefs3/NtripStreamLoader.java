/*
 * The owner's m_NtripTable must be set before loadNtripStream is called. The call reads the
 * streams first and only then runs destroyJNI on the same table, so the returned array is built
 * before native release. After the call the owner's table has already had destroyJNI called on it.
 */
package app.prefs3;

import de.eltarix.lib.core.ntrip.NtripSource;
import de.eltarix.lib.core.ntrip.NtripTable;
import de.eltarix.lib.shared.jni.JniBase;

import kotlin.jvm.internal.Intrinsics;

/**
 * Lists the streams for one mount point at casterIndex using the owner's table, then releases that
 * table.
 */
public final class NtripStreamLoader {
  public final NtripDialogState owner;
  public final String mountPoint;
  public final short casterIndex;

  public NtripStreamLoader(NtripDialogState owner, String mountPoint, short casterIndex) {
    this.owner = owner;
    this.mountPoint = mountPoint;
    this.casterIndex = casterIndex;
  }

  public final NtripSource[] loadNtripStream() {
    NtripDialogState owner = this.owner;
    NtripTable table = owner.m_NtripTable;
    if (null == table) {
      // A null table raises the uninitialized-property exception. The following throw null is
      // never reached.
      Intrinsics.throwUninitializedPropertyAccessException("m_NtripTable");
      throw null;
    }
    NtripSource[] sources = table.loadStreams(this.mountPoint, this.casterIndex);
    // Reads the same field again, so destroyJNI hits the table the streams were just loaded from.
    JniBase jniTable = owner.m_NtripTable;
    if (null == jniTable) {
      Intrinsics.throwUninitializedPropertyAccessException("m_NtripTable");
      throw null;
    }
    jniTable.destroyJNI();
    return sources;
  }

}
