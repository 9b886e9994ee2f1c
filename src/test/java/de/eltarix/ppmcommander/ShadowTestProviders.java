package de.eltarix.ppmcommander;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Android's test location providers, which Robolectric's LocationManager lacks: a location given to
 * a test provider becomes that provider's location, as on a device whose developer options name the
 * app as mock location app. Installed for all tests in robolectric.properties.
 */
@Implements(LocationManager.class)
public class ShadowTestProviders extends ShadowLocationManager {

	@Implementation
	protected void setTestProviderLocation(String provider, Location location) {
		if (!location.isComplete())
			throw new IllegalArgumentException("incomplete location object, missing timestamp or accuracy?");
		simulateLocation(provider, location);
	}
}
