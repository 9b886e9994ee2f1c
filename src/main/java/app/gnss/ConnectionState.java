package app.gnss;

/**
 * State of an input source connection, as GnssActivity.startGnss and MainSvc.startBleReader
 * report it.
 */
public enum ConnectionState {
    Unknown,
    Opened,
    Closed,
    Error,
    NotGranted,
    Restart
}
