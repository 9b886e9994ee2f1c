/*
 * Tracks whether the device has a WiFi network by keeping one volatile flag written from two
 * places: an initial query of the active network, made once during construction, and a
 * ConnectivityManager callback registered for WiFi-transport networks. The callback sets the flag
 * to true on onAvailable and to false on onLost. isWiFiActive reads the flag, and stopWatching
 * unregisters the callback. If either the network-state or the WiFi-state permission is missing,
 * nothing is registered and the flag stays false.
 */
package de.eltarix.lib.net;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;

import androidx.core.content.ContextCompat;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import de.eltarix.lib.tracelog.Logger;

/**
* Utility functions to watch the network access.
* <LI> Is WiFi active?
*
*/
public final class NetworkUtils {

	public NetworkUtils(final Context appCtx) {
		m_AppCtx = appCtx;
		watchWiFiNetwork(m_AppCtx);
	}

	/**
	* Pointer to the application context.
	*/
	private final Context m_AppCtx;
	private NetworkCallbackImpl m_Callback;
	/**
	 * Volatile because callback invocations write it while callers on other threads read it.
	 */
	private volatile boolean m_IsWifiActive;

	/**
	* Returns, if WiFi is connected.
	*
	* @return -true - WiFi connected
	*/
	public boolean isWiFiActive() {
		return m_IsWifiActive;
	}

	/**
	* Stops to watch the access to the WiFi network.
	*/
	public void stopWatching() {
		NetworkCallbackImpl callback = m_Callback;
		if (null != callback) {
			final Object systemService = m_AppCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
			final ConnectivityManager connectMgr = (systemService instanceof ConnectivityManager
					? (ConnectivityManager) systemService : null);
			if (null != connectMgr) {
				try {
					connectMgr.unregisterNetworkCallback(callback);
				} catch (Exception exc) {
					Logger.INSTANCE.e(exc, "wifi");
				}
			}
		}
	}

	/**
	* Registers the callback for changes of the WiFi connection state
	* and checks the current state.
	*
	* @param appCtx - The application context
	*/
	@SuppressLint("MissingPermission")
	private void watchWiFiNetwork(final Context appCtx) {
		// Network-state permission is checked before WiFi-state permission, and only the first one
		// missing is logged.
		if (ContextCompat
				.checkSelfPermission(appCtx, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
			Logger.INSTANCE.e("Missing ACCESS network permission");
		} else if (ContextCompat
				.checkSelfPermission(appCtx, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
			Logger.INSTANCE.e("Missing ACCESS WiFi permission");
		} else {
			Logger.INSTANCE.d("Watch WiFi networks");
			final Object systemService = appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
			final ConnectivityManager connectMgr = (systemService instanceof ConnectivityManager
					? (ConnectivityManager) systemService : null);
			if (null != connectMgr) {
				NetworkCallbackImpl callback = m_Callback;
				// A callback already held is unregistered before being registered again, so the
				// same instance is never registered twice.
				if (null == callback) {
					m_Callback = new NetworkCallbackImpl();
				} else {
					try {
						connectMgr.unregisterNetworkCallback(callback);
					} catch (Exception exc) {
						Logger.INSTANCE.e(exc, "wifi");
					}
				}
				callback = m_Callback;
				if (null != callback) {
					try {
						connectMgr.registerNetworkCallback(
								new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
								callback);
					} catch (Exception exc) {
						Logger.INSTANCE.e(exc, "wifi");
					}

					// Check, if WiFi is active
					boolean isActive = false;
					// Below API 23 getActiveNetwork does not exist, so the older NetworkInfo type
					// is used instead. If the active network is cellular, the result is false even
					// when a WiFi network exists.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						final NetworkInfo netInfo = connectMgr.getActiveNetworkInfo();
						isActive = (null != netInfo && ConnectivityManager.TYPE_WIFI == netInfo.getType());
					} else {
						final NetworkCapabilities netCaps = connectMgr
								.getNetworkCapabilities(connectMgr.getActiveNetwork());
						isActive = (null != netCaps && true == netCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
					}
					// This is only the starting value; later callbacks overwrite it.
					m_IsWifiActive = isActive;
					Logger.INSTANCE.d("WiFi is active: " + isActive);
				}
			}
		}
	}

	/**
	* Receives the callbacks about the WiFi connection.
	*/
	public final class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onAvailable(Network network) {
			Logger.INSTANCE.d("WiFi is available");
			m_IsWifiActive = true;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onLost(Network network) {
			Logger.INSTANCE.d("WiFi is lost");
			// The flag is a single boolean, so losing any matching WiFi network clears it.
			m_IsWifiActive = false;
		}

	}
}
