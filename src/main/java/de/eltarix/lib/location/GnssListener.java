/*
 * Base for receivers of satellite status and NMEA sentences from a LocationManager. It picks the
 * GnssStatus and OnNmeaMessageListener callbacks on Android N and later, and the GpsStatus
 * listeners on earlier versions. Subclasses implement the three abstract hooks. Each add method
 * creates a platform listener, keeps it in a field and registers it, and removeListeners later
 * reads those fields to unregister the same object. Exceptions during registration are logged and
 * reported as a false result instead of being thrown.
 */
package de.eltarix.lib.location;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;

import de.eltarix.lib.tracelog.Logger;

public abstract class GnssListener {

    /**
     * Called from the N+ status callback on every satellite status change.
     */
    public abstract void onGnssStatus(GnssStatus status);

    /**
     * Called from the pre-N listener only for satellite-status events, with a snapshot fetched
     * from the LocationManager; a null snapshot is skipped.
     */
    public abstract void onGpsStatus(GpsStatus status);

    /**
     * Receives each NMEA sentence with its timestamp on both API paths; on N+ it arrives through
     * NmeaMessageForwarder.
     */
    public abstract void onNmeaString(long timestamp, String nmeaString);

    /**
     * Declared as Object so one field can hold either the N+ or the pre-N listener type; the
     * remove methods use instanceof to choose the matching unregister call.
     */
    private Object m_NmeaListener;
    private Object m_StatusListener;

    /**
     * Unregisters through the API that matches the running SDK; if the stored object is not of the
     * expected type, nothing is removed. The field itself stays set.
     */
    private void removeListenerGNSS(LocationManager locMgr) {
        if (null != m_StatusListener) {
            int sdkVer = Build.VERSION.SDK_INT;
            if (sdkVer >= Build.VERSION_CODES.N) {
                GnssStatus.Callback callback = (m_StatusListener instanceof GnssStatus.Callback)
                        ? ((GnssStatus.Callback) m_StatusListener)
                        : null;
                if (null != callback) {
                    locMgr.unregisterGnssStatusCallback(callback);
                }
            } else {
                GpsStatus.Listener gnssLstn = (m_StatusListener instanceof GpsStatus.Listener)
                        ? ((GpsStatus.Listener) m_StatusListener)
                        : null;
                if (null != gnssLstn) {
                    locMgr.removeGpsStatusListener(gnssLstn);
                }
            }
        }
    }

    /**
     * Same pattern as removeListenerGNSS, calling the removeNmeaListener overload that matches the
     * stored listener type.
     */
    private void removeListenerNMEA(LocationManager locMgr) {
        if (null != m_NmeaListener) {
            int sdkVer = Build.VERSION.SDK_INT;
            if (sdkVer >= Build.VERSION_CODES.N) {
                OnNmeaMessageListener lstnr = (m_NmeaListener instanceof OnNmeaMessageListener)
                        ? ((OnNmeaMessageListener) m_NmeaListener)
                        : null;
                if (null != lstnr) {
                    locMgr.removeNmeaListener(lstnr);
                }
            } else {
                GpsStatus.NmeaListener lstnr = (m_NmeaListener instanceof GpsStatus.NmeaListener)
                        ? ((GpsStatus.NmeaListener) m_NmeaListener)
                        : null;
                if (null != lstnr) {
                    locMgr.removeNmeaListener(lstnr);
                }
            }
        }
    }

    // !! only call after 'permission granted' !!
    public final boolean addListenerGNSS(LocationManager locMgr) {
        boolean success;
        try {
            int sdkVer = Build.VERSION.SDK_INT;
            if (sdkVer >= Build.VERSION_CODES.N) {
                // Stored before registering so removeListenerGNSS can later unregister this exact
                // instance.
                m_StatusListener = new GnssStatus.Callback() {
                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        onGnssStatus(status);
                    }
                };
                success = locMgr.registerGnssStatusCallback((GnssStatus.Callback) m_StatusListener);
            } else {
                m_StatusListener = new GpsStatus.Listener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGpsStatusChanged(int event) {
                        // The pre-N listener receives only an event code, so satellite data has to
                        // be pulled from the LocationManager; every other event code is ignored.
                        if (android.location.GpsStatus.GPS_EVENT_SATELLITE_STATUS == event) {
                            // Exceptions here are logged instead of propagating into the framework
                            // callback.
                            try {
                                GpsStatus status = locMgr.getGpsStatus(null);
                                if (null != status) {
                                    onGpsStatus(status);
                                }
                            } catch (Exception ex) {
                                Logger.INSTANCE.ex(ex);
                            }
                        }
                    }
                };
                success = locMgr.addGpsStatusListener((GpsStatus.Listener) m_StatusListener);
            }
        } catch (Exception ex) {
            Logger.INSTANCE.ex(ex);
            success = false;
        }
        return success;
    }

    // !! only call after 'permission granted' !!
    public final boolean addListenerNMEA(LocationManager locMgr) {
        boolean success;
        try {
            int sdkVer = Build.VERSION.SDK_INT;
            if (sdkVer >= Build.VERSION_CODES.N) {
                // The N+ NMEA callback passes (message, timestamp), so a forwarder swaps the order
                // for onNmeaString.
                m_NmeaListener = new NmeaMessageForwarder(GnssListener.this);
                success = locMgr.addNmeaListener((OnNmeaMessageListener) m_NmeaListener);
            } else {
                m_NmeaListener = new GpsStatus.NmeaListener() {
                    @Override
                    public void onNmeaReceived(long timestamp, String nmea) {
                        onNmeaString(timestamp, nmea);
                    }
                };
                success = locMgr.addNmeaListener((GpsStatus.NmeaListener) m_NmeaListener);
            }
        } catch (Exception ex) {
            Logger.INSTANCE.ex(ex);
            success = false;
        }
        return success;
    }

    /**
     * The NMEA listener is removed before the status listener; each step does nothing if its
     * listener was never added.
     */
    public final void removeListeners(LocationManager locMgr) {
        // caller ensures permission
        removeListenerNMEA(locMgr);
        removeListenerGNSS(locMgr);
    }
}
