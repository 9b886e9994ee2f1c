package app.prefs3;

import de.eltarix.lib.core.ntrip.NtripCaster;
import de.eltarix.lib.core.ntrip.NtripTable;

/**
 * Reads the caster list from a new NtripTable and returns that array.
 */
public final class NtripCasterLoader {

  public final NtripCaster[] load() {
    NtripTable table = new NtripTable();
    NtripCaster[] casters = table.loadCasters();
    // The table is local and never escapes, so it is released as soon as the list has been read.
    table.destroyJNI();
    return casters;
  }
}
