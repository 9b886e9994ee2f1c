/*
 * Publishes positions taken from parsed NMEA data through Android's GPS test provider.
 * startMockProvider checks the mock-location permission, resets MockLocation, removes and re-adds
 * the GPS test provider and starts a daemon timer that pushes the current location every 500 ms.
 * setMockData also pushes at once when new fields arrive while a source is active. mockLocation is
 * the lock shared by caller threads and the timer thread. stopMockProvider cancels the timer,
 * removes the provider and returns all state to Offline, and startMockProvider calls it whenever a
 * start fails.
 */
package de.eltarix.lib.core.mock;

import android.app.AppOpsManager;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.provider.ProviderProperties;
import android.os.Build;
import android.provider.Settings;


import de.eltarix.lib.core.enums.DeviceEnums;
import de.eltarix.lib.core.nmea.NMEAString;
import de.eltarix.lib.core.nmea.NMEAUnion;
import de.eltarix.lib.tracelog.Logger;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import java.util.Timer;
import java.util.TimerTask;

import kotlin.jvm.internal.Intrinsics;

public final class MockProvider {

    /**
     * Resulting states for mocking attempts
     */
    public enum MockingState {
        /**
         * Ok is also returned when the source is already active; NotGranted comes from a
         * SecurityException, NotAllowed from a refused app-op or setting, and Failed from a
         * missing LocationManager, an unsupported source or an add error.
         */
        Ok,
        Failed,
        NotGranted,
        NotAllowed;

        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() { return entries; }
    }

    /**
     * Definition of altitude model behaviors
     */
    public enum MockAltitude {
        /**
         * Only passed on to MockLocation.reset when mocking starts.
         */
        Orthometric,
        Ellipsoidal,
        LocalHeight;

        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() { return entries; }
    }

    /**** Mocking handler methods & classes ****/

    private final LocationManager systemLocationManager;
    /**
     * Offline means no mocking is running; setMockData only pushes when this is not Offline, and
     * startMockProvider treats an equal source as already running.
     */
    private DeviceEnums.Source mockSource;
    /**
     * While true, each push sends MockLocation's invalid location instead of the real fix;
     * stopMockProvider sets it back to false.
     */
    private boolean pauseMocking;
    private boolean useDataRMC;
    /**
     * Also the monitor for every access, because the timer thread and callers use it concurrently.
     */
    private MockLocation mockLocation;
    /**
     * Null while stopped; created only when none exists and cancelled in stopMockProvider.
     */
    private Timer mockTimer;

    /**
     * Constructor (with params)
     *
     * @param appCtx Application context
     */
    public MockProvider(final Context appCtx) {
        Intrinsics.checkNotNullParameter(appCtx, "appCtx");
        Object locMgr = appCtx.getSystemService(Context.LOCATION_SERVICE);
        // Null when the service is absent or of another type; each method then skips the system
        // calls and reports Failed.
        systemLocationManager = (locMgr instanceof LocationManager) ? (LocationManager)locMgr : null;
        pauseMocking = false;
        mockSource = DeviceEnums.Source.Offline;
        mockLocation = new MockLocation();
        useDataRMC = true;
    }

    /**
     * Add the mocking provider to system.
     */
    private MockingState addMockProvider(String providerName) {
        final LocationManager locMgr = systemLocationManager;
        if (locMgr != null) {
            try {
                // Registers under the given name with satellite-based, altitude, speed and bearing
                // support at low power and fine accuracy.
                locMgr.addTestProvider(providerName,    // provider
                        false, // requiresNetwork
                        true,  // requiresSatellite
                        false, // requiresCell
                        false, // hasMonetaryCost
                        true,  // supportsAltitude
                        true,  // supportsSpeed
                        true,  // supportsBearing
                        Criteria.POWER_LOW, // powerRequirement
                        Criteria.ACCURACY_FINE); // accuracy
                // An exception here also lands in the catches below, so the provider may already
                // be added while Failed or NotGranted is returned.
                locMgr.setTestProviderEnabled(providerName, true);
                return MockingState.Ok;
            } catch (SecurityException se) {
                Logger.INSTANCE.e(se, "addMock (sec):");
                return MockingState.NotGranted;
            } catch (Exception exc) {
                Logger.INSTANCE.e(exc, "addMock (err):");
            }
        }
        return MockingState.Failed;
    }


    /**
     * Check if mocking is allowed for the app.
     * From Android 6 (API 23) on the mock-location app-op is checked,
     * below that the developer setting for mock locations.
     *
     * @param appCtx Application context
     */
    private boolean isMockAllowed(final Context appCtx) {
        boolean isAllowed = false;
        try {
            int apiVersion = Build.VERSION.SDK_INT;

            // M is API 23; the app-op path applies from there on, and Q (API 29) selects
            // unsafeCheckOpNoThrow.
            if (apiVersion >= Build.VERSION_CODES.M) {
                Object ao = appCtx.getSystemService(Context.APP_OPS_SERVICE);
                AppOpsManager aoMgr = (ao instanceof AppOpsManager) ? (AppOpsManager) ao : null;
                if (aoMgr != null) {
                    int appUID = android.os.Process.myUid();
                    String appPkg = appCtx.getPackageName();
                    Logger.INSTANCE.d("canMock: " + appPkg + " uid=" + appUID);

                    // From Android 10 (Q) the check goes through unsafeCheckOpNoThrow. Only MODE_ALLOWED counts;
                    // any other mode means refused.
                    int permVal = (apiVersion >= Build.VERSION_CODES.Q)
                            ? aoMgr.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, appUID, appPkg)
                            : aoMgr.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, appUID, appPkg);
                    // The NoThrow calls return a refusal mode instead of throwing, and every mode
                    // other than MODE_ALLOWED gives false.
                    isAllowed = (AppOpsManager.MODE_ALLOWED == permVal);
                }
            } else {
                // Below Android 6 ==> mocking allowed by developer setting
                String devSetting = Settings.Secure.ALLOW_MOCK_LOCATION;
                // Defaults to 0 when the setting is missing, which counts as not allowed.
                isAllowed = (Settings.Secure.getInt(appCtx.getContentResolver(), devSetting, 0) != 0);
            }
        } catch(Exception exc) {
            // Any exception leaves isAllowed false, so mocking is refused rather than crashing.
            Logger.INSTANCE.e(exc, "canMock:");
        }
        return isAllowed;
    }

    /**
     * Do mocking of location data
     */
    private void mock() {
        try {
            // Holds the same monitor as setMockData, startMockProvider and stopMockProvider, so
            // the timer thread never reads a half-updated location.
            synchronized(mockLocation) {
                // Pausing keeps the timer and provider running and only swaps in the invalid
                // location on each tick.
                Location location = pauseMocking
                        ? mockLocation.getInvalidLocation()
                        : mockLocation.getMockLocation();
                // Null means no usable location yet, and then nothing is pushed.
                if (location != null) {
                    // Stamped with the same provider name the test provider was added under.
                    location.setProvider(LocationManager.GPS_PROVIDER);
                    final LocationManager locMgr = systemLocationManager;
                    if (locMgr != null) {
                        locMgr.setTestProviderLocation(LocationManager.GPS_PROVIDER, location);
                    }
                }
            }
        } catch (Exception exc) {
            // Errors are only logged, because an exception escaping a TimerTask would end the
            // Timer's thread and stop all later ticks.
            Logger.INSTANCE.e(exc, "mock loc:");
        }

    }

    /**
     * Remove the mocking provider from system
     */
    private MockingState removeMockProvider(String providerName) {
        final LocationManager locMgr = systemLocationManager;
        if (locMgr != null) {
            try {
                // S is API 31; this branch and the one below only log the provider's power and
                // accuracy before removal.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    final ProviderProperties provProps = locMgr.getProviderProperties(providerName);
                    if (provProps != null) {
                        Logger.INSTANCE.d("Remove provider: " + providerName +
                                "  power=" + provProps.getPowerUsage() + "  accuracy=" + provProps.getAccuracy());
                    }
                } else {
                    final LocationProvider gpsProv = locMgr.getProvider(providerName);
                    if (gpsProv != null) {
                        Logger.INSTANCE.d("Remove provider: " + gpsProv.getName() +
                                "  power=" + gpsProv.getPowerRequirement() + "  accuracy=" + gpsProv.getAccuracy());
                    }
                }
            } catch (Exception e) {
                // A logging failure does not stop the removal steps below.
                Logger.INSTANCE.e(e, "rmvMock:");
            }
            try {
                // Disabled before removal; a failure is logged and removal still goes ahead.
                locMgr.setTestProviderEnabled(providerName, false);
            } catch (Exception e) {
                Logger.INSTANCE.e(e, "rmvMock.disable (err):");
            }
            try {
                locMgr.removeTestProvider(providerName);
                return MockingState.Ok;
            } catch (SecurityException se) {
                Logger.INSTANCE.e(se, "rmvMock (sec):");
                return MockingState.NotGranted;
            } catch (Exception e) {
                Logger.INSTANCE.e(e, "rmvMock (err):");
            }
            // Non-security errors still count as Ok, so a start where no test provider exists yet
            // can go on to add one.
            return MockingState.Ok;
        }
        // Failed only when there is no LocationManager.
        return MockingState.Failed;
    }

    public boolean getPauseMocking() {
        return pauseMocking;
    }

    public boolean getUseDataRMC() {
        return useDataRMC;
    }

    /**
     * Data handler for mocking GPS data.
     * Stores new data and does the mocking if allowed
     *
     * @param nmeaData Data to use for mocking
     * @param recent The recent NMEA type received
     * @return 'true' if any mocking field is updated, 'false' otherwise
     */
    public boolean setMockData(NMEAUnion nmeaData, NMEAString.NmeaType recent) {
        Intrinsics.checkNotNullParameter(nmeaData, "nmeaData");
        Intrinsics.checkNotNullParameter(recent, "recent");
        boolean wasUpdated;
        synchronized(mockLocation) {
            wasUpdated = mockLocation.setMockData(nmeaData, recent, useDataRMC);
        }
        // Pushes at once rather than waiting for the next timer tick; while Offline no provider
        // has been added, so nothing is sent.
        if (wasUpdated && (mockSource != DeviceEnums.Source.Offline)) {
            mock();
        }
        return wasUpdated;
    }

    public void setPauseMocking(boolean pauseIt) {
        pauseMocking = pauseIt;
    }

    public void setUseDataRMC(boolean useRMC) {
        useDataRMC = useRMC;
    }

    /**
     * Starts mocking mode
     *
     * @param appCtx Application context
     * @param source The device data source selected
     * @param mockAlt The wanted altitude behaviour
     * @return Resulting mocking state
     */
    public MockingState startMockProvider(
            final Context appCtx, final DeviceEnums.Source source, final MockAltitude mockAlt) {
        Intrinsics.checkNotNullParameter(appCtx, "appCtx");
        Intrinsics.checkNotNullParameter(source, "source");
        Intrinsics.checkNotNullParameter(mockAlt, "mockAlt");

        MockingState result = MockingState.Ok;
        // Checked before everything else: calling with Offline while stopped matches here and
        // returns Ok without resetting anything.
        if (mockSource == source) {
            // Mock provider is already set
            Logger.INSTANCE.d("Already set as mock-provider: " + source);
        } else if (!isMockAllowed(appCtx)) {
            // No permission to set mock provider
            Logger.INSTANCE.d("Mock is not allowed for source: " + source);
            result = MockingState.NotAllowed;
        } else if ((source == DeviceEnums.Source.OnBoardGPS)
                || (source == DeviceEnums.Source.SendEcho) || (source == DeviceEnums.Source.Offline)) {
            // No need or possibility for mocking
            Logger.INSTANCE.d("Mock provider not available: " + source);
            // OnBoardGPS, SendEcho and Offline are refused; Offline only reaches this line while
            // another source is active.
            result = MockingState.Failed;
        } else {
            synchronized(mockLocation) {
                // Reset before the provider is re-added, so a location from an earlier source is
                // not pushed to the new one.
                mockLocation.reset(mockAlt);
            }
            // Clears any GPS test provider left from an earlier run before adding a fresh one.
            result = removeMockProvider(LocationManager.GPS_PROVIDER);
            if (MockingState.Ok == result) {
                result = addMockProvider(LocationManager.GPS_PROVIDER);
            }
            if (MockingState.Ok == result) {
                // An existing timer is kept when switching sources; only one runs at a time.
                if (mockTimer == null) {
                    Timer timer = new Timer("Mock-Timer", true);
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            mock();
                        }
                    };
                    // First tick after 1000 ms, then every 500 ms at a fixed rate; the daemon flag
                    // keeps the timer thread from holding the process alive.
                    timer.scheduleAtFixedRate(task, 1000, 500);
                    mockTimer = timer;
                }

                final LocationManager locMgr = systemLocationManager;
                if (locMgr != null) {
                    StringBuilder text = new StringBuilder("All providers: ");
                    // Diagnostic only; lists every provider, including the re-added GPS test
                    // provider.
                    for (String providerId : locMgr.getAllProviders()) {
                        text.append(providerId).append("; ");
                    }
                    Logger.INSTANCE.d(text.toString());
                }
                // Updated only when the start succeeded.
                mockSource = source;
            }
            if (MockingState.Ok != result) {
                Logger.INSTANCE.e("Start mocking failed: " + result);
                // Cancels any timer, removes the provider and sets the source to Offline, so a
                // failed switch ends all mocking; the earlier failure stays the returned result.
                stopMockProvider();
            }
        }
        return result;
    }

    /**
     * Stops mocking for whatever mock-provider was configured before.
     */
    public MockingState stopMockProvider() {
        MockingState result;
        // Stop mocking timer first
        if (mockTimer != null) {
            // The timer is stopped first so no tick pushes a location to a provider that is being
            // removed.
            mockTimer.cancel();
            mockTimer = null;
        }
        result = removeMockProvider(LocationManager.GPS_PROVIDER);
        // Reset mocking stuff
        Logger.INSTANCE.d("stopMock: " + result);
        // Set to Offline even when removal failed, so the next start goes through full
        // re-registration.
        mockSource = DeviceEnums.Source.Offline;
        pauseMocking = false;
        synchronized(mockLocation) {
            // Passes null as the altitude mode, since no source is active after stopping.
            mockLocation.reset(null);
        }

        return result;
    }
}
