/*
 * Builds, at class load, a table that maps each NMEAModel.RTCMStatus ordinal to a case number:
 * Offline 1, Online 2, HasRTCM 3, and any other status 0. Each entry is set in its own try block
 * catching NoSuchFieldError, so a constant absent at runtime leaves its entry at 0 without
 * stopping the rest.
 */
package app.gnss;

import app.prefs.InputSource;

import de.eltarix.lib.core.nmea.NMEAModel;

/** Ordinal lookup table for switches over the RTCM status. */
public abstract class RtcmStatusSwitchMap {

  public static final int[] rtcmStatusMap;

  static {
    int[] inputSourceLookup = new int[InputSource.values().length];
    try { inputSourceLookup[1] = 1; } catch (NoSuchFieldError e) {}
    try { InputSource unknownSource = InputSource.Unknown; inputSourceLookup[2] = 2; } catch (NoSuchFieldError e) {}
    try { InputSource unknownSource = InputSource.Unknown; inputSourceLookup[3] = 3; } catch (NoSuchFieldError e) {}
    try { InputSource unknownSource = InputSource.Unknown; inputSourceLookup[4] = 4; } catch (NoSuchFieldError e) {}
    try { InputSource unknownSource = InputSource.Unknown; inputSourceLookup[5] = 5; } catch (NoSuchFieldError e) {}
    try { InputSource unknownSource = InputSource.Unknown; inputSourceLookup[6] = 6; } catch (NoSuchFieldError e) {}
    try { InputSource unknownSource = InputSource.Unknown; inputSourceLookup[0] = 7; } catch (NoSuchFieldError e) {}

    // Sized by values().length, so every existing status ordinal indexes within bounds.
    int[] lookup = new int[NMEAModel.RTCMStatus.values().length];
    try { lookup[NMEAModel.RTCMStatus.Offline.ordinal()] = 1; } catch (NoSuchFieldError e) {}
    try { lookup[NMEAModel.RTCMStatus.Online.ordinal()] = 2; } catch (NoSuchFieldError e) {}
    try { lookup[NMEAModel.RTCMStatus.HasRTCM.ordinal()] = 3; } catch (NoSuchFieldError e) {}
    rtcmStatusMap = lookup;
  }
}
