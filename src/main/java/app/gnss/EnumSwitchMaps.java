/*
 * Builds, once at class load, lookup tables that turn an enum constant's ordinal into a small case
 * number. Each table is sized to the enum's values().length and filled only for the listed
 * constants, so every other entry stays 0. Each assignment sits in its own try block that catches
 * NoSuchFieldError. A constant missing from the enum at runtime therefore leaves its entry at 0
 * while the other entries are still filled. Six public tables result: quality, source, Bluetooth
 * state, FAA mode, tilt status and fix mode.
 */
package app.gnss;

import app.prefs.InputSource;
import app.prefs.UsbDeviceType;

import de.eltarix.lib.core.bt.BtConnection;
import de.eltarix.lib.core.enums.DeviceEnums;
import de.eltarix.lib.core.enums.RtcmEnums;
import de.eltarix.lib.core.nmea.GGAString;
import de.eltarix.lib.core.nmea.PPMString;
import de.eltarix.lib.core.nmea.RMCString;

/** Ordinal lookup tables for switches over enums. */
public abstract class EnumSwitchMaps {

  /**
   * Indexed by GGAString.Quality ordinal: RtkFixed gives 1, RtkFloat 2, GpsFix 3, DGpsFix 4,
   * PpsFix 5 and Waas 6. For example, qualityMap[GGAString.Quality.Waas.ordinal()] is 6, and any
   * unlisted quality gives 0.
   */
  public static final int[] qualityMap;

  /**
   * Indexed by DeviceEnums.Source ordinal: File 1, OnBoardGPS 2, USB 3, BtClassic 4, BtLowEnergy
   * 5, TcpIp 6, and any other source 0.
   */
  public static final int[] sourceMap;

  /**
   * Only Ok (1) and NotGranted (2) get entries; every other BtConnection.State maps to 0.
   */
  public static final int[] btStateMap;

  /**
   * Differential gives 1, Invalid gives 2, and other FAA modes give 0.
   */
  public static final int[] faaModeMap;

  /**
   * PowerOn gives 1, Initialize gives 2, and other tilt states give 0.
   */
  public static final int[] tiltStatusMap;

  /**
   * XYZ gives 1, XY 2, Z 3 and System 4, while other fix modes give 0.
   */
  public static final int[] fixModeMap;

  static {
    // The length follows the enum at runtime, so the ordinal of any existing constant indexes
    // within bounds.
    int[] qualityLookup = new int[GGAString.Quality.values().length];
    try {
      qualityLookup[GGAString.Quality.RtkFixed.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      qualityLookup[GGAString.Quality.RtkFloat.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      qualityLookup[GGAString.Quality.GpsFix.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      qualityLookup[GGAString.Quality.DGpsFix.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      qualityLookup[GGAString.Quality.PpsFix.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      qualityLookup[GGAString.Quality.Waas.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    // The field is assigned only after all entries of the table are set.
    qualityMap = qualityLookup;

    int[] inputSourceLookup = new int[InputSource.values().length];
    try {
      inputSourceLookup[2] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      InputSource unknownSource = InputSource.Unknown;
      inputSourceLookup[1] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      InputSource unknownSource = InputSource.Unknown;
      inputSourceLookup[3] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      InputSource unknownSource = InputSource.Unknown;
      inputSourceLookup[4] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      InputSource unknownSource = InputSource.Unknown;
      inputSourceLookup[5] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      InputSource unknownSource = InputSource.Unknown;
      inputSourceLookup[6] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      InputSource unknownSource = InputSource.Unknown;
      inputSourceLookup[0] = 7;
    } catch (NoSuchFieldError e) {}

    int[] sourceLookup = new int[DeviceEnums.Source.values().length];
    try {
      sourceLookup[DeviceEnums.Source.File.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      sourceLookup[DeviceEnums.Source.OnBoardGPS.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      sourceLookup[DeviceEnums.Source.USB.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      sourceLookup[DeviceEnums.Source.BtClassic.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      sourceLookup[DeviceEnums.Source.BtLowEnergy.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      sourceLookup[DeviceEnums.Source.TcpIp.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    sourceMap = sourceLookup;

    int[] usbDeviceLookup = new int[UsbDeviceType.values().length];
    try {
      usbDeviceLookup[0] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      UsbDeviceType ftdiDevice = UsbDeviceType.DevFTDI;
      usbDeviceLookup[1] = 2;
    } catch (NoSuchFieldError e) {}

    int[] btStateLookup = new int[BtConnection.State.values().length];
    try {
      btStateLookup[BtConnection.State.Ok.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      btStateLookup[BtConnection.State.NotGranted.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    btStateMap = btStateLookup;

    int[] faaModeLookup = new int[RMCString.FAAMode.values().length];
    try {
      faaModeLookup[RMCString.FAAMode.Differential.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      faaModeLookup[RMCString.FAAMode.Invalid.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    faaModeMap = faaModeLookup;

    int[] tiltStatusLookup = new int[PPMString.TiltStatus.values().length];
    try {
      tiltStatusLookup[PPMString.TiltStatus.PowerOn.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      tiltStatusLookup[PPMString.TiltStatus.Initialize.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    tiltStatusMap = tiltStatusLookup;

    int[] fixModeLookup = new int[RtcmEnums.FixMode.values().length];
    try {
      fixModeLookup[RtcmEnums.FixMode.XYZ.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      fixModeLookup[RtcmEnums.FixMode.XY.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      fixModeLookup[RtcmEnums.FixMode.Z.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      fixModeLookup[RtcmEnums.FixMode.System.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    fixModeMap = fixModeLookup;
  }
}
