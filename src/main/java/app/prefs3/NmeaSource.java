package app.prefs3;

/**
 * The NMEA data of the simulation: the bundled default file or the user's own file.
 */
public enum NmeaSource {
    NmeaDefault, NmeaMyFile
}
