/*
 * Runs a single GPS session that delivers fixes, NMEA sentences and satellite status to one
 * NmeaLocWatcher. watchGNSS calls watchNMEA, which calls watchLocation; each chain short-circuits,
 * so a failure skips the later registrations and stop() tears everything down. watchLocation
 * checks the fine-location permission, then startLocManager requests GPS updates with this object
 * as the LocationListener and stores the LocationManager. That non-null manager marks the session
 * as active and makes every watch method return true at once. stop() unregisters the listeners and
 * updates, then clears the manager and the watcher so later callbacks are dropped.
 */
package de.eltarix.lib.location;

import android.Manifest;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import de.eltarix.lib.tracelog.Logger;

import kotlin.text.StringsKt;

@SuppressWarnings({"unused", "AnonymousInnerClassMayBeStatic"})
public final class NmeaLocationMgr extends GnssListener implements LocationListener {

    // Callback target for all data; onLocationChanged also receives the requested update interval
    // in milliseconds.
    public interface NmeaLocWatcher {
        public void onLocationChanged(Location loc, long onMs);
        public void onNmeaDataString(String nmea, long rcvTimeMs);
        public void onNmeaGnssStatus(GnssStatus status);
        public void onNmeaGpsStatus(GpsStatus status);
    }

    // Non-null only between a successful startLocManager and stop(), and used throughout as the
    // session-active flag.
    private       LocationManager m_LocationMgr;
    private long m_UpdateInMs;
    private NmeaLocWatcher m_NmeaLocWatcher;

    // Last fix seen by onLocationChanged, reset to null when a new session starts;
    // setCurrentLocation can also overwrite it.
    private Location currentLocation;

    // Returns the new manager on success, or null when already connected, when the system service
    // is missing, or when requesting updates throws. The fields are assigned only after
    // requestLocationUpdates has returned.
    private LocationManager startLocManager(Context ctx, long updateInMs) {
        if (null == m_LocationMgr) {
            try {
                @SuppressWarnings("ResourceType")
                Object sysObj = ctx.getSystemService(Context.LOCATION_SERVICE);
                LocationManager locMgr = (sysObj instanceof LocationManager) ? (LocationManager)sysObj : null;
                if (null != locMgr) {
                    Logger.INSTANCE.d("Request update: " + updateInMs + "ms");
                    // The minimum distance is 1.0f / 100 = 0.01 m, so a centimetre of movement
                    // already passes the distance filter.
                    locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateInMs, 1.0f / 100, this);
                    locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    m_LocationMgr = locMgr;
                    m_UpdateInMs = updateInMs;
                    return locMgr;
                }
                else
                    Logger.INSTANCE.e( "Can't get system-service: LOCATION_SERVICE");
            }
            catch (Exception ex) {
                Logger.INSTANCE.ex(ex);
            }
        }
        else {
            Logger.INSTANCE.d("NMEA-Location-API already connected");
        }
        return null;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    @Override
    public void onGnssStatus(GnssStatus status) {
        // The field is copied to a local so the null check and the call use the same reference,
        // even if stop() clears the field in between.
        NmeaLocWatcher locWatcher = m_NmeaLocWatcher;
        if (null != locWatcher) {
            locWatcher.onNmeaGnssStatus(status);
        }
    }

    @Override
    public void onGpsStatus(GpsStatus status) {
        NmeaLocWatcher locWatcher = m_NmeaLocWatcher;
        if (null != locWatcher) {
            locWatcher.onNmeaGpsStatus(status);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        NmeaLocWatcher locWatcher = m_NmeaLocWatcher;
        if (null != locWatcher) {
            locWatcher.onLocationChanged(location, m_UpdateInMs);
        }
    }

    @Override
    public void onNmeaString(long timestamp, String nmea) {
        NmeaLocWatcher locWatcher = m_NmeaLocWatcher;
        if (null != locWatcher) {

            // end line with CR+LF if not already done
            int len = nmea.length();
            // Strings already ending in CR+LF, and strings shorter than two characters, pass
            // unchanged; for example "$GPGGA,...*47\n" ends in "7\n", so it is trimmed to
            // "$GPGGA,...*47" and "\r\n" is appended.
            if ( len >= 2 && !(nmea.charAt(len-2)=='\r' && nmea.charAt(len-1)=='\n')) {
                nmea = StringsKt.trim(nmea).toString() + "\r\n";
            }
            locWatcher.onNmeaDataString(nmea, timestamp);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.INSTANCE.d(provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.INSTANCE.d(provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        int sdkVer = Build.VERSION.SDK_INT;
        if (sdkVer >= Build.VERSION_CODES.Q) {
            // Note:
            // This callback is deprecated and will never be invoked on devices
            //running Android Q or above.
            Logger.INSTANCE.d("Deprecated");
        } else {
            // AVAILABLE is not logged; the other two states and any unknown code are logged.
            switch (status) {
                case LocationProvider.AVAILABLE:
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Logger.INSTANCE.d("Status: temp-unavailable");
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    Logger.INSTANCE.d("Status: out-of-service");
                    break;
                default:
                    Logger.INSTANCE.d("Status: " + status);
            }
        }
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    // A second call only clears the watcher again, which lets the nested watch methods each call
    // stop() on failure.
    public void stop() {
        LocationManager locMgr = m_LocationMgr;
        if (null != locMgr) {
            try {
                // Exceptions while unregistering are logged, and the manager is cleared anyway.
                removeListeners(locMgr);
                // stop location updates
                locMgr.removeUpdates(this);
            }
            catch (Exception ex) {
                Logger.INSTANCE.ex(ex);
            }
            m_LocationMgr = null;
        }
        m_NmeaLocWatcher = null;
    }

    // Returns true at once if any session exists, including one started only by watchLocation or
    // watchNMEA; in that case no GNSS status listener is added here.
    public boolean watchGNSS(Context appCtx, long updateInMs, NmeaLocWatcher locWatcher) {
        if (null != m_LocationMgr) {
            Logger.INSTANCE.d("Location listener already active");
            return true;
        }
        // The m_LocationMgr check keeps addListenerGNSS from receiving a null manager, and &&
        // skips each later step once one fails.
        boolean dataAvail = true
                && watchNMEA(appCtx, updateInMs, locWatcher)
                && null != m_LocationMgr
                && addListenerGNSS(m_LocationMgr);
        if (!dataAvail) {
            Logger.INSTANCE.d( "Can't start GNSS watcher");
            stop();
        }
        return dataAvail;
    }

    public boolean watchLocation(Context appCtx, long updateInMs, NmeaLocWatcher locWatcher) {
        // checkSelfPermission returns PackageManager.PERMISSION_GRANTED, which is 0, when the
        // permission is held; below Android M no runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(appCtx, Manifest.permission.ACCESS_FINE_LOCATION) != 0) {
            Logger.INSTANCE.e("Start location updates: missing ACCESS permission");
            return false;
        }
        if (null != m_LocationMgr) {
            Logger.INSTANCE.d("Location listener already active");
            return true;
        }
        if (startLocManager(appCtx, updateInMs) == null) {
            Logger.INSTANCE.e("Can't start location listener");
            stop();
            return false;
        }
        // restart location update
        currentLocation = null;
        // The watcher is attached only after location updates were requested successfully.
        m_NmeaLocWatcher = locWatcher;
        return true;
    }

    public boolean watchNMEA(Context appCtx, long updateInMs, NmeaLocWatcher locWatcher) {
        if (null != m_LocationMgr) {
            Logger.INSTANCE.d("Location listener already active");
            return true;
        }
        // NMEA registration is attempted only after watchLocation has started the manager; if it
        // fails, stop() also removes the location updates.
        boolean dataAvail = true
                && watchLocation(appCtx, updateInMs, locWatcher)
                && null != m_LocationMgr
                && addListenerNMEA(m_LocationMgr);
        if (!dataAvail) {
            Logger.INSTANCE.d("Can't start NMEA watcher");
            stop();
        }
        return dataAvail;
    }
}
